package cn.velvatec.ui.animation_editor

/** A transport button before placement. */
data class TimelineTransportButtonSpec(
    val action: TimelineTransportAction,
    val label: String,
    val tooltip: String,
    val enabled: Boolean = true,
)
