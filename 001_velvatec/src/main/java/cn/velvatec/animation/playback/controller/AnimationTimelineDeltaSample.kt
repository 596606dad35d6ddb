package cn.velvatec.animation.playback.controller

/**
 * deltaTimeSeconds is 0.05 for 3 frame steps.
 */
data class AnimationTimelineDeltaSample(
    val frameSteps: Int,
    val catchUpFrames: Int,
    val currentGameTick: Long?,
    val previousGameTick: Long?,
    val rawElapsedGameTicks: Long?,
    val reason: String,
) {
    /** Frame steps expressed in seconds at 60 frames per second. */
    val deltaTimeSeconds: Float
        get() = frameSteps / 60.0f
}
