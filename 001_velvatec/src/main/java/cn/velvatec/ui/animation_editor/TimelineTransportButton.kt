package cn.velvatec.ui.animation_editor

/** A placed transport button; it is also the hit target the click handler searches. */
data class TimelineTransportButton(
    val action: TimelineTransportAction,
    val rect: Rect,
    val label: String,
    val tooltip: String,
    val enabled: Boolean,
)
