package cn.velvatec.animation.root_motion.warp

/**
 * What a playback instance tells its root motion modifiers each update: the time they saw last
 * ([previousPosition]), the clip time now, and the instance's weight, rate and step.
 */
data class RootMotionUpdateContext(
    val previousPosition: Float,
    val currentTime: Float,
    val weight: Float,
    val playRate: Float,
    val deltaTime: Float,
)
