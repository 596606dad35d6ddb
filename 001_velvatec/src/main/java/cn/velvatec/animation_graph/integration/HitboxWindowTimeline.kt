package cn.velvatec.animation_graph.integration

/** Attack hitbox windows along an animation: each window is open from [Window.startSec] to [Window.endSec]. */
data class HitboxWindowTimeline(
    val windows: List<Window>,
) {
    /**
     * Times are seconds along the animation; windowId names the window.
     */
    data class Window(
        val windowId: String,
        val startSec: Float,
        val endSec: Float,
    )
}
