/*
 * Collects per-frame hit areas for nodes, notify-state handles and transport buttons.
 */
package cn.velvatec.ui.animation_editor

internal class AnimationEditorTimelineVisualHitState {
    val nodeHits = mutableListOf<NodeHitRect>()
    val notifyStateHandleHits = mutableListOf<NotifyStateHandleHit>()
    val transportHits = mutableListOf<TimelineTransportButton>()

    /**
     * Call this before recording a frame's hits, or stale areas from the last frame stay
     * hit-testable.
     */
    fun beginFrame() {
        nodeHits.clear()
        notifyStateHandleHits.clear()
        transportHits.clear()
    }
}
