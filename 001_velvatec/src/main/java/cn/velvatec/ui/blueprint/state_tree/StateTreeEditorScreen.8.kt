package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.npc.network.editor.state_tree.C2SConfirmStateTreeBlueprintDraftPayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintRenamePayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintWritePayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeBlueprintEditorBridge
import cn.velvatec.tools.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorGraphActions
import cn.velvatec.tools.blueprint.client.state_tree.menu.StateTreeStructureMenuProvider
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeEditorButton
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorPositioner
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorUi
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorSidebarUi
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorCommandHandler
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorDisplayScale
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorUiTools
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class StateTreeEditorScreen(
    private val packId: String
) : Screen(Component.empty()), StateTreeEditorOwner {
    private lateinit var document: StateTreeAuthoringDocument
    private var warnings: List<String> = emptyList()
    private var selectedKind: StateTreeEditorElementKind? = null
    private var selectedId: String? = null
    private val selectedNodeIds = linkedSetOf<String>()
    private val pendingBlueprintWrites = linkedMapOf<String, String>()
    private val pendingBlueprintDeletes = linkedSetOf<String>()
    private var blueprintDraftRequestId = 0L
    private var serverBlueprintDraftTouched = false
    private val buttons = mutableListOf<StateTreeEditorButton>()
    private val uiTools = StateTreeEditorUiTools(this)
    private val commandHandler = StateTreeEditorCommandHandler(this)
    private val inspectorPositioner = StateTreeEditorInspectorPositioner(this)
    private val blueprintBridge = StateTreeBlueprintEditorBridge(this)
    private val sidebarUi = StateTreeEditorSidebarUi(this)
    private val canvasGeometry = StateTreeCanvasGeometry(this)
    private val graphActions = StateTreeEditorGraphActions(this)
    private val inspectorUi = StateTreeEditorInspectorUi(this)
    private var resizingSidebar = false
    private var nodeMenu: NodeMenu? = null
    private var editorUiScale = StateTreeEditorDisplayScale.uiScale()

    companion object {
        // Shared counter so each draft confirmation request gets a unique id
        private val BLUEPRINT_DRAFT_REQUEST_IDS = AtomicLong()
    }
    private fun renderWarningOverlay(guiGraphics: GuiGraphics) {
        val lines = warningOverlayLines()
        if (lines.isEmpty()) {
            return
        }
        // The panel width follows the canvas width but is clamped to 180..620. For example, a
        // 1000-wide screen with canvasLeft 300 gives 676, which is clamped to 620, and text wraps
        // at 604.
        val maxWidth = (width - canvasLeft() - 24).coerceAtLeast(180).coerceAtMost(620)
        val wrapped = lines.flatMap { line -> wrapWarningText(line, maxWidth - 16) }
        val lineHeight = 11
        val panelHeight = 24 + wrapped.size * lineHeight
        val left = canvasLeft() + 10
        // The panel sits above the bottom edge but never rises past y=34, so a very tall warning
        // list overflows downward instead of covering the top bar.
        val top = (height - panelHeight - 10).coerceAtLeast(34)
        guiGraphics.fill(left, top, left + maxWidth, top + panelHeight, 0xE51F1710.toInt())
        uiTools.border(guiGraphics, left, top, maxWidth, panelHeight, 0xFFFFC857.toInt())
        guiGraphics.drawString(font, stText("warning"), left + 8, top + 7, 0xFFFFC857.toInt())
        wrapped.forEachIndexed { index, line ->
            guiGraphics.drawString(font, line, left + 8, top + 20 + index * lineHeight, 0xFFFFE2A8.toInt())
        }
    }

    private fun warningOverlayLines(): List<String> {
        val lines = mutableListOf<String>()
        warnings.forEach { warning ->
            lines.add(stText("warning.state_tree", warning))
        }
        selectedNode()?.let { node ->
            blueprintBridge.warnings(node.blueprint).forEach { warning ->
                lines.add(stText("warning.state_blueprint", warning))
            }
        }
        selectedTransition()?.let { transition ->
            blueprintBridge.warnings(transition.blueprint).forEach { warning ->
                lines.add(stText("warning.condition_blueprint", warning))
            }
        }
        // distinct() drops repeated lines, for example when the same message comes from both the
        // tree and a blueprint.
        return lines.distinct()
    }

    private fun wrapWarningText(text: String, maxWidth: Int): List<String> {
        // A blank warning still takes up one empty row, so the panel height matches the line
        // count.
        if (text.isBlank()) {
            return listOf("")
        }
        val lines = mutableListOf<String>()
        var line = ""
        // Wraps character by character so text without spaces still fits
        text.forEach { char ->
            val next = line + char
            // The first character of a line is always kept, even when it is wider than maxWidth on
            // its own, so every line holds at least one character and the loop cannot stall.
            if (line.isNotEmpty() && font.width(next) > maxWidth) {
                lines.add(line)
                line = char.toString()
            } else {
                line = next
            }
        }
        if (line.isNotEmpty()) {
            lines.add(line)
        }
        return lines
    }

    private fun renderSidebar(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val bottom = height - 0
        guiGraphics.fill(0, 26, sidebarUi.width, bottom, 0xFF1A1A1A.toInt())
        sidebarUi.renderResizeHandle(guiGraphics, mouseX, mouseY, resizingSidebar)
        val viewportTop = sidebarUi.viewportTop()
        val viewportBottom = sidebarUi.viewportBottom()
        // The scissor rectangle is converted to the editor display scale so the clipping lines up
        // with the scaled sidebar viewport.
        guiGraphics.enableScissor(
            StateTreeEditorDisplayScale.scissorStart(0, editorUiScale),
            StateTreeEditorDisplayScale.scissorStart(viewportTop, editorUiScale),
            StateTreeEditorDisplayScale.scissorEnd(sidebarUi.width, editorUiScale),
            StateTreeEditorDisplayScale.scissorEnd(viewportBottom, editorUiScale)
        )
        val detailsY = sidebarUi.detailsTop()
        guiGraphics.fill(0, sidebarUi.scrolledY(detailsY), sidebarUi.width, bottom, 0xFF202020.toInt())
        guiGraphics.fill(0, sidebarUi.scrolledY(detailsY), sidebarUi.width, sidebarUi.scrolledY(detailsY) + 1, 0xFF000000.toInt())
        sidebarUi.renderHeader(guiGraphics, sidebarUi.scrolledY(detailsY), stText("sidebar.details"))
        val inspectorBottom = inspectorUi.render(
            guiGraphics,
            mouseX,
            mouseY,
            document,
            selectedNode(),
            selectedTransition(),
            inspectorPositioner.inspectorLayout()
        )
        guiGraphics.disableScissor()
        // The content height is measured in unscrolled coordinates by adding back the scroll
        // offset, plus a 12px bottom margin.
        sidebarUi.updateScroll(inspectorBottom + sidebarUi.scrollOffset.toInt() + 12)
        sidebarUi.renderScrollbar(guiGraphics)
    }

    private fun renderNodeMenu(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val menu = nodeMenu ?: return
        val w = 112
        val rowH = 20
        val items = nodeMenuItems()
        val h = items.size * rowH + 8
        // The menu is clamped to stay inside the screen with a 4px margin and to the right of the
        // canvas's left edge. The left bound is applied last, so it wins on narrow screens.
        val x = menu.x.coerceAtMost(width - w - 4).coerceAtLeast(canvasLeft() + 4)
        val y = menu.y.coerceAtMost(height - h - 4).coerceAtLeast(30)
        guiGraphics.fill(x, y, x + w, y + h, 0xF01F1F1F.toInt())
        guiGraphics.fill(x, y, x + w, y + 1, 0xFF4A4A4A.toInt())
        guiGraphics.fill(x, y + h - 1, x + w, y + h, 0xFF4A4A4A.toInt())
        guiGraphics.fill(x, y, x + 1, y + h, 0xFF4A4A4A.toInt())
        guiGraphics.fill(x + w - 1, y, x + w, y + h, 0xFF4A4A4A.toInt())
        items.forEachIndexed { index, (id, labelText) ->
            val yy = y + 4 + index * rowH
            val hovered = mouseX in (x + 4)..(x + w - 4) && mouseY in yy..(yy + rowH - 2)
            if (hovered) {
                guiGraphics.fill(x + 4, yy, x + w - 4, yy + rowH - 2, 0xFF3A3A3A.toInt())
            }
            // A button is registered on every frame the menu is drawn, so clicks are matched
            // against the menu's current clamped position.
            buttons.add(StateTreeEditorButton(id, x + 4, yy, w - 8, rowH - 2, labelText))
            guiGraphics.drawString(font, labelText, x + 12, yy + 6, 0xFFE6E6E6.toInt())
            guiGraphics.fill(x + 4, yy + rowH - 1, x + w - 4, yy + rowH, 0xFF333333.toInt())
        }
    }

    private fun handleButton(id: String) {
        // Menu ids that map to a node kind create a state. The create-parent action closes the
        // menu first, and any other id goes to the general command handler.
        StateTreeStructureMenuProvider.nodeKind(id)?.let { kind ->
            addStateFromMenu(kind)
            return
        }
        if (StateTreeStructureMenuProvider.isCreateParentAction(id)) {
            nodeMenu = null
            createParentStateFromSelection()
            return
        }
        commandHandler.handleButton(id)
    }

    private fun nodeMenuItems(): List<Pair<String, String>> {
        return StateTreeStructureMenuProvider.items(selectedNodeIds.size)
    }

    private fun openNodeMenu(mouseX: Double, mouseY: Double) {
        val world = canvasGeometry.screenToWorld(mouseX, mouseY)
        nodeMenu = NodeMenu(mouseX.toInt(), mouseY.toInt(), world.first, world.second)
    }

    private fun addStateFromMenu(kind: StateTreeNodeKind) {
        val menu = nodeMenu ?: return
        val size = menuNodeSize(kind)
        // The stored world point becomes the node's top-left corner: half the node size is added
        // to get the center. A conduit is 104x104 and any other kind is 180x86, so a state placed
        // at (0,0) is centered at (90,43).
        addStateAt(kind, menu.worldX + size.first / 2.0, menu.worldY + size.second / 2.0)
        nodeMenu = null
    }

    private fun menuNodeSize(kind: StateTreeNodeKind): Pair<Double, Double> {
        return if (kind == StateTreeNodeKind.CONDUIT) 104.0 to 104.0 else 180.0 to 86.0
    }

    private fun addState(kind: StateTreeNodeKind) {
        graphActions.addState(kind)
    }

    private fun addStateAt(kind: StateTreeNodeKind, centerX: Double, centerY: Double): StateTreeEditorNode {
        return graphActions.addStateAt(kind, centerX, centerY)
    }

    private fun focusNode(node: StateTreeEditorNode) {
        graphActions.focusNode(node)
    }

    override fun resetView() {
        graphActions.resetView()
    }

    override fun autoLayout() {
        graphActions.autoLayout()
    }

    private fun makeComposite(node: StateTreeEditorNode) {
        graphActions.makeComposite(node)
    }

    private fun createParentStateFromSelection() {
        graphActions.createParentStateFromSelection()
    }

    private fun toggleConduit(node: StateTreeEditorNode) {
        graphActions.toggleConduit(node)
    }

    private fun connectStates(sourceId: String, targetId: String): Boolean {
        return graphActions.connectStates(sourceId, targetId)
    }

    private fun setSelectedAsInitial() {
        graphActions.setSelectedAsInitial()
    }

    private fun deleteSelected() {
        graphActions.deleteSelected()
    }

    private fun selectAllNodes() {
        graphActions.selectAllNodes()
    }

    private fun copySelectedNodes() {
        graphActions.copySelectedNodes()
    }

    private fun pasteNodes() {
        graphActions.pasteNodes()
    }

    private fun openSelectedBlueprint() {
        blueprintBridge.openSelectedBlueprint(selectedKind, selectedId)
    }

    private fun requestBlueprint(kind: StateTreeEditorElementKind, id: String) {
        blueprintBridge.requestBlueprint(kind, id)
    }

    private fun renameSelectedNode(node: StateTreeEditorNode, value: String): String {
        val oldId = node.id
        val renamed = graphActions.renameSelectedNode(node, value)
        selectedId = renamed
        // The multi-selection is updated only when it held the old id, so renaming an unselected
        // node does not add it to the selection.
        if (selectedNodeIds.contains(oldId)) {
            selectedNodeIds.remove(oldId)
            selectedNodeIds.add(renamed)
        }
        return renamed
    }

    fun captureBlueprintDraft(blueprintRef: String, blueprintJson: String) {
        val ref = blueprintRef.trim()
        // Blank refs or empty JSON are ignored, so nothing is marked dirty and no deletes are
        // queued.
        if (ref.isBlank() || blueprintJson.isBlank()) {
            return
        }
        // The previous refs are read before the new draft is stored, so the comparison is between
        // the old and new sub-graph references.
        val previousRefs = referencedSubGraphRefsForDraft(ref)
        val nextRefs = referencedSubGraphRefs(ref, blueprintJson)
        // Sub-graphs no longer referenced by the new draft get queued for deletion
        val removedRefs = previousRefs.filterNot { it in nextRefs }.toList()
        // The latest JSON for a ref replaces any earlier pending write, so only one write per ref
        // is queued.
        pendingBlueprintWrites[ref] = blueprintJson
        // Writing a ref cancels a queued delete for it, and any sub-graph the new draft still
        // references is kept as well. This runs before the removed refs are queued so an
        // unreferenced ref ends up deleted.
        pendingBlueprintDeletes.remove(ref)
        nextRefs.forEach(pendingBlueprintDeletes::remove)
        removedRefs.forEach(::queueBlueprintDelete)
        markDirtyDelayed()
        setStatus(stText("status.blueprint_unsaved"), true)
    }

    fun requestBlueprintDraftConfirmation(
        parentRef: String,
        parentJson: String,
        childWrites: List<StateTreeBlueprintWritePayload>,
        childRenames: List<StateTreeBlueprintRenamePayload>,
        activeBlueprintRef: String,
        previousActiveBlueprintRef: String,
        activeBlueprintJson: String,
        activeBlueprintDisplayName: String,
        activeSubGraphId: String,
        activeOwnerKind: String,
        activeOwnerId: String,
        activeParentNodeId: String,
        message: String
    ) {
        // The id comes from a counter shared by every editor screen, so replies meant for an
        // earlier screen cannot match this one. Only the newest id is kept, so sending again drops
        // any earlier request still in flight.
        val requestId = BLUEPRINT_DRAFT_REQUEST_IDS.incrementAndGet()
        blueprintDraftRequestId = requestId
        PacketDistributor.sendToServer(
            C2SConfirmStateTreeBlueprintDraftPayload(
                currentTreeId(),
                requestId,
                parentRef,
                parentJson,
                childWrites,
                childRenames,
                activeBlueprintRef,
                previousActiveBlueprintRef,
                activeBlueprintJson,
                activeBlueprintDisplayName,
                activeSubGraphId,
                activeOwnerKind,
                activeOwnerId,
                activeParentNodeId,
                message,
                packId
            )
        )
        // This records that the server has seen a draft from this screen, and it is set even
        // before any reply arrives.
        serverBlueprintDraftTouched = true
        setStatus(stText("status.blueprint_syncing"), true)
    }

    /**
     * Accepts only the reply to the most recent confirmation request; a stale or zero id is
     * rejected. Resetting the id to 0 makes the same reply count once, since any later duplicate
     * then fails the check.
     */
    override fun acceptsBlueprintDraftConfirmation(requestId: Long): Boolean {
        if (requestId <= 0L || requestId != blueprintDraftRequestId) {
            return false
        }
        blueprintDraftRequestId = 0L
        return true
    }

    private data class NodeMenu(val x: Int, val y: Int, val worldX: Double, val worldY: Double)
}
