/*
 * Tags each delegated write with the public writer method that issued it.
 */
package cn.velvatec.animation.rotation

enum class RotationBodyYawWriteMode {
    BODY_ONLY,
    BODY_AND_VIEW,
    BODY_VIEW_AND_HEAD,
    ROOT_MOTION_VISUAL_YAW_HOLD
}
