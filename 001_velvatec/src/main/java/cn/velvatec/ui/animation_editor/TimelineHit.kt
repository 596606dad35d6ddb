package cn.velvatec.ui.animation_editor

/** A classified pointer position: the geometry and row window it was classified in, and its region. */
data class TimelineHit(
    val geometry: TimelineGeometry,
    val rowWindow: TimelineRowWindow,
    val region: TimelineHitRegion,
)
