package cn.velvatec.ui.animation_editor

/**
 * Tracks one press on a notification item until it becomes a drag.
 */
internal class AnimationEditorNotificationDragSession(
    val source: AnimationEditorNotificationDragSource,
    private val startX: Double,
    private val startY: Double,
) {
    var active: Boolean = false
        private set

    /**
     * Updates the drag state and reports whether the mouse has moved far enough to
     * start a drag instead of keeping the press as a click.
     */
    fun update(
        mouseX: Double,
        mouseY: Double,
    ): Boolean {
        // Once active, the session stays active even if the mouse returns near the start.
        if (!active) {
            val dx = mouseX - startX
            val dy = mouseY - startY
            // Squared distance avoids a square root; a move of 3 by 3 gives 18, which is past 16
            // and starts the drag.
            active = dx * dx + dy * dy >= AnimationEditorNotificationDragSession.Companion.DRAG_THRESHOLD_SQUARED
        }
        return active
    }

    private companion object {
        /** Four-pixel radius before an item press becomes a drag. */
        const val DRAG_THRESHOLD_SQUARED: Double = 16.0
    }
}
