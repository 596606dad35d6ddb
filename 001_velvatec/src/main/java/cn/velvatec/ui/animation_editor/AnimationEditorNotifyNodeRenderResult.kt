package cn.velvatec.ui.animation_editor

/** What drawing a notify node left: its hit rect, its resize handle hits and its tooltip; empty when it was off the track. */
data class AnimationEditorNotifyNodeRenderResult(
    val hit: NodeHitRect? = null,
    val notifyStateHandles: List<NotifyStateHandleHit> = emptyList(),
    val tooltip: String? = null,
)
