/*
 * Turns mouse presses, drags, releases and wheel events over the animation editor's timeline panel
 * into document edits, selection changes and view changes. A press is classified by
 * AnimationEditorTimelineInput and by the hit rectangles that rendering recorded in visualHits.
 * The press then either acts at once (menus, curve selection, transport buttons) or arms one drag
 * mode in interactionState. Each later mouseDragged call reads that mode to move nodes, action
 * segments, notify-state edges, the view scrollbar, the playhead or a box selection. mouseReleased
 * or cancelPointerInteractions then clears the modes and closes any undo transaction a drag
 * opened, while visualState and acceptVisualResult pass row scroll and drag flags to and from the
 * renderer.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.GuiGraphics
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Stateless apart from the double-click tracker and the box-selection track area; view data lives
 * in viewState, drag data in interactionState, and openCurveLane is invoked each time a click
 * selects a curve.
 */
internal class AnimationEditorTimelineInteractionController(
    private val host: AnimationEditorTimelineComponent.Host,
    private val menuActions: AnimationEditorScreenMenuActions,
    private val navigatorContextMenuFactory: AnimationEditorNavigatorContextMenuFactory,
    private val nodeContextMenuFactory: AnimationEditorNodeContextMenuFactory,
    private val viewState: AnimationEditorTimelineViewState,
    private val visualHits: AnimationEditorTimelineVisualHitState,
    private val interactionState: AnimationEditorTimelineInteractionState,
    private val openCurveLane: () -> Unit
) {
    /**
     * Consulted only on plain left clicks on a node, and forgotten on clearNodeDoubleClick or
     * cancelPointerInteractions.
     */
    private val doubleClicks = AnimationEditorDoubleClickTracker()
    /**
     * Track area captured by the press that starts a box selection, so a release without a real
     * drag can scrub in the same geometry; null outside box selections.
     */
    private var boxSelectionTrackArea: Rect? = null

    fun beginFrame() = visualHits.beginFrame()

    fun clearNodeDoubleClick() = doubleClicks.clearNode()

    fun resetLayout() {
        viewState.resetOutliner()
        interactionState.resetLayoutDragState()
    }
    /**
     * The notify-state handle drag is reduced to a boolean; the renderer only needs to know one is
     * active.
     */
    fun visualState(): AnimationEditorTimelineRenderState = AnimationEditorTimelineRenderState(
        viewState.rowScroll,
        viewState.outlinerRatio,
        host.inlineTrackRenameIndex,
        interactionState.draggingTimelineSplitter,
        interactionState.draggingTimelineScrollbar,
        interactionState.draggingNodes,
        interactionState.draggingNotifyStateHandle != null,
        interactionState.dragGuideTime
    )

    /**
     * Adopting the renderer's row scroll keeps later hit tests on the same row window that was
     * drawn.
     */
    fun acceptVisualResult(result: AnimationEditorTimelineRenderResult) {
        viewState.rowScroll = result.rowScroll
    }

    fun renderBoxSelection(graphics: GuiGraphics) {
        val drag = interactionState.boxSelectionDrag ?: return
        val rect = selectionRect(drag)
        // selectionRect never returns a size below 1, so a press with no movement gives a 1x1 rect
        // and draws nothing here.
        if (rect.width <= 1 || rect.height <= 1) return
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, TIMELINE_SELECTION_FILL)
        host.border(graphics, rect, 0xFFC5C7CA.toInt())
    }

    /**
     * Returns true when the click is consumed. Checks run in a fixed priority: transport buttons,
     * range bar, splitter, outliner rows, curve rows in the track area, action segments,
     * notify-state edge handles, node bodies, then empty space (menus, ruler scrub, box
     * selection).
     */
    fun mouseClicked(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!layout.document.contains(mouseX, mouseY)) return false
        val timelineRect = activeTimelineRect(layout.document)
        // Clicks inside the document rect on other tabs are swallowed without any action.
        if (host.documentTab != DocumentTab.TIMELINE) return true
        // Transport buttons absorb clicks before ruler and lane hit testing.
        if (button == 0) {
            // Hits are scanned from the last recorded backwards, so the latest recorded button
            // wins where rects overlap; a disabled button still consumes the click.
            visualHits.transportHits.asReversed().firstOrNull { it.rect.contains(mouseX, mouseY) }?.let { hit ->
                if (hit.enabled) executeTimelineTransport(hit.action)
                host.clearFieldFocus()
                return true
            }
        }
        val inputHit = AnimationEditorTimelineInput.classify(
            timelineRect, host.document.timelineRows(), viewState.rowScroll, viewState.outlinerRatio, mouseX, mouseY, button == 0, false
        )
        // Classification may clamp the row scroll; storing it keeps this handler and the renderer
        // on the same rows.
        viewState.rowScroll = inputHit.rowWindow.scroll
        val geometry = inputHit.geometry
        val trackArea = geometry.trackArea
        val sectionRulerPointer = AnimationEditorSectionOverlayPolicy.isSectionBandPointer(geometry.ruler, mouseX, mouseY)
        val hit = inputHit.region
        // Any button on the range bar arms the scrollbar drag, but mouseDragged only follows
        // left-button motion.
        if (hit is TimelineHitRegion.BottomRange) {
            beginTimelineScrollbarDrag(hit.visual, mouseX)
            host.clearFieldFocus()
            return true
        }
        // A splitter press is consumed without arming a drag in this class.
        if (hit is TimelineHitRegion.Splitter) return true
        if (hit is TimelineHitRegion.Outliner) {
            val row = hit.row
            when (row?.kind) {
                AnimationEditorTimelineRowKind.ROOT -> {
                    if (button == 1 && row.root == AnimationEditorTimelineRoot.CURVES) {
                        host.openCurveContext(mouseX.roundToInt(), mouseY.roundToInt(), false)
                    } else if (button == 0 && row.root == AnimationEditorTimelineRoot.CURVES && row.curveName != null && mouseX >= timelineGeometry(timelineRect).outliner.x + CURVE_TREE_INDENT) {
                        host.document.selectCurve(row.curveName)
                        host.document.curveSearchQuery = row.curveName
                        host.showTimelineDocumentTab()
                        openCurveLane()
                        host.showSelectionDetails()
                        host.showStatus(aeText("status.selected_curve", host.document.curveDisplayName(row.curveName)))
                    } else if (button == 0) {
                        host.document.toggleTimelineRoot(row.root)
                        host.showStatus(aeText("status.timeline_root_toggle", row.label, aeText(if (host.document.isTimelineRootExpanded(row.root)) "value.expanded" else "value.collapsed")))
                    }
                }
                AnimationEditorTimelineRowKind.ACTION_ANIMATION_SEGMENT -> Unit
                AnimationEditorTimelineRowKind.NOTIFY_TRACK -> {
                    // Any button selects the track and clears field focus; only the right button
                    // additionally opens the track menu.
                    val track = row.notifyTrackIndex ?: return true
                    host.document.selectTrack(track)
                    host.showSelectionDetails()
                    host.clearFieldSelectionKey()
                    host.clearFieldFocus()
                    if (button == 1) openNotifyTrackContext(mouseX.roundToInt(), mouseY.roundToInt(), track)
                }
                AnimationEditorTimelineRowKind.CURVE -> {
                    val name = row.curveName ?: return true
                    when (button) {
                        0 -> {
                            host.document.selectCurve(name)
                            host.document.curveSearchQuery = name
                            host.showTimelineDocumentTab()
                            openCurveLane()
                            host.showSelectionDetails()
                            host.showStatus(aeText("status.selected_curve", row.label))
                        }
                        1 -> {
                            host.document.selectCurve(name, true)
                            host.openCurveContext(mouseX.roundToInt(), mouseY.roundToInt())
                        }
                    }
                }
                null -> Unit
            }
            return true
        }
        // Outside clicks are consumed; only regions other than Track, handled below, return false.
        if (hit == TimelineHitRegion.Outside) return true
        if (hit !is TimelineHitRegion.Track) return false
        val row = hit.row
        // Curve and root rows that carry a curve name select that curve.
        if (row?.curveName != null && (row.kind == AnimationEditorTimelineRowKind.CURVE || row.kind == AnimationEditorTimelineRowKind.ROOT)) {
            when (button) {
                0 -> {
                    host.document.selectCurve(row.curveName)
                    host.document.curveSearchQuery = row.curveName
                    openCurveLane()
                    // Unlike the outliner path, a track-area click also moves the playhead to the
                    // snapped time under the cursor.
                    host.document.scrubTo(timeAt(trackArea, mouseX))
                    host.showSelectionDetails()
                    host.showStatus(aeText("status.selected_curve", host.document.curveDisplayName(row.curveName)))
                }
                1 -> {
                    host.document.selectCurve(row.curveName, true)
                    host.openCurveContext(mouseX.roundToInt(), mouseY.roundToInt())
                }
            }
            host.clearFieldFocus()
            return true
        }
        // True when the pointer is over any recorded node hit whose document node is an action
        // section.
        val clickedSectionNode = visualHits.nodeHits.asReversed().any {
            it.rect.contains(mouseX, mouseY) && host.document.nodes.any { node -> node.guid == it.nodeGuid && node.isActionSection }
        }
        if (AnimationEditorSectionOverlayPolicy.actionSegmentOwnsPointer(row?.kind, clickedSectionNode, sectionRulerPointer)) {
            val time = timeAt(trackArea, mouseX)
            // The later segment in the list wins overlaps, and both ends are inclusive. A segment
            // starting at 2 with duration 1.5 matches times 2.0 through 3.5.
            val segment = host.document.actionSegments.asReversed().firstOrNull { time in it.startTime.toFloat()..(it.startTime.toFloat() + host.document.actionSegmentDuration(it)) }
            // Receives null when no segment contains the time.
            host.document.selectActionSegment(segment?.id)
            host.showSelectionDetails()
            host.clearFieldSelectionKey()
            host.clearFieldFocus()
            // Empty section space: left press starts a playhead scrub drag, right press may offer
            // section creation at that time.
            if (segment == null) {
                if (button == 0) {
                    scrubTimelineAt(trackArea, mouseX)
                    interactionState.draggingTimelineScrub = true
                } else if (button == 1 && AnimationEditorSectionOverlayPolicy.allowsSectionCreation(sectionRulerPointer)) {
                    openSectionTimelineContext(mouseX.roundToInt(), mouseY.roundToInt(), time)
                }
                return true
            }
            // The delete action acts on the segment just selected above; creation actions are
            // appended only where the policy allows them.
            if (button == 1) {
                host.openContextMenu(
                    ContextMenu(
                        mouseX.roundToInt(),
                        mouseY.roundToInt(),
                        listOf(
                            ContextAction(aeText("command.delete")) {
                                if (host.document.deleteSelectedActionSegment()) host.showStatus(aeText("action.segment.deleted"))
                            }
                        ) + if (AnimationEditorSectionOverlayPolicy.allowsSectionCreation(sectionRulerPointer)) {
                            menuActions.sectionTrackTimelineActions(time)
                        } else {
                            emptyList()
                        }
                    )
                )
                return true
            }
            if (button == 0) {
                // The grab offset keeps the clicked point under the cursor. A segment at 2.0
                // grabbed at 2.5 stores 0.5, so dragging to 4.0 requests a start of 3.5. The undo
                // transaction opened next is closed by mouseReleased or cancelPointerInteractions.
                interactionState.actionSegmentGrabOffset = time - segment.startTime.toFloat()
                host.document.beginUndoTransaction()
                interactionState.draggingActionSegment = true
                interactionState.dragGuideTime = segment.startTime.toFloat()
                return true
            }
        }
        // Edge handles are tested before node bodies so a press on a notify-state edge resizes
        // rather than moves. Other buttons over a segment, or non-left buttons over a handle, fall
        // through to the node checks.
        visualHits.notifyStateHandleHits.asReversed().firstOrNull { it.rect.contains(mouseX, mouseY) }?.let { handle ->
            if (button == 0) {
                host.document.selectOnly(handle.nodeGuid)
                host.showSelectionDetails()
                host.document.beginUndoTransaction()
                interactionState.draggingNotifyStateHandle = NotifyStateHandleDrag(handle.nodeGuid, handle.edge)
                // Clearing the node-drag flag keeps only the handle resize path active for this
                // gesture.
                interactionState.draggingNodes = false
                host.clearFieldSelectionKey()
                host.clearFieldFocus()
                host.showStatus(
                    if (handle.edge == NotifyStateHandleEdge.START) {
                        aeText("status.adjusting_state_start")
                    } else {
                        aeText("status.adjusting_state_duration")
                    }
                )
                return true
            }
        }
        val hitNode = visualHits.nodeHits.asReversed().firstOrNull { it.rect.contains(mouseX, mouseY) }
        if (hitNode != null) {
            if (button == 1) {
                // Right-clicking a node that is already selected keeps the whole selection, so the
                // menu (given the selection size) acts on every selected node.
                if (hitNode.nodeGuid !in host.document.selectedNodeGuids) host.document.selectOnly(hitNode.nodeGuid)
                host.openSelectionDetails()
                openNodeContext(mouseX.roundToInt(), mouseY.roundToInt())
                return true
            }
            if (button == 0) {
                // Ctrl toggles the node. A plain click on an unselected node replaces the
                // selection. Shift, or a plain click on an already selected node, adds it, which
                // leaves an existing multi-selection intact for a group drag.
                when {
                    host.controlDown -> host.document.toggleSelection(hitNode.nodeGuid)
                    !host.shiftDown && hitNode.nodeGuid !in host.document.selectedNodeGuids -> host.document.selectOnly(hitNode.nodeGuid)
                    else -> host.document.selectedNodeGuids.add(hitNode.nodeGuid)
                }
                host.openSelectionDetails()
                // Double clicks count only without modifiers. They try the notify subgraph first,
                // else show details, and in both cases return before a drag is armed.
                if (!host.controlDown && !host.shiftDown && doubleClicks.acceptNode(hitNode.nodeGuid)) {
                    if (host.openNotifySubGraph(hitNode.nodeGuid)) {
                        host.clearFieldFocus()
                        return true
                    }
                    host.openSelectionDetails()
                    host.clearFieldFocus()
                    host.showStatus(aeText("status.showing_node_details", host.document.selectedNode()?.nodeType?.label ?: aeText("value.node")))
                    return true
                }
                // Only a selected NOTIFY_STATE node starts the host's action-window drag. A node
                // that Ctrl just deselected, or any other node type, cancels any notification drag
                // instead.
                host.document.selectedNodes().firstOrNull { it.guid == hitNode.nodeGuid }?.let { node ->
                    val notify = node.takeIf { it.nodeType == AnimationEditorNodeType.NOTIFY_STATE }
                    if (notify != null) {
                        host.beginActionWindowDrag(notify.guid, notify.name, mouseX, mouseY)
                    } else {
                        host.cancelNotificationDrag()
                    }
                } ?: host.cancelNotificationDrag()
                // Baselines for mouseDragged, which moves the selection by differences from these
                // values. The track comes from the row under the cursor, else
                // selectedTrackFallback.
                interactionState.lastDragTime = timeAt(trackArea, mouseX)
                interactionState.lastDragTrack = row?.notifyTrackIndex ?: selectedTrackFallback()
                host.document.beginUndoTransaction()
                interactionState.draggingNodes = true
                host.clearFieldSelectionKey()
                return true
            }
        }
        // Empty track space: time and track feed the context menus below.
        val benchmarkTime = timeAt(trackArea, mouseX)
        val trackFromY = row?.notifyTrackIndex ?: selectedTrackFallback()
        // Right-click menu priority: section creation where the section policy allows it, else
        // notify-track actions on notify rows, else the generic timeline menu.
        if (button == 1) {
            if (AnimationEditorSectionOverlayPolicy.allowsSectionCreation(sectionRulerPointer)) {
                openSectionTimelineContext(mouseX.roundToInt(), mouseY.roundToInt(), benchmarkTime)
            } else if (row?.kind == AnimationEditorTimelineRowKind.NOTIFY_TRACK) {
                openNotifyTimelineContext(mouseX.roundToInt(), mouseY.roundToInt(), benchmarkTime, trackFromY)
            } else {
                openBlankTimelineContext(mouseX.roundToInt(), mouseY.roundToInt(), benchmarkTime, trackFromY)
            }
            return true
        }
        if (button != 0) return false
        if (geometry.ruler.contains(mouseX, mouseY)) {
            scrubTimelineAt(trackArea, mouseX)
            interactionState.draggingTimelineScrub = true
            host.clearFieldFocus()
            return true
        }
        // Left presses in the track area but outside the row area are consumed without starting a
        // box selection.
        if (!geometry.rowTrackArea.contains(mouseX, mouseY)) return true
        val mode = when {
            host.controlDown -> BoxSelectionMode.REMOVE
            host.shiftDown -> BoxSelectionMode.ADD
            else -> BoxSelectionMode.REPLACE
        }
        // The selection is copied at press time so ADD and REMOVE are recomputed from it on every
        // drag step instead of compounding.
        interactionState.boxSelectionDrag = BoxSelectionDrag(
            startX = mouseX,
            startY = mouseY,
            currentX = mouseX,
            currentY = mouseY,
            mode = mode,
            initialSelection = host.document.selectedNodeGuids.toSet()
        )
        boxSelectionTrackArea = trackArea
        host.clearFieldFocus()
        return true
    }

    /**
     * Only left-button motion is handled, in the order scrollbar, scrub, segment move, edge
     * resize, box selection, then node move; at most one of these runs per event.
     */
    fun mouseDragged(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return false
        if (interactionState.draggingTimelineScrollbar) {
            // Rectangles are recomputed each event so layout changes during a drag are followed.
            dragTimelineScrollbar(bottomRangeBarRect(activeTimelineRect(layout.document)), mouseX)
            return true
        }
        if (interactionState.draggingTimelineScrub) {
            scrubTimelineAt(trackAreaRect(activeTimelineRect(layout.document)), mouseX)
            return true
        }
        val timelineRect = activeTimelineRect(layout.document)
        val trackArea = trackAreaRect(timelineRect)
        val time = timeAt(trackArea, mouseX)
        if (interactionState.draggingActionSegment) {
            val requestedStart = time - interactionState.actionSegmentGrabOffset
            host.document.moveSelectedActionSegment(requestedStart)
            val movedSegment = host.document.actionSegments.firstOrNull { it.id == host.document.selectedActionSegmentId }
            // The guide shows the start the document actually stored, which can differ from the
            // requested start.
            interactionState.dragGuideTime = movedSegment?.startTime?.toFloat()
            return true
        }
        interactionState.draggingNotifyStateHandle?.let { handleDrag ->
            interactionState.dragGuideTime = time
            val changed = when (handleDrag.edge) {
                NotifyStateHandleEdge.START -> host.document.resizeNotifyStateStart(handleDrag.nodeGuid, time)
                NotifyStateHandleEdge.END -> host.document.resizeNotifyStateEnd(handleDrag.nodeGuid, time)
            }
            // The playhead follows the dragged edge only when the document reports that the notify
            // state changed.
            if (changed) {
                host.document.scrubTo(time)
                host.clearFieldSelectionKey()
            }
            return true
        }
        interactionState.boxSelectionDrag?.let { drag ->
            drag.currentX = mouseX
            drag.currentY = mouseY
            interactionState.dragGuideTime = null
            // Selection applies only after the box exceeds 3 pixels in either direction, so a
            // jittery click does not select by accident.
            if (selectionRect(drag).let { it.width > 3 || it.height > 3 }) applyBoxSelection(drag)
            return true
        }
        if (!interactionState.draggingNodes) return false
        // Off a notify-track row the previous track is kept, so nodes stay on their track. From
        // lastDragTime 1.0 and lastDragTrack 2, moving to 1.25 over track 3 shifts the selection
        // by 0.25 seconds and one track.
        val trackFromY = notifyTrackAt(timelineRect, mouseY) ?: interactionState.lastDragTrack
        interactionState.dragGuideTime = time
        host.document.moveSelected(time - interactionState.lastDragTime, trackFromY - interactionState.lastDragTrack)
        interactionState.lastDragTime = time
        interactionState.lastDragTrack = trackFromY
        host.clearFieldSelectionKey()
        return true
    }

    /**
     * Returns true when any drag mode was active at release, telling the caller the release ended
     * a gesture.
     */
    fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return false
        val wasDragging = interactionState.draggingNodes || interactionState.draggingActionSegment
            || interactionState.draggingNotifyStateHandle != null || interactionState.draggingTimelineScrollbar
            || interactionState.draggingTimelineRowScrollbar || interactionState.draggingTimelineScrub
            || interactionState.draggingTimelineSplitter || interactionState.boxSelectionDrag != null
        interactionState.boxSelectionDrag?.let { drag ->
            drag.currentX = mouseX
            drag.currentY = mouseY
            if (selectionRect(drag).let { it.width > 3 || it.height > 3 }) {
                applyBoxSelection(drag)
            } else {
                // A box that never grew past 3 pixels acts as a click. In REPLACE mode with no
                // curve selected it clears the node selection.
                if (drag.mode == BoxSelectionMode.REPLACE && host.document.selectedCurveName == null) {
                    host.document.selectOnly(null)
                }
                // A click without a real drag scrubs within the track area stored when the press began.
                boxSelectionTrackArea?.let { scrubTimelineAt(it, mouseX) }
                host.showSelectionDetails()
            }
        }
        interactionState.boxSelectionDrag = null
        boxSelectionTrackArea = null
        // Only node moves, segment moves and edge resizes open an undo transaction, so only they
        // close one.
        if (interactionState.draggingNodes || interactionState.draggingActionSegment || interactionState.draggingNotifyStateHandle != null) {
            host.document.endUndoTransaction()
        }
        interactionState.draggingTimelineScrollbar = false
        interactionState.draggingTimelineRowScrollbar = false
        // All modes are reset even when the press never armed them, leaving interactionState idle
        // for the next press.
        interactionState.timelineRowScrollbarGrabOffset = 0.0
        interactionState.draggingTimelineScrub = false
        interactionState.draggingTimelineSplitter = false
        interactionState.draggingNodes = false
        interactionState.draggingActionSegment = false
        interactionState.draggingNotifyStateHandle = null
        interactionState.dragGuideTime = null
        return wasDragging
    }

    /**
     * Ends any drag without applying release behaviour. It closes the same undo transaction
     * mouseReleased would, then drops all drag state and the pending double click.
     */
    fun cancelPointerInteractions() {
        if (interactionState.draggingNodes || interactionState.draggingActionSegment || interactionState.draggingNotifyStateHandle != null) {
            host.document.endUndoTransaction()
        }
        interactionState.resetPointerDragState()
        boxSelectionTrackArea = null
        doubleClicks.clearNode()
    }

    fun mouseScrolled(layout: EditorLayout, mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (host.documentTab != DocumentTab.TIMELINE || !layout.document.contains(mouseX, mouseY)) return false
        val timelineRect = activeTimelineRect(layout.document)
        val geometry = AnimationEditorTimelineLayout.compute(timelineRect, viewState.outlinerRatio)
        if (AnimationEditorTimelineInput.shouldZoomTimeline(geometry, mouseX, mouseY, host.controlDown, scrollY)) {
            // Scrolling up zooms in to 85% of the span and scrolling down widens to 115%, anchored
            // at the cursor.
            val factor = if (scrollY > 0) 0.85f else 1.15f
            if (zoomTimelineAt(geometry.trackArea, mouseX, factor)) {
                host.showStatus(aeText("status.timeline_view", host.formatFloat(host.document.viewStart), host.formatFloat(host.document.viewEnd)))
            }
            return true
        }
        return when (AnimationEditorTimelineInput.wheelRegion(geometry, mouseX, mouseY)) {
            TimelineWheelRegion.TIME_RULER -> {
                // Horizontal scroll is preferred. Otherwise vertical scroll is negated, and the
                // view pans by 8% of the visible span per unit; with a 10 second span a delta of 1
                // pans 0.8 seconds.
                val delta = if (scrollX != 0.0) scrollX else -scrollY
                if (delta == 0.0) return false
                val span = (host.document.viewEnd - host.document.viewStart).coerceAtLeast(0.1f)
                host.document.panTimelineView((delta * span * 0.08f).toFloat())
                true
            }
            TimelineWheelRegion.TIMELINE_BODY -> {
                // Body scrolling moves whole rows, clamped in scrollRows.
                val delta = AnimationEditorTimelineInput.rowScrollDelta(scrollY)
                if (delta == 0) return false
                scrollRows(timelineRect, delta)
                true
            }
            TimelineWheelRegion.OUTSIDE -> false
        }
    }
    /**
     * Keeps the time under the cursor at the same fraction of the track. For view 0..10 with the
     * cursor at 40%, the anchor is 4. A 0.85 scale gives span 8.5 and start 4 - 0.4 * 8.5 = 0.6,
     * so the view becomes 0.6..9.1 with 4 still at 40%. Returns the document's result, which gates
     * the status message.
     */
    internal fun zoomTimelineAt(trackArea: Rect, mouseX: Double, scale: Float): Boolean {
        val duration = host.document.timelineExtent()
        if (duration <= 0f) return false
        val currentStart = host.document.viewStart
        val currentSpan = (host.document.viewEnd - currentStart).coerceAtLeast(0.1f)
        val anchor = AnimationEditorTimelineScale.rawTimeAt(trackArea, currentStart, host.document.viewEnd, mouseX).coerceIn(0f, duration)
        val anchorRatio = ((anchor - currentStart) / currentSpan).coerceIn(0f, 1f)
        // The lower bound is capped at the extent because coerceIn throws when its minimum exceeds
        // its maximum, which would happen for extents under 0.1.
        val newSpan = (currentSpan * scale).coerceIn(0.1f.coerceAtMost(duration), duration)
        val newStart = anchor - anchorRatio * newSpan
        return host.document.setTimelineView(newStart, newStart + newSpan)
    }

    private fun activeTimelineRect(documentRect: Rect): Rect = host.documentContentRect(documentRect)

    /**
     * Track used when the cursor is not on a notify-track row: the selected node's track, else the
     * selected track, else 0.
     */
    private fun selectedTrackFallback(): Int {
        val selectedNode = host.document.selectedNode()
        return selectedNode?.trackIndex ?: host.document.selectedTrackIndex ?: 0
    }

    private fun openBlankTimelineContext(x: Int, y: Int, time: Float, track: Int) {
        host.openContextMenu(ContextMenu(x, y, menuActions.timelineActions(time, track)))
    }

    private fun openNotifyTimelineContext(x: Int, y: Int, time: Float, track: Int) {
        host.openContextMenu(ContextMenu(x, y, menuActions.notifyTrackTimelineActions(time, track)))
    }

    private fun openSectionTimelineContext(x: Int, y: Int, time: Float) {
        host.openContextMenu(ContextMenu(x, y, menuActions.sectionTrackTimelineActions(time)))
    }

    /**
     * Action-section nodes are not counted as occupying the track.
     */
    private fun openNotifyTrackContext(x: Int, y: Int, track: Int) {
        // A track can be deleted only when it holds no notify nodes and another track remains.
        host.openContextMenu(
            ContextMenu(
                x,
                y,
                navigatorContextMenuFactory.notifyTrackActions(
                    AnimationEditorNotifyTrackContextMenuState(
                        track,
                        host.document.nodes.none { !it.isActionSection && it.trackIndex == track } && host.document.trackNames.size > 1
                    )
                )
            )
        )
    }

    private fun openNodeContext(x: Int, y: Int) {
        host.openContextMenu(
            ContextMenu(
                x,
                y,
                nodeContextMenuFactory.actions(
                    AnimationEditorNodeContextMenuState(host.document.selectedNodes().size)
                )
            )
        )
    }

    // Runs the command bound to a timeline transport button.
    internal fun executeTimelineTransport(action: TimelineTransportAction) {
        when (action) {
            TimelineTransportAction.JUMP_START -> host.document.jumpToStart()
            TimelineTransportAction.STEP_BACK -> stepFrame(-1)
            TimelineTransportAction.REVERSE -> toggleReverse()
            // Record only reports a status message; playback and the document are untouched.
            TimelineTransportAction.RECORD -> host.showStatus(aeText("status.record_reserved"))
            TimelineTransportAction.FORWARD -> toggleForward()
            TimelineTransportAction.STEP_FORWARD -> stepFrame(1)
            TimelineTransportAction.JUMP_END -> host.document.jumpToEnd()
            TimelineTransportAction.LOOP -> toggleLoopPlayback()
        }
    }

    /**
     * Stops playback and moves one 1/30 second step; the clamp makes any positive direction a
     * single step forward, so 1.0 becomes about 1.0333.
     */
    private fun stepFrame(direction: Int) {
        host.document.playbackMode = AnimationEditorPlaybackMode.STOPPED
        host.document.scrubTo(host.document.scrubTime + direction.coerceIn(-1, 1) * (1f / 30f))
    }

    private fun toggleForward() {
        host.document.playbackMode = if (host.document.playbackMode == AnimationEditorPlaybackMode.FORWARD) AnimationEditorPlaybackMode.STOPPED else AnimationEditorPlaybackMode.FORWARD
    }

    private fun toggleReverse() {
        host.document.playbackMode = if (host.document.playbackMode == AnimationEditorPlaybackMode.REVERSE) AnimationEditorPlaybackMode.STOPPED else AnimationEditorPlaybackMode.REVERSE
    }

    private fun toggleLoopPlayback() {
        // The status shows the state returned by the toggle.
        host.showStatus(aeText("status.loop_playback", AnimationEditorI18n.onOff(host.document.toggleLoopPlayback())))
    }
    /**
     * Normalizes the box so dragging left or up still gives a positive size. Start (50,20) with
     * current (30,40) gives Rect(30, 20, 20, 20); width and height are at least 1.
     */
    private fun selectionRect(drag: BoxSelectionDrag): Rect {
        val x = min(drag.startX, drag.currentX).roundToInt()
        val y = min(drag.startY, drag.currentY).roundToInt()
        val right = max(drag.startX, drag.currentX).roundToInt()
        val bottom = max(drag.startY, drag.currentY).roundToInt()
        return Rect(x, y, (right - x).coerceAtLeast(1), (bottom - y).coerceAtLeast(1))
    }

    private fun applyBoxSelection(drag: BoxSelectionDrag) {
        val rect = selectionRect(drag)
        // The linked set keeps hit order and drops a node recorded by more than one hit rect.
        val hitGuids = visualHits.nodeHits.filter { rect.intersects(it.rect) }.mapTo(linkedSetOf()) { it.nodeGuid }
        host.document.selectNodes(
            when (drag.mode) {
                BoxSelectionMode.REPLACE -> hitGuids
                BoxSelectionMode.ADD -> drag.initialSelection + hitGuids
                BoxSelectionMode.REMOVE -> drag.initialSelection - hitGuids
            }
        )
        host.showSelectionDetails()
        host.clearFieldSelectionKey()
    }

    private fun timelineGeometry(timelineRect: Rect): TimelineGeometry =
        AnimationEditorTimelineLayout.compute(timelineRect, viewState.outlinerRatio)
    private fun bottomRangeBarRect(timelineRect: Rect): Rect = timelineGeometry(timelineRect).rangeBar
    /**
     * Used for ruler presses, scrub drags and click-style box releases, each with the press-time
     * or current track area.
     */
    private fun scrubTimelineAt(trackArea: Rect, mouseX: Double) {
        val time = timeAt(trackArea, mouseX)
        host.document.scrubTo(time)
        host.showStatus(aeText("status.timeline_time", host.document.timelineTimeLabel(time)))
    }
    private fun trackAreaRect(documentRect: Rect): Rect = timelineGeometry(documentRect).trackArea

    /**
     * Raw time is snapped by the document. Shift is forwarded, and the tolerance from
     * focusSnapTolerance depends on the visible span and the track width in pixels.
     */
    private fun timeAt(trackArea: Rect, mouseX: Double): Float {
        val time = AnimationEditorTimelineScale.rawTimeAt(trackArea, host.document.viewStart, host.document.viewEnd, mouseX)
        return host.document.snapTimelineTime(time, host.shiftDown, focusSnapTolerance(trackArea))
    }

    private fun focusSnapTolerance(trackArea: Rect): Float = AnimationEditorTimelineFocusSnap.toleranceSeconds(
        host.document.viewStart,
        host.document.viewEnd,
        trackArea.width
    )

    /**
     * A press outside the thumb first recenters the view, keeping its span, on the clicked
     * fraction of the extent. With a 200 px bar at x 0, extent 10 and span 2, a click at 150
     * centers on 7.5, giving 6.5..8.5. The grab ratio is then measured on the moved thumb, so the
     * thumb does not jump on the first drag event.
     */
    private fun beginTimelineScrollbarDrag(bar: Rect, mouseX: Double) {
        var thumb = timelineScrollThumb(bar)
        if (mouseX < thumb.x || mouseX >= thumb.right) {
            val duration = host.document.timelineExtent()
            val span = (host.document.viewEnd - host.document.viewStart).coerceAtMost(duration)
            val centerRatio = if (bar.width <= 0) 0f else ((mouseX - bar.x) / bar.width).toFloat().coerceIn(0f, 1f)
            val center = centerRatio * duration
            host.document.setTimelineView(center - span / 2f, center + span / 2f)
        }
        thumb = timelineScrollThumb(bar)
        interactionState.timelineScrollbarGrabRatio =
            if (thumb.width <= 0) 0.5f else ((mouseX - thumb.x) / thumb.width).toFloat().coerceIn(0f, 1f)
        interactionState.draggingTimelineScrollbar = true
    }

    /**
     * The thumb's left edge is the mouse minus the grab ratio times its width, mapped over the
     * bar's free travel. For extent 10 and span 2 the scrollable range is 8. With a 200 px bar and
     * 40 px thumb the travel is 160, so a thumb at x 80 gives ratio 0.5 and view 4..6. Nothing
     * moves when the whole extent is visible.
     */
    private fun dragTimelineScrollbar(bar: Rect, mouseX: Double) {
        val duration = host.document.timelineExtent()
        val span = (host.document.viewEnd - host.document.viewStart).coerceIn(0f, duration)
        val scrollableDuration = (duration - span).coerceAtLeast(0f)
        if (scrollableDuration <= 0f) return
        val thumb = timelineScrollThumb(bar)
        val travel = (bar.width - thumb.width).coerceAtLeast(1)
        val thumbX = (mouseX - interactionState.timelineScrollbarGrabRatio * thumb.width).toFloat()
        val ratio = ((thumbX - bar.x) / travel).coerceIn(0f, 1f)
        val start = scrollableDuration * ratio
        host.document.setTimelineView(start, start + span)
    }

    private fun timelineScrollThumb(bar: Rect): Rect {
        val duration = host.document.timelineExtent()
        return AnimationEditorTimelineRangeGeometry.scrollThumb(bar, duration, host.document.viewStart, host.document.viewEnd)
    }

    private fun maxRowScroll(timelineRect: Rect, rows: List<AnimationEditorTimelineRow> = host.document.timelineRows()): Int =
        AnimationEditorTimelineRows.maxScroll(timelineRect, rows.size)
    /**
     * Clamped to 0 and the maximum scroll for the current row count, so scrolling past either end
     * stops there.
     */
    private fun scrollRows(timeline: Rect, deltaRows: Int) {
        if (deltaRows == 0) return
        viewState.rowScroll =
            (viewState.rowScroll + deltaRows).coerceIn(0, maxRowScroll(timeline))
    }
    /**
     * Writes the window's clamped scroll back to viewState as a side effect of the lookup.
     */
    private fun timelineRowAt(contentRect: Rect, mouseY: Double): AnimationEditorTimelineRow? {
        val rows = host.document.timelineRows()
        val window = AnimationEditorTimelineRows.window(contentRect, rows, viewState.rowScroll)
        viewState.rowScroll = window.scroll
        return AnimationEditorTimelineRows.rowAt(contentRect, rows, window.scroll, mouseY)?.row
    }
    /**
     * Null when the cursor is over no row or over a row without a notify track.
     */
    private fun notifyTrackAt(contentRect: Rect, mouseY: Double): Int? =
        timelineRowAt(contentRect, mouseY)?.notifyTrackIndex

    companion object {
        /**
         * Pixel offset from the outliner's left edge where curve names in the Curves root start
         * taking clicks.
         */
        private const val CURVE_TREE_INDENT = 18
        private const val TIMELINE_SELECTION_FILL = 0x303A7AB8
    }
}
