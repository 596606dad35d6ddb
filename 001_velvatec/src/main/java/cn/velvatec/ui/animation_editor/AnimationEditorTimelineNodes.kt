/*
 * Maps timeline nodes from times to pixel rectangles inside a track area. Each time becomes an x
 * through AnimationEditorTimelineScale.timeToX, and each node sits at nodeY of its row with height
 * 13. Three of the four rectangle builders return null when the result lies wholly outside the
 * track horizontally.
 */
package cn.velvatec.ui.animation_editor

object AnimationEditorTimelineNodes {
    fun nodeY(rowY: Int): Int {
        // Vertical inset of a node inside its timeline row.
        return rowY + 2.coerceAtLeast(0)
    }

    fun intersectsView(node: AnimationEditorNotifyNode, viewStart: Float, viewEnd: Float): Boolean {
        val start = node.startTime
        // Only notify-state nodes extend to endTime; every other node is treated as a single
        // instant.
        val end = if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) node.endTime else node.startTime
        // Lets a node lying exactly on a view edge still count as visible despite float error.
        val tolerance = 0.0001f
        return end >= viewStart - tolerance && start <= viewEnd + tolerance
    }

    fun syncMarkerRect(trackArea: Rect, rowY: Int, time: Float, viewStart: Float, viewEnd: Float): Rect? {
        val x = AnimationEditorTimelineScale.timeToX(trackArea, viewStart, viewEnd, time)
        // An 11-wide marker that starts 5 px left of x, so it sits roughly centered on the time.
        val rect = Rect(x - 5, nodeY(rowY), 11, 13)
        return rect.takeIf { it.right >= trackArea.x && it.x <= trackArea.right }
    }

    fun notifyStateGeometry(
        trackArea: Rect,
        rowY: Int,
        startTime: Float,
        endTime: Float,
        viewStart: Float,
        viewEnd: Float
    ): NotifyStateNodeGeometry? {
        val y = nodeY(rowY)
        val startX = AnimationEditorTimelineScale.timeToX(trackArea, viewStart, viewEnd, startTime)
        val endX = AnimationEditorTimelineScale.timeToX(trackArea, viewStart, viewEnd, endTime)
        // The body is clamped one pixel inside the track. For example, track 100..500 with startX
        // 50 and endX 200 gives a body of 101..200, width 99.
        val visibleStart = startX.coerceAtLeast(trackArea.x + 1)
        val visibleEnd = endX.coerceAtMost(trackArea.right - 1)
        if (visibleEnd <= trackArea.x || visibleStart >= trackArea.right || visibleEnd <= visibleStart) return null

        val rect = Rect(visibleStart, y, (visibleEnd - visibleStart).coerceAtLeast(1), 13)
        // Handles use the unclamped startX/endX, so they can lie off-screen; the two flags below
        // report whether each one still overlaps the track.
        val leftHandle = Rect(startX - 3, rect.y - 1, 8, rect.height + 2)
        val rightHandle = Rect(endX - 5, rect.y - 1, 8, rect.height + 2)
        return NotifyStateNodeGeometry(
            rect,
            leftHandle,
            rightHandle,
            leftHandle.right >= trackArea.x && leftHandle.x <= trackArea.right,
            rightHandle.right >= trackArea.x && rightHandle.x <= trackArea.right,
            startX,
            endX
        )
    }

    fun instantProbeRect(
        trackArea: Rect,
        rowY: Int,
        time: Float,
        viewStart: Float,
        viewEnd: Float,
        persistentLabel: Boolean
    ): Rect {
        val x = AnimationEditorTimelineScale.timeToX(trackArea, viewStart, viewEnd, time)
        // Never clipped: the width is 76 with a persistent label, else 28.
        return Rect(x - 4, nodeY(rowY), (if (persistentLabel) 72 else 24) + 4, 13)
    }

    fun instantNotifyRect(
        trackArea: Rect,
        rowY: Int,
        time: Float,
        viewStart: Float,
        viewEnd: Float,
        labelWidth: Int
    ): Rect? {
        val x = AnimationEditorTimelineScale.timeToX(trackArea, viewStart, viewEnd, time)
        val right = trackArea.right - x
        // Caps the width to the space right of x plus the 3 px left offset. For example, right
        // edge 500, x 480 and label 60 give width 23.
        val width = labelWidth.coerceAtMost((right + 3).coerceAtLeast(1))
        val rect = Rect(x - 3, nodeY(rowY), width, 13)
        return rect.takeIf { it.right >= trackArea.x && it.x <= trackArea.right }
    }
}
