/*
 * Holds the mutable drag flags shared by the timeline's pointer handling. Each active drag sets
 * its flag or non-null payload, and hasActivePointerDrag reports whether any of them is set. The
 * two reset methods clear either the layout drags or every pointer drag.
 */
package cn.velvatec.ui.animation_editor

internal class AnimationEditorTimelineInteractionState {
    var draggingNodes: Boolean = false
    var draggingTimelineScrub: Boolean = false
    var draggingTimelineScrollbar: Boolean = false
    /**
     * Reset to 0.5 by resetLayoutDragState, but left unchanged by resetPointerDragState.
     */
    var timelineScrollbarGrabRatio: Float = 0.5f
    var draggingTimelineRowScrollbar: Boolean = false
    var timelineRowScrollbarGrabOffset: Double = 0.0
    var draggingTimelineSplitter: Boolean = false
    var draggingNotifyStateHandle: NotifyStateHandleDrag? = null
    var draggingActionSegment: Boolean = false
    var actionSegmentGrabOffset: Float = 0f
    var boxSelectionDrag: BoxSelectionDrag? = null
    var dragGuideTime: Float? = null
    var lastDragTime: Float = 0f
    var lastDragTrack: Int = 0

    fun hasActivePointerDrag(): Boolean = draggingNodes ||
        draggingTimelineScrub ||
        draggingTimelineScrollbar ||
        draggingTimelineRowScrollbar ||
        draggingTimelineSplitter ||
        draggingNotifyStateHandle != null ||
        draggingActionSegment ||
        boxSelectionDrag != null

    fun resetLayoutDragState() {
        draggingTimelineSplitter = false
        draggingTimelineScrollbar = false
        timelineScrollbarGrabRatio = 0.5f
        draggingTimelineRowScrollbar = false
        timelineRowScrollbarGrabOffset = 0.0
    }

    /**
     * Clears every drag flag and payload plus dragGuideTime. It keeps timelineScrollbarGrabRatio,
     * actionSegmentGrabOffset, lastDragTime and lastDragTrack as they were.
     */
    fun resetPointerDragState() {
        draggingTimelineScrollbar = false
        draggingTimelineRowScrollbar = false
        timelineRowScrollbarGrabOffset = 0.0
        draggingTimelineSplitter = false
        draggingTimelineScrub = false
        draggingNodes = false
        draggingActionSegment = false
        draggingNotifyStateHandle = null
        boxSelectionDrag = null
        dragGuideTime = null
    }
}
