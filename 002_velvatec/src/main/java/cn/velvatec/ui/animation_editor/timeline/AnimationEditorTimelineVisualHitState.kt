/*
 * Per-frame lists of hit areas for nodes, notify-state handles and transport buttons; beginFrame
 * empties all three so entries from the previous frame never linger.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.NodeHitRect
import cn.velvatec.ui.animation_editor.NotifyStateHandleHit

class AnimationEditorTimelineVisualHitState {
    val nodeHits: MutableList<NodeHitRect> = ArrayList()
    val notifyStateHandleHits: MutableList<NotifyStateHandleHit> = ArrayList()
    val transportHits: MutableList<TimelineTransportButton> = ArrayList()

    fun beginFrame() {
        nodeHits.clear()
        notifyStateHandleHits.clear()
        transportHits.clear()
    }
}
