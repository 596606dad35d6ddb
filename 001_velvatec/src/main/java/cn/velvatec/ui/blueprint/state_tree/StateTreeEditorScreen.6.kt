package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.tools.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorGraphActions
import cn.velvatec.tools.blueprint.client.state_tree.interaction.StateTreeCanvasInteractionHandler
import cn.velvatec.tools.blueprint.client.state_tree.menu.StateTreeStructureMenuProvider
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class StateTreeEditorScreen(
    private val treeId: String,
    private var document: StateTreeAuthoringDocument,
    private val saveAdapter: StateTreeEditorSaveAdapter,
) : Screen(Component.empty()), StateTreeEditorOwner {

    private var selectedKind: StateTreeEditorElementKind? = null
    private var selectedId: String? = null
    /**
     * An insertion-ordered set, so repeated ids are kept once and the selection order is
     * preserved.
     */
    private val selectedNodeIds = linkedSetOf<String>()

    private val canvasGeometry = StateTreeCanvasGeometry()
    private val canvasInteraction = StateTreeCanvasInteractionHandler(
        geometry = canvasGeometry,
        screenToWorld = canvasGeometry::screenToWorld,
    )
    private val graphActions = StateTreeEditorGraphActions(this)

    // World position of the last canvas context menu; consumed by the next menu action.
    private var typedContextWorldX: Double? = null
    private var typedContextWorldY: Double? = null

    override fun getTreeId(): String = treeId

    override fun createCanvasHost(): StateTreeCanvasHost {
        return StateTreeCanvasHostAdapter(
            draw = { context, bounds ->
                    canvasGeometry.viewportBounds = bounds
                    canvasInteraction.updateGeometry(
                        geometry = canvasGeometry,
                        screenToWorld = canvasGeometry::screenToWorld,
                    )
            },
            mouseDown = { event, _ ->
                    canvasInteraction.mouseDown(
                        StateTreeCanvasMouseDown(
                            button = event.button,
                            worldX = event.x.toDouble(),
                            worldY = event.y.toDouble(),
                        )
                    )
            },
            mouseDoubleClick = { event, _ ->
                    if (event.button != 0) {
                        // Only a left double-click opens the add-state menu; other buttons are
                        // reported as unhandled.
                        false
                    } else if (canvasGeometry.insideCanvas(event.x.toDouble(), event.y.toDouble())) {
                        openAddStateMenuAt(event.x.toDouble(), event.y.toDouble())
                        true
                    } else false
            },
            mouseDragged = { event, _ ->
                    canvasInteraction.mouseDragged(
                        StateTreeCanvasMouseDragged(
                            button = event.button,
                            worldX = event.x.toDouble(),
                            worldY = event.y.toDouble(),
                            deltaX = event.deltaX.toDouble(),
                            deltaY = event.deltaY.toDouble(),
                        )
                    )
            },
            mouseUp = { event, _ ->
                    canvasInteraction.mouseUp(event.button)
            },
            scrollWheel = { event, _ ->
                    canvasInteraction.scrollWheel(
                        StateTreeCanvasScroll(
                            worldX = event.x.toDouble(),
                            worldY = event.y.toDouble(),
                            scrollY = event.deltaY.toDouble(),
                        )
                    )
            },
            contextMenu = { event, _ ->
                    typedCanvasContextMenu(event.x.toDouble(), event.y.toDouble(), event.button)
            },
            actionClick = { actionId -> invokeTypedCanvasContextAction(actionId) },
            mouseExit = {
                    canvasInteraction.resetTransientState()
                    typedContextWorldX = null
                    typedContextWorldY = null
            },
        )
    }

    private fun typedCanvasContextMenu(mouseX: Double, mouseY: Double, button: Int): StateTreeCanvasContextMenu? {
        // Only a right-click on empty canvas opens this menu. Clicks outside the canvas, on a node
        // or on a port return null, and the stored world position stays unchanged.
        if (button != 1) return null
        if (!canvasGeometry.insideCanvas(mouseX, mouseY)) return null
        if (canvasGeometry.nodeAtScreen(mouseX, mouseY) != null) return null
        if (canvasGeometry.portAtScreen(mouseX, mouseY) != null) return null
        // The screen position is stored in world coordinates so a new state lands at the clicked
        // spot even after a later pan or zoom.
        val world = canvasGeometry.screenToWorld(mouseX, mouseY)
        typedContextWorldX = world.first
        typedContextWorldY = world.second
        return StateTreeCanvasContextMenu(
            mouseX = mouseX.toInt(),
            mouseY = mouseY.toInt(),
            items = StateTreeStructureMenuProvider.items(selectedNodeIds.size).map { (id, label) ->
                StateTreeCanvasContextAction(id = id, label = label)
            },
        )
    }

    private fun invokeTypedCanvasContextAction(actionId: String): Boolean {
        // Copy the stored world position before clearing it, so each context-menu action consumes
        // the position only once. A later action with no new right-click then finds null and adds
        // nothing.
        val worldX = typedContextWorldX
        val worldY = typedContextWorldY
        typedContextWorldX = null
        typedContextWorldY = null
        val kind = StateTreeStructureMenuProvider.nodeKind(actionId)
        if (kind != null) {
            // Adding a state needs the position captured by the right-click. If the mouse left the
            // canvas in between, mouseExit cleared it, and the action reports false.
            return if (worldX != null && worldY != null) {
                graphActions.addStateAt(kind, worldX, worldY)
                true
            } else false
        }
        // Any action id that is neither a node kind nor the create-parent action is ignored and
        // reports false.
        return if (StateTreeStructureMenuProvider.isCreateParentAction(actionId)) {
            graphActions.createParentStateFromSelection()
        } else false
    }

    override fun outlineItems(): List<StateTreeEditorOutlineItem> {
        val nodes = document.nodes.map { node ->
            StateTreeEditorOutlineItem(
                kind = StateTreeEditorElementKind.STATE,
                elementId = node.id,
                title = node.title.ifBlank { node.id },
                depth = outlineItemsDepthOf(node),
                selected = selectedKind == StateTreeEditorElementKind.STATE && selectedId == node.id,
            )
        }
        val transitions = document.transitions.map { transition ->
            StateTreeEditorOutlineItem(
                kind = StateTreeEditorElementKind.TRANSITION,
                elementId = transition.id,
                title = "${transition.sourceId} → ${transition.targetId}",
                selected = selectedKind == StateTreeEditorElementKind.TRANSITION && selectedId == transition.id,
            )
        }
        // States come first in the outline and transitions follow, each in document order.
        return nodes + transitions
    }

    override fun inspectorLines(): List<StateTreeEditorInspectorLine> {
        // A selected node takes precedence. A transition is shown only when no node is selected,
        // and tree-level details only when neither is selected.
        selectedNode()?.let { node ->
            val blueprint = node.blueprint
            return listOf(
                StateTreeEditorInspectorLine("Id", node.id),
                StateTreeEditorInspectorLine("Type", node.kind.name.lowercase()),
                StateTreeEditorInspectorLine("Title", node.title.ifBlank { "—" }),
                StateTreeEditorInspectorLine("Parent",
                    node.parentId?.takeIf { it.isNotBlank() } ?: "—"),
                StateTreeEditorInspectorLine("Blueprint",
                    blueprint?.displayName?.takeIf { it.isNotBlank() } ?: blueprint?.ref ?: "—"),
                StateTreeEditorInspectorLine("Initial",
                    if (document.initialStateId == node.id) "yes" else "no"),
            )
        }
        selectedTransition()?.let { transition ->
            val blueprint = transition.blueprint
            return listOf(
                StateTreeEditorInspectorLine("Id", transition.id),
                StateTreeEditorInspectorLine("Route",
                    "${transition.sourceId} → ${transition.targetId}"),
                StateTreeEditorInspectorLine("Trigger",
                    transition.trigger.kind.name.lowercase()),
                StateTreeEditorInspectorLine("Event",
                    transition.trigger.event.ifBlank { "—" }),
                StateTreeEditorInspectorLine("Priority",
                    transition.priority.toString()),
                StateTreeEditorInspectorLine("Blueprint",
                    blueprint?.displayName?.takeIf { it.isNotBlank() } ?: blueprint?.ref ?: "—"),
            )
        }
        return listOf(
            StateTreeEditorInspectorLine("Tree", document.displayName.ifBlank { treeId }),
            StateTreeEditorInspectorLine("Nodes", document.nodes.size.toString()),
            StateTreeEditorInspectorLine("Transitions", document.transitions.size.toString()),
            StateTreeEditorInspectorLine("Dirty",
                if (saveAdapter.dirty) "yes" else "no"),
        )
    }

    private fun outlineItemsDepthOf(node: StateTreeEditorNode): Int {
        var depth = 0
        var parentId = node.parentId
        val seen = mutableSetOf<String>()
        // Walks up the parent chain, counting one level per ancestor, and stops at a blank or null
        // parent id. The seen set ends the walk if the chain loops back on itself, so a cyclic
        // parent link gives a finite depth instead of hanging. For example, C→B→A with A having no
        // parent gives depth 2.
        while (!parentId.isNullOrBlank() && seen.add(parentId)) {
            depth++
            parentId = document.node(parentId)?.parentId
        }
        return depth
    }
}
