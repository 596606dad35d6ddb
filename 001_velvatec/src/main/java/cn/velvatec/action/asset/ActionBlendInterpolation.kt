/*
 * Three interpolation modes with ordinals 0, 1 and 2, in declaration order.
 */
package cn.velvatec.action.asset

enum class ActionBlendInterpolation {
    LINEAR,
    SMOOTH,
    STEP;
}
