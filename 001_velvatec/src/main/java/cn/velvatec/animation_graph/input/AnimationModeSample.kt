/*
 * Holds a rotation mode plus overlay and action tags, with integer ids resolved from those tags
 * through AnimationModeTagIds when they are not passed in.
 */
package cn.velvatec.animation_graph.input

data class AnimationModeSample(
    val rotationMode: Int = 0,
    val overlayModeTag: String = AnimationModeTagIds.DEFAULT_OVERLAY_TAG,
    val locomotionActionTag: String = AnimationModeTagIds.NO_ACTION_TAG,
    val overlayModeId: Int = AnimationModeTagIds.overlayModeId(overlayModeTag),
    val locomotionActionId: Int = AnimationModeTagIds.locomotionActionId(locomotionActionTag),
) {
    companion object {
        /**
         * Always derives both ids from the tags, unlike the primary constructor, which accepts
         * explicit ids that may disagree with the tags.
         */
        fun fromTags(
            rotationMode: Int = 0,
            overlayModeTag: String = AnimationModeTagIds.DEFAULT_OVERLAY_TAG,
            locomotionActionTag: String = AnimationModeTagIds.NO_ACTION_TAG,
        ): AnimationModeSample {
            return AnimationModeSample(
                rotationMode = rotationMode,
                overlayModeTag = overlayModeTag,
                locomotionActionTag = locomotionActionTag,
            )
        }
    }
}
