/*
 * Connects a curve lane component to the timeline document view. It routes drawing, clicks, drags,
 * releases and scrolls to the lane, and it acts as the lane's host, passing most callbacks on to
 * the timeline host. A left click on a key opens an undo transaction and records a key drag. A
 * left click on a curve line starts scrubbing, and a click elsewhere in the lane only selects the
 * curve under it. The drag fields set in mouseClicked drive mouseDragged. mouseReleased then
 * clears them and closes the undo transaction a key drag opened.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.GuiGraphics
import kotlin.math.abs
import kotlin.math.roundToInt

internal class AnimationEditorTypedCurveLaneSession(
    private val host: AnimationEditorTimelineComponent.Host,
    private val viewState: AnimationEditorTimelineViewState,
) : AnimationEditorCurveLaneComponent.Host {
    /**
     * The lane gets this session as its host, so its callbacks return through the overrides below.
     */
    private val curveLane = AnimationEditorCurveLaneComponent(this)
    /**
     * Passed to the lane layout when it computes the lane rectangle; closeCurveLane clears it.
     */
    private var open = false
    private var draggingScrub = false
    /**
     * Non-null only from a left click on a key until release. It keeps the curve, the key's
     * current time, and the value range captured at grab time, so mapping vertical position to a
     * value stays fixed for the whole drag.
     */
    private var draggingKey: CurveKeyDrag? = null

    fun openLane() {
        host.clearFieldFocus()
        open = true
        curveLane.open()
    }

    fun renderOverlay(graphics: GuiGraphics, documentRect: Rect, mouseX: Int, mouseY: Int) {
        curveLaneRect(documentRect)?.let { curveLane.render(graphics, it, mouseX, mouseY, host.document) }
    }

    fun renderSamples(graphics: GuiGraphics, rect: Rect, curveName: String, color: Int, mouseX: Int, mouseY: Int, showTooltip: Boolean) {
        curveLane.renderSamples(graphics, rect, curveName, color, mouseX, mouseY, showTooltip, host.document)
    }

    /**
     * Returns null when the click is outside the timeline tab, the document, or the lane, so the
     * caller can handle it. Inside the lane, the click is always consumed.
     */
    fun mouseClicked(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int): Boolean? {
        if (host.documentTab != DocumentTab.TIMELINE || !layout.document.contains(mouseX, mouseY)) return null
        val rect = curveLaneRect(layout.document) ?: return null
        if (!rect.contains(mouseX, mouseY)) return null
        return handleCurveLaneClick(rect, mouseX, mouseY, button)
    }

    /**
     * A key drag takes priority over a scrub. Either one returns true even when the lane rectangle
     * is null, so the drag stays captured.
     */
    fun mouseDragged(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return false
        draggingKey?.let { drag ->
            curveLaneRect(layout.document)?.let { dragGraphKeyAt(it, mouseX, mouseY) }
            return true
        }
        if (draggingScrub) {
            curveLaneRect(layout.document)?.let { scrubAtCurveLane(it, mouseX) }
            return true
        }
        return false
    }

    fun hasActivePointerDrag(): Boolean = draggingKey != null || draggingScrub

    fun isOpen(): Boolean = open

    /**
     * Gives an 11 px wide hit box centred on the key's x in the range strip. x is clamped to the
     * strip, so a key at x 320 in a strip from 100 to 300 sits at 299, giving a box from 294 to
     * 304.
     */
    fun rangeKeyRect(documentRect: Rect, time: Float): Rect? {
        val lane = curveLaneRect(documentRect) ?: return null
        val range = curveLane.rangeRect(lane)
        if (range.width <= 0 || range.height <= 0) return null
        val x = timeToX(range, time).coerceIn(range.x, range.right - 1)
        return Rect(x - 5, range.y, 11, range.height)
    }

    /**
     * Gives an 11 by 11 box centred on the key's point, kept at least one pixel inside the graph
     * borders. Returns null when there is no selected curve, no lane, or no key value at that
     * time.
     */
    fun graphKeyRect(documentRect: Rect, time: Float): Rect? {
        val curve = host.document.selectedCurveName ?: return null
        val graph = curveLane.graphRect(curveLaneRect(documentRect) ?: return null, host.document, curve)
        val value = host.document.selectedCurveKeyValue(time) ?: return null
        val x = timeToX(graph, time).coerceIn(graph.x + 1, graph.right - 2)
        val y = AnimationEditorCurvePlot.y(graph, curveLane.selectedValueRange(host.document, curve), value).coerceIn(graph.y + 1, graph.bottom - 2)
        return Rect(x - 5, y - 5, 11, 11)
    }

    /**
     * Reports whether a drag was active, so the caller knows the release was consumed. Only key
     * drags opened an undo transaction, so only they end one.
     */
    fun mouseReleased(): Boolean {
        val hadDrag = hasActivePointerDrag()
        if (draggingKey != null) host.document.endUndoTransaction()
        draggingScrub = false
        draggingKey = null
        return hadDrag
    }

    /**
     * With Ctrl held, scrolling up zooms in by 0.85 and scrolling down zooms out by 1.15. The zoom
     * is anchored on the timeline track area, not on the lane. Without Ctrl, the rows scroll one
     * step, moving down for negative scrollY. A zero scroll is still consumed.
     */
    fun mouseScrolled(layout: EditorLayout, mouseX: Double, mouseY: Double, scrollY: Double, zoomTimelineAt: (Rect, Double, Float) -> Boolean): Boolean? {
        if (host.documentTab != DocumentTab.TIMELINE || !layout.document.contains(mouseX, mouseY)) return null
        val rect = curveLaneRect(layout.document) ?: return null
        if (!rect.contains(mouseX, mouseY)) return null
        val content = host.documentContentRect(layout.document)
        val trackArea = AnimationEditorTimelineLayout.compute(content, viewState.outlinerRatio).trackArea
        if (host.controlDown && scrollY != 0.0) {
            if (zoomTimelineAt(trackArea, mouseX, if (scrollY > 0.0) 0.85f else 1.15f)) {
                host.showStatus(aeText("status.timeline_view", host.formatFloat(host.document.viewStart), host.formatFloat(host.document.viewEnd)))
            }
            return true
        }
        if (scrollY != 0.0) curveLane.scrollRows(rect, host.document, if (scrollY < 0.0) 1 else -1)
        return true
    }

    /**
     * On a key hit, the order matters. The curve is selected first and the playhead is moved to
     * the key; then the undo transaction begins before any move, so the whole drag undoes as one
     * step.
     */
    private fun handleCurveLaneClick(rect: Rect, x: Double, y: Double, button: Int): Boolean {
        if (button == 0) {
            keyAt(rect, x, y)?.let {
                host.document.selectCurve(it.curveName, true)
                host.document.scrubTo(it.time)
                host.document.beginUndoTransaction()
                draggingKey = CurveKeyDrag(it.curveName, it.time, curveLane.selectedValueRange(host.document, it.curveName))
                draggingScrub = false
                host.clearFieldFocus()
                host.showStatus(aeText("status.dragging_curve_key", host.document.timelineTimeLabel(it.time)))
                return true
            }
            // Otherwise, a hit on a curve's plotted line selects that curve and starts a scrub at
            // once. A hit only on a row selects the curve without dragging.
            val line = curveLane.curveLineAt(rect, host.document, x, y)
            if (line != null) {
                host.document.selectCurve(line, true)
                scrubAtCurveLane(rect, x)
                draggingScrub = true
                host.showStatus(aeText("status.curve_time", host.document.timelineTimeLabel(host.document.scrubTime)))
            } else {
                curveLane.curveAt(rect, host.document, y)?.let { host.document.selectCurve(it, true) }
                draggingScrub = false
            }
            host.clearFieldFocus()
        } else if (button == 1) {
            val line = curveLane.curveLineAt(rect, host.document, x, y)
            if (line != null) {
                host.document.selectCurve(line, true)
                scrubAtCurveLane(rect, x)
            } else {
                curveLane.curveAt(rect, host.document, y)?.let { host.document.selectCurve(it, true) }
            }
            host.openCurveContext(x.roundToInt(), y.roundToInt())
        }
        return true
    }

    private fun curveLaneRect(documentRect: Rect): Rect? = AnimationEditorCurveLaneLayout.laneRect(host.documentContentRect(documentRect), open)

    /**
     * First tries the lane's own key hit test. Failing that, it picks the selected curve's key
     * nearest the click in the range strip, within 5 px. For example, with keys at x 148 and 154,
     * a click at 152 picks 154, at a distance of 2 against 4.
     */
    private fun keyAt(rect: Rect, x: Double, y: Double): CurveLaneKeyHit? {
        curveLane.keyAt(rect, host.document, x, y)?.let { return it }
        // Fall back to the nearest key of the selected curve on the range strip.
        val range = curveLane.rangeRect(rect)
        if (!range.contains(x, y)) return null
        val curve = host.document.selectedCurveName ?: return null
        return host.document.selectedCurveKeyTimes()
            .map { time -> time to timeToX(range, time).coerceIn(range.x, range.right - 2) }
            .filter { abs(it.second - x) <= 5.0 }
            .minByOrNull { abs(it.second - x) }
            ?.let { CurveLaneKeyHit(curve, it.first) }
    }

    /**
     * Uses the graph rectangle without a curve name, so the scrub time comes from the default
     * graph layout.
     */
    private fun scrubAtCurveLane(rect: Rect, x: Double) {
        host.document.scrubTo(curveTimeAt(curveLane.graphRect(rect, host.document), x))
    }

    /**
     * The key is looked up by drag.time. After a successful move, drag.time takes the document's
     * scrub time, so the next drag step finds the key at its new, snapped time. A failed move
     * leaves drag.time unchanged.
     */
    private fun dragGraphKeyAt(rect: Rect, x: Double, y: Double): Boolean {
        val drag = draggingKey ?: return false
        val graph = curveLane.graphRect(rect, host.document, drag.curveName)
        val newTime = curveTimeAt(graph, x)
        val newValue = curveLane.valueAt(graph, y, drag.valueRange)
        if (host.document.moveSelectedCurveKey(drag.time, newTime, newValue)) {
            drag.time = host.document.scrubTime
            host.showStatus(aeText("status.moved_curve_key", host.document.timelineTimeLabel(host.document.scrubTime), host.formatFloat(newValue)))
        }
        return true
    }

    private fun timeToX(trackArea: Rect, time: Float): Int = AnimationEditorTimelineScale.timeToX(trackArea, host.document.viewStart, host.document.viewEnd, time)

    /**
     * Snaps the raw pointer time using a tolerance derived from the visible span and the track
     * width.
     */
    private fun curveTimeAt(trackArea: Rect, mouseX: Double): Float {
        val raw = AnimationEditorTimelineScale.rawTimeAt(trackArea, host.document.viewStart, host.document.viewEnd, mouseX)
        return host.document.snapTimelineTime(raw, true, AnimationEditorTimelineFocusSnap.toleranceSeconds(host.document.viewStart, host.document.viewEnd, trackArea.width))
    }

    /**
     * The overrides from here on mostly forward the lane component's requests to the timeline host
     * or the shared timeline scale.
     */
    override fun setCurveKey() = host.setCurveKeyFromUi()

    override fun deleteCurveKey() = host.deleteCurveKeyFromUi()

    override fun timelineTrackArea(rect: Rect): Rect = AnimationEditorTimelineLayout.compute(rect, viewState.outlinerRatio).trackArea

    /**
     * Selects the curve before the menu opens, and marks the entry matching the current scope as
     * selected.
     */
    override fun openCurveScopeMenu(curveName: String, includesDescendants: Boolean, x: Int, y: Int) { host.document.selectCurve(curveName, true)
        val descendants = aeText("curve.scope.descendants"); val local = aeText("curve.scope.self_only")
        host.openContextMenu(ContextMenu(x, y, listOf(ContextAction(descendants) { applyCurveScope(curveName, true) }, ContextAction(local) { applyCurveScope(curveName, false) }), selectedLabels = setOf(if (includesDescendants) descendants else local))) }

    /**
     * If the document rejects the scope change, the selection details and status stay untouched.
     */
    private fun applyCurveScope(curve: String, descendant: Boolean) { if (!host.document.setActionBoneCurveIncludesDescendants(curve, descendant)) return; host.showSelectionDetails(); host.showStatus(aeText("status.curve_scope", aeText(if (descendant) "curve.scope.descendants" else "curve.scope.self_only"))) }

    /**
     * Only hides the lane; any drag state is left for mouseReleased to clear.
     */
    override fun closeCurveLane() {
        open = false
    }

    override fun setHoverTooltip(value: String) = host.setHoverTooltip(value)

    override fun offerHoverTooltip(value: String) = host.offerHoverTooltip(value)

    override fun showStatus(message: String) = host.showStatus(message)

    /**
     * Wraps the index around the palette; with a six-colour palette, index 7 would use the second
     * colour.
     */
    override fun curveColor(index: Int): Int = CURVE_COLORS[index % CURVE_COLORS.size]

    override fun formatFloat(value: Float): String = host.formatFloat(value)

    override fun niceTickStep(span: Float): Float = AnimationEditorTimelineScale.niceTickStep(span)

    override fun drawScaledString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, scale: Float, shadow: Boolean) = host.drawScaledString(graphics, text, x, y, color, scale, shadow)

    override fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean) = host.drawUiString(graphics, text, x, y, color, shadow)

    override fun fitScaledText(value: String, maxWidth: Int, scale: Float): String = host.fitScaledText(value, maxWidth, scale)

    override fun fitText(value: String, maxWidth: Int): String = host.fitText(value, maxWidth)

    override fun scaledTextWidth(text: String, scale: Float): Int = host.scaledTextWidth(text, scale)

    override fun scaledLineHeight(scale: Float): Int = host.scaledLineHeight(scale)

    override fun border(graphics: GuiGraphics, rect: Rect, color: Int) = host.border(graphics, rect, color)

    override fun tinyButton(graphics: GuiGraphics, x: Int, y: Int, text: String, mouseX: Int, mouseY: Int, enabled: Boolean, tooltip: String, action: () -> Unit): Int = host.tinyButton(graphics, x, y, text, mouseX, mouseY, enabled, tooltip, action)

    override fun tinySelector(graphics: GuiGraphics, x: Int, y: Int, text: String, mouseX: Int, mouseY: Int, enabled: Boolean, tooltip: String, action: () -> Unit): Int = host.tinySelector(graphics, x, y, text, mouseX, mouseY, enabled, tooltip, action)
}
