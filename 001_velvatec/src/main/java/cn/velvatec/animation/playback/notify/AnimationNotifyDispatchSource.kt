/*
 * Names where a notify dispatch came from, each with a string id.
 */
package cn.velvatec.animation.playback.notify

enum class AnimationNotifyDispatchSource(val id: String) {
    QUEUED_CLIP("queued_clip"),
    QUEUED_BLENDSPACE("queued_blendspace"),
    BRANCHING("branching"),
    LEGACY_FALLBACK("legacy_fallback"),
}
