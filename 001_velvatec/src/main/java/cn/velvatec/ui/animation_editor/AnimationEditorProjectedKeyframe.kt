package cn.velvatec.ui.animation_editor

/** A source frame with keys, where it falls on the timeline and how many bones it keys. */
data class AnimationEditorProjectedKeyframe(
    val sourceFrame: Int,
    val timeFraction: Float,
    val boneCount: Int,
) {
    /**
     * The same value as sourceFrame under another name.
     */
    val frameIndex: Int get() = sourceFrame
}
