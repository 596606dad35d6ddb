package cn.velvatec.ui.animation_editor

/** One ruler tick: its time, its x and its label, null where the label is skipped. */
data class TimelineRulerTick(
    val time: Float,
    val x: Int,
    val label: String?,
)
