/*
 * Draws a vertical stack of curve graphs, one row per curve name from the document, under a
 * toolbar, followed by a range strip that shows the view window and scrub position across the
 * whole timeline. Two fields carry state between frames: the row scroll offset and a flag that
 * asks for the selected curve to be scrolled into view on the next render. Rendering and every hit
 * test (keyAt, curveAt, curveLineAt, graphRect) rebuild row geometry from the same lane rect,
 * track area, curve count and stored rowScroll, so clicks land on what was last drawn as long as
 * the rect is unchanged. Text, buttons, menus, key edits and tooltips go through Host. Value
 * ranges come from the document's explicit range, a fixed 0..1 for action weight curves, or else
 * the plotted samples.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.GuiGraphics
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

internal class AnimationEditorCurveLaneComponent(
    private val host: Host,
) {
    /**
     * Callbacks supplied by the owning screen for drawing, layout and editing commands. The lane
     * never sets or deletes keys itself; it only calls back here, and the one exception is cycling
     * interpolation, which render asks the document to do directly.
     */
    interface Host {
        fun border(graphics: GuiGraphics, rect: Rect, color: Int)
        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)
        fun drawScaledString(
            graphics: GuiGraphics,
            text: String,
            x: Int,
            y: Int,
            color: Int,
            scale: Float = 1f,
            shadow: Boolean = false,
        )
        fun scaledTextWidth(text: String, scale: Float = 1f): Int
        fun scaledLineHeight(scale: Float = 1f): Int
        fun fitScaledText(value: String, maxWidth: Int, scale: Float = 1f): String
        fun fitText(value: String, maxWidth: Int): String
        /**
         * The returned Int is used by render as the x where the next toolbar control starts, so
         * controls are chained left to right.
         */
        fun tinyButton(
            graphics: GuiGraphics,
            x: Int,
            y: Int,
            text: String,
            mouseX: Int,
            mouseY: Int,
            enabled: Boolean,
            tooltip: String,
            action: () -> Unit,
        ): Int
        fun tinySelector(
            graphics: GuiGraphics,
            x: Int,
            y: Int,
            text: String,
            mouseX: Int,
            mouseY: Int,
            enabled: Boolean,
            tooltip: String,
            action: () -> Unit,
        ): Int
        /**
         * Every layout call passes this together with the lane rect, so graph columns follow the
         * track area this returns.
         */
        fun timelineTrackArea(rect: Rect): Rect
        fun setCurveKey()
        fun deleteCurveKey()
        fun openCurveScopeMenu(curveName: String, includesDescendants: Boolean, x: Int, y: Int)
        fun closeCurveLane()
        fun setHoverTooltip(value: String)
        fun offerHoverTooltip(value: String)
        fun showStatus(message: String)
        fun curveColor(index: Int): Int
        fun formatFloat(value: Float): String
        fun niceTickStep(span: Float): Float
    }

    /**
     * First visible row index. render writes back the value clamped by the row geometry, and the
     * hit tests read it without clamping again.
     */
    private var rowScroll = 0
    /**
     * Set by open and cleared after one render has revealed the selection, or by a manual scroll,
     * so a user scroll is not undone on the next frame.
     */
    private var revealSelectedOnNextRender = false

    /**
     * Leaves rowScroll alone; the scroll is only adjusted on the next render, once the row
     * geometry for the current rect is known.
     */
    fun open() {
        revealSelectedOnNextRender = true
    }

    /**
     * Returns true only when the offset actually moved. The result is clamped to [0, maxScroll],
     * for example scroll 3, maxScroll 4, delta +5 gives 4 and true, while scroll 4 with delta +1
     * gives false.
     */
    fun scrollRows(rect: Rect, document: AnimationEditorDocument, delta: Int): Boolean {
        if (delta == 0) return false
        val geometry = AnimationEditorCurveLaneLayout.rowGeometry(
            rect,
            host.timelineTrackArea(rect),
            document.curveNames().size,
            rowScroll,
        )
        val nextScroll = (geometry.scroll + delta).coerceIn(0, geometry.maxScroll)
        if (nextScroll == geometry.scroll) return false
        rowScroll = nextScroll
        // A manual scroll cancels any pending reveal so the next render does not jump back to the
        // selected row.
        revealSelectedOnNextRender = false
        return true
    }

    /**
     * Draws the toolbar first, then the fully visible rows under a scissor, then the range strip.
     * When nothing is selected or there are no curves, it stops after drawing a hint, so the range
     * strip and time tooltip are skipped.
     */
    fun render(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int, document: AnimationEditorDocument) {
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, 0xFF17191E.toInt())
        graphics.fill(rect.x, rect.y, rect.right, (rect.y + CURVE_TOOLBAR_H).coerceAtMost(rect.bottom), 0xFF17191E.toInt())
        if (rect.y + CURVE_TOOLBAR_H < rect.bottom) {
            // The separator under the toolbar is only drawn when the lane is taller than the
            // toolbar band.
            graphics.fill(rect.x, rect.y + CURVE_TOOLBAR_H - 1, rect.right, rect.y + CURVE_TOOLBAR_H, 0xFF3A3A3D.toInt())
        }
        host.border(graphics, rect, 0xFF3A3A3D.toInt())
        val selected = document.selectedCurveItem()
        val title = selected?.displayName?.let { aeText("curve.title_named", it) } ?: aeText("curve.lane")
        val curveInterpolationEditable = document.isCurveInterpolationEditableSelected
        val fullAddText = aeText("curve.button.key")
        val fullDeleteText = aeText("curve.button.delete")
        val fullCloseText = aeText("command.close")
        val fullInterpolationText = aeText("curve.interpolation.control", document.selectedCurveInterpolationLabel())
        // Each width already includes the 3 px gap between controls, so the sum is the full
        // horizontal space the toolbar needs.
        val fullButtonBudget = tinyButtonWidth(fullAddText) +
            tinyButtonWidth(fullDeleteText) +
            tinyButtonWidth(fullCloseText) +
            if (curveInterpolationEditable) tinySelectorWidth(fullInterpolationText) else 0
        // Fall back to single-character labels when the full toolbar does not fit.
        val toolbarCompact = fullButtonBudget > rect.width
        val addText = if (toolbarCompact) "+" else fullAddText
        val deleteText = if (toolbarCompact) "-" else fullDeleteText
        val closeText = if (toolbarCompact) "x" else fullCloseText
        // In compact mode the interpolation selector keeps only the label itself rather than the
        // "control" wording.
        val interpolationText = if (toolbarCompact) document.selectedCurveInterpolationLabel() else fullInterpolationText
        val minimumButtonBudget = tinyButtonWidth(addText) + tinyButtonWidth(deleteText) + tinyButtonWidth(closeText)
        // The interpolation selector is dropped entirely when even the compact buttons plus the
        // selector exceed the lane width. The add, delete and close buttons are always drawn,
        // starting no further left than rect.x, even if they overflow.
        val showInterpolation = curveInterpolationEditable &&
            minimumButtonBudget + tinySelectorWidth(interpolationText) <= rect.width
        val buttonBudget = minimumButtonBudget + if (showInterpolation) tinySelectorWidth(interpolationText) else 0
        val buttonStart = (rect.right - buttonBudget).coerceAtLeast(rect.x)
        // Subtracts the 4 px left padding plus a 4 px gap before the buttons. A zero result skips
        // the title rather than drawing an empty string.
        val titleMax = (buttonStart - rect.x - 8).coerceAtLeast(0)
        if (titleMax > 0) {
            host.drawUiString(graphics, host.fitText(title, titleMax), rect.x + 4, rect.y + 6, 0xFFD7D7D7.toInt(), false)
        }
        var rightX = buttonStart
        // Controls go add, delete, interpolation (if shown), close, each starting where the
        // previous one ended.
        rightX = host.tinyButton(
            graphics,
            rightX,
            rect.y + 3,
            addText,
            mouseX,
            mouseY,
            enabled = selected != null,
            tooltip = aeText("curve.key.tooltip"),
        ) { host.setCurveKey() }
        rightX = host.tinyButton(
            graphics,
            rightX,
            rect.y + 3,
            deleteText,
            mouseX,
            mouseY,
            enabled = selected != null && document.hasSelectedCurveKeyAt(),
            tooltip = aeText("curve.delete_key.tooltip"),
        ) { host.deleteCurveKey() }
        if (showInterpolation) {
            rightX = host.tinySelector(
                graphics,
                rightX,
                rect.y + 3,
                interpolationText,
                mouseX,
                mouseY,
                enabled = true,
                tooltip = aeText("curve.interpolation.tooltip"),
            ) {
                // The status line is only updated when the document reports that the interpolation
                // actually changed.
                if (document.cycleSelectedCurveInterpolation()) {
                    host.showStatus(aeText("status.curve_interpolation", document.selectedCurveInterpolationLabel()))
                }
            }
        }
        host.tinyButton(
            graphics,
            rightX,
            rect.y + 3,
            closeText,
            mouseX,
            mouseY,
            enabled = true,
            tooltip = aeText("curve.close_lane"),
        ) { host.closeCurveLane() }

        val names = document.curveNames()
        if (selected == null || names.isEmpty()) {
            host.drawUiString(graphics, host.fitText(aeText("curve.select_hint"), rect.width - 16), rect.x + 8, rect.y + 34, 0xFFA8A8A8.toInt(), false)
            return
        }
        val trackArea = host.timelineTrackArea(rect)
        var geometry = AnimationEditorCurveLaneLayout.rowGeometry(rect, trackArea, names.size, rowScroll)
        // The reveal scroll is computed from the first geometry, then the geometry is rebuilt
        // because graph rects depend on the scroll value.
        if (revealSelectedOnNextRender) {
            rowScroll = geometry.scrollToReveal(names.indexOf(selected.name))
            geometry = AnimationEditorCurveLaneLayout.rowGeometry(rect, trackArea, names.size, rowScroll)
            revealSelectedOnNextRender = false
        }
        // Storing the geometry's scroll keeps later hit tests and scrollRows working from the same
        // clamped offset that was just drawn.
        rowScroll = geometry.scroll
        // Clips drawing to the row viewport. The finally block disables the scissor even if
        // drawing throws, keeping enable and disable calls paired.
        graphics.enableScissor(geometry.viewport.x, geometry.viewport.y, geometry.viewport.right, geometry.viewport.bottom)
        try {
            names.forEachIndexed { index, curveName ->
                if (!geometry.fullyVisible(index)) return@forEachIndexed
                val graph = geometry.graphs[index]
                // Rows 2 px or less in either dimension are skipped; keyAt and curveLineAt use the
                // same threshold.
                if (graph.width <= 2 || graph.height <= 2) return@forEachIndexed
                val color = host.curveColor(index)
                val isSelected = curveName == selected.name
                graphics.fill(graph.x, graph.y, graph.right, graph.bottom, 0xFF101216.toInt())
                host.border(graphics, graph, if (isSelected) 0xFFC5C7CA.toInt() else 0xFF343A43.toInt())
                val range = valueRangeFor(document, curveName)
                renderGrid(graphics, graph, document, range)
                renderValueScale(graphics, graph, range)
                renderSamples(graphics, graph, curveName, color, mouseX, mouseY, showTooltip = true, document)
                renderCurveRowControls(graphics, rect, graph, curveName, color, isSelected, mouseX, mouseY, document)
                // The 2 px scrub line is clamped inside the graph, so a scrub time outside the
                // view is pinned to the nearer edge.
                val scrubX = timeToX(graph, document, document.scrubTime).coerceIn(graph.x, graph.right - 2)
                graphics.fill(scrubX, graph.y, scrubX + 2, graph.bottom, 0xFFF0B35A.toInt())
                if (isSelected) {
                    // The value label appears only on the selected row, and only when the document
                    // returns a value for the scrub time.
                    document.selectedCurveKeyValue(document.scrubTime)?.let { value ->
                        host.drawScaledString(
                            graphics,
                            host.fitScaledText(aeText("curve.value_label", document.timelineTimeLabel(document.scrubTime), host.formatFloat(value)), graph.width - 8),
                            graph.x + 4,
                            graph.y + 4,
                            0xFFD7D7D7.toInt(),
                        )
                    }
                }
            }
        } finally {
            graphics.disableScissor()
        }

        // The range strip maps the whole timeline length, not the view, so the highlighted band
        // shows where the current view sits in the full animation.
        val range = rangeRect(rect)
        graphics.fill(range.x, range.y, range.right, range.bottom, 0xFF1D2026.toInt())
        val viewLeft = rangeTimeToX(range, document, document.viewStart)
        val viewRight = rangeTimeToX(range, document, document.viewEnd)
        // The view band is kept at least 1 px wide so a very narrow view stays visible.
        graphics.fill(viewLeft, range.y, viewRight.coerceAtLeast(viewLeft + 1), range.bottom, 0xFF4B688B.toInt())
        val rangeScrubX = rangeTimeToX(range, document, document.scrubTime)
        // The scrub marker extends 2 px above and below the strip.
        graphics.fill(rangeScrubX, range.y - 2, rangeScrubX + 2, range.bottom + 2, 0xFFF0B35A.toInt())

        // The scrub-time tooltip is offered whenever the mouse is over any fully visible graph,
        // using the same visibility test as drawing.
        val hoveredCurveGraph = geometry.graphs.indices.any { index -> geometry.fullyVisible(index) && geometry.graphs[index].contains(mouseX, mouseY) }
        if (hoveredCurveGraph) {
            host.offerHoverTooltip(aeText("curve.time_tooltip", document.timelineTimeLabel(document.scrubTime)))
        }
    }

    /**
     * Lays out the curve name and an optional scope control in the gap between the lane's left
     * padding and the graph. The scope control exists only for curves where the document reports a
     * descendants setting (non-null).
     */
    private fun renderCurveRowControls(
        graphics: GuiGraphics,
        lane: Rect,
        graph: Rect,
        curveName: String,
        color: Int,
        isSelected: Boolean,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
    ) {
        val displayName = document.curveDisplayName(curveName)
        val includesDescendants = document.actionBoneCurveIncludesDescendants(curveName)
        val regionLeft = lane.x + 8
        val regionRight = graph.x - 5
        val fullScopeText = includesDescendants?.let {
            aeText(if (it) "curve.scope.descendants" else "curve.scope.self_only")
        }
        // These widths match tinySelectorWidth and tinyButtonWidth minus the 3 px gap, so the
        // layout reserves exactly what the control will draw.
        val scopeWidth = fullScopeText?.let { (host.scaledTextWidth(it, 1f) + 18).coerceAtLeast(54) } ?: 0
        val compactScopeText = includesDescendants?.let {
            aeText(if (it) "curve.scope.descendants_short" else "curve.scope.self_only_short")
        }
        val compactScopeWidth = compactScopeText?.let { (host.scaledTextWidth(it, 1f) + 10).coerceAtLeast(22) } ?: 0
        // Name space is clamped to 36..72 px; a 20 px name still asks for 36, and a 100 px name
        // asks for 72 and is truncated.
        val desiredNameWidth = host.scaledTextWidth(displayName, 1f).coerceIn(MIN_CURVE_NAME_WIDTH, PREFERRED_CURVE_NAME_WIDTH)
        val controlWidth = AnimationEditorCurveLaneLayout.controlWidthKeepingNameVisible(
            (regionRight - regionLeft).coerceAtLeast(0),
            scopeWidth,
            compactScopeWidth,
            desiredNameWidth,
        )
        // The compact button is used only when the layout picked the compact width and that width
        // differs from the full one; if both widths are equal, the full selector is kept.
        val scopeCompact = fullScopeText != null && controlWidth == compactScopeWidth && compactScopeWidth != scopeWidth
        val layout = AnimationEditorCurveLaneLayout.rowControls(regionLeft, regionRight, controlWidth)
        // Centres the label vertically; coerceAtLeast(0) pins it to the graph top when the row is
        // shorter than a text line.
        val labelY = graph.y + ((graph.height - host.scaledLineHeight()) / 2).coerceAtLeast(0)
        if (layout.nameWidth > 0) {
            host.drawScaledString(
                graphics,
                host.fitScaledText(displayName, layout.nameWidth),
                regionLeft,
                labelY,
                if (isSelected) color else 0xFFA8A8A8.toInt(),
            )
            // Show the full name when it had to be truncated.
            if (host.scaledTextWidth(displayName, 1f) > layout.nameWidth &&
                Rect(regionLeft, graph.y, layout.nameWidth, graph.height).contains(mouseX, mouseY)
            ) {
                host.offerHoverTooltip(displayName)
            }
        }
        // Scope controls are treated as 16 px tall, so rows under 16 px, or with no room left for
        // the control, show only the name.
        if (graph.height < 16 || controlWidth <= 0) return
        val controlY = graph.y + ((graph.height - 16) / 2).coerceAtLeast(0)
        if (fullScopeText != null) {
            val scopeLeft = layout.controlsX
            val openScopeMenu = {
                host.openCurveScopeMenu(curveName, includesDescendants!!, scopeLeft, controlY + 16 + 2)
            }
            if (scopeCompact) {
                host.tinyButton(
                    graphics,
                    scopeLeft,
                    controlY,
                    compactScopeText ?: "",
                    mouseX,
                    mouseY,
                    enabled = true,
                    tooltip = aeText("curve.scope.tooltip"),
                    action = openScopeMenu,
                )
            } else {
                host.tinySelector(
                    graphics,
                    scopeLeft,
                    controlY,
                    fullScopeText,
                    mouseX,
                    mouseY,
                    enabled = true,
                    tooltip = aeText("curve.scope.tooltip"),
                    action = openScopeMenu,
                )
            }
        }
    }

    /**
     * With no curve name, falls back to a -1..1 range; otherwise uses the same range rules as
     * rendering.
     */
    fun selectedValueRange(
        document: AnimationEditorDocument,
        curveName: String? = document.selectedCurveName,
    ): CurveValueRange {
        return curveName?.let { valueRangeFor(document, it) } ?: CurveValueRange(-1f, 1f)
    }

    /**
     * Maps a mouse y inside a graph back to a curve value; pass the same range used to draw that
     * graph so the result matches the plot.
     */
    fun valueAt(rect: Rect, mouseY: Double, range: CurveValueRange): Float {
        return AnimationEditorCurvePlot.valueAt(rect, mouseY, range)
    }

    /**
     * Finds the fully visible row under the mouse, then the nearest key inside the view window
     * within 6 px on both axes, by squared distance. For example, a key at dx 2, dy 5 (29) loses
     * to one at dx 4, dy 1 (17), and a key at dx 7 is never picked.
     */
    fun keyAt(rect: Rect, document: AnimationEditorDocument, mouseX: Double, mouseY: Double): CurveLaneKeyHit? {
        val names = document.curveNames()
        val geometry = AnimationEditorCurveLaneLayout.rowGeometry(rect, host.timelineTrackArea(rect), names.size, rowScroll)
        val graphs = geometry.graphs
        val index = graphs.indices.firstOrNull { geometry.fullyVisible(it) && graphs[it].contains(mouseX, mouseY) } ?: return null
        val curveName = names[index]
        val keys = document.curveKeySamples(curveName)
        if (keys.isEmpty()) return null
        val graph = graphs[index]
        if (graph.width <= 2 || graph.height <= 2) return null
        val range = valueRangeFor(document, curveName)
        // Nearest visible key within 6 pixels on each axis.
        return keys
            .asSequence()
            .filter { document.viewStart <= it.time && it.time <= document.viewEnd }
            .map { sample ->
                val sampleX = timeToX(graph, document, sample.time).coerceIn(graph.x + 1, graph.right - 2)
                val sampleY = AnimationEditorCurvePlot.y(graph, range, sample.value).coerceIn(graph.y + 1, graph.bottom - 2)
                Triple(sample.time, abs(mouseX - sampleX), abs(mouseY - sampleY))
            }
            .filter { (_, dx, dy) -> dx <= 6.0 && dy <= 6.0 }
            .minByOrNull { (_, dx, dy) -> dx * dx + dy * dy }
            ?.let { CurveLaneKeyHit(curveName, it.first) }
    }

    /**
     * Unlike the hit tests, this ignores fullyVisible. A null or unknown name makes indexOf return
     * -1, which is raised to row 0.
     */
    fun graphRect(
        rect: Rect,
        document: AnimationEditorDocument,
        curveName: String? = document.selectedCurveName,
    ): Rect {
        val names = document.curveNames()
        val graphs = AnimationEditorCurveLaneLayout.graphRects(rect, host.timelineTrackArea(rect), names.size, rowScroll)
        val index = names.indexOf(curveName).coerceAtLeast(0).coerceAtMost(graphs.lastIndex)
        return graphs[index]
    }

    /**
     * Matches rows by y only, within [graph.y, graph.bottom), so a click anywhere across the row's
     * height selects it.
     */
    fun curveAt(rect: Rect, document: AnimationEditorDocument, mouseY: Double): String? {
        val names = document.curveNames()
        if (names.isEmpty()) return null
        val geometry = AnimationEditorCurveLaneLayout.rowGeometry(rect, host.timelineTrackArea(rect), names.size, rowScroll)
        return geometry.graphs.indices
            .firstOrNull { geometry.fullyVisible(it) && mouseY >= geometry.graphs[it].y && mouseY < geometry.graphs[it].bottom }
            ?.let { names[it] }
    }

    /**
     * Projects the same in-view samples that renderSamples draws and reports the curve only when
     * the mouse lies within 6 px of that polyline.
     */
    fun curveLineAt(rect: Rect, document: AnimationEditorDocument, mouseX: Double, mouseY: Double): String? {
        val names = document.curveNames()
        if (names.isEmpty()) return null
        val geometry = AnimationEditorCurveLaneLayout.rowGeometry(rect, host.timelineTrackArea(rect), names.size, rowScroll)
        val index = geometry.graphs.indices
            .firstOrNull { geometry.fullyVisible(it) && geometry.graphs[it].contains(mouseX, mouseY) }
            ?: return null
        val graph = geometry.graphs[index]
        if (graph.width <= 2 || graph.height <= 2) return null
        val curveName = names[index]
        val points = AnimationEditorCurvePlot.project(
            AnimationEditorCurvePlot.visibleLineSamples(
                document.curvePlotSamples(curveName),
                document.viewStart,
                document.viewEnd,
            ),
            graph,
            document.viewStart,
            document.viewEnd,
            valueRangeFor(document, curveName),
        )
        return curveName.takeIf { AnimationEditorCurvePlot.isNearLine(points, mouseX, mouseY, 6.0) }
    }

    /**
     * Exposed so callers can hit-test the range strip with the same rect that render fills.
     */
    fun rangeRect(rect: Rect): Rect {
        return AnimationEditorCurveLaneLayout.rangeRect(rect, host.timelineTrackArea(rect))
    }

    /**
     * Draws a faint mid-height baseline, the projected curve, then key markers with hover
     * highlighting. It returns early with nothing drawn when there are no samples, the rect is 1
     * px or smaller, or no samples fall inside the view.
     */
    fun renderSamples(
        graphics: GuiGraphics,
        rect: Rect,
        curveName: String,
        color: Int,
        mouseX: Int,
        mouseY: Int,
        showTooltip: Boolean,
        document: AnimationEditorDocument,
    ) {
        val keys = document.curveKeySamples(curveName)
        val samples = document.curvePlotSamples(curveName)
        if (samples.isEmpty() || rect.width <= 1 || rect.height <= 1) return
        val range = valueRangeFor(document, curveName)
        val linePoints = AnimationEditorCurvePlot.project(
            AnimationEditorCurvePlot.visibleLineSamples(samples, document.viewStart, document.viewEnd),
            rect,
            document.viewStart,
            document.viewEnd,
            range,
        )
        if (linePoints.isEmpty()) return
        graphics.fill(rect.x, rect.y + rect.height / 2, rect.right, rect.y + rect.height / 2 + 1, 0x26383F49)
        // A single projected point is drawn as a flat line across the whole graph.
        if (linePoints.size == 1) {
            val y = linePoints.first().y
            graphics.fill(rect.x, y, rect.right, y + 1, color)
        } else {
            linePoints.zipWithNext().forEach { (a, b) ->
                drawSegment(graphics, a.x, a.y, b.x, b.y, color)
            }
        }
        val markers = AnimationEditorCurvePlot.project(
            AnimationEditorCurvePlot.markerSamples(
                keys,
                rect,
                document.viewStart,
                document.viewEnd,
                document.scrubTime,
                14,
                0.017f,
            ),
            rect,
            document.viewStart,
            document.viewEnd,
            range,
        )
        markers.forEach { marker ->
            val sample = marker.sample
            // Markers are clamped one pixel inside the graph so keys at the view edges stay
            // visible.
            val x = marker.x.coerceIn(rect.x + 1, rect.right - 2)
            val y = marker.y.coerceIn(rect.y + 1, rect.bottom - 2)
            // A marker is hot when the mouse is within 4 px on both axes; it then sets the point
            // tooltip, suggesting dragging on rows at least 32 px tall and clicking on shorter
            // ones.
            val hot = abs(mouseX - x) <= 4 && abs(mouseY - y) <= 4
            val pointColor = if (hot) 0xFFD7D7D7.toInt() else 0xFFD8D8D8.toInt()
            graphics.fill(x - 2, y - 2, x + 3, y + 3, 0xAA101216.toInt())
            graphics.fill(x - 1, y - 1, x + 2, y + 2, pointColor)
            if (hot) {
                host.setHoverTooltip(
                    aeText(
                        "curve.point_tooltip",
                        document.curveDisplayName(curveName),
                        document.timelineTimeLabel(sample.time),
                        host.formatFloat(sample.value),
                        if (rect.height >= 32) aeText("curve.drag_hint") else aeText("curve.click_hint"),
                    ),
                )
            }
        }
        // The range tooltip is only offered, and render always passes showTooltip = true, so
        // hovering anywhere in the graph describes the key count and value range.
        if (showTooltip && rect.contains(mouseX, mouseY)) {
            host.offerHoverTooltip(
                aeText(
                    "curve.range_tooltip",
                    document.curveDisplayName(curveName),
                    keys.size,
                    host.formatFloat(range.min),
                    host.formatFloat(range.max),
                ),
            )
        }
    }

    /**
     * Draws 5 horizontal value lines (4 major divisions), 3 short minor ticks per division on the
     * right edge, and time ticks over the view. For example, a 40 px graph gets major lines at
     * y+0, 10, 20, 30 and 40, with minors in the first division at y+3, 5 and 8 after rounding.
     */
    private fun renderGrid(graphics: GuiGraphics, rect: Rect, document: AnimationEditorDocument, range: CurveValueRange) {
        if (rect.width <= 1 || rect.height <= 1) return
        for (major in 0..VALUE_MAJOR_DIVISIONS) {
            val t = major.toFloat() / VALUE_MAJOR_DIVISIONS
            val y = rect.y + (rect.height * t).roundToInt()
            graphics.fill(rect.x, y, rect.right, y + 1, 0x443A424C)
            if (major < VALUE_MAJOR_DIVISIONS) {
                for (minor in 1 until VALUE_MINOR_DIVISIONS) {
                    val minorT = (major + minor.toFloat() / VALUE_MINOR_DIVISIONS) / VALUE_MAJOR_DIVISIONS
                    val minorY = rect.y + (rect.height * minorT).roundToInt()
                    graphics.fill(rect.right - 4, minorY, rect.right, minorY + 1, 0x26383F49)
                }
            }
        }
        // Flooring the span at 0.01 keeps the tick step above zero, so the tick loops below always
        // advance.
        val span = (document.viewEnd - document.viewStart).coerceAtLeast(0.01f)
        val step = host.niceTickStep(span)
        val minorStep = step / TIME_MINOR_DIVISIONS
        // Ticks start at the first multiple of the step at or after viewStart; for example,
        // viewStart 0.3 with step 0.5 starts at 0.5. The 0.0001 tolerance keeps a tick that lands
        // exactly on viewEnd despite float drift.
        var minorTick = (ceil(document.viewStart / minorStep) * minorStep)
        while (minorTick <= document.viewEnd + 0.0001f) {
            val x = timeToX(rect, document, minorTick)
            graphics.fill(x, rect.bottom - 4, x + 1, rect.bottom, 0x26383F49)
            minorTick += minorStep
        }
        var tick = (ceil(document.viewStart / step) * step)
        while (tick <= document.viewEnd + 0.0001f) {
            val x = timeToX(rect, document, tick)
            graphics.fill(x, rect.y, x + 1, rect.bottom, 0x443A424C)
            tick += step
        }
        // The zero line is only drawn when the value range includes 0.
        if (0f in range.min..range.max) {
            val zeroY = AnimationEditorCurvePlot.y(rect, range, 0f)
            graphics.fill(rect.x, zeroY, rect.right, zeroY + 1, 0x66526F8F)
        }
    }

    /**
     * Labels values from max at the top to min at the bottom: 5 labels on graphs at least 34 px
     * tall, otherwise 3. For example, a range of -1..1 with 3 labels gives 1, 0 and -1.
     */
    private fun renderValueScale(graphics: GuiGraphics, rect: Rect, range: CurveValueRange) {
        val tickCount = if (rect.height >= 34) VALUE_MAJOR_DIVISIONS else 2
        repeat(tickCount + 1) { index ->
            val t = index.toFloat() / tickCount
            val value = range.max - range.span * t
            val text = host.formatFloat(value)
            val textWidth = host.scaledTextWidth(text)
            val textHeight = host.scaledLineHeight()
            val y = rect.y + (rect.height * t).roundToInt()
            // The upper clamp bound is raised to rect.y + 1 because coerceIn throws when its
            // maximum is below its minimum, which would happen on graphs shorter than a text line.
            val textY = (y - textHeight / 2).coerceIn(rect.y + 1, (rect.bottom - textHeight - 1).coerceAtLeast(rect.y + 1))
            val x = (rect.right - textWidth - 3).coerceAtLeast(rect.x + 2)
            graphics.fill(x - 2, textY - 1, rect.right - 1, textY + textHeight + 1, 0xCC17191E.toInt())
            host.drawScaledString(graphics, text, x, textY, 0xFFA8A8A8.toInt())
        }
    }

    /**
     * Steps along the longer axis one pixel at a time and plots a 1x2 block per step, giving a 2
     * px tall line. For example, (0,0) to (4,2) takes 4 steps and plots x 0..4 at y 0, 1, 1, 2, 2.
     */
    private fun drawSegment(graphics: GuiGraphics, x0: Int, y0: Int, x1: Int, y1: Int, color: Int) {
        val steps = max(abs(x1 - x0), abs(y1 - y0)).coerceAtLeast(1)
        for (i in 0..steps) {
            val t = i.toFloat() / steps
            val x = x0 + ((x1 - x0) * t).roundToInt()
            val y = y0 + ((y1 - y0) * t).roundToInt()
            graphics.fill(x, y, x + 1, y + 1, color)
            graphics.fill(x, y + 1, x + 1, y + 2, color)
        }
    }

    private fun valueRange(samples: List<AnimationEditorCurveSample>): CurveValueRange = AnimationEditorCurvePlot.valueRange(samples)

    /**
     * A range from the document wins, then a fixed 0..1 for action weight curves, then a range
     * computed from the plotted samples.
     */
    private fun valueRangeFor(document: AnimationEditorDocument, curveName: String): CurveValueRange {
        document.curveValueRange(curveName)?.let { return it }
        if (document.isActionWeightCurve(curveName)) return CurveValueRange(0f, 1f)
        return valueRange(document.curvePlotSamples(curveName))
    }

    private fun timeToX(rect: Rect, document: AnimationEditorDocument, time: Float): Int {
        return AnimationEditorTimelineScale.timeToX(rect, document.viewStart, document.viewEnd, time)
    }

    private fun rangeTimeToX(rect: Rect, document: AnimationEditorDocument, time: Float): Int {
        return AnimationEditorTimelineScale.rangeTimeToX(rect, document.timelineLength, time)
    }

    /**
     * Mirrors the button width rule: text plus 10 px, at least 22 px, plus the 3 px gap to the
     * next control.
     */
    private fun tinyButtonWidth(text: String): Int {
        return (host.scaledTextWidth(text, 1f) + 10).coerceAtLeast(22) + 3
    }

    /**
     * Mirrors the selector width rule: text plus 18 px, at least 54 px, plus the 3 px gap.
     */
    private fun tinySelectorWidth(text: String): Int {
        return (host.scaledTextWidth(text, 1f) + 18).coerceAtLeast(54) + 3
    }

    companion object {
        private const val MIN_CURVE_NAME_WIDTH = 36
        private const val PREFERRED_CURVE_NAME_WIDTH = 72
        private const val VALUE_MAJOR_DIVISIONS = 4
        private const val VALUE_MINOR_DIVISIONS = 4
        private const val TIME_MINOR_DIVISIONS = 4f
        /**
         * Height of the toolbar band; toolbar controls sit 3 px below the lane top inside it.
         */
        private const val CURVE_TOOLBAR_H = 22
    }
}
