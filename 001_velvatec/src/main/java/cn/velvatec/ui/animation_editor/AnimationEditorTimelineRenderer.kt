/*
 * Draws the animation editor's timeline panel: the outliner and track backgrounds, ruler ticks,
 * the length bar and end marker, per-row content, action-section and notify nodes, curve graphs,
 * the playhead and a drag guide. render is the entry point: it computes the layout from the rect
 * and outliner ratio, paints the static chrome, then walks the visible rows once to draw action
 * segments and record the y of each curve and notify-track row. Later passes use those recorded
 * rows to place curve samples and notify nodes. Text, borders, tooltips and per-node drawing go
 * through the Host, and the only value returned is the row scroll the row window settled on.
 */
package cn.velvatec.ui.animation_editor

import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy
import net.minecraft.client.gui.GuiGraphics

internal class AnimationEditorTimelineRenderer(private val host: Host) {
    /**
     * Callbacks supplied by the owner; this renderer always passes scale 1.0 to the text
     * callbacks, through draw, fit and direct width queries.
     */
    interface Host {
        fun drawScaledString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, scale: Float, shadow: Boolean)
        fun fitScaledText(value: String, maxWidth: Int, scale: Float): String
        fun scaledTextWidth(text: String, scale: Float): Int
        fun border(graphics: GuiGraphics, rect: Rect, color: Int)
        fun setTooltip(value: String)
        fun renderCurveSamples(graphics: GuiGraphics, rect: Rect, curveName: String, color: Int, mouseX: Int, mouseY: Int, showTooltip: Boolean)
        fun renderNotifyNode(graphics: GuiGraphics, trackArea: Rect, rowY: Int, node: AnimationEditorNotifyNode, mouseX: Int, mouseY: Int, persistentLabelAllowed: Boolean)
        fun renderBottomRange(graphics: GuiGraphics, rect: Rect, bar: Rect, outlinerWidth: Int, mouseX: Int, mouseY: Int, draggingScrollbar: Boolean)
        fun renderTransport(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int)
    }

    /**
     * Draw order matters here: backgrounds first, then ruler ticks, length bar and end marker,
     * then rows over them. The row walk fills the maps that the clipped curve and notify passes
     * read, and the playhead and drag guide come last, after scissoring is disabled, so they span
     * from the ruler down to the bottom strip.
     */
    fun render(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        state: AnimationEditorTimelineRenderState,
    ): AnimationEditorTimelineRenderResult {
        val timeline = AnimationEditorTimelineLayout.compute(rect, state.outlinerRatio)
        val outliner = timeline.outliner
        val trackArea = timeline.trackArea
        val toolbar = timeline.toolbar
        val ruler = timeline.ruler
        val rowsArea = timeline.rowsArea
        val rowTrackArea = timeline.rowTrackArea
        val bottom = timeline.bottom
        graphics.fill(outliner.x, outliner.y, outliner.right, outliner.bottom, 0xff17191e.toInt())
        graphics.fill(trackArea.x, trackArea.y, trackArea.right, trackArea.bottom, 0xff101216.toInt())
        graphics.fill(rect.x, toolbar.y, rect.right, toolbar.bottom, 0xff17191e.toInt())
        graphics.fill(trackArea.x, ruler.y, trackArea.right, ruler.bottom, 0xff0d0f12.toInt())
        // A one-pixel divider 9 px below the ruler top splits the ruler into an upper label band
        // and a lower tick band.
        val rulerLabelDivider = ruler.y + 9
        graphics.fill(trackArea.x, rulerLabelDivider, trackArea.right, rulerLabelDivider + 1, 0xff3a3a3d.toInt())
        graphics.fill(rect.x, toolbar.bottom - 1, rect.right, toolbar.bottom, 0xff3a3a3d.toInt())
        graphics.fill(rect.x, rowsArea.y - 1, rect.right, rowsArea.y, 0xff3a3a3d.toInt())
        graphics.fill(rect.x, bottom.y - 1, rect.right, bottom.y, 0xff3a3a3d.toInt())
        renderTicks(graphics, ruler, rowTrackArea, document)
        renderAnimationLengthBar(graphics, ruler, rowTrackArea, document)
        renderAnimationEnd(graphics, ruler, rowTrackArea, document)
        val rows = document.timelineRows()
        // The window chooses which rows to show from state.rowScroll; its own scroll value is what
        // render returns to the caller.
        val rowWindow = AnimationEditorTimelineRows.window(rect, rows, state.rowScroll)
        // These collections are filled only for visible rows, so curves and notify tracks scrolled
        // out of view get no y and are not drawn at all.
        val notifyRowYByTrack = mutableMapOf<Int, Int>()
        val curveRowYByName = mutableMapOf<String, Int>()
        val inlineCurveNames = mutableSetOf<String>()
        rowWindow.visibleRows.forEach { visible ->
            val row = visible.row
            val y = visible.y
            graphics.fill(outliner.x, y, outliner.right, y + 1, 0xff3a3a3d.toInt())
            // The track-side separator uses a translucent colour (alpha 0x55), so it is fainter
            // than the opaque outliner separator.
            graphics.fill(trackArea.x, y, trackArea.right, y + 1, 0x55343a44)
            val searchHit = document.timelineRowMatchesSearch(row)
            if (searchHit) {
                // The search highlight runs from y+2 to y+16, a 2-pixel margin inside an 18-pixel
                // row band.
                graphics.fill(trackArea.x, y + 2, trackArea.right, y + 18 - 2, 0x223d3320)
            }
            when (row.kind) {
                // A ROOT row with a curve draws that curve inline, so its name is also kept for
                // the label drawn over the graph later.
                AnimationEditorTimelineRowKind.ROOT -> row.curveName?.let { curveName ->
                    curveRowYByName[curveName] = y
                    inlineCurveNames.add(curveName)
                }
                AnimationEditorTimelineRowKind.CURVE -> row.curveName?.let { curveName -> curveRowYByName[curveName] = y }
                AnimationEditorTimelineRowKind.NOTIFY_TRACK -> row.notifyTrackIndex?.let { trackIndex -> notifyRowYByTrack[trackIndex] = y }
                // Every action segment in the document is drawn on each row of this kind; segments
                // are placed by time, not filtered per row.
                AnimationEditorTimelineRowKind.ACTION_ANIMATION_SEGMENT -> document.actionSegments.withIndex().forEach { (segmentIndex, segment) ->
                    val start = segment.startTime.toFloat()
                    val end = start + document.actionSegmentDuration(segment)
                    val startX = AnimationEditorTimelineScale.timeToX(rowTrackArea, document.viewStart, document.viewEnd, start)
                    val endX = AnimationEditorTimelineScale.timeToX(rowTrackArea, document.viewStart, document.viewEnd, end)
                    // Segments are kept at least 2 px wide so zero-length or sub-pixel ones stay
                    // visible, e.g. startX 100 and endX 100 give right 102.
                    val right = endX.coerceAtLeast(startX + 2)
                    val segmentRect = Rect(startX, y + 3, right - startX, 12)
                    val selected = document.selectedActionSegmentId == segment.id
                    // The selected segment is yellow; the others alternate between two greys by
                    // index so neighbours stay distinguishable.
                    val segmentSurface = if (selected) {
                        0xffffd54f.toInt()
                    } else if (segmentIndex % 2 == 0) {
                        0xffd7dbe1.toInt()
                    } else {
                        0xffc9ced6.toInt()
                    }
                    graphics.fill(segmentRect.x, segmentRect.y, segmentRect.right, segmentRect.bottom, segmentSurface)
                    // A 3-pixel accent strip on the left edge, clipped at the segment's right edge
                    // when the segment is narrower than 3 px.
                    graphics.fill(
                        segmentRect.x,
                        segmentRect.y,
                        (segmentRect.x + 3).coerceAtMost(segmentRect.right),
                        segmentRect.bottom,
                        if (selected) 0xfffff08a.toInt() else 0xff555b65.toInt(),
                    )
                    host.border(graphics, segmentRect, if (selected) 0xfffff08a.toInt() else 0xff555b65.toInt())
                    // The inner highlight line needs room inside the border, so it is skipped for
                    // segments 5 px wide or less.
                    if (selected && segmentRect.width > 5 && segmentRect.height > 4) {
                        graphics.fill(segmentRect.x + 3, segmentRect.y + 1, segmentRect.right - 1, segmentRect.y + 2, 0xfffff08a.toInt())
                    }
                    // With no projection there are no frame ticks or keyframe markers, and the
                    // label falls back to the plain display name.
                    val projection = document.actionSegmentFrameProjection(segment)
                    if (projection != null) {
                        renderActionSegmentFrameProjection(graphics, segmentRect, projection, document.actionSegmentDisplayName(segment), selected, mouseX, mouseY)
                    }
                    val displayName = document.actionSegmentDisplayName(segment)
                    val label = projection?.let { aeText("timeline.clip_frames", displayName, it.frameCount) } ?: displayName
                    // The label gets the segment width minus 8 px of padding but never less than
                    // 8, e.g. a 30-pixel segment leaves 22 px for text.
                    draw(graphics, fit(label, (right - startX - 8).coerceAtLeast(8)), startX + 4, y + 5, if (selected) 0xff201b12.toInt() else 0xff202124.toInt())
                }
            }
        }
        // Action sections are drawn in the ruler band and clipped to it.
        graphics.enableScissor(ruler.x, ruler.y, ruler.right, ruler.bottom)
        val actionSections = document.nodes.asSequence()
            .filter { it.isActionSection }
            .filter { AnimationEditorTimelineNodes.intersectsView(it, document.viewStart, document.viewEnd) }
            .sortedWith(compareBy<AnimationEditorNotifyNode>({ it.startTime }).thenBy { it.guid.toString() })
            .toList()
        actionSections.forEachIndexed { index, node ->
            host.renderNotifyNode(graphics, rowTrackArea, ruler.y, node, mouseX, mouseY, persistentLabelAllowed(node, actionSections.getOrNull(index + 1), rowTrackArea, document))
        }
        graphics.disableScissor()
        // Curve graphs and notify nodes are clipped to the row track area so they cannot spill
        // into the ruler or bottom strip.
        graphics.enableScissor(rowTrackArea.x, rowTrackArea.y, rowTrackArea.right, rowTrackArea.bottom)
        curveRowYByName.forEach { (curveName, rowY) ->
            val color = curveColor(document.curveNames().indexOf(curveName).coerceAtLeast(0))
            // The graph is inset 3 px on each side and sits in a 12-pixel band starting 3 px below
            // the row top.
            val graphRect = Rect(rowTrackArea.x + 3, rowY + 3, (rowTrackArea.width - 6).coerceAtLeast(1), 12.coerceAtLeast(1))
            host.renderCurveSamples(graphics, graphRect, curveName, color, mouseX, mouseY, showTooltip = true)
            if (inlineCurveNames.contains(curveName)) {
                draw(graphics, fit(document.curveDisplayName(curveName), (graphRect.width / 3).coerceAtLeast(32)), graphRect.x + 4, graphRect.y + 2, 0xffa8a8a8.toInt())
            }
        }
        // Sorting by track first keeps each groupBy bucket in start order, so getOrNull(index + 1)
        // is the next node on the same track.
        val visibleNotifyNodes = document.nodes.asSequence()
            .filterNot { it.isActionSection }
            .filter { AnimationEditorTimelineNodes.intersectsView(it, document.viewStart, document.viewEnd) }
            .sortedWith(compareBy<AnimationEditorNotifyNode>({ it.trackIndex }).thenBy { it.startTime }.thenBy { it.guid.toString() })
            .toList()
        visibleNotifyNodes.groupBy { it.trackIndex }.forEach { (trackIndex, nodes) ->
            val rowY = notifyRowYByTrack[trackIndex] ?: return@forEach
            nodes.forEachIndexed { index, node ->
                host.renderNotifyNode(graphics, rowTrackArea, rowY, node, mouseX, mouseY, persistentLabelAllowed(node, nodes.getOrNull(index + 1), rowTrackArea, document))
            }
        }
        graphics.disableScissor()
        // The playhead is a 2-pixel line from the ruler top to the bottom strip, drawn after
        // scissoring so it crosses every row.
        val playheadX = AnimationEditorTimelineScale.timeToX(rowTrackArea, document.viewStart, document.viewEnd, document.scrubTime)
        graphics.fill(playheadX - 1, ruler.y, playheadX + 1, bottom.y, 0xfff0b35a.toInt())
        renderDragGuide(graphics, ruler, rowTrackArea, bottom, document, state)

        return AnimationEditorTimelineRenderResult(rowWindow.scroll)
    }

    /**
     * Returns true when the node's label footprint ends at least 2 px before the next node's x;
     * the last node on a track always has room. E.g. a NOTIFY whose text is 10 px wide occupies
     * 26, clamped up to 34, so at nodeX 100 the next node must start at 136 or later.
     */
    private fun persistentLabelAllowed(
        node: AnimationEditorNotifyNode,
        next: AnimationEditorNotifyNode?,
        trackArea: Rect,
        document: AnimationEditorDocument,
    ): Boolean {
        if (next == null) return true
        val nodeX = AnimationEditorTimelineScale.timeToX(trackArea, document.viewStart, document.viewEnd, node.startTime)
        val nextX = AnimationEditorTimelineScale.timeToX(trackArea, document.viewStart, document.viewEnd, next.startTime)
        val textWidth = host.scaledTextWidth(node.name, 1.0f)
        // Footprint per type: a NOTIFY gets text plus 16 clamped to 34..96, a NOTIFY_STATE gets
        // text capped at 86 plus 10, and a SYNC_MARKER gets text capped at 70 plus 10.
        val occupiedWidth = when (node.nodeType) {
            AnimationEditorNodeType.NOTIFY -> (textWidth + 16).coerceIn(34, 96)
            AnimationEditorNodeType.NOTIFY_STATE -> textWidth.coerceAtMost(86) + 10
            AnimationEditorNodeType.SYNC_MARKER -> textWidth.coerceAtMost(70) + 10
        }
        return nodeX + occupiedWidth + 2 <= nextX
    }

    private fun renderActionSegmentFrameProjection(
        graphics: GuiGraphics,
        rect: Rect,
        projection: AnimationEditorFrameProjection,
        displayName: String,
        selected: Boolean,
        mouseX: Int,
        mouseY: Int,
    ) {
        // Frame lines are drawn at multiples of step, skipping frame 0 and frameCount so the
        // segment edges get no extra line; with frameCount 20, step 5 and width 100 they land at
        // offsets 25, 50 and 75.
        val step = projection.tickStep(rect.width)
        var frame = step
        while (frame < projection.frameCount) {
            // The multiplication comes before the integer division, so positions keep their
            // precision instead of collapsing to whole frame widths.
            val x = rect.x + rect.width * frame / projection.frameCount
            graphics.fill(x, rect.y + 1, x + 1, rect.bottom - 1, 0x22404752)
            frame += step
        }
        projection.keyframes.forEach { keyframe ->
            val x = (rect.x + (rect.width * keyframe.timeFraction).toInt()).coerceIn(rect.x, rect.right - 1)
            val height = (2 + keyframe.boneCount.coerceAtMost(4)).coerceAtMost(rect.height - 2)
            graphics.fill(x, rect.bottom - height, x + 1, rect.bottom - 1, if (selected) 0xfffff08a.toInt() else 0xff9aa1ad.toInt())
        }
        if (rect.contains(mouseX, mouseY)) {
            // The mouse x becomes a 0..1 fraction with the width guarded against zero, and the
            // tooltip shows the frame 1-based. The keyed-bone note appears only when a keyframe
            // lies exactly on that frame.
            val fraction = ((mouseX - rect.x).toFloat() / rect.width.coerceAtLeast(1)).coerceIn(0f, 1f)
            val frameIndex = projection.frameAtFraction(fraction)
            val keyedBones = projection.keyframes.firstOrNull { it.frameIndex == frameIndex }?.boneCount ?: 0
            val keyText = if (keyedBones > 0) aeText("timeline.keyed_bones", keyedBones) else ""
            host.setTooltip(aeText("timeline.frame_tooltip", displayName, frameIndex + 1, projection.frameCount, keyText))
        }
    }

    private fun renderAnimationLengthBar(graphics: GuiGraphics, ruler: Rect, rowTrackArea: Rect, document: AnimationEditorDocument) {
        val length = document.timelineLength
        // Nothing is drawn for a non-positive length or a track area 1 px wide or less.
        if (length <= 0f || rowTrackArea.width <= 1) return
        val startX = AnimationEditorTimelineScale.timeToX(rowTrackArea, document.viewStart, document.viewEnd, 0f).coerceIn(rowTrackArea.x, rowTrackArea.right - 1)
        // endX is at least startX + 1, so the bar keeps one pixel even when the length lies left
        // of the view.
        val endX = AnimationEditorTimelineScale.timeToX(rowTrackArea, document.viewStart, document.viewEnd, length).coerceIn(startX + 1, rowTrackArea.right)
        // The bar sits 2 px above the ruler bottom, with a vertical tick at its end marking the
        // length.
        val barY = ruler.bottom - 2
        graphics.fill(startX, barY, endX, barY + 1, 0xff4c7fb8.toInt())
        graphics.fill(endX - 1, ruler.y + 2, endX, ruler.bottom, 0xff4c7fb8.toInt())
    }

    private fun renderTicks(graphics: GuiGraphics, ruler: Rect, rowTrackArea: Rect, document: AnimationEditorDocument) {
        // The ruler helper places major ticks using the label function and this width measure;
        // this method draws only the tick lines.
        val ticks = AnimationEditorTimelineRuler.ticks(ruler, rowTrackArea, document.viewStart, document.viewEnd, document::timelineRulerLabel) { text ->
            host.scaledTextWidth(text, 1.0f)
        }
        ticks.forEachIndexed { index, tick ->
            ticks.getOrNull(index + 1)?.let { nextTick ->
                // Three minor ticks split each major interval into quarters.
                repeat(3) { minorIndex ->
                    val minorX = tick.x + (nextTick.x - tick.x) * (minorIndex + 1) / 4
                    graphics.fill(minorX, ruler.bottom - 4, minorX + 1, ruler.bottom, 0x22404752)
                }
            }
            // Each major tick is 7 px tall in the ruler and also casts a faint gridline down the
            // row track area.
            graphics.fill(tick.x, ruler.bottom - 7, tick.x + 1, ruler.bottom, 0xff78818d.toInt())
            graphics.fill(tick.x, rowTrackArea.y, tick.x + 1, rowTrackArea.bottom, 0x333a424d)
        }
    }

    private fun renderAnimationEnd(graphics: GuiGraphics, ruler: Rect, rowTrackArea: Rect, document: AnimationEditorDocument) {
        val end = document.timelineLength
        // The end marker is drawn only when timelineLength lies within the view, bounds included;
        // it is a line with a 5-pixel-wide cap at the ruler top.
        if (end < document.viewStart || end > document.viewEnd) return
        val x = AnimationEditorTimelineScale.timeToX(rowTrackArea, document.viewStart, document.viewEnd, end).coerceIn(rowTrackArea.x, rowTrackArea.right - 1)
        graphics.fill(x, ruler.y, x + 1, rowTrackArea.bottom, 0xff78818d.toInt())
        graphics.fill(x - 2, ruler.y, x + 3, ruler.y + 2, 0xff78818d.toInt())
    }

    private fun renderDragGuide(
        graphics: GuiGraphics,
        ruler: Rect,
        rowTrackArea: Rect,
        bottom: Rect,
        document: AnimationEditorDocument,
        state: AnimationEditorTimelineRenderState,
    ) {
        val time = state.dragGuideTime ?: return
        // The guide needs both a guide time and an active drag of nodes or a notify-state handle.
        if (!state.draggingNodes && !state.draggingNotifyStateHandle) return
        val x = AnimationEditorTimelineScale.timeToX(rowTrackArea, document.viewStart, document.viewEnd, time)
        graphics.fill(x - 1, ruler.y, x + 1, bottom.y, 0xfff0b35a.toInt())
        graphics.fill(x - 4, ruler.y + 1, x + 5, ruler.y + 4, 0xfff0b35a.toInt())
        val label = document.timelineTimeLabel(time)
        val labelW = host.scaledTextWidth(label, 1.0f) + 8
        // The label sits 6 px right of the guide, is pulled left to stay 2 px inside the track's
        // right edge, and is never placed left of x + 2; the left bound wins when the track is
        // narrower than the label. E.g. right 300, labelW 50, x 280: 286 becomes 248.
        val labelX = (x + 6).coerceAtMost(rowTrackArea.right - labelW - 2).coerceAtLeast(rowTrackArea.x + 2)
        val labelRect = Rect(labelX, ruler.y + 5, labelW, 10)
        graphics.fill(labelRect.x, labelRect.y, labelRect.right, labelRect.bottom, 0xff2d2d30.toInt())
        host.border(graphics, labelRect, 0xfff0b35a.toInt())
        draw(graphics, fit(label, labelRect.width - 6), labelRect.x + 3, labelRect.y + 2, 0xffd7d7d7.toInt())
    }

    /**
     * All text goes through the host at scale 1.0 without shadow, matching the widths measured
     * elsewhere in this renderer.
     */
    private fun draw(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int) {
        host.drawScaledString(graphics, text, x, y, color, 1.0f, shadow = false)
    }

    private fun fit(value: String, maxWidth: Int): String =
        host.fitScaledText(value, maxWidth, 1.0f)

    /**
     * The index wraps modulo the palette size, so colours repeat once there are more curves than
     * colours; negative indices map to the first colour.
     */
    private fun curveColor(index: Int): Int =
        CURVE_COLORS[index.coerceAtLeast(0) % CURVE_COLORS.size]
}
