/*
 * Holds one measured animation time step: the seconds used, the physics and game ticks it spans,
 * the timeline frames it covers and a text reason for each choice.
 */
package cn.velvatec.animation.playback.controller

internal data class AnimationDeltaSample(
    val deltaTimeSeconds: Float,
    val timelineDeltaTimeSeconds: Float,
    val currentPhysicsTick: Int?,
    val previousPhysicsTick: Int?,
    val rawElapsedSteps: Int?,
    val elapsedSteps: Int?,
    val reason: String,
    val gameTick: Long?,
    val previousGameTick: Long?,
    val rawElapsedGameTicks: Long?,
    val timelineFrameSteps: Int?,
    val timelineCatchUpFrames: Int,
    val timelineReason: String,
)
