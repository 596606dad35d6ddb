package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeBlueprintBinding
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeBlueprintEditorBridge
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorHistorySideState
import cn.velvatec.tools.blueprint.client.state_tree.interaction.StateTreeCanvasInteractionHandler
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeEditorButton
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeScreenRect
import cn.velvatec.tools.blueprint.client.state_tree.render.StateTreeCanvasRenderer
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorText
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorUiTools
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceLocation

/**
 * The constructor is private, and the screen passes null to Screen as its title.
 */
class StateTreeEditorScreen private constructor() : Screen(null), StateTreeEditorOwner {
    private lateinit var document: StateTreeAuthoringDocument
    private val buttons: MutableList<StateTreeEditorButton> = mutableListOf()
    private var treeIdInput: String = ""

    private lateinit var uiTools: StateTreeEditorUiTools
    private lateinit var blueprintBridge: StateTreeBlueprintEditorBridge
    private lateinit var canvasInteraction: StateTreeCanvasInteractionHandler
    private lateinit var canvasRenderer: StateTreeCanvasRenderer
    /**
     * Stays 0.0 until a hosted canvas render sets it.
     */
    private var editorUiScale: Double = 0.0

    /**
     * Non-null only during a hosted render or event call; it is reset to its earlier value
     * afterwards.
     */
    private var hostedCanvasBounds: StateTreeScreenRect? = null

    private data class NodeMenu(
        val x: Int,
        val y: Int,
        val worldX: Double,
        val worldY: Double
    )
    private enum class UnsavedLeaveTarget { PARENT, BINDING }
companion object {
        private fun canvasRendererLambda12(node: StateTreeEditorNode): String {
            return StateTreeEditorLabels.nodeCanvasTitle(node)
        }


        private fun canvasRendererLambda13(it: StateTreeEditorNode): String {
            // The canvas shows no subtitle for any node.
            return ""
        }


        private fun canvasRendererLambda14(editor: StateTreeEditorScreen, transition: StateTreeEditorTransition): String {
            return editor.transitionLabel(transition)
        }


        private fun canvasRendererLambda15(editor: StateTreeEditorScreen, raw: String, maxWidth: Int): String {
            return editor.uiTools.fitText(raw, maxWidth)
        }


        private fun canvasRendererLambda16(editor: StateTreeEditorScreen, graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
            editor.uiTools.border(graphics, x, y, w, h, color)
        }


        private fun canvasRendererLambda17(editor: StateTreeEditorScreen, graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
            editor.uiTools.borderThick(graphics, x, y, w, h, color)
        }


        private fun inspectorUiLambda1(editor: StateTreeEditorScreen, button: StateTreeEditorButton) {
            // Inspector buttons are collected in the screen's shared list together with every
            // other editor button.
            editor.buttons.add(button)
        }


        private fun inspectorUiLambda2(editor: StateTreeEditorScreen, graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
            editor.uiTools.border(graphics, x, y, w, h, color)
        }


        private fun inspectorUiLambda3(editor: StateTreeEditorScreen, raw: String, maxWidth: Int): String {
            return editor.uiTools.fitText(raw, maxWidth)
        }


        private fun inspectorUiLambda4(editor: StateTreeEditorScreen, binding: StateTreeBlueprintBinding): String {
            return editor.blueprintBridge.displayName(binding)
        }


        private fun inspectorUiLambda5(editor: StateTreeEditorScreen, node: StateTreeEditorNode): String {
            return editor.nodeTypeLabel(node)
        }


        private fun inspectorUiLambda6(editor: StateTreeEditorScreen, node: StateTreeEditorNode): Boolean {
            return editor.nodeSupportsBlueprint(node)
        }


        private fun inspectorUiLambda7(editor: StateTreeEditorScreen, transition: StateTreeEditorTransition): String {
            return editor.transitionLabel(transition)
        }


        private fun inspectorFieldsLambda1(editor: StateTreeEditorScreen, value: EditBox): EditBox {
            // Registering the box as a renderable widget is what lets it draw and receive input;
            // the same box is returned so the caller can keep configuring it.
            return editor.addRenderableWidget(value) as EditBox
        }


        private fun inspectorFieldsLambda2(editor: StateTreeEditorScreen, box: EditBox) {
            editor.setFocused(box)
        }


        private fun inspectorFieldControllerLambda4(editor: StateTreeEditorScreen, value: String) {
            // The raw input is stored first; the document then gets the id as currentTreeId works
            // it out from that input.
            editor.treeIdInput = value
            editor.document.setTreeId(editor.currentTreeId())
        }


        private fun inspectorFieldControllerLambda7(editor: StateTreeEditorScreen, node: StateTreeEditorNode, value: String): String {
            return editor.renameSelectedNode(node, value)
        }


        private fun inspectorFieldControllerLambda8(editor: StateTreeEditorScreen, node: StateTreeEditorNode, value: String) {
            editor.updateSelectedNodeTitle(node, value)
        }


        private fun inspectorFieldControllerLambda9(editor: StateTreeEditorScreen, transition: StateTreeEditorTransition): Boolean {
            return editor.transitionEventFieldVisible(transition)
        }


        private fun inspectorFieldControllerLambda10(editor: StateTreeEditorScreen, transition: StateTreeEditorTransition): String {
            return editor.transitionTriggerValue(transition)
        }


        private fun inspectorFieldControllerLambda11(editor: StateTreeEditorScreen, transition: StateTreeEditorTransition, value: String) {
            editor.setTransitionTriggerValue(transition, value)
        }


        private fun inspectorFieldControllerLambda12(node: StateTreeEditorNode): String {
            return StateTreeEditorLabels.nodeTitleInputValue(node)
        }


        private fun inspectorFieldControllerLambda14(value: String): String {
            return StateTreeEditorText.sanitizeTreeIdInput(value)
        }


        private fun inspectorFieldControllerLambda15(value: String): List<String> {
            return StateTreeEditorText.splitEditorList(value)
        }


        private fun inspectorFieldControllerLambda16(value: String): List<*> {
            return StateTreeEditorText.parseVariables(value)
        }


        private fun inspectorFieldControllerLambda19(editor: StateTreeEditorScreen, box: EditBox) {
            editor.setFocused(box)
        }


        private fun eventHintsLambda1(editor: StateTreeEditorScreen, transition: StateTreeEditorTransition): String {
            return editor.transitionTriggerValue(transition)
        }


        private fun eventSuggestionPopupLambda6(editor: StateTreeEditorScreen, raw: String, maxWidth: Int): String {
            return editor.uiTools.fitText(raw, maxWidth)
        }


        private fun eventSuggestionPopupLambda7(editor: StateTreeEditorScreen, graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
            editor.uiTools.border(graphics, x, y, w, h, color)
        }


        private fun eventSuggestionPopupLambda8(editor: StateTreeEditorScreen, hint: StateTreeEventCatalog.EventHint) {
            editor.acceptEventSuggestion(hint)
        }


        private fun historyLambda1(editor: StateTreeEditorScreen, nextDocument: StateTreeAuthoringDocument) {
            // The document is swapped for the history snapshot as a whole, not updated in place.
            editor.document = nextDocument
        }


        private fun historyLambda8(editor: StateTreeEditorScreen, message: String, success: Boolean) {
            editor.setStatus(message, success)
        }


        private fun historyLambda10(editor: StateTreeEditorScreen, state: StateTreeEditorHistorySideState) {
            editor.restoreHistorySideState(state)
        }


        private fun createCanvasHostLambda0(editor: StateTreeEditorScreen, context: GUIContext, bounds: StateTreeScreenRect) {
            // The scale is fixed at 1.0 whenever the canvas is drawn inside a host, and it is not
            // put back afterwards.
            editor.editorUiScale = 1.0
            // The previous bounds are saved and put back in the finally block, so bounds set for
            // one hosted render never stay behind for later direct calls, even when rendering
            // throws.
            val previousBounds = editor.hostedCanvasBounds
            editor.hostedCanvasBounds = bounds
            try {
                editor.canvasRenderer.render(context.graphics, context.mouseX, context.mouseY)
            } finally {
                editor.hostedCanvasBounds = previousBounds
            }
        }


        private fun createCanvasHostLambda1(editor: StateTreeEditorScreen, event: UIEvent, bounds: StateTreeScreenRect): Boolean {
            // Every hosted event handler follows the same pattern: switch to the host's bounds for
            // the single call, then restore the old bounds even when the handler throws.
            val previousBounds = editor.hostedCanvasBounds
            editor.hostedCanvasBounds = bounds
            try {
                return editor.canvasInteraction.mouseClicked(event.x, event.y, event.button)
            } finally {
                editor.hostedCanvasBounds = previousBounds
            }
        }


        private fun createCanvasHostLambda2(editor: StateTreeEditorScreen, event: UIEvent, bounds: StateTreeScreenRect): Boolean {
            val previousBounds = editor.hostedCanvasBounds
            editor.hostedCanvasBounds = bounds
            try {
                // The drag deltas come straight from the UI event and are handed on without any
                // scaling.
                return editor.canvasInteraction.mouseDragged(event.x, event.y, event.button, event.deltaX, event.deltaY)
            } finally {
                editor.hostedCanvasBounds = previousBounds
            }
        }


        private fun createCanvasHostLambda3(editor: StateTreeEditorScreen, event: UIEvent, bounds: StateTreeScreenRect): Boolean {
            val previousBounds = editor.hostedCanvasBounds
            editor.hostedCanvasBounds = bounds
            try {
                return editor.canvasInteraction.mouseReleased(event.x, event.y)
            } finally {
                editor.hostedCanvasBounds = previousBounds
            }
        }


        private fun createCanvasHostLambda4(editor: StateTreeEditorScreen, event: UIEvent, bounds: StateTreeScreenRect): Boolean {
            val previousBounds = editor.hostedCanvasBounds
            editor.hostedCanvasBounds = bounds
            try {
                // Only the vertical scroll delta is handed on; horizontal scroll is dropped.
                return editor.canvasInteraction.mouseScrolled(event.x, event.y, event.deltaY)
            } finally {
                editor.hostedCanvasBounds = previousBounds
            }
        }


        private fun createCanvasHostLambda5(editor: StateTreeEditorScreen, event: UIEvent, bounds: StateTreeScreenRect): StateTreeCanvasContextMenu? {
            val previousBounds = editor.hostedCanvasBounds
            editor.hostedCanvasBounds = bounds
            try {
                // The menu is built while the host bounds are active, so its hit test uses the
                // hosted canvas position.
                return editor.typedCanvasContextMenu(event.x, event.y, event.button)
            } finally {
                editor.hostedCanvasBounds = previousBounds
            }
        }


        private fun createCanvasHostLambda6(editor: StateTreeEditorScreen, id: String): Boolean {
            // Actions run without switching bounds, so they see whatever bounds are current when
            // they are invoked.
            return editor.invokeTypedCanvasContextAction(id)
        }

        /**
         * 大纲缩进用的层级深度（根节点为 0）。仅读取父子链长度，不写入树。
         */
        private fun outlineItemsDepthOf(editor: StateTreeEditorScreen, node: StateTreeEditorNode): Int {
            // Example: for a node whose parent is the root (the root has no parent id), the first
            // pass counts the root and then stops, giving depth 1.
            var depth = 0
            var cursor = node.parentId
            val guard = LinkedHashSet<String>()
            // The walk stops at 16 ancestors, so a very deep chain is reported as depth 16 and a
            // broken chain can never loop forever.
            while (!cursor.isNullOrBlank() && depth < 16) {
                // A repeated parent id means the chain loops back on itself; the walk stops there
                // instead of counting the loop again.
                if (!guard.add(cursor)) {
                    break
                }
                depth++
                cursor = editor.document.node(cursor)?.parentId
            }
            return depth
        }


        private fun inspectorProjectionLambda001(child: StateTreeEditorNode): CharSequence {
            // A blank title falls back to the node id, so the inspector list never shows an empty
            // entry.
            return if (child.title.isBlank()) child.id else child.title
        }


        private fun stateIdsForBlueprintPickerLambda0(it: StateTreeEditorNode): String {
            // Ids are trimmed so ids that differ only by surrounding whitespace show up the same
            // way in the picker.
            return it.id.trim()
        }


        private fun pendingBlueprintDeletePayloadsLambda0(activeRefs: Set<String>, it: String): Boolean {
            // Keeps only refs that the tree no longer uses; these are the pending deletes.
            return it !in activeRefs
        }


        private fun referencedSubGraphRefsLambda00(
            editor: StateTreeEditorScreen,
            parsedTreeId: ResourceLocation,
            ownerType: BlueprintSubGraphOwnerType,
            ownerId: String,
            subGraphId: String
        ): String? {
            // Any failure while building the reference, inside storage access or ref generation,
            // becomes null, so the caller gets no entry instead of an exception.
            return runCatching {
                editor.storage {
                    StateTreeStorageService.generatedSubGraphRef(parsedTreeId, ownerType, ownerId, subGraphId).toString()
                }
            }.getOrNull()
        }


        private fun normalizeSelectionAfterDocumentChangeLambda1(editor: StateTreeEditorScreen, it: String?): Boolean {
            // The id is asserted non-null here, so a null selection id throws instead of counting
            // as a missing node.
            return editor.document.node(it!!) == null
        }

    }
}
