/*
 * Names the two feet when choosing which per-foot curve to read.
 */
package cn.velvatec.animation.rotation

enum class RotationFootSide {
    LEFT,
    RIGHT
}
