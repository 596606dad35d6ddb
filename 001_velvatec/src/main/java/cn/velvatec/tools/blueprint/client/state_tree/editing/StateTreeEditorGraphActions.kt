package cn.velvatec.tools.blueprint.client.state_tree.editing

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.state_tree.authoring.parent.StateTreeParentStateRules
import cn.velvatec.tools.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels
import java.util.Locale

/** The editor's edits of the graph itself: adding, connecting, renaming, deleting, copying and laying out states. */
class StateTreeEditorGraphActions(
    private val document: () -> StateTreeAuthoringDocument,
    private val geometry: StateTreeCanvasGeometry,
    private val screenWidth: () -> Int,
    private val screenHeight: () -> Int,
    private val leftPanelRight: () -> Int,
    private val topBarHeight: Int,
    private val stateNodeWidth: Double,
    private val stateNodeHeight: Double,
    private val pinNodeWidth: Double,
    private val minZoom: Double,
    private val maxZoom: Double,
    private val rankSeparation: Double,
    private val nodeSeparation: Double,
    private val selectedKind: () -> StateTreeEditorElementKind?,
    private val selectedId: () -> String?,
    private val selectedNodeIds: () -> Set<String>,
    private val selectedNode: () -> StateTreeEditorNode?,
    private val setSelectedNode: (StateTreeEditorElementKind, String) -> Unit,
    private val selectNodes: (Set<String>, String?) -> Unit,
    private val clearAllSelection: () -> Unit,
    private val markDirtyImmediate: () -> Unit,
    private val beginHistoryBatch: () -> Unit,
    private val endHistoryBatch: () -> Unit,
    private val setStatus: (String, Boolean) -> Unit,
) {
    /**
     * Each clipboard entry holds its own local variable list and trigger, so later edits to those
     * in the document do not reach the clipboard.
     */
    private var clipboardNodes: List<StateTreeEditorNode> = emptyList()
    private var clipboardTransitions: List<StateTreeEditorTransition> = emptyList()

    /** Adds a state of [kind] in the middle of the visible canvas. */
    fun addState(kind: StateTreeNodeKind) {
        // This is the centre of the canvas area, right of the left panel and below the top bar.
        val world = geometry.screenToWorld(
            (leftPanelRight() + screenWidth()) / 2.0,
            (topBarHeight + screenHeight()) / 2.0,
        )
        addStateAt(kind, world.first, world.second)
    }

    /** Adds a state of [kind] centred on the world point, selects it and marks the tree dirty. */
    fun addStateAt(kind: StateTreeNodeKind, centerX: Double, centerY: Double): StateTreeEditorNode {
        val doc = document()
        val w = if (kind == StateTreeNodeKind.CONDUIT) pinNodeWidth else stateNodeWidth
        // A conduit is drawn as a square with pinNodeWidth on both sides.
        val h = if (kind == StateTreeNodeKind.CONDUIT) pinNodeWidth else stateNodeHeight
        val id = doc.nextStateId(kind.name.lowercase(Locale.ROOT))
        // The node position is its top-left corner. For example, a centre of 100 with a width of
        // 120 gives x = 40.
        val node = StateTreeEditorNode(id = id, title = id, kind = kind, x = centerX - w / 2.0, y = centerY - h / 2.0, width = w, height = h)
        doc.nodes.add(node)
        // The first added state that is not FINAL becomes the tree's initial state when none is
        // set yet.
        if (doc.initialStateId.isBlank() && kind != StateTreeNodeKind.FINAL) doc.initialStateId = id
        // A state dropped inside a parent frame joins that parent.
        StateTreeParentStateRules.repairMovedStateMembership(doc, listOf(id))
        setSelectedNode(StateTreeEditorElementKind.STATE, id)
        markDirtyImmediate()
        return node
    }

    /** Centres the view on the node and selects it. */
    fun focusNode(node: StateTreeEditorNode) {
        val viewport = document().editor
        val centerX = node.x + geometry.visualNodeWidth(node) / 2.0
        val centerY = node.y + geometry.visualNodeHeight(node) / 2.0
        // This puts the node centre at the middle of the canvas. For example, a canvas 800 wide, a
        // centre of 100 and a zoom of 2 give offsetX = 400 - 200 = 200.
        viewport.offsetX = (screenWidth() - leftPanelRight()) / 2.0 - centerX * viewport.zoom
        viewport.offsetY = (screenHeight() - topBarHeight) / 2.0 - centerY * viewport.zoom
        setSelectedNode(StateTreeEditorElementKind.STATE, node.id)
    }

    /** Fits the whole graph into the canvas; an empty graph gets zoom 1 at the origin. */
    fun resetView() {
        val viewport = document().editor
        val bounds = geometry.graphBounds()
        if (bounds == null || bounds.w <= 0.0 || bounds.h <= 0.0) {
            viewport.zoom = 1.0
            viewport.offsetX = 0.0
            viewport.offsetY = 0.0
            return
        }
        // The floor of 1 keeps the divisions below finite when the panels take the whole screen.
        val canvasW = (screenWidth() - leftPanelRight()).toDouble().coerceAtLeast(1.0)
        val canvasH = (screenHeight() - topBarHeight).toDouble().coerceAtLeast(1.0)
        // Fitting never zooms in past 1. For example, a 800x600 canvas and 1600x600 bounds give
        // min(0.5, 1, 1) = 0.5, which is then clamped.
        val zoom = minOf(canvasW / bounds.w, canvasH / bounds.h, 1.0).coerceIn(minZoom, maxZoom)
        viewport.zoom = zoom
        viewport.offsetX = (canvasW - bounds.w * zoom) / 2.0 - bounds.x * zoom
        viewport.offsetY = (canvasH - bounds.h * zoom) / 2.0 - bounds.y * zoom
    }

    /**
     * Lays the top-level states out in ranks from left to right by their distance from the
     * entry along the transitions; unreachable states form the last rank. Children move with
     * their parent.
     */
    fun autoLayout() {
        val doc = document()
        val topLevel = doc.nodes.filter { it.parentId.isNullOrBlank() }
        if (topLevel.isEmpty()) return
        val ids = topLevel.mapTo(LinkedHashSet()) { it.id }
        val rank = LinkedHashMap<String, Int>()
        // When the initial state is not a top-level state, ranking starts from the first top-level
        // node.
        val start = doc.initialStateId.takeIf { it in ids } ?: topLevel.first().id
        val queue = ArrayDeque(listOf(start))
        rank[start] = 0
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // This is a breadth-first walk, so a state's rank is its fewest transitions from the
            // start. Only transitions between top-level states count, and the first rank a state
            // gets is kept.
            doc.transitions.filter { it.sourceId == current && it.targetId in ids && it.targetId !in rank }.forEach {
                rank[it.targetId] = rank.getValue(current) + 1
                queue.addLast(it.targetId)
            }
        }
        // Unreached states go one column past the deepest rank. When only the start is ranked,
        // they go to column 1.
        val lastRank = (rank.values.maxOrNull() ?: 0) + 1
        // The batch makes the whole layout a single undo step.
        beginHistoryBatch()
        topLevel.groupBy { rank[it.id] ?: lastRank }.forEach { (column, nodes) ->
            var y = 0.0
            nodes.forEach { node ->
                val dx = column * rankSeparation * 1.5 - node.x
                val dy = y - node.y
                // The same offset is applied to every id that selectionIds gives for the node, so
                // the group keeps its shape.
                StateTreeParentStateRules.selectionIds(doc, node).mapNotNull(doc::node).forEach {
                    it.x += dx
                    it.y += dy
                }
                // Within a column, states stack downward in document order.
                y += geometry.visualNodeHeight(node) + nodeSeparation
            }
        }
        markDirtyImmediate()
        endHistoryBatch()
        resetView()
    }

    /** Moves the node to the end of the draw order, so it is drawn over the others. */
    fun bringNodeToFront(node: StateTreeEditorNode) {
        val nodes = document().nodes
        // remove returns false for a node not in the list, so no foreign node is added.
        if (nodes.remove(node)) nodes.add(node)
    }

    /** Adds a transition from source to target and selects it; false for a loop or a repeat. */
    fun connectStates(sourceId: String, targetId: String): Boolean {
        val doc = document()
        if (sourceId == targetId || doc.node(sourceId) == null || doc.node(targetId) == null) return false
        // Only an event-less transition between the same pair counts as a repeat. A transition
        // with an event trigger does not block a new one.
        if (doc.transitions.any { it.sourceId == sourceId && it.targetId == targetId && it.trigger.event.isBlank() }) {
            setStatus(StateTreeEditorLabels.text("status.transition_exists"), false)
            return false
        }
        // Ids are probed upward from size + 1 past taken ones. For example, with 3 transitions and
        // t_4 taken, the new id is t_5.
        var index = doc.transitions.size + 1
        while (doc.transition("t_$index") != null) index++
        val transition = StateTreeEditorTransition(id = "t_$index", sourceId = sourceId, targetId = targetId)
        doc.transitions.add(transition)
        setSelectedNode(StateTreeEditorElementKind.TRANSITION, transition.id)
        markDirtyImmediate()
        return true
    }

    /** Copies the selected states, their children and the transitions among them. */
    fun copySelectedNodes() {
        val doc = document()
        // The selection is widened through selectionIds, so children of a selected parent are
        // copied too.
        val ids = selectedIds().flatMapTo(LinkedHashSet()) { id ->
            doc.node(id)?.let { StateTreeParentStateRules.selectionIds(doc, it) } ?: emptySet()
        }
        if (ids.isEmpty()) return
        clipboardNodes = doc.nodes.filter { it.id in ids }.map { it.copy(localVariables = it.localVariables.toMutableList()) }
        // Only transitions with both ends among the copied states are kept.
        clipboardTransitions = doc.transitions.filter { it.sourceId in ids && it.targetId in ids }.map { it.copy(trigger = it.trigger.copy()) }
        setStatus(StateTreeEditorLabels.text("status.copied", clipboardNodes.size), true)
    }

    /** Pastes the copied states under new ids, 30 units down and right, and selects them. */
    fun pasteNodes() {
        if (clipboardNodes.isEmpty()) return
        val doc = document()
        val idMap = LinkedHashMap<String, String>()
        clipboardNodes.forEach { node ->
            val newId = doc.nextStateId(node.id.substringBeforeLast('_').ifBlank { "state" })
            idMap[node.id] = newId
            doc.nodes.add(node.copy(id = newId, x = node.x + 30.0, y = node.y + 30.0, localVariables = node.localVariables.toMutableList()))
        }
        // Parent links are remapped in a second pass because a parent may be pasted after its
        // child. A parent outside the copy becomes null, so that child is pasted at top level. The
        // blueprint reference is cleared so a copy never shares the original's blueprint.
        idMap.values.mapNotNull(doc::node).forEach { node ->
            node.parentId = node.parentId?.let { idMap[it] }
            node.initialChildId = node.initialChildId?.let { idMap[it] }
            node.blueprint = null
        }
        clipboardTransitions.forEach { transition ->
            var index = doc.transitions.size + 1
            while (doc.transition("t_$index") != null) index++
            doc.transitions.add(
                transition.copy(
                    id = "t_$index",
                    sourceId = idMap.getValue(transition.sourceId),
                    targetId = idMap.getValue(transition.targetId),
                    trigger = transition.trigger.copy(),
                    blueprint = null,
                )
            )
        }
        selectNodes(LinkedHashSet(idMap.values), idMap.values.firstOrNull())
        markDirtyImmediate()
    }

    /** Wraps two or more selected top-level states in a new parent state framing them. */
    fun createParentStateFromSelection(): Boolean {
        val doc = document()
        val children = StateTreeParentStateRules.creatableChildrenFromSelection(doc, selectedIds())
        if (children.size < 2) {
            setStatus(StateTreeEditorLabels.text("status.parent_needs_two"), false)
            return false
        }
        val pad = 30.0
        val minX = children.minOf { it.x } - pad
        // The frame gets 30 units of padding on the sides and bottom and 60 above the children.
        val minY = children.minOf { it.y } - pad * 2
        val maxX = children.maxOf { it.x + geometry.visualNodeWidth(it) } + pad
        val maxY = children.maxOf { it.y + geometry.visualNodeHeight(it) } + pad
        val parent = StateTreeParentStateRules.createParentState(doc, children.map { it.id }, minX, minY, maxX - minX, maxY - minY)
            ?: return false
        // The frame is drawn first, under its children.
        doc.nodes.remove(parent)
        // Index 0 is drawn first, so the frame lies under its children.
        doc.nodes.add(0, parent)
        setSelectedNode(StateTreeEditorElementKind.STATE, parent.id)
        markDirtyImmediate()
        return true
    }

    /** Deletes the selected transition, or the selected states with their children and transitions. */
    fun deleteSelected() {
        val doc = document()
        if (selectedKind() == StateTreeEditorElementKind.TRANSITION) {
            val id = selectedId() ?: return
            // An id that is not found leaves the selection and dirty state untouched.
            if (!doc.transitions.removeIf { it.id == id }) return
        } else {
            val ids = selectedIds()
            if (ids.isEmpty()) return
            StateTreeParentStateRules.removeNodes(doc, ids)
        }
        clearAllSelection()
        markDirtyImmediate()
    }

    /** Turns a plain state into a parent state. */
    fun makeComposite(node: StateTreeEditorNode) {
        if (node.kind != StateTreeNodeKind.STATE) return
        node.kind = StateTreeNodeKind.COMPOSITE
        StateTreeParentStateRules.repairParentState(document(), node)
        markDirtyImmediate()
    }

    /** Switches a node between a plain state and a conduit. */
    fun toggleConduit(node: StateTreeEditorNode) {
        // Only STATE and CONDUIT swap. Any other kind returns unchanged and is not marked dirty.
        node.kind = when (node.kind) {
            StateTreeNodeKind.STATE -> StateTreeNodeKind.CONDUIT
            StateTreeNodeKind.CONDUIT -> StateTreeNodeKind.STATE
            else -> return
        }
        markDirtyImmediate()
    }

    /**
     * Gives the node a new id and rewrites every reference to it; returns the id the node has
     * afterwards, the old one when the new one is blank or taken.
     */
    fun renameSelectedNode(node: StateTreeEditorNode, value: String): String {
        val doc = document()
        val newId = value.trim()
        val oldId = node.id
        // A blank or unchanged id returns the old id without a status message.
        if (newId.isBlank() || newId == oldId) return oldId
        if (doc.node(newId) != null) {
            setStatus(StateTreeEditorLabels.text("status.id_taken", newId), false)
            return oldId
        }
        node.id = newId
        // Every stored reference to the id must be rewritten here: transition ends, parent,
        // initial child and the tree's initial state. Any one that is missed keeps pointing at the
        // old id.
        doc.transitions.forEach {
            if (it.sourceId == oldId) it.sourceId = newId
            if (it.targetId == oldId) it.targetId = newId
        }
        doc.nodes.forEach {
            if (it.parentId == oldId) it.parentId = newId
            if (it.initialChildId == oldId) it.initialChildId = newId
        }
        if (doc.initialStateId == oldId) doc.initialStateId = newId
        markDirtyImmediate()
        return newId
    }

    fun selectAllNodes() {
        val ids = document().nodes.mapTo(LinkedHashSet()) { it.id }
        selectNodes(ids, ids.firstOrNull())
    }

    /** Makes the selected state the entry of its level. */
    fun setSelectedAsInitial() {
        val node = selectedNode() ?: return
        val result = StateTreeParentStateRules.setEntry(document(), node)
        setStatus(result.message, result.ok)
        if (result.changed) markDirtyImmediate()
    }

    /**
     * The multi-selection comes first, and the single selected id is added only when the single
     * selection is a state.
     */
    private fun selectedIds(): Set<String> = LinkedHashSet(selectedNodeIds()).apply {
        if (selectedKind() == StateTreeEditorElementKind.STATE) selectedId()?.let(::add)
    }
}
