/*
 * Names three options for handling rotation while airborne.
 */
package cn.velvatec.animation.rotation

enum class RotationAirborneMode {
    ROTATE_TO_VELOCITY_ON_JUMP,
    KEEP_RELATIVE_ROTATION,
    KEEP_WORLD_ROTATION
}
