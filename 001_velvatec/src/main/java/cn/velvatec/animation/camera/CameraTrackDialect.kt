/*
 * Four camera track dialect constants, with no data or behavior.
 */
package cn.velvatec.animation.camera

enum class CameraTrackDialect {
    RAW_ANIMATORS,
    BAKED_STANDALONE,
    RAW_BLUEPRINT,
    BAKED_BLUEPRINT,
}
