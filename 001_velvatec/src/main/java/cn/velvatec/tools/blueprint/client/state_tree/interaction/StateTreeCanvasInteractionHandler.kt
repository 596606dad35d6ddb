/*
 * A press in mouseClicked picks one gesture by setting exactly one of panning, transitionDrag,
 * draggedNodeIds or selectionBox. mouseDragged then updates whichever is set, checking them in
 * that order, and mouseReleased finishes that gesture and clears it. A node drag opens a history
 * batch on press and closes it on release or in resetTransientState, so every move of one drag
 * becomes a single undo step. The two getters let callers read the drag line and the rubber band
 * while they are in progress.
 */
package cn.velvatec.tools.blueprint.client.state_tree.interaction

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.parent.StateTreeParentStateRules
import cn.velvatec.tools.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeNodePortKind
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeSelectionBox
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeTransitionDrag
import kotlin.math.pow

/**
 * Mouse handling on the state tree canvas: selecting, moving nodes, dragging transitions out of
 * ports, rubber-band selection, panning and zooming. Coordinates are screen pixels.
 */
class StateTreeCanvasInteractionHandler(
    private val document: () -> StateTreeAuthoringDocument,
    private val geometry: StateTreeCanvasGeometry,
    private val zoomStep: Double,
    private val minZoom: Double,
    private val maxZoom: Double,
    private val beginHistoryBatch: () -> Unit,
    private val endHistoryBatch: () -> Unit,
    private val markDirtyImmediate: () -> Unit,
    private val markDirtyAfterDrag: () -> Unit,
    private val clearFocus: () -> Unit,
    private val clearSelection: () -> Unit,
    private val selectedIds: () -> Set<String>,
    private val selectNode: (StateTreeEditorElementKind, String) -> Unit,
    private val selectNodes: (Set<String>, String?) -> Unit,
    private val connectStates: (String, String) -> Boolean,
    private val altDown: () -> Boolean,
    private val controlDown: () -> Boolean,
    private val shiftDown: () -> Boolean,
    private val isDoubleClick: (StateTreeEditorNode) -> Boolean,
    private val focusNode: (StateTreeEditorNode) -> Unit,
) {
    private var panning = false
    private var transitionDrag: StateTreeTransitionDrag? = null
    private var selectionBox: StateTreeSelectionBox? = null
    private var draggedNodeIds: Set<String>? = null
    /**
     * Set on a node press and read on release, so parent membership is repaired only when the
     * nodes really moved.
     */
    private var movedDuringDrag = false

    fun transitionDrag(): StateTreeTransitionDrag? = transitionDrag

    fun selectionBox(): StateTreeSelectionBox? = selectionBox

    fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!geometry.insideCanvas(mouseX, mouseY)) return false
        // Button 2, or button 0 with Alt, pans; any other non-zero button is refused just below.
        if (button == 2 || (button == 0 && altDown())) {
            panning = true
            return true
        }
        if (button != 0) return false
        clearFocus()
        // Ports are tested before nodes, and nodes before transitions, so where they overlap the
        // earlier test wins.
        geometry.portAtScreen(mouseX, mouseY)?.let { port ->
            transitionDrag = StateTreeTransitionDrag(port.nodeId, port.port)
            return true
        }
        geometry.nodeAtScreen(mouseX, mouseY)?.let { node ->
            clickNode(node)
            return true
        }
        geometry.transitionAtScreen(mouseX, mouseY)?.let { transition ->
            selectNode(StateTreeEditorElementKind.TRANSITION, transition.id)
            return true
        }
        // Empty canvas: a rubber band starts; without Shift the old selection goes first.
        if (!shiftDown()) clearSelection()
        selectionBox = StateTreeSelectionBox(mouseX, mouseY, mouseX, mouseY)
        return true
    }

    private fun clickNode(node: StateTreeEditorNode) {
        if (controlDown() || shiftDown()) {
            val ids = LinkedHashSet(selectedIds())
            // With Control or Shift the node toggles: remove returns false when it was absent, and
            // then it is added; the last id becomes the primary one.
            if (!ids.remove(node.id)) ids.add(node.id)
            selectNodes(ids, ids.lastOrNull())
            return
        }
        if (isDoubleClick(node)) {
            selectNode(StateTreeEditorElementKind.STATE, node.id)
            focusNode(node)
            return
        }
        // Pressing a node that is already selected keeps the multi-selection, so the whole group
        // is dragged.
        if (node.id !in selectedIds()) selectNode(StateTreeEditorElementKind.STATE, node.id)
        // A parent frame moves with its children.
        val doc = document()
        draggedNodeIds = selectedIds().flatMapTo(LinkedHashSet()) { id ->
            doc.node(id)?.let { StateTreeParentStateRules.selectionIds(doc, it) } ?: emptySet()
        }
        movedDuringDrag = false
        // The batch opens even if the mouse never moves; mouseReleased or resetTransientState
        // always closes it.
        beginHistoryBatch()
    }

    fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        val viewport = document().editor
        if (panning) {
            viewport.offsetX += dragX
            viewport.offsetY += dragY
            return true
        }
        draggedNodeIds?.let { ids ->
            val zoom = viewport.zoom
            // Screen deltas are divided by zoom to get world units: at zoom 2, a 10 pixel drag
            // moves nodes 5 units.
            ids.forEach { id ->
                document().node(id)?.let {
                    it.x += dragX / zoom
                    it.y += dragY / zoom
                }
            }
            if (ids.isNotEmpty()) {
                movedDuringDrag = true
                markDirtyImmediate()
            }
            return true
        }
        // A transition drag moves nothing while dragging; its target is resolved on release.
        if (transitionDrag != null) return true
        selectionBox?.let {
            selectionBox = it.copy(endX = mouseX, endY = mouseY)
            return true
        }
        return false
    }

    fun mouseReleased(mouseX: Double, mouseY: Double): Boolean {
        if (panning) {
            panning = false
            return true
        }
        transitionDrag?.let { drag ->
            transitionDrag = null
            // The target is a port under the cursor, else the body of a node.
            val targetId = geometry.portAtScreen(mouseX, mouseY)?.nodeId ?: geometry.nodeAtScreen(mouseX, mouseY)?.id
            if (targetId != null && targetId != drag.nodeId) {
                // From an OUTPUT port the dragged node is the source; from any other port it is
                // the target.
                if (drag.port == StateTreeNodePortKind.OUTPUT) connectStates(drag.nodeId, targetId) else connectStates(targetId, drag.nodeId)
            }
            return true
        }
        draggedNodeIds?.let { ids ->
            draggedNodeIds = null
            if (movedDuringDrag) {
                StateTreeParentStateRules.repairMovedStateMembership(document(), ids)
                markDirtyAfterDrag()
            }
            movedDuringDrag = false
            endHistoryBatch()
            return true
        }
        selectionBox?.let { box ->
            selectionBox = null
            // A box with no area leaves the selection as mouseClicked left it.
            val rect = box.normalized() ?: return true
            val ids = LinkedHashSet<String>()
            // With Shift the boxed nodes are added to the current selection instead of replacing
            // it.
            if (shiftDown()) ids.addAll(selectedIds())
            geometry.nodesIntersectingScreenRect(rect).forEach { ids.add(it.id) }
            selectNodes(ids, ids.firstOrNull())
            return true
        }
        return false
    }

    /** Zooms by zoomStep per scroll step, keeping the world point under the cursor in place. */
    fun mouseScrolled(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        if (!geometry.insideCanvas(mouseX, mouseY) || scrollY == 0.0) return false
        val viewport = document().editor
        val world = geometry.screenToWorld(mouseX, mouseY)
        // For example, with zoomStep 1.1 and scrollY 2, zoom 1.0 becomes 1.21 before clamping; a
        // negative scrollY zooms out.
        viewport.zoom = (viewport.zoom * zoomStep.pow(scrollY)).coerceIn(minZoom, maxZoom)
        val moved = geometry.worldToScreen(world.first, world.second)
        // The cursor's world point is mapped back to the screen under the new zoom, and the offset
        // moves by the difference so that point stays under the cursor.
        viewport.offsetX += mouseX - moved.first
        viewport.offsetY += mouseY - moved.second
        return true
    }

    /** Drops every drag in progress; a node drag still closes its history batch. */
    fun resetTransientState() {
        // Only a node drag opened a batch, so only it closes one here; otherwise the batch would
        // stay open.
        if (draggedNodeIds != null) endHistoryBatch()
        draggedNodeIds = null
        movedDuringDrag = false
        panning = false
        transitionDrag = null
        selectionBox = null
    }
}
