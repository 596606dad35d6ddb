package cn.velvatec.ui.animation_editor

/** Where a mouse wheel turn lands on the timeline. */
enum class TimelineWheelRegion {
    /**
     * OUTSIDE is a value rather than null, so every wheel turn gets a region.
     */
    TIME_RULER,
    TIMELINE_BODY,
    OUTSIDE,
}
