package cn.velvatec.ui.animation_editor

/** The part of the timeline a pointer is over, with the row under it where there is one. */
sealed interface TimelineHitRegion {
    /** The range bar at the bottom: the drawn bar and the taller rect that catches the pointer. */
    data class BottomRange(val visual: Rect, val hit: Rect) : TimelineHitRegion

    data class Splitter(val rect: Rect) : TimelineHitRegion

    /**
     * row is null when the pointer is in this area but no row lies under it.
     */
    data class Outliner(val row: AnimationEditorTimelineRow?) : TimelineHitRegion

    data class Track(val row: AnimationEditorTimelineRow?) : TimelineHitRegion

    /**
     * Outside stands for a pointer off every part of the timeline.
     */
    data object Outside : TimelineHitRegion
}
