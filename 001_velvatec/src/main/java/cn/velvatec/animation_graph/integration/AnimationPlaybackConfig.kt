package cn.velvatec.animation_graph.integration

/**
 * How a requested animation is played: blend-in time, fade-out time (seconds) and play rate.
 */
data class AnimationPlaybackConfig(
    val blendInSec: Float = 0.2f,
    val fadeOutSec: Float = 0.2f,
    val playRate: Float = 1.0f,
) {
    companion object {
        @JvmField
        val DEFAULT = AnimationPlaybackConfig()
    }
}
