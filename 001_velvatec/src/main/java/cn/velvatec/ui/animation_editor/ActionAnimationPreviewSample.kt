package cn.velvatec.ui.animation_editor

/** The animation an action preview shows at one timeline time: its name, the local time in it and its length, in seconds. */
data class ActionAnimationPreviewSample(
    val animationName: String,
    val localTimeSeconds: Float,
    val durationSeconds: Float,
)
