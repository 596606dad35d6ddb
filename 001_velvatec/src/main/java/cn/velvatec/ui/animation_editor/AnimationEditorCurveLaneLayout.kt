/*
 * Computes pixel rectangles for the curve lane: the lane area, stacked per-curve graph rows, row
 * label controls and a thin range strip. Graph rows span the timeline track's horizontal extent,
 * clamped into the lane, so they line up with the timeline. When rows cannot fit at
 * MIN_GRAPH_HEIGHT, rowGeometry switches to fixed-height rows with a clamped row scroll; graphRect
 * and rangeRect reuse it with one curve.
 */
package cn.velvatec.ui.animation_editor

object AnimationEditorCurveLaneLayout {
    const val MIN_GRAPH_HEIGHT = 20
    private const val GRAPH_GAP = 3
    /**
     * Returns null when the lane is closed or the timeline rows area has no positive width or
     * height.
     */
    fun laneRect(documentContent: Rect, open: Boolean): Rect? {
        if (!open) return null
        val rows = AnimationEditorTimelineLayout.rowsArea(documentContent)
        return rows.takeIf { it.width > 0 && it.height > 0 }
    }

    fun compute(rect: Rect, timelineTrackArea: Rect): CurveLaneGeometry {
        val graph = graphRect(rect, timelineTrackArea)
        return CurveLaneGeometry(
            bounds = rect,
            graph = graph,
            scrub = graph,
            track = timelineTrackArea,
            range = rangeRect(rect, timelineTrackArea),
        )
    }

    fun graphRect(rect: Rect, timelineTrackArea: Rect): Rect = rowGeometry(
        rect = rect,
        timelineTrackArea = timelineTrackArea,
        curveCount = 1,
    ).graphs.first()

    fun graphRects(rect: Rect, timelineTrackArea: Rect, curveCount: Int, scroll: Int = 0): List<Rect> {
        return rowGeometry(rect, timelineTrackArea, curveCount, scroll).graphs
    }

    fun rowGeometry(rect: Rect, timelineTrackArea: Rect, curveCount: Int, requestedScroll: Int = 0): CurveLaneRowsGeometry {
        // Track x is clamped into the lane, so graphs never start left of the lane.
        val graphLeft = timelineTrackArea.x.coerceIn(rect.x, (rect.right - 1).coerceAtLeast(rect.x))
        val graphRight = timelineTrackArea.right.coerceIn(graphLeft + 1, rect.right)
        // Graphs start below a 22 px header and leave 24 px free at the bottom
        val top = rect.y + 22
        val bottomInset = 24
        val availableHeight = (rect.height - 22 - bottomInset).coerceAtLeast(0)
        val viewport = Rect(rect.x, top, rect.width, availableHeight)
        if (curveCount <= 0) return CurveLaneRowsGeometry(viewport, emptyList(), 0, 0, 0)
        // Example: 200 px available and 4 curves give (200 - 9) / 4 = 47 px rows with no
        // scrolling; 12 curves give (200 - 33) / 12 = 13 px, below 20, so rows scroll.
        val fittingHeight = (availableHeight - GRAPH_GAP * (curveCount - 1)).coerceAtLeast(0) / curveCount
        val scrolling = fittingHeight < MIN_GRAPH_HEIGHT
        val rowHeight = if (scrolling) MIN_GRAPH_HEIGHT.coerceAtMost(availableHeight.coerceAtLeast(1)) else fittingHeight
        val visibleRows = if (scrolling) {
            ((availableHeight + GRAPH_GAP) / (rowHeight + GRAPH_GAP)).coerceIn(1, curveCount)
        } else {
            curveCount
        }
        val maxScroll = (curveCount - visibleRows).coerceAtLeast(0)
        val scroll = requestedScroll.coerceIn(0, maxScroll)
        // Scroll counts whole rows; shifting the first row up by that many row pitches brings
        // later rows into the viewport.
        val firstRowTop = top - scroll * (rowHeight + GRAPH_GAP)
        val graphs = (0 until curveCount).map { index ->
            Rect(
                graphLeft,
                firstRowTop + index * (rowHeight + GRAPH_GAP),
                (graphRight - graphLeft).coerceAtLeast(1),
                rowHeight,
            )
        }
        return CurveLaneRowsGeometry(viewport, graphs, scroll, visibleRows, maxScroll)
    }

    fun rowControls(labelX: Int, labelRight: Int, controlsWidth: Int): CurveRowControlsGeometry {
        // Controls are right-aligned but never start left of labelX; the name gets what remains
        // minus a 5 px gap.
        val controlsX = (labelRight - controlsWidth).coerceAtLeast(labelX)
        return CurveRowControlsGeometry(
            nameWidth = (controlsX - labelX - 5).coerceAtLeast(0),
            controlsX = controlsX,
        )
    }

    fun controlWidthKeepingNameVisible(
        availableWidth: Int,
        fullControlsWidth: Int,
        compactControlsWidth: Int,
        desiredNameWidth: Int,
    ): Int {
        val gap = 5
        // Full controls are chosen only if they, the gap and desiredNameWidth all fit.
        return if (availableWidth >= fullControlsWidth + gap + desiredNameWidth) {
            fullControlsWidth
        } else {
            compactControlsWidth
        }
    }

    fun rangeRect(rect: Rect, timelineTrackArea: Rect): Rect {
        val graph = graphRect(rect, timelineTrackArea)
        // A 4 px strip, 10 px above the lane bottom, spanning the same horizontal extent as the
        // graphs.
        return Rect(graph.x, rect.bottom - 10, graph.width, 4)
    }
}
