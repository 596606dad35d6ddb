package cn.velvatec.ui.animation_editor

/** The transport bar's rect and the buttons placed in it (none when they do not fit). */
data class TimelineTransportPlan(
    val rect: Rect,
    val buttons: List<TimelineTransportButton>,
)
