package cn.velvatec.ui.animation_editor.timeline

import cn.velvatec.ui.animation_editor.shared.NodeHitRect
import cn.velvatec.ui.animation_editor.shared.NotifyStateHandleHit

class AnimationEditorTimelineVisualHitState {
    val nodeHits: MutableList<NodeHitRect> = ArrayList()
    val notifyStateHandleHits: MutableList<NotifyStateHandleHit> = ArrayList()
    val transportHits: MutableList<TimelineTransportButton> = ArrayList()

    /**
     * Clears hit lists before each frame so stale rects from the previous layout never receive
     * input.
     */
    fun beginFrame() {
        nodeHits.clear()
        notifyStateHandleHits.clear()
        transportHits.clear()
    }
}
