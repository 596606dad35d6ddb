/*
 * Client screen for authoring a state tree. It owns the mutable StateTreeAuthoringDocument
 * together with selection, pending blueprint drafts and status text, and gives that state to its
 * helper objects through lambdas that read it fresh on every call. Render and input first switch
 * width and height to a virtual layout scaled by editorUiScale. Input then goes through the
 * overlay, popups, buttons and inspector fields before it reaches the canvas handler. Edits call a
 * markDirty variant, which records history and tells the save adapter; server replies come back
 * through handleSaveResult and applyServerDocumentSnapshot. A host can borrow the canvas by
 * swapping in hostedCanvasBounds for the length of one call.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.npc.network.editor.state_tree.C2SConfirmStateTreeBlueprintDraftPayload
import cn.velvatec.npc.network.editor.state_tree.C2SDiscardStateTreeBlueprintDraftsPayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintRenamePayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintWritePayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeBlueprintBinding
import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable
import cn.velvatec.state_tree.authoring.StateTreeElementRules
import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeBlueprintBindingMerge
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeBlueprintEditorBridge
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeBlueprintOpenRequestGate
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeVariableDirectory
import cn.velvatec.tools.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorGraphActions
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorHistory
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorHistorySideState
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorTransitionActions
import cn.velvatec.tools.blueprint.client.state_tree.interaction.StateTreeCanvasInteractionHandler
import cn.velvatec.tools.blueprint.client.state_tree.menu.StateTreeStructureMenuProvider
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeEditorButton
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeNodePortKind
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeScreenRect
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorFieldController
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorFields
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorPositioner
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorUi
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorSidebarUi
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorTopBar
import cn.velvatec.tools.blueprint.client.state_tree.render.StateTreeCanvasRenderer
import cn.velvatec.tools.blueprint.client.state_tree.render.StateTreeEditorDrawing
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorCommandHandler
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorDisplayScale
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorDoubleClickTracker
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorEventHints
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorSelection
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorText
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorUiTools
import cn.velvatec.tools.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import cn.velvatec.ui.npc.NpcBasicEditorScreen
import cn.velvatec.ui.npc.NpcBindingEditorScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import com.mojang.blaze3d.systems.RenderSystem
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor
import org.lwjgl.glfw.GLFW

/**
 * Resolves a key under the editor's translation prefix with format arguments. The string is built
 * when the function is called, so it follows the current language.
 */
private fun stText(key: String, vararg args: Any): String = Component.translatable("screen.dbe_npc.state_tree_editor.$key", *args).string

/**
 * treeId is the id the screen was opened with. The editable id lives in treeIdInput, and
 * currentTreeId() derives the effective id from it, so the two can differ after the user changes
 * the id.
 */
class StateTreeEditorScreen(
    override val treeId: String,
    initialDocument: StateTreeAuthoringDocument,
    initialScxml: String,
    initialWarnings: List<String>,
    private val parent: Screen? = null,
    val packId: String = "default"
) : Screen(Component.translatable("screen.dbe_npc.state_tree_editor.title")), StateTreeEditorOwner {
    companion object {
        /**
         * Shared by all instances, so each draft confirmation request gets a process-wide
         * increasing id. A reply is accepted only if it matches the id this screen sent last.
         */
        private val BLUEPRINT_DRAFT_REQUEST_IDS = AtomicLong()

        /**
         * Top bar height in virtual pixels. It is also the canvas top whenever no host bounds are
         * set.
         */
        private const val TOP_BAR = 26

        /**
         * Space reserved below the sidebar. At zero, the sidebar fill runs to the bottom of the
         * screen.
         */
        private const val STATUS_BAR = 0

        private const val PANEL_PAD = 8

        private const val FIELD_H = 18

        /**
         * Node sizes in world units. Geometry, graph actions and the node menu's centring all use
         * them, so changing one value moves hit tests, layout and placement together.
         */
        private const val STATE_NODE_W = 180.0

        private const val STATE_NODE_H = 86.0

        private const val CONDUIT_NODE_SIZE = 104.0

        /**
         * Zoom limits and step. The same values go to both the canvas interaction handler and
         * graph actions, so scroll zoom and view operations share one range.
         */
        private const val ZOOM_MIN = 0.12

        private const val ZOOM_MAX = 2.5

        private const val ZOOM_STEP = 1.1

        /**
         * Number of undo entries StateTreeEditorHistory keeps.
         */
        private const val HISTORY_LIMIT = 50

        private const val EMPTY_TREE_DISPLAY_NAME = "\u7a7a"

        /**
         * The grid colours, spacings and thresholds are only passed on to StateTreeCanvasRenderer,
         * which applies them.
         */
        private const val GRID_BACKGROUND_COLOR = -15592942

        private const val GRID_SMALL_COLOR = -14277082

        private const val GRID_LARGE_COLOR = -13421773

        private const val GRID_SMALL_SIZE = 20.0

        private const val GRID_LARGE_SIZE = 100.0

        private const val GRID_SMALL_LOD_THRESHOLD = 0.5

        private const val GRID_LARGE_MIN_SCREEN_SPACING = 10.0

        /**
         * Spacings passed to graph actions for automatic layout.
         */
        private const val RANK_SEPARATION = 250.0

        private const val NODE_SEPARATION = 100.0

        /**
         * The helpers below take the editor explicitly so that constructor lambdas in helper
         * objects can reach private members of this instance.
         */
        private fun canvasNodeTitle(node: StateTreeEditorNode): String {
            return StateTreeEditorLabels.nodeCanvasTitle(node)
        }

        private fun canvasTaskSummary(it: StateTreeEditorNode): String {
            return ""
        }

        private fun canvasTransitionLabel(editor: StateTreeEditorScreen, transition: StateTreeEditorTransition): String {
            return editor.transitionLabel(transition)
        }

        private fun canvasFitText(editor: StateTreeEditorScreen, raw: String, maxWidth: Int): String {
            return editor.uiTools.fitText(raw, maxWidth)
        }

        private fun canvasBorder(editor: StateTreeEditorScreen, graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
            editor.uiTools.border(graphics, x, y, w, h, color)
        }

        private fun canvasBorderThick(editor: StateTreeEditorScreen, graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
            editor.uiTools.borderThick(graphics, x, y, w, h, color)
        }

        private fun inspectorAddButton(editor: StateTreeEditorScreen, button: StateTreeEditorButton) {
            editor.buttons.add(button)
        }

        private fun inspectorBorder(editor: StateTreeEditorScreen, graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
            editor.uiTools.border(graphics, x, y, w, h, color)
        }

        private fun inspectorFitText(editor: StateTreeEditorScreen, raw: String, maxWidth: Int): String {
            return editor.uiTools.fitText(raw, maxWidth)
        }

        private fun inspectorBindingDisplayName(editor: StateTreeEditorScreen, binding: StateTreeBlueprintBinding): String {
            return editor.blueprintBridge.displayName(binding)
        }

        private fun inspectorNodeTypeLabel(editor: StateTreeEditorScreen, node: StateTreeEditorNode): String {
            return editor.nodeTypeLabel(node)
        }

        private fun inspectorNodeSupportsBlueprint(editor: StateTreeEditorScreen, node: StateTreeEditorNode): Boolean {
            return editor.nodeSupportsBlueprint(node)
        }

        private fun inspectorTransitionLabel(editor: StateTreeEditorScreen, transition: StateTreeEditorTransition): String {
            return editor.transitionLabel(transition)
        }

        private fun inspectorAddField(editor: StateTreeEditorScreen, value: EditBox): EditBox {
            return editor.addRenderableWidget(value) as EditBox
        }

        private fun inspectorFocusField(editor: StateTreeEditorScreen, box: EditBox) {
            editor.setFocused(box)
        }

        /**
         * Stores the input as given and at once writes the derived id into the document.
         */
        private fun fieldSetTreeId(editor: StateTreeEditorScreen, value: String) {
            editor.treeIdInput = value
            editor.document.setTreeId(editor.currentTreeId())
        }

        private fun fieldRenameNode(editor: StateTreeEditorScreen, node: StateTreeEditorNode, value: String): String {
            return editor.renameSelectedNode(node, value)
        }

        private fun fieldSetNodeTitle(editor: StateTreeEditorScreen, node: StateTreeEditorNode, value: String) {
            editor.updateSelectedNodeTitle(node, value)
        }

        private fun fieldTransitionEventVisible(editor: StateTreeEditorScreen, transition: StateTreeEditorTransition): Boolean {
            return editor.transitionEventFieldVisible(transition)
        }

        private fun fieldTransitionTriggerValue(editor: StateTreeEditorScreen, transition: StateTreeEditorTransition): String {
            return editor.transitionTriggerValue(transition)
        }

        private fun fieldSetTransitionTriggerValue(editor: StateTreeEditorScreen, transition: StateTreeEditorTransition, value: String) {
            editor.setTransitionTriggerValue(transition, value)
        }

        private fun fieldNodeLabel(node: StateTreeEditorNode): String {
            return StateTreeEditorLabels.nodeTitleInputValue(node)
        }

        private fun fieldCommitTreeId(value: String): String {
            return StateTreeEditorText.sanitizeTreeIdInput(value)
        }

        private fun fieldSplitList(value: String): List<String> {
            return StateTreeEditorText.splitEditorList(value)
        }

        private fun fieldParseVariables(value: String): List<*> {
            return StateTreeEditorText.parseVariables(value)
        }

        private fun fieldFocusBox(editor: StateTreeEditorScreen, box: EditBox) {
            editor.setFocused(box)
        }

        private fun eventHintsTriggerValue(editor: StateTreeEditorScreen, transition: StateTreeEditorTransition): String {
            return editor.transitionTriggerValue(transition)
        }

        private fun eventPopupFitText(editor: StateTreeEditorScreen, raw: String, maxWidth: Int): String {
            return editor.uiTools.fitText(raw, maxWidth)
        }

        private fun eventPopupBorder(editor: StateTreeEditorScreen, graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
            editor.uiTools.border(graphics, x, y, w, h, color)
        }

        private fun eventPopupAccept(editor: StateTreeEditorScreen, hint: StateTreeEventCatalog.EventHint) {
            editor.acceptEventSuggestion(hint)
        }

        private fun historySetDocument(editor: StateTreeEditorScreen, nextDocument: StateTreeAuthoringDocument) {
            editor.document = nextDocument
        }

        private fun historySetStatus(editor: StateTreeEditorScreen, message: String, success: Boolean) {
            editor.setStatus(message, success)
        }

        private fun historyApplySideState(editor: StateTreeEditorScreen, state: StateTreeEditorHistorySideState) {
            editor.restoreHistorySideState(state)
        }

        /**
         * The host supplies real screen coordinates, so drawing runs at scale 1.0. The bounds are
         * swapped in only for this call and restored in finally, so standalone layout is unchanged
         * even if rendering throws.
         */
        private fun hostRenderCanvas(editor: StateTreeEditorScreen, context: GUIContext, bounds: StateTreeScreenRect) {
            editor.editorUiScale = 1.0
            val previousBounds = editor.hostedCanvasBounds
            editor.hostedCanvasBounds = bounds
            try {
                editor.canvasRenderer.render(context.graphics, context.mouseX.toInt(), context.mouseY.toInt())
            } finally {
                editor.hostedCanvasBounds = previousBounds
            }
        }

        /**
         * Same swap-and-restore as rendering. canvasGeometry reads hostedCanvasBounds through
         * canvasLeft and its sibling helpers, so hit tests use the host's rectangle only during
         * this click.
         */
        private fun hostClickCanvas(editor: StateTreeEditorScreen, event: UIEvent, bounds: StateTreeScreenRect): Boolean {
            val previousBounds = editor.hostedCanvasBounds
            editor.hostedCanvasBounds = bounds
            try {
                return editor.canvasInteraction.mouseClicked(event.x.toDouble(), event.y.toDouble(), event.button)
            } finally {
                editor.hostedCanvasBounds = previousBounds
            }
        }

        private fun hostDragCanvas(editor: StateTreeEditorScreen, event: UIEvent, bounds: StateTreeScreenRect): Boolean {
            val previousBounds = editor.hostedCanvasBounds
            editor.hostedCanvasBounds = bounds
            try {
                return editor.canvasInteraction.mouseDragged(event.x.toDouble(), event.y.toDouble(), event.button, event.deltaX.toDouble(), event.deltaY.toDouble())
            } finally {
                editor.hostedCanvasBounds = previousBounds
            }
        }

        private fun hostReleaseCanvas(editor: StateTreeEditorScreen, event: UIEvent, bounds: StateTreeScreenRect): Boolean {
            val previousBounds = editor.hostedCanvasBounds
            editor.hostedCanvasBounds = bounds
            try {
                return editor.canvasInteraction.mouseReleased(event.x.toDouble(), event.y.toDouble())
            } finally {
                editor.hostedCanvasBounds = previousBounds
            }
        }

        private fun hostScrollCanvas(editor: StateTreeEditorScreen, event: UIEvent, bounds: StateTreeScreenRect): Boolean {
            val previousBounds = editor.hostedCanvasBounds
            editor.hostedCanvasBounds = bounds
            try {
                return editor.canvasInteraction.mouseScrolled(event.x.toDouble(), event.y.toDouble(), event.deltaY.toDouble())
            } finally {
                editor.hostedCanvasBounds = previousBounds
            }
        }

        /**
         * Returns null unless a right click lands on empty canvas. It also stores that click's
         * world point, which the next context action uses.
         */
        private fun hostContextMenuCanvas(editor: StateTreeEditorScreen, event: UIEvent, bounds: StateTreeScreenRect): StateTreeCanvasContextMenu? {
            val previousBounds = editor.hostedCanvasBounds
            editor.hostedCanvasBounds = bounds
            try {
                return editor.typedCanvasContextMenu(event.x.toDouble(), event.y.toDouble(), event.button)
            } finally {
                editor.hostedCanvasBounds = previousBounds
            }
        }

        /**
         * No bounds swap is needed here, because the action uses the world point stored when the
         * menu opened.
         */
        private fun hostContextActionCanvas(editor: StateTreeEditorScreen, id: String): Boolean {
            return editor.invokeTypedCanvasContextAction(id)
        }

        /**
         * 大纲缩进用的层级深度（根节点为 0）。仅读取父子链长度，不写入树。
         */
        private fun outlineItemsDepthOf(editor: StateTreeEditorScreen, node: StateTreeEditorNode): Int {
            // Walks parent links until it meets a blank parent, a repeated id or 16 steps.
            // Example: C→B→A with A having no parent gives 2; a loop where A and B point at each
            // other also stops at 2, when B repeats.
            var depth = 0
            var cursor = node.parentId
            val guard = LinkedHashSet<String>()
            while (!cursor.isNullOrBlank() && depth < 16) {
                if (!guard.add(cursor)) {
                    break
                }
                depth++
                cursor = editor.document.node(cursor)?.parentId
            }
            return depth
        }

        private fun childTitleOrId(child: StateTreeEditorNode): CharSequence {
            return if (child.title.isBlank()) child.id else child.title
        }

        private fun trimmedStateId(it: StateTreeEditorNode): String {
            return it.id.trim()
        }

        private fun isUnusedBlueprintRef(activeRefs: Set<String>, it: String): Boolean {
            return it !in activeRefs
        }

        private fun generatedSubGraphRefOrNull(
            editor: StateTreeEditorScreen,
            parsedTreeId: ResourceLocation,
            ownerType: BlueprintSubGraphOwnerType,
            ownerId: String,
            subGraphId: String
        ): String? {
            // Any failure during the storage lookup gives null, so one bad sub-graph id is skipped
            // instead of aborting the whole ref collection.
            return runCatching {
                editor.storage {
                    StateTreeStorageService.generatedSubGraphRef(parsedTreeId, ownerType, ownerId, subGraphId).toString()
                }
            }.getOrNull()
        }

        private fun isSelectedNodeMissing(editor: StateTreeEditorScreen, it: String?): Boolean {
            // Called only with ids taken from selectedNodeIds, which holds no nulls.
            return editor.document.node(it!!) == null
        }
    }

    /**
     * Which screen the unsaved-changes overlay leaves to. While unsavedLeaveTarget is non-null the
     * overlay is showing and swallows every key and click.
     */
    private enum class UnsavedLeaveTarget {
        PARENT,
        BINDING,
    }

    /**
     * Replaced as a whole by undo/redo and by server snapshots. That is why helpers receive a
     * lambda that reads this property rather than the object itself.
     */
    private var document: StateTreeAuthoringDocument = initialDocument

    /**
     * Set in init and replaced from server snapshots. A blank server value never overwrites it.
     */
    lateinit var scxmlXml: String
        private set

    lateinit var warnings: List<String>
        private set

    private lateinit var status: String

    private var statusOk: Boolean

    /**
     * Ticks left before the status clears. Zero or less means no timed clear, so -1 keeps a
     * message until it is replaced. Example: 80 clears on the 80th tick.
     */
    private var statusClearTicks = -1

    /**
     * Blueprint JSON keyed by trimmed ref, waiting to go out with the next save. Insertion order
     * is kept, and the write payload follows it.
     */
    private val pendingBlueprintWrites = LinkedHashMap<String, String>()

    /**
     * Refs to delete on save. Capturing a new draft for a ref takes it back out, and any ref the
     * document still uses is filtered out when the payload is built.
     */
    private val pendingBlueprintDeletes = LinkedHashSet<String>()

    /**
     * Id of the last confirmation request sent. It returns to 0 when the reply is accepted, so a
     * second reply with the same id is refused.
     */
    private var blueprintDraftRequestId = 0L

    /**
     * Set once a confirmation has been sent. Leaving without saving then tells the server to
     * discard drafts even if no local drafts remain.
     */
    private var serverBlueprintDraftTouched = false

    /**
     * Rebuilt every frame. render clears it, then the top bar, inspector and node menu add their
     * hit areas; mouseClicked tests the list left by the last frame.
     */
    private val buttons: MutableList<StateTreeEditorButton> = mutableListOf()

    private var unsavedLeaveTarget: UnsavedLeaveTarget? = null

    /**
     * True while a save-and-leave is in flight. The overlay then hides its buttons and ignores
     * Escape and clicks.
     */
    private var savingAndLeaving = false

    /**
     * Declaration order matters here: savedTreeId calls currentTreeId, which reads treeIdInput, so
     * treeIdInput must be set first.
     */
    private var treeIdInput = treeIdInputFromId(treeId)

    private var savedTreeId = currentTreeId()

    private var selectedKind: StateTreeEditorElementKind? = StateTreeEditorElementKind.STATE

    /**
     * Starts on the initial state, or on the first node when the initial id is blank. If the
     * document has no nodes, selectedId is null.
     */
    private var selectedId: String? = document.initialStateId.ifBlank { document.nodes.firstOrNull()?.id }

    /**
     * The multi-selection. select keeps it equal to the single selected state, while selectNodes
     * can hold several ids with one primary.
     */
    private val selectedNodeIds = LinkedHashSet<String>()

    /**
     * Last pointer position in virtual coordinates, updated on click, drag and release.
     */
    private var lastMouseX = 0.0

    private var lastMouseY = 0.0

    /**
     * Lambdas rather than values, so the helper always sees the current font and the zoom of
     * whichever document is live.
     */
    private val uiTools = StateTreeEditorUiTools(
        font = { renderFont() },
        zoom = { document.editor.zoom }
    )

    private val doubleClickTracker: StateTreeEditorDoubleClickTracker = StateTreeEditorDoubleClickTracker()

    /**
     * Keyboard shortcuts and top-bar button ids are routed here. Each lambda calls back into the
     * matching private action on this screen.
     */
    private val commandHandler = StateTreeEditorCommandHandler(
        hasControlDown = { Screen.hasControlDown() },
        hasShiftDown = { Screen.hasShiftDown() },
        hasFocusedTextField = { hasFocusedTextField() },
        focusedInspectorTextField = { focusedInspectorTextField() },
        clearFieldFocus = { clearFieldFocus() },
        requestLeaveToParent = { requestLeaveToParent() },
        requestLeaveToBinding = { requestLeaveToBinding() },
        save = { save() },
        undo = { undo() },
        redo = { redo() },
        deleteSelected = { deleteSelected() },
        selectAllNodes = { selectAllNodes() },
        copySelectedNodes = { copySelectedNodes() },
        pasteNodes = { pasteNodes() },
        setSelectedAsInitial = { setSelectedAsInitial() },
        openSelectedBlueprint = { openSelectedBlueprint() },
        selectedNode = { selectedNode() },
        resetView = { resetView() },
        autoLayout = { autoLayout() }
    )

    /**
     * saveStateText refers to saveAdapter, which is declared further down. This works because the
     * lambda first runs while drawing, after construction has finished.
     */
    private val topBar = StateTreeEditorTopBar(
        width = { width },
        topBarHeight = TOP_BAR,
        font = { renderFont() },
        uiTools = uiTools,
        documentName = { document.displayName },
        saveStateText = { if (saveAdapter.dirty) stText("status.unsaved") else stText("status.saved") },
        addButton = { button -> buttons.add(button) }
    )

    /**
     * sidebarUi is declared later. The lambda is read only after construction, so the forward
     * reference resolves by then.
     */
    private val inspectorPositioner = StateTreeEditorInspectorPositioner(
        detailsContentTop = { sidebarUi.detailsContentTop() }
    )

    /**
     * Set by the host-driven saveAndLeaveToParent, so that its callback runs instead of
     * setScreen(parent). openParentScreen consumes it once, and discardAndLeaveToParent clears it.
     */
    private var closeAfterSave: (() -> Unit)? = null

    /**
     * buildDocumentJson writes the id into the document before encoding, so the stored tree id
     * follows the id being saved. openBindingScreen succeeds only when the parent is an
     * NpcBindingEditorScreen; otherwise the adapter reports failure and the unsaved overlay is
     * closed.
     */
    private val saveAdapter = StateTreeEditorSaveAdapter(
        parent = parent,
        currentTreeId = { currentTreeId() },
        savedTreeId = { savedTreeId },
        setSavedTreeId = { savedTreeId = it },
        displayName = { stateTreeDisplayName() },
        buildDocumentJson = { id -> document.setTreeId(id); StateTreeAuthoringCodec.encode(document) },
        pendingBlueprintWrites = { pendingBlueprintWritePayloads() },
        pendingBlueprintDeletes = { pendingBlueprintDeletePayloads() },
        packId = packId,
        clearPendingBlueprintChanges = { clearSavedPendingBlueprintChanges() },
        flushBeforeSave = { flushFocusedInspectorField() },
        applyServerDocumentSnapshot = { json, xml, newWarnings -> applyServerDocumentSnapshot(json, xml, newWarnings) },
        setStatus = { text, ok, ttl -> setStatus(text, ok, ttl) },
        openParentScreen = {
            val action = closeAfterSave
            closeAfterSave = null
            action?.invoke() ?: Minecraft.getInstance().setScreen(parent)
        },
        openBindingScreen = { _, _ -> (parent as? NpcBindingEditorScreen)?.let { Minecraft.getInstance().setScreen(it); true } ?: false },
        onNavigationFailed = { closeUnsavedLeaveOverlay() },
    )

    /**
     * A single gate shared by the bridge and consumeBlueprintOpenResult, so replies are matched
     * against exactly the requests the bridge recorded.
     */
    private val blueprintOpenRequestGate = StateTreeBlueprintOpenRequestGate()

    private val blueprintBridge = StateTreeBlueprintEditorBridge(
        currentTreeId = { currentTreeId() },
        packId = packId,
        document = { document },
        flushBeforeRequest = { flushFocusedInspectorField() },
        setStatus = { text, ok -> setStatus(text, ok) },
        openRequestGate = blueprintOpenRequestGate,
    )

    private val sidebarUi = StateTreeEditorSidebarUi(
        screenWidth = { width },
        screenHeight = { height },
        font = { renderFont() },
    )

    /**
     * Text scale is 12 times the zoom, clamped to 7..18. Example: zoom 0.5 gives 6, which clamps
     * to 7; zoom 2.0 gives 24, which clamps to 18.
     */
    private val drawing = StateTreeEditorDrawing(
        font = { renderFont() },
        scaledSize = { value, base -> uiTools.scaled(value, base) },
        nodeTextScale = { (12.0 * document.editor.zoom).coerceIn(7.0, 18.0) },
    )

    /**
     * Geometry reads the canvas bounds through lambdas, so swapping hostedCanvasBounds changes
     * every conversion and hit test at once.
     */
    private val canvasGeometry = StateTreeCanvasGeometry(
        document = { document },
        canvasLeft = { canvasLeft() },
        screenWidth = { canvasScreenWidth() },
        screenHeight = { canvasScreenHeight() },
        topBar = { canvasTopBar() },
        statusBar = { canvasStatusBar() },
        fieldHeight = FIELD_H,
        stateNodeWidth = STATE_NODE_W,
        stateNodeHeight = STATE_NODE_H,
        conduitNodeSize = CONDUIT_NODE_SIZE,
    )

    /**
     * Edits during a drag go through markDirtyDuringDrag, which records history and notifies the
     * session. The end of a drag calls saveAfterDrag on the adapter directly.
     */
    private val canvasInteraction = StateTreeCanvasInteractionHandler(
        document = { document },
        geometry = canvasGeometry,
        zoomStep = ZOOM_STEP,
        minZoom = ZOOM_MIN,
        maxZoom = ZOOM_MAX,
        beginHistoryBatch = { beginHistoryBatch() },
        endHistoryBatch = { endHistoryBatch() },
        markDirtyImmediate = { markDirtyDuringDrag() },
        markDirtyAfterDrag = { saveAdapter.saveAfterDrag() },
        clearFocus = { clearFieldFocus() },
        clearSelection = { clearSelection() },
        selectedIds = { selectedNodeIds },
        selectNode = { kind, id -> selectElement(kind, id) },
        selectNodes = { nodeIds, primaryId -> selectNodes(nodeIds, primaryId) },
        connectStates = { sourceId, targetId -> connectStates(sourceId, targetId) },
        altDown = { Screen.hasAltDown() },
        controlDown = { Screen.hasControlDown() },
        shiftDown = { Screen.hasShiftDown() },
        isDoubleClick = { node -> doubleClickTracker.isDoubleClick(node.id) },
        focusNode = { node -> focusNode(node) },
    )

    /**
     * Graph actions get the screen's width and height for their screen size, while their geometry
     * still follows any hosted bounds.
     */
    private val graphActions = StateTreeEditorGraphActions(
        document = { document },
        geometry = canvasGeometry,
        screenWidth = { width },
        screenHeight = { height },
        leftPanelRight = { canvasLeft() },
        topBarHeight = TOP_BAR,
        stateNodeWidth = STATE_NODE_W,
        stateNodeHeight = STATE_NODE_H,
        pinNodeWidth = CONDUIT_NODE_SIZE,
        minZoom = ZOOM_MIN,
        maxZoom = ZOOM_MAX,
        rankSeparation = RANK_SEPARATION,
        nodeSeparation = NODE_SEPARATION,
        selectedKind = { selectedKind },
        selectedId = { selectedId },
        selectedNodeIds = { selectedNodeIds },
        selectedNode = { selectedNode() },
        setSelectedNode = { kind, id -> selectElement(kind, id) },
        selectNodes = { nodeIds, primaryId -> selectNodes(nodeIds, primaryId) },
        clearAllSelection = { clearSelection() },
        markDirtyImmediate = { markDirtyImmediate() },
        beginHistoryBatch = { beginHistoryBatch() },
        endHistoryBatch = { endHistoryBatch() },
        setStatus = { text, ok -> setStatus(text, ok) },
    )

    private val transitionActions: StateTreeEditorTransitionActions = StateTreeEditorTransitionActions()

    /**
     * The grid colours and spacings are the companion's constants; the node and transition texts
     * come from the companion's renderer lambdas.
     */
    private val canvasRenderer = StateTreeCanvasRenderer(
        document = { document },
        font = { renderFont() },
        geometry = canvasGeometry,
        drawing = drawing,
        canvasLeft = { canvasLeft() },
        screenWidth = { canvasScreenWidth() },
        screenHeight = { canvasScreenHeight() },
        displayScale = { editorUiScale },
        selectedKind = { selectedKind ?: StateTreeEditorElementKind.STATE },
        selectedId = { selectedId.orEmpty() },
        selectedNodeIds = { selectedNodeIds },
        selectedTransition = { selectedTransition() },
        transitionDrag = { canvasInteraction.transitionDrag() },
        selectionBox = { canvasInteraction.selectionBox() },
        nodeCanvasTitle = { canvasNodeTitle(it) },
        taskSummary = { canvasTaskSummary(it) },
        transitionLabel = { canvasTransitionLabel(this, it) },
        fitText = { raw, maxWidth -> canvasFitText(this, raw, maxWidth) },
        border = { graphics, x, y, w, h, color -> canvasBorder(this, graphics, x, y, w, h, color) },
        borderThick = { graphics, x, y, w, h, color -> canvasBorderThick(this, graphics, x, y, w, h, color) },
        topBar = { canvasTopBar() },
        statusBar = { canvasStatusBar() },
        gridBackgroundColor = GRID_BACKGROUND_COLOR,
        gridSmallColor = GRID_SMALL_COLOR,
        gridLargeColor = GRID_LARGE_COLOR,
        gridSmallSize = GRID_SMALL_SIZE,
        gridLargeSize = GRID_LARGE_SIZE,
        gridSmallLodThreshold = GRID_SMALL_LOD_THRESHOLD,
        gridLargeMinScreenSpacing = GRID_LARGE_MIN_SCREEN_SPACING,
    )

    /**
     * isInitial compares against the live document's initialStateId on each call, so it stays
     * correct after the document is swapped.
     */
    private val inspectorUi = StateTreeEditorInspectorUi(
        sidebarUi = sidebarUi,
        font = { renderFont() },
        addButton = { button -> inspectorAddButton(this, button) },
        border = { graphics, x, y, w, h, color -> inspectorBorder(this, graphics, x, y, w, h, color) },
        fitText = { raw, maxWidth -> inspectorFitText(this, raw, maxWidth) },
        bindingDisplayName = { binding -> inspectorBindingDisplayName(this, binding) },
        nodeTypeLabel = { node -> inspectorNodeTypeLabel(this, node) },
        nodeSupportsBlueprint = { node -> inspectorNodeSupportsBlueprint(this, node) },
        transitionLabel = { transition -> inspectorTransitionLabel(this, transition) },
        isInitial = { node -> node.id == document.initialStateId },
    )

    private val inspectorFields = StateTreeEditorInspectorFields(
        font = { renderFont() },
        addField = { field -> inspectorAddField(this, field) },
        removeField = { field -> removeWidget(field) },
    )

    /**
     * parseVariables normalises names, so text typed in the inspector gets the same blank-name
     * fallback and de-duplication as blueprint variable drafts.
     */
    private val inspectorFieldController = StateTreeEditorInspectorFieldController(
        fields = inspectorFields,
        sidebarUi = sidebarUi,
        document = { document },
        selectedKind = { selectedKind },
        selectedId = { selectedId },
        treeIdInput = { treeIdInput },
        setTreeId = { fieldSetTreeId(this, it) },
        selectedNode = { selectedNode() },
        selectedTransition = { selectedTransition() },
        setNodeTitle = { node, value -> fieldSetNodeTitle(this, node, value) },
        renameNode = { node, value -> fieldRenameNode(this, node, value) },
        transitionTriggerValue = { transition -> fieldTransitionTriggerValue(this, transition) },
        setTransitionTriggerValue = { transition, value -> fieldSetTransitionTriggerValue(this, transition, value) },
        nodeLabel = { node -> fieldNodeLabel(node) },
        formatVariables = { StateTreeEditorText.formatVariables(document) },
        parseVariables = { value -> StateTreeEditorText.parseVariables(value).normalizedVariables() },
        commitTreeId = { value -> fieldCommitTreeId(value) },
        commitName = StateTreeEditorText::commitName,
        commitKey = StateTreeEditorText::commitKey,
        defaultLayout = { inspectorPositioner.fieldLayout() },
        resetEventSelection = { eventSuggestionPopup.resetSelection() },
        focusField = { field -> setFocused(field) },
        markDirtyDelayed = { markDirtyDelayed() },
    )

    private val eventHints = StateTreeEditorEventHints(
        document = { document },
        transitionTriggerValue = { transition -> eventHintsTriggerValue(this, transition) },
        sentEventHints = { blueprintBridge.sentEventHints() },
    )

    private val eventSuggestionPopup = StateTreeEventSuggestionPopup(
        font = { renderFont() },
        viewportRight = { sidebarUi.width },
        viewportBottom = { sidebarUi.viewportBottom() },
        displayScale = { editorUiScale },
        activeField = { activeEventSuggestionField() },
        suggestions = { eventSuggestionCandidates() },
        fitText = { raw, maxWidth -> eventPopupFitText(this, raw, maxWidth) },
        border = { graphics, x, y, w, h, color -> eventPopupBorder(this, graphics, x, y, w, h, color) },
        accept = { hint -> eventPopupAccept(this, hint) },
    )

    /**
     * History swaps whole documents through setDocument and captures the pending blueprint drafts
     * as side state, so undo also reverts draft writes and deletes. Its markDirtyImmediate goes to
     * the adapter directly, not through the screen's wrapper, so restoring a step does not record
     * a new one.
     */
    private val history: StateTreeEditorHistory = StateTreeEditorHistory(
        document = { document },
        setDocument = { document = it },
        currentTreeId = { currentTreeId() },
        resetTransientInteraction = { canvasInteraction.resetTransientState() },
        clearFieldFocus = { clearFieldFocus() },
        normalizeSelectionAfterDocumentChange = { normalizeSelectionAfterDocumentChange() },
        resetInspectorCache = { inspectorFieldController.resetSelectionKey() },
        markDirtyImmediate = { saveAdapter.markDirtyImmediate() },
        setStatus = { text, ok -> setStatus(text, ok) },
        captureSideState = { captureHistorySideState() },
        applySideState = { state -> historyApplySideState(this, state) },
        limit = HISTORY_LIMIT,
    )

    /**
     * Runs after the property initialisers above it, so history already exists and its baseline
     * captures the initial document. Properties declared below this block are initialised
     * afterwards.
     */
    init {
        scxmlXml = initialScxml
        warnings = initialWarnings
        status = ""
        statusOk = true
        history.resetBaselineFromCurrentDocument()
    }

    /**
     * True from a left press on the resize handle until the next release. During that time, drags
     * only resize the sidebar.
     */
    private var resizingSidebar = false

    /**
     * Null while the right-click node menu is closed. The menu stores both screen and world
     * positions of the click.
     */
    private var nodeMenu: NodeMenu? = null

    /**
     * World point of the last hosted context menu. It is cleared when an action runs or the host
     * detaches, so an old point is not reused for a later action.
     */
    private var typedContextWorldX: Double? = null

    private var typedContextWorldY: Double? = null

    /**
     * Ratio between window pixels and GUI-scaled pixels, as mapped by StateTreeEditorDisplayScale.
     * Hosted drawing sets it to 1.0.
     */
    private var editorUiScale = 1.0

    /**
     * True while width and height hold the virtual size. It stops re-entrant calls from scaling a
     * second time.
     */
    private var virtualLayoutActive = false

    /**
     * When non-null, the canvas is drawn inside a host rectangle, and canvasLeft and the other
     * bound helpers read from it instead of the sidebar and screen size.
     */
    private var hostedCanvasBounds: StateTreeScreenRect? = null

    /** 在当前资源包的存储上下文中执行操作。 */
    private fun <T> storage(action: () -> T): T = StateTreeStorageService.withPack(packId, action)

    /** 在给定画布范围内计算节点输出端口的屏幕坐标，供测试入口使用。 */
    internal fun outputPortForFixture(nodeId: String, bounds: StateTreeScreenRect): Pair<Float, Float> {
        // Same swap-and-restore as the host entry points, so the returned coordinates are in the
        // space of the given rectangle.
        val previousBounds = hostedCanvasBounds
        hostedCanvasBounds = bounds
        try {
            val node = document.node(nodeId) ?: error("Required value was null.")
            val world = canvasGeometry.portWorldPoint(node, StateTreeNodePortKind.OUTPUT)
            val screen = canvasGeometry.worldToScreen(world.first, world.second)
            return screen.first.toFloat() to screen.second.toFloat()
        } finally {
            hostedCanvasBounds = previousBounds
        }
    }

    /** 在给定画布范围内计算节点中心的屏幕坐标，供测试断言使用。 */
    internal fun nodeCenterForFixture(nodeId: String, bounds: StateTreeScreenRect): Pair<Float, Float> {
        val previousBounds = hostedCanvasBounds
        hostedCanvasBounds = bounds
        try {
            val rect = canvasGeometry.nodeScreenRect(document.node(nodeId) ?: error("Required value was null."))
            return (rect.x + rect.w / 2.0).toFloat() to (rect.y + rect.h / 2.0).toFloat()
        } finally {
            hostedCanvasBounds = previousBounds
        }
    }

    /** 提供拖拽状态的公共断言值，避免测试直接依赖 private 状态类。 */
    internal fun transitionDragActiveForFixture(): Boolean = canvasInteraction.transitionDrag() != null

    /** 提供文档连线数量的公共断言值，避免测试直接访问内部文档。 */
    internal fun transitionCountForFixture(): Int = document.transitions.size

    /** A point on the header band of a node as the standalone screen draws it: centred, 6 px below its top. */
    internal fun legacyNodeHeaderForFixture(nodeId: String): Pair<Int, Int> {
        val rect = canvasGeometry.nodeScreenRect(document.node(nodeId) ?: error("Required value was null."))
        return (rect.x + rect.w / 2.0).toInt() to (rect.y + 6.0).toInt()
    }

    /** The right edge of the standalone screen's sidebar, where its resize handle sits. */
    internal fun legacySidebarRightForFixture(): Float = canvasLeft().toFloat()

    /** The centre of the inspector's title field. */
    internal fun legacyNodeTitleCenterForFixture(): Pair<Int, Int> {
        val box = inspectorFields.get("title") ?: error("The inspector shows no title field")
        return (box.getX() + box.getWidth() / 2) to (box.getY() + box.getHeight() / 2)
    }

    /** The centre of the button that runs [id] in the last drawn frame. */
    internal fun legacyButtonCenterForFixture(id: String): Pair<Int, Int> {
        // lastOrNull picks the button added most recently when more than one with this id is
        // drawn.
        val button = buttons.lastOrNull { it.id == id } ?: error("No button $id is drawn")
        return (button.x + button.w / 2) to (button.y + button.h / 2)
    }

    /** Screen 字体尚未初始化时回退到 Minecraft 全局字体。 */
    private fun renderFont(): Font = font ?: Minecraft.getInstance().font

    /** 在编辑器虚拟布局下重建检查器字段。 */
    override fun init() {
        // The scale is refreshed first so the virtual size below uses the current window ratio.
        super.init()
        refreshEditorUiScale()
        if (virtualLayoutActive) {
            createInspectorFields()
            inspectorFieldController.resetSelectionKey()
            return
        }
        // Fields are laid out in virtual coordinates, and the real size is restored in finally so
        // the rest of the game still sees the actual screen size.
        val actualWidth = width
        val actualHeight = height
        virtualLayoutActive = true
        width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
        height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
        try {
            createInspectorFields()
            inspectorFieldController.resetSelectionKey()
        } finally {
            width = actualWidth
            height = actualHeight
            virtualLayoutActive = false
        }
    }

    /** 按编辑器缩放倍率切换到虚拟布局后绘制全部界面元素。 */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Outer pass: it scales the pose by editorUiScale, switches width and height to the
        // virtual size, and calls render again with mouse coordinates converted to virtual ones.
        // The inner pass, with virtualLayoutActive true, does the drawing. Because of the pose
        // scale, a virtual point v appears at v × editorUiScale on screen.
        if (!virtualLayoutActive) {
            guiGraphics.pose().pushPose()
            guiGraphics.pose().scale(editorUiScale.toFloat(), editorUiScale.toFloat(), 1f)
            try {
                if (virtualLayoutActive) {
                    render(guiGraphics, virtualCoordinate(mouseX), virtualCoordinate(mouseY), partialTick)
                } else {
                    val actualWidth = width
                    val actualHeight = height
                    virtualLayoutActive = true
                    width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
                    height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
                    try {
                        render(guiGraphics, virtualCoordinate(mouseX), virtualCoordinate(mouseY), partialTick)
                    } finally {
                        width = actualWidth
                        height = actualHeight
                        virtualLayoutActive = false
                    }
                }
            } finally {
                guiGraphics.pose().popPose()
            }
            return
        }
        // Draw order sets what sits on top: canvas, sidebar, top bar, node menu, inspector fields
        // at z 200, suggestions, warnings, and finally the unsaved overlay at z 400.
        sidebarUi.clampWidth()
        syncInspectorFields()
        prepareGuiRenderState()
        renderBackground(guiGraphics, mouseX, mouseY, partialTick)
        // Cleared before drawing because each step below adds back the buttons it draws. Clicks
        // are tested against this frame's list.
        buttons.clear()
        renderCanvas(guiGraphics, mouseX, mouseY)
        renderSidebar(guiGraphics, mouseX, mouseY)
        renderTopBar(guiGraphics, mouseX, mouseY)
        renderNodeMenu(guiGraphics, mouseX, mouseY)
        renderInspectorFields(guiGraphics, mouseX, mouseY, partialTick)
        renderEventSuggestions(guiGraphics, mouseX, mouseY)
        renderWarningOverlay(guiGraphics)
        renderUnsavedLeaveOverlay(guiGraphics, mouseX, mouseY)
    }

    /** 绘制 GUI 前重置深度测试、混合与着色颜色状态。 */
    private fun prepareGuiRenderState() {
        // Reset before drawing, so fills and text blend with full colour and are not rejected by
        // depth.
        RenderSystem.disableDepthTest()
        RenderSystem.enableBlend()
        RenderSystem.defaultBlendFunc()
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
    }

    /** 在较高的 Z 层绘制可见的检查器文本框。 */
    private fun renderInspectorFields(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Drawn at z 200 so the fields sit above the canvas and sidebar fills. The unsaved overlay
        // at z 400 still covers them.
        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(0.0, 0.0, 200.0)
        inspectorTextFields().forEach { field ->
            if (field.visible) {
                field.render(guiGraphics, mouseX, mouseY, partialTick)
            }
        }
        guiGraphics.pose().popPose()
    }

    /** 文本输入组件之后绘制候选弹窗，避免事件名下拉框被画布或按钮遮挡。 */
    private fun renderEventSuggestions(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        eventSuggestionPopup.render(guiGraphics, mouseX, mouseY)
    }

    /** 用纯色深色背景填满整个界面。 */
    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        guiGraphics.fill(0, 0, width, height, 0xFF15171B.toInt())
    }

    /** 根据窗口像素宽度与 GUI 缩放宽度之比计算编辑器缩放倍率。 */
    private fun refreshEditorUiScale() {
        // GUI width is floored at 1, so the ratio never divides by zero. Example: a window 1920 px
        // wide with a GUI width of 480 gives 4.0 before StateTreeEditorDisplayScale maps it.
        val window = Minecraft.getInstance().window
        val nativeScale = window.width.toDouble() / window.guiScaledWidth.coerceAtLeast(1)
        editorUiScale = StateTreeEditorDisplayScale.forGuiScale(nativeScale)
    }

    /** 将 GUI 坐标还原到编辑器虚拟坐标。 */
    private fun virtualCoordinate(value: Int): Int = StateTreeEditorDisplayScale.toVirtual(value.toDouble(), editorUiScale).toInt()

    private fun virtualCoordinate(value: Double): Double = StateTreeEditorDisplayScale.toVirtual(value, editorUiScale)

    /** 临时把宽高切换为编辑器虚拟尺寸执行操作，结束后恢复实际尺寸。 */
    private inline fun <T> withVirtualLayout(block: () -> T): T {
        // Re-entrant: inside an active virtual layout it only runs the block.
        if (virtualLayoutActive) {
            return block()
        }
        val actualWidth = width
        val actualHeight = height
        virtualLayoutActive = true
        width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
        height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
        try {
            return block()
        } finally {
            width = actualWidth
            height = actualHeight
            virtualLayoutActive = false
        }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Events arrive in real GUI coordinates. The outer pass converts them to virtual
        // coordinates and calls again with width and height swapped to the virtual size, restoring
        // them in finally. Unlike render, the pose is not scaled here.
        if (!virtualLayoutActive) {
            if (virtualLayoutActive) {
                return mouseClicked(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button)
            }
            val actualWidth = width
            val actualHeight = height
            virtualLayoutActive = true
            width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
            height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
            try {
                return mouseClicked(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button)
            } finally {
                width = actualWidth
                height = actualHeight
                virtualLayoutActive = false
            }
        }
        // The order of checks is the priority. The modal overlay takes every click, then come the
        // suggestion popup, drawn buttons, closing the node menu, sidebar resize, text fields, the
        // sidebar, a right click on empty canvas, and finally the canvas handler.
        lastMouseX = mouseX
        lastMouseY = mouseY
        if (handleUnsavedLeaveClick(mouseX, mouseY, button)) {
            return true
        }
        if (eventSuggestionPopup.acceptAt(mouseX, mouseY)) {
            return true
        }
        // The first button under the pointer wins, in the order they were added during the last
        // frame.
        val hitButton = buttons.firstOrNull { it.contains(mouseX, mouseY) }
        if (hitButton != null) {
            // Flushed first so a field edit is committed before the button acts on the document.
            flushFocusedInspectorField()
            handleButton(hitButton.id)
            return true
        }
        // While the menu is open, a left click that missed its rows only closes it and is
        // consumed.
        if (nodeMenu != null && button == 0) {
            nodeMenu = null
            return true
        }
        if (button == 0 && sidebarUi.onResizeHandle(mouseX, mouseY)) {
            resizingSidebar = true
            return true
        }
        if (mouseClickedTextField(mouseX, mouseY, button)) {
            return true
        }
        // Clicks on empty sidebar space drop field focus and close the menu, but never reach the
        // canvas.
        if (sidebarUi.inside(mouseX, mouseY)) {
            clearFieldFocus()
            nodeMenu = null
            return true
        }
        // A right click on empty canvas, away from any node or port, opens the node menu at that
        // point.
        if (
            button == 1 &&
            canvasGeometry.insideCanvas(mouseX, mouseY) &&
            canvasGeometry.nodeAtScreen(mouseX, mouseY) == null &&
            canvasGeometry.portAtScreen(mouseX, mouseY) == null
        ) {
            openNodeMenu(mouseX, mouseY)
            return true
        }
        // Any other click also closes the node menu before the canvas handles it.
        nodeMenu = null
        if (canvasInteraction.mouseClicked(mouseX, mouseY, button)) return true
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (!virtualLayoutActive) {
            if (virtualLayoutActive) {
                return mouseDragged(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button, virtualCoordinate(dragX), virtualCoordinate(dragY))
            }
            val actualWidth = width
            val actualHeight = height
            virtualLayoutActive = true
            width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
            height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
            try {
                // Drag deltas are converted too, because they come in the same real coordinate
                // space as the position.
                return mouseDragged(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button, virtualCoordinate(dragX), virtualCoordinate(dragY))
            } finally {
                width = actualWidth
                height = actualHeight
                virtualLayoutActive = false
            }
        }
        lastMouseX = mouseX
        lastMouseY = mouseY
        // While the sidebar is being resized, drags never reach the canvas.
        if (resizingSidebar) {
            sidebarUi.resizeTo(mouseX.toInt())
            return true
        }
        if (canvasInteraction.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!virtualLayoutActive) {
            if (virtualLayoutActive) {
                return mouseReleased(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button)
            }
            val actualWidth = width
            val actualHeight = height
            virtualLayoutActive = true
            width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
            height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
            try {
                return mouseReleased(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button)
            } finally {
                width = actualWidth
                height = actualHeight
                virtualLayoutActive = false
            }
        }
        lastMouseX = mouseX
        lastMouseY = mouseY
        // The canvas handler gets the release even when a sidebar resize was active, so any drag
        // it holds can end.
        val handledCanvas = canvasInteraction.mouseReleased(mouseX, mouseY)
        val handledSidebarResize = resizingSidebar
        resizingSidebar = false
        if (handledSidebarResize) endHistoryBatch()
        if (handledCanvas || handledSidebarResize) return true
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (!virtualLayoutActive) {
            if (virtualLayoutActive) {
                return mouseScrolled(virtualCoordinate(mouseX), virtualCoordinate(mouseY), scrollX, scrollY)
            }
            val actualWidth = width
            val actualHeight = height
            virtualLayoutActive = true
            width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
            height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
            try {
                return mouseScrolled(virtualCoordinate(mouseX), virtualCoordinate(mouseY), scrollX, scrollY)
            } finally {
                width = actualWidth
                height = actualHeight
                virtualLayoutActive = false
            }
        }
        // Scroll priority: the suggestion popup first, then sidebar scrolling, then canvas zoom.
        if (eventSuggestionPopup.scroll(mouseX, mouseY, scrollY)) return true
        if (sidebarUi.inside(mouseX, mouseY)) {
            sidebarUi.scrollBy(scrollY)
            return true
        }
        if (canvasInteraction.mouseScrolled(mouseX, mouseY, scrollY)) return true
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // While the unsaved overlay is open every key is consumed. Escape closes it, unless a
        // save-and-leave is already running.
        if (unsavedLeaveTarget != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE && !savingAndLeaving) {
                closeUnsavedLeaveOverlay()
            }
            return true
        }
        // The command handler returns null for keys it does not handle, and those fall through to
        // the base screen.
        commandHandler.handleKey(keyCode, scanCode, modifiers)?.let { return it }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        // Typed characters go straight to the focused inspector field. Typing in the transition
        // event field resets the popup's highlighted suggestion so it follows the new text.
        focusedInspectorTextField()?.let { field ->
            val changed = field.charTyped(codePoint, modifiers)
            if (inspectorFieldController.isTransitionEventField(focusedInspectorTextField())) {
                eventSuggestionPopup.resetSelection()
            }
            return changed
        }
        return super.charTyped(codePoint, modifiers)
    }

    override fun onClose() {
        // Closing while the overlay is up only dismisses it, and does nothing while a save is
        // running. Otherwise closing goes through the same unsaved check as leaving to the parent.
        if (unsavedLeaveTarget != null) {
            if (!savingAndLeaving) {
                closeUnsavedLeaveOverlay()
            }
            return
        }
        requestLeaveToParent()
    }

    internal fun closeAfterDeletion() {
        // Sends the draft discard when there is anything to discard, then opens the parent
        // directly without the unsaved check.
        discardPendingBlueprintDrafts()
        Minecraft.getInstance().setScreen(parent)
    }

    override fun tick() {
        super.tick()
        // A count of zero or less means no timed clear. Example: setStatus(msg, true, 60) keeps
        // msg for 60 ticks; on the tick that reaches 0, the status resets to empty with -1.
        if (statusClearTicks <= 0) {
            return
        }
        statusClearTicks -= 1
        if (statusClearTicks == 0) {
            status = ""
            statusOk = true
            statusClearTicks = -1
        }
    }

    override fun isPauseScreen(): Boolean {
        return false
    }

    fun applyServerDocument(
        documentJson: String,
        scxmlXml: String,
        warnings: List<String>
    ) {
        saveAdapter.applyServerDocument(documentJson, scxmlXml, warnings)
    }

    override fun handleSaveResult(
        requestId: Long,
        ok: Boolean,
        overwriteRequired: Boolean,
        message: String,
        savedTreeId: String,
        documentJson: String,
        resultScxmlXml: String,
        resultWarnings: List<String>,
        returnScreen: Screen?
    ): Boolean {
        // If the adapter accepts the reply and the server asks for overwrite confirmation, the
        // leave flag is reset so the overlay buttons come back, and a confirmation is shown. An
        // accepted failure also resets the flag; a success leaves it for navigation to finish.
        val result = saveAdapter.handleSaveResult(requestId, ok, message, savedTreeId, documentJson, resultScxmlXml, resultWarnings)
        if (result && overwriteRequired) {
            savingAndLeaving = false
            openOverwriteConfirmation(returnScreen)
        } else if (result && !ok) {
            savingAndLeaving = false
        }
        return result
    }

    private fun openOverwriteConfirmation(returnScreen: Screen?) {
        // The leave target is captured now. Confirming later repeats either a plain save or the
        // same save-and-leave, with overwrite forced.
        val target = unsavedLeaveTarget
        val confirmScreen = returnScreen ?: this
        val current = Minecraft.getInstance().screen
        // A shell host may show its own confirmation. A vanilla ConfirmScreen replaces the current
        // screen only when that call does not return true.
        if ((current as? StateTreeEditorShellScreen)?.showOverwriteConfirmation(
                this,
                { if (target == null) save(overwriteExisting = true) else saveAndLeave(target, true) },
                { setStatus(stText("status.overwrite_cancelled"), false) }
            ) == true
        ) {
            return
        }
        Minecraft.getInstance().setScreen(
            ConfirmScreen(
                { confirmed ->
                    Minecraft.getInstance().setScreen(confirmScreen)
                    // The return screen is shown again before the save is re-issued or the cancel
                    // status is set.
                    if (confirmed) {
                        if (target == null) {
                            save(overwriteExisting = true)
                        } else {
                            saveAndLeave(target, true)
                        }
                    } else {
                        setStatus(stText("status.overwrite_cancelled"), false)
                    }
                },
                Component.translatable("screen.dbe_npc.state_tree_editor.overwrite.title"),
                Component.translatable("screen.dbe_npc.state_tree_editor.overwrite.message"),
                Component.translatable("screen.dbe_npc.common.overwrite"),
                Component.translatable("screen.dbe_npc.common.cancel")
            )
        )
    }

    fun beginSubGraphBlueprintOpenRequest(treeId: String): Long {
        return blueprintOpenRequestGate.beginSubGraph(treeId)
    }

    override fun consumeBlueprintOpenResult(requestId: Long, responseTreeId: String): StateTreeBlueprintOpenRequestGate.PendingRequest? {
        // Null when the gate holds no matching request for this id and tree. A request tied to an
        // element is also dropped when the rules say that element no longer supports a blueprint.
        val request = blueprintOpenRequestGate.consume(requestId, responseTreeId, currentTreeId()) ?: return null
        val elementKind = request.elementKind
        return if (elementKind == null || StateTreeElementRules.supportsBlueprint(document, elementKind, request.elementId)) request else null
    }

    override fun mergeBlueprintOpenBinding(request: StateTreeBlueprintOpenRequestGate.PendingRequest, documentJson: String): Boolean {
        // A request without an element kind has nothing to merge and counts as success. CHANGED
        // marks the document dirty, and any result other than CHANGED or UNCHANGED returns false.
        val elementKind = request.elementKind ?: return true
        return when (StateTreeBlueprintBindingMerge.merge(document, currentTreeId(), elementKind, request.elementId, documentJson)) {
            StateTreeBlueprintBindingMerge.Result.CHANGED -> {
                markDirtyDelayed()
                true
            }

            StateTreeBlueprintBindingMerge.Result.UNCHANGED -> true
            else -> false
        }
    }

    private fun applyServerDocumentSnapshot(documentJson: String, scxmlXml: String, warnings: List<String>) {
        // Blank JSON keeps the current document and blank SCXML keeps the current XML, but the
        // warnings are always replaced. Afterwards the selection is pruned, the inspector reset
        // and the history baseline moved to the new document.
        if (documentJson.isNotBlank()) {
            document = StateTreeAuthoringCodec.decode(documentJson, currentTreeId())
            treeIdInput = treeIdInputFromId(document.treeId)
        }
        if (scxmlXml.isNotBlank()) {
            this.scxmlXml = scxmlXml
        }
        this.warnings = warnings
        normalizeSelectionAfterDocumentChange()
        inspectorFieldController.resetSelectionKey()
        history.resetBaselineFromCurrentDocument()
    }

    /**
     * clearAfterTicks defaults to -1, which tick treats as no timed clear.
     */
    fun setStatus(message: String, ok: Boolean, clearAfterTicks: Int = -1) {
        status = message
        statusOk = ok
        statusClearTicks = clearAfterTicks
    }

    /**
     * Accepts the id the screen opened with, the last saved id, or the id currently typed.
     */
    override fun matchesTreeId(candidate: String): Boolean {
        return saveAdapter.matchesTreeId(candidate, treeId)
    }

    fun stableVariableDrafts(): List<StateTreeEditorVariable> {
        // Builds new variable objects, so callers can change the drafts without touching the
        // document's lists.
        return document.variables.map { StateTreeEditorVariable(it.name, it.expr) }
    }

    fun stateVariableDrafts(stateId: String): List<StateTreeEditorVariable> {
        // An unknown state id gives an empty list instead of an error.
        val node = document.node(stateId.trim()) ?: return emptyList()
        return node.localVariables.map { StateTreeEditorVariable(it.name, it.expr) }
    }

    override fun publishVariableDirectory(treeId: String, stateId: String) {
        val cleanStateId = stateId.trim()
        StateTreeVariableDirectory.update(treeId, cleanStateId, stableVariableDrafts(), stateVariableDrafts(cleanStateId))
    }

    fun applyBlueprintVariableDrafts(
        stateId: String,
        stableVariables: List<StateTreeEditorVariable>,
        stateVariables: List<StateTreeEditorVariable>
    ): Boolean {
        // Both lists are normalised before comparing, so drafts that differ only in whitespace or
        // blank names count as unchanged. They still republish the directory, but do not mark the
        // document dirty.
        val cleanStateId = stateId.trim()
        val node = document.node(cleanStateId)
        if (node == null) {
            setStatus(stText("error.variable_state_missing"), false, 80)
            return false
        }
        val nextStable = stableVariables.normalizedVariables()
        val nextState = stateVariables.normalizedVariables()
        if (document.variables.sameVariables(nextStable) && node.localVariables.sameVariables(nextState)) {
            publishVariableDirectory(currentTreeId(), cleanStateId)
            return true
        }
        // The document's own lists are cleared and refilled. The directory is republished before
        // the document is marked dirty.
        document.variables.clear()
        document.variables.addAll(nextStable)
        node.localVariables.clear()
        node.localVariables.addAll(nextState)
        publishVariableDirectory(currentTreeId(), cleanStateId)
        markDirtyDelayed()
        setStatus(stText("status.variables_updated"), true, 60)
        return true
    }

    private fun renderTopBar(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        topBar.render(guiGraphics, mouseX, mouseY)
    }

    private fun requestLeaveToParent() {
        leaveWithUnsavedCheck(UnsavedLeaveTarget.PARENT)
    }

    private fun requestLeaveToBinding() {
        leaveWithUnsavedCheck(UnsavedLeaveTarget.BINDING)
    }

    private fun leaveWithUnsavedCheck(target: UnsavedLeaveTarget) {
        // A clean document leaves at once. A dirty one flushes the field, drops focus without a
        // second flush, closes the node menu and opens the overlay.
        if (!saveAdapter.dirty) {
            leaveWithoutSaving(target)
            return
        }
        flushFocusedInspectorField()
        clearFieldFocus(false)
        nodeMenu = null
        unsavedLeaveTarget = target
        savingAndLeaving = false
    }

    private fun renderUnsavedLeaveOverlay(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val target = unsavedLeaveTarget ?: return
        val boxW = 392
        // The box is shorter while saving, because the button row is hidden.
        val boxH = if (savingAndLeaving) 96 else 126
        val boxX = (width - boxW) / 2
        val boxY = (height - boxH) / 2
        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(0.0, 0.0, 400.0)
        guiGraphics.fill(0, 0, width, height, 0xAA000000.toInt())
        guiGraphics.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xF01F1F1F.toInt())
        uiTools.border(guiGraphics, boxX, boxY, boxW, boxH, 0xFF707070.toInt())
        guiGraphics.drawCenteredString(font, stText("unsaved.title"), width / 2, boxY + 18, 0xFFFFFFFF.toInt())
        guiGraphics.drawCenteredString(
            font,
            if (savingAndLeaving) stText("unsaved.saving") else stText("unsaved.message"),
            width / 2,
            boxY + 42,
            0xFFD0D0D0.toInt()
        )
        if (!savingAndLeaving) {
            val saveW = 112
            val discardW = saveW
            val continueW = saveW
            val gap = 8
            val y = boxY + 78
            // Three 112 px buttons plus two 8 px gaps make 352 px, centred in 392 with 20 px on
            // each side. Example: a 480×270 virtual screen puts the box at (44, 72), the button
            // row at y 150, and the first button at x 64.
            val totalW = saveW + discardW + continueW + gap * 2
            val startX = boxX + (boxW - totalW) / 2
            drawUnsavedLeaveButton(guiGraphics, mouseX, mouseY, startX, y, saveW, stText("unsaved.save_exit"))
            drawUnsavedLeaveButton(guiGraphics, mouseX, mouseY, startX + saveW + gap, y, discardW, stText("unsaved.discard_exit"))
            drawUnsavedLeaveButton(guiGraphics, mouseX, mouseY, startX + saveW + discardW + gap * 2, y, continueW, stText("unsaved.continue"))
            if (target == UnsavedLeaveTarget.BINDING) {
                // The extra line shows only when leaving to the binding screen.
                guiGraphics.drawCenteredString(font, stText("unsaved.target_binding"), width / 2, boxY + 57, 0xFF9F9F9F.toInt())
            }
        }
        guiGraphics.pose().popPose()
    }

    private fun drawUnsavedLeaveButton(
        guiGraphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        x: Int,
        y: Int,
        width: Int,
        label: String
    ) {
        val hover = mouseX in x..(x + width) && mouseY in y..(y + 20)
        guiGraphics.fill(x, y, x + width, y + 20, if (hover) 0xFF4A4A4A.toInt() else 0xFF333333.toInt())
        uiTools.border(guiGraphics, x, y, width, 20, 0xFF666666.toInt())
        guiGraphics.drawCenteredString(font, label, x + width / 2, y + 6, 0xFFECECEC.toInt())
    }

    private fun handleUnsavedLeaveClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val target = unsavedLeaveTarget ?: return false
        // While the overlay shows, every click is consumed. Only left clicks act, and none do
        // while a save is running.
        if (button == 0 && !savingAndLeaving) {
            when (unsavedLeaveButtonAt(mouseX, mouseY)) {
                "save" -> saveAndLeave(target)
                "discard" -> {
                    closeUnsavedLeaveOverlay()
                    leaveWithoutSaving(target)
                }
                "continue" -> closeUnsavedLeaveOverlay()
            }
        }
        return true
    }

    // Hit test always uses the layout of the full (non-saving) panel.
    private fun unsavedLeaveButtonAt(mouseX: Double, mouseY: Double): String? {
        // This must stay in step with the non-saving geometry in renderUnsavedLeaveOverlay. A
        // click outside the 20 px button row gives null.
        val boxW = 392
        val saveW = 112
        val discardW = saveW
        val continueW = saveW
        val gap = 8
        val boxH = 126
        val boxX = (width - boxW) / 2
        val boxY = (height - boxH) / 2
        val y = boxY + 78
        val totalW = saveW + discardW + continueW + gap * 2
        val startX = boxX + (boxW - totalW) / 2
        if (mouseY < y || mouseY > y + 20) {
            return null
        }
        return when {
            // Ranges include both ends, so the 8 px gaps between buttons return null.
            mouseX in startX.toDouble()..(startX + saveW).toDouble() -> "save"
            mouseX in (startX + saveW + gap).toDouble()..(startX + saveW + gap + discardW).toDouble() -> "discard"
            mouseX in (startX + saveW + discardW + gap * 2).toDouble()..(startX + totalW).toDouble() -> "continue"
            else -> null
        }
    }

    private fun saveAndLeave(target: UnsavedLeaveTarget, overwriteExisting: Boolean = false) {
        // Set before the request, so the overlay switches to its saving text at once.
        // handleSaveResult clears it when the server rejects the save or asks to overwrite.
        savingAndLeaving = true
        when (target) {
            UnsavedLeaveTarget.PARENT -> saveAdapter.saveAndLeaveToParent(overwriteExisting)
            UnsavedLeaveTarget.BINDING -> saveAdapter.saveAndLeaveToBinding(overwriteExisting)
        }
    }

    private fun leaveWithoutSaving(target: UnsavedLeaveTarget) {
        // Drafts are discarded before navigating, because the session leaves without sending them.
        discardPendingBlueprintDrafts()
        when (target) {
            UnsavedLeaveTarget.PARENT -> saveAdapter.leaveToParent()
            UnsavedLeaveTarget.BINDING -> saveAdapter.leaveToBinding()
        }
    }

    /**
     * Clearing the target hides the overlay and lets keys and clicks through again.
     */
    private fun closeUnsavedLeaveOverlay() {
        unsavedLeaveTarget = null
        savingAndLeaving = false
    }

    private fun renderCanvas(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        canvasRenderer.render(guiGraphics, mouseX, mouseY)
    }


    /**
     * The host gets one lambda for each canvas event. Detaching clears any drag in progress and
     * the stored context-menu point.
     */
    override fun createCanvasHost(): StateTreeCanvasHost {
        return StateTreeCanvasHostAdapter(
            renderCanvas = { context, bounds -> hostRenderCanvas(this, context, bounds) },
            clickCanvas = { event, bounds -> hostClickCanvas(this, event, bounds) },
            dragCanvas = { event, bounds -> hostDragCanvas(this, event, bounds) },
            releaseCanvas = { event, bounds -> hostReleaseCanvas(this, event, bounds) },
            scrollCanvas = { event, bounds -> hostScrollCanvas(this, event, bounds) },
            contextMenuCanvas = { event, bounds -> hostContextMenuCanvas(this, event, bounds) },
            contextActionCanvas = { actionId -> hostContextActionCanvas(this, actionId) },
            detachCanvas = {
                canvasInteraction.resetTransientState()
                typedContextWorldX = null
                typedContextWorldY = null
            },
        )
    }

    private fun typedCanvasContextMenu(mouseX: Double, mouseY: Double, button: Int): StateTreeCanvasContextMenu? {
        // Mirrors the right-click test in mouseClicked: only button 1 on empty canvas, not on a
        // node or a port.
        if (button != 1) return null
        if (!canvasGeometry.insideCanvas(mouseX, mouseY)) return null
        if (canvasGeometry.nodeAtScreen(mouseX, mouseY) != null) return null
        if (canvasGeometry.portAtScreen(mouseX, mouseY) != null) return null
        val world = canvasGeometry.screenToWorld(mouseX, mouseY)
        typedContextWorldX = world.first
        typedContextWorldY = world.second
        return StateTreeCanvasContextMenu(
            x = mouseX.toInt(),
            y = mouseY.toInt(),
            actions = StateTreeStructureMenuProvider.items(selectedNodeIds.size).map { (id, label) ->
                StateTreeCanvasContextAction(id = id, label = label)
            },
        )
    }

    private fun invokeTypedCanvasContextAction(actionId: String): Boolean {
        // The stored point is consumed by any action, so a second action without a new menu cannot
        // place a node.
        val worldX = typedContextWorldX
        val worldY = typedContextWorldY
        typedContextWorldX = null
        typedContextWorldY = null
        // Node-kind actions need the stored point. The create-parent action works on the selection
        // instead, and unknown ids return false.
        val kind = StateTreeStructureMenuProvider.nodeKind(actionId)
        if (kind != null) {
            return if (worldX != null && worldY != null) {
                graphActions.addStateAt(kind, worldX, worldY)
                true
            } else false
        }
        return if (StateTreeStructureMenuProvider.isCreateParentAction(actionId)) {
            graphActions.createParentStateFromSelection()
        } else false
    }

    override fun outlineItems(): List<StateTreeEditorOutlineItem> {
        // States are listed before transitions, and a state with no title shows its id. A
        // transition's label joins its source and target ids.
        val nodes = document.nodes.map { node ->
            StateTreeEditorOutlineItem(
                kind = StateTreeEditorElementKind.STATE,
                id = node.id,
                label = node.title.ifBlank { node.id },
                depth = outlineItemsDepthOf(node),
                selected = selectedKind == StateTreeEditorElementKind.STATE && selectedId == node.id,
            )
        }
        val transitions = document.transitions.map { transition ->
            StateTreeEditorOutlineItem(
                kind = StateTreeEditorElementKind.TRANSITION,
                id = transition.id,
                label = "${transition.sourceId} → ${transition.targetId}",
                selected = selectedKind == StateTreeEditorElementKind.TRANSITION && selectedId == transition.id,
            )
        }
        return nodes + transitions
    }

    override fun inspectorLines(): List<StateTreeEditorInspectorLine> {
        // A selected node wins, then a selected transition, else the tree summary. The blueprint
        // line prefers a non-blank display name, then the ref, then a dash.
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

    /**
     * This walk has no step limit. It stops only at a blank parent or a repeated id.
     */
    private fun outlineItemsDepthOf(node: StateTreeEditorNode): Int {
        var depth = 0
        var parentId = node.parentId
        val seen = mutableSetOf<String>()
        while (!parentId.isNullOrBlank() && seen.add(parentId)) {
            depth++
            parentId = document.node(parentId)?.parentId
        }
        return depth
    }

    override fun inspectorProjection(): StateTreeEditorInspectorProjection {
        // The projection key changes with the selected element: state:id, transition:id, or tree.
        selectedNode()?.let { node ->
            val fields = mutableListOf<StateTreeEditorInspectorField>()

            // Conduit nodes get no editable id field, and updateInspectorField also refuses
            // node_id for them.
            if (node.kind != StateTreeNodeKind.CONDUIT) {
                fields.add(
                    StateTreeEditorInspectorField(
                        id = "node_id",
                        label = stText("inspector.state_name"),
                        value = node.id,
                        editable = true,
                        maxLength = 96,
                    ),
                )
            }

            fields.add(
                StateTreeEditorInspectorField(
                    id = "node_title",
                    label = stText("inspector.title"),
                    value = node.title,
                    editable = true,
                    maxLength = 96,
                ),
            )

            fields.add(
                StateTreeEditorInspectorField(
                    id = "node_type",
                    label = stText("inspector.type"),
                    value = nodeTypeLabel(node),
                ),
            )

            fields.add(
                StateTreeEditorInspectorField(
                    id = "node_parent",
                    label = stText("inspector.parent"),
                    value = node.parentId?.takeIf { it.isNotBlank() } ?: "—",
                ),
            )

            // Composite nodes list their direct children's titles, or ids, in the slot other nodes
            // use for the blueprint. A composite with no children shows a dash.
            val nodeFieldLabel =
                if (node.kind == StateTreeNodeKind.COMPOSITE) {
                    stText("inspector.child_states")
                } else {
                    stText("inspector.blueprint")
                }

            val nodeFieldValue =
                if (node.kind == StateTreeNodeKind.COMPOSITE) {
                    document.nodes
                        .filter { it.parentId == node.id }
                        .joinToString(", ") { child -> child.title.ifBlank { child.id } }
                        .ifBlank { "—" }
                } else {
                    node.blueprint?.run { displayName?.takeIf { name -> name.isNotBlank() } ?: ref } ?: "—"
                }

            fields.add(
                StateTreeEditorInspectorField(
                    id = "node_blueprint",
                    label = nodeFieldLabel,
                    value = nodeFieldValue,
                ),
            )

            val actions = mutableListOf<StateTreeEditorInspectorAction>()

            // Final nodes get no initial-state action. Every node gets delete, while open_bp
            // appears only when the node supports blueprints.
            if (node.kind != StateTreeNodeKind.FINAL) {
                val isInitial = document.initialStateId == node.id

                actions.add(
                    StateTreeEditorInspectorAction(
                        id = "initial",
                        label =
                            if (isInitial) {
                                stText("inspector.initial_state")
                            } else {
                                stText("inspector.set_as_initial")
                            },
                        active = isInitial,
                    ),
                )
            }

            if (nodeSupportsBlueprint(node)) {
                actions.add(
                    StateTreeEditorInspectorAction(
                        id = "open_bp",
                        label = stText("inspector.open_blueprint"),
                    ),
                )
            }

            actions.add(
                StateTreeEditorInspectorAction(
                    id = "delete",
                    label = stText("inspector.delete_node"),
                    destructive = true,
                ),
            )

            return StateTreeEditorInspectorProjection(
                key = "state:${node.id}",
                title = node.title.ifBlank { node.id },
                fields = fields,
                actions = actions,
            )
        }

        selectedTransition()?.let { transition ->
            val fields =
                listOf(
                    StateTreeEditorInspectorField(
                        id = "transition_event",
                        label = stText("inspector.event"),
                        value = transitionTriggerValue(transition),
                        editable = transitionEventFieldVisible(transition),
                        maxLength = 128,
                    ),
                    StateTreeEditorInspectorField(
                        id = "transition_priority",
                        label = stText("inspector.priority"),
                        value = transition.priority.toString(),
                        editable = true,
                        maxLength = 8,
                    ),
                    StateTreeEditorInspectorField(
                        id = "transition_path",
                        label = stText("inspector.path"),
                        value = "${transition.sourceId} → ${transition.targetId}",
                    ),
                    StateTreeEditorInspectorField(
                        id = "transition_blueprint",
                        label = stText("inspector.blueprint"),
                        value = transition.blueprint?.run { displayName?.takeIf { name -> name.isNotBlank() } ?: ref } ?: "—",
                    ),
                    StateTreeEditorInspectorField(
                        id = "transition_id",
                        label = stText("inspector.transition_id"),
                        value = transition.id,
                    ),
                )

            // Unlike nodes, transitions always offer open_bp.
            val actions =
                listOf(
                    StateTreeEditorInspectorAction(
                        id = "open_bp",
                        label = stText("inspector.open_blueprint"),
                    ),
                    StateTreeEditorInspectorAction(
                        id = "delete",
                        label = stText("inspector.delete_transition"),
                        destructive = true,
                    ),
                )

            return StateTreeEditorInspectorProjection(
                key = "transition:${transition.id}",
                title = transitionLabel(transition),
                fields = fields,
                actions = actions,
            )
        }

        val fields =
            listOf(
                StateTreeEditorInspectorField(
                    id = "tree_name",
                    label = stText("inspector.tree_name"),
                    value = document.displayName,
                    editable = true,
                    maxLength = 96,
                ),
                StateTreeEditorInspectorField(
                    id = "tree_id",
                    label = stText("inspector.tree_id"),
                    value = treeIdInput,
                    editable = true,
                    maxLength = 96,
                ),
                StateTreeEditorInspectorField(
                    id = "tree_nodes",
                    label = "Nodes",
                    value = document.nodes.size.toString(),
                ),
                StateTreeEditorInspectorField(
                    id = "tree_transitions",
                    label = "Transitions",
                    value = document.transitions.size.toString(),
                ),
            )

        return StateTreeEditorInspectorProjection(
            key = "tree",
            title = document.displayName.ifBlank { treeId },
            fields = fields,
        )
    }

    /**
     * Returns the value the field should show after the edit. It returns null for an unknown field
     * id or when nothing matching is selected. Each branch marks the document dirty only when the
     * value actually changes.
     */
    override fun updateInspectorField(
        fieldId: String,
        value: String,
    ): String? =
        when (fieldId) {
            "tree_name" -> {
                if (document.displayName != value) {
                    document.displayName = value
                    markDirtyDelayed()
                }

                document.displayName
            }

            "tree_id" -> {
                // The stored input is the sanitised text, so the returned value can differ from
                // what was typed.
                val sanitized = sanitizeTreeIdInput(value)

                if (treeIdInput != sanitized) {
                    treeIdInput = sanitized
                    markDirtyDelayed()
                }

                treeIdInput
            }

            "node_id" -> {
                selectedNode()?.let { node ->
                    if (node.kind != StateTreeNodeKind.CONDUIT) {
                        // Conduit nodes return null, so the field gets no value back.
                        graphActions.renameSelectedNode(node, value)
                    } else {
                        null
                    }
                }
            }

            "node_title" -> {
                selectedNode()?.let { node ->
                    updateSelectedNodeTitle(node, value)
                    node.title
                }
            }

            "transition_priority" -> {
                selectedTransition()?.let { transition ->
                    val nextPriority = value.trim().toIntOrNull() ?: 0

                    if (transition.priority != nextPriority) {
                        transition.priority = nextPriority
                        markDirtyDelayed()
                    }

                    transition.priority.toString()
                }
            }

            "transition_event" -> {
                selectedTransition()?.let { transition ->
                    if (!transitionEventFieldVisible(transition)) {
                        return@let transitionTriggerValue(transition)
                    }

                    val cleanValue = value.trim()

                    if (transitionTriggerValue(transition) != cleanValue) {
                        setTransitionTriggerValue(transition, cleanValue)
                        markDirtyDelayed()
                    }

                    transitionTriggerValue(transition)
                }
            }

            else -> null
        }

    override fun inspectorSuggestions(
        fieldId: String,
        query: String,
    ): List<StateTreeEditorInspectorSuggestion> {
        // Suggestions exist only for the event field of a selected transition, and there are at
        // most 10.
        if (fieldId != "transition_event") {
            return emptyList()
        }

        if (selectedTransition() == null) {
            return emptyList()
        }

        return eventHints
            .suggestions(query)
            .take(10)
            .map { event ->
                StateTreeEditorInspectorSuggestion(
                    value = event.name,
                    label = event.displayLabel(),
                    description = event.groupLabel(),
                )
            }
    }

    /**
     * Host inspector edits are grouped into a single history batch between begin and end.
     */
    override fun beginInspectorEdit() {
        beginHistoryBatch()
    }

    override fun endInspectorEdit() {
        endHistoryBatch()
    }

    override fun invokeInspectorAction(actionId: String): Boolean =
        when (actionId) {
            "initial" -> {
                setSelectedAsInitial()
                true
            }

            "open_bp" -> {
                openSelectedBlueprint()
                true
            }

            "delete" -> {
                deleteSelected()
                true
            }

            else -> {
                false
            }
        }

    override fun selectElement(
        kind: StateTreeEditorElementKind,
        id: String,
    ) = select(kind, id)

    override fun saveDocument() {
        save()
    }

    override fun undoEdit() {
        undo()
    }

    override fun redoEdit() {
        redo()
    }

    override fun deleteSelection() {
        deleteSelected()
    }

    override fun shortcutSelectAllNodes() {
        selectAllNodes()
    }

    override fun shortcutCopySelectedNodes() {
        copySelectedNodes()
    }

    override fun shortcutPasteNodes() {
        pasteNodes()
    }

    override fun addStateNode() {
        addState(StateTreeNodeKind.STATE)
    }

    override fun addConduitNode() {
        addState(StateTreeNodeKind.CONDUIT)
    }

    override fun addFinalNode() {
        addState(StateTreeNodeKind.FINAL)
    }

    override fun shortcutSetSelectedAsInitial() {
        setSelectedAsInitial()
    }

    override fun shortcutOpenSelectedBlueprint() {
        openSelectedBlueprint()
    }

    override fun shortcutMakeSelectedComposite() {
        selectedNode()?.let(::makeComposite)
    }

    override fun isDirty(): Boolean = saveAdapter.dirty

    /**
     * Host-driven discard: it sends the draft discard when needed and leaves navigation to
     * onFinish. No session leave call is made.
     */
    override fun discardAndLeaveToParent(onFinish: () -> Unit) {
        closeAfterSave = null
        discardPendingBlueprintDrafts()

        onFinish()
    }

    /**
     * onFinish is stored here and run by openParentScreen after the save completes, in place of
     * opening the parent.
     */
    override fun saveAndLeaveToParent(onFinish: () -> Unit) {
        closeAfterSave = onFinish

        saveAdapter.saveAndLeaveToParent()
    }

    private fun renderWarningOverlay(guiGraphics: GuiGraphics) {
        val lines = warningOverlayLines()
        if (lines.isEmpty()) {
            return
        }
        // The panel is the canvas width minus 24, kept within 180..620 px. Its height is 24 plus
        // 11 px per wrapped line. Example: three wrapped lines give 57 px, placed 10 px above the
        // bottom and never above y 34.
        val maxWidth = (width - canvasLeft() - 24).coerceAtLeast(180).coerceAtMost(620)
        val wrapped = lines.flatMap { line -> wrapWarningText(line, maxWidth - 16) }
        val lineHeight = 11
        val panelHeight = 24 + wrapped.size * lineHeight
        val left = canvasLeft() + 10
        val top = (height - panelHeight - 10).coerceAtLeast(34)
        guiGraphics.fill(left, top, left + maxWidth, top + panelHeight, 0xE51F1710.toInt())
        uiTools.border(guiGraphics, left, top, maxWidth, panelHeight, 0xFFFFC857.toInt())
        guiGraphics.drawString(font, stText("warning"), left + 8, top + 7, 0xFFFFC857.toInt())
        wrapped.forEachIndexed { index, line ->
            guiGraphics.drawString(font, line, left + 8, top + 20 + index * lineHeight, 0xFFFFE2A8.toInt())
        }
    }

    private fun warningOverlayLines(): List<String> {
        // Tree warnings come first, then warnings for the selected node's or transition's
        // blueprint. Duplicates are dropped after the prefixes are added.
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
        return lines.distinct()
    }

    private fun wrapWarningText(text: String, maxWidth: Int): List<String> {
        // Blank text gives one empty line.
        if (text.isBlank()) {
            return listOf("")
        }
        val lines = mutableListOf<String>()
        var line = ""
        // Wraps character by character so text without spaces still fits
        text.forEach { char ->
            val next = line + char
            // A character always starts a new line even when it alone is wider than maxWidth, so
            // the loop always moves forward.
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
        // The sidebar fill spans from below the top bar to the bottom. The details area is clipped
        // with a scissor converted to real pixels, because drawing happens under the editorUiScale
        // pose.
        val bottom = height - STATUS_BAR
        guiGraphics.fill(0, TOP_BAR, sidebarUi.width, bottom, 0xFF1A1A1A.toInt())
        sidebarUi.renderResizeHandle(guiGraphics, mouseX, mouseY, resizingSidebar)
        val viewportTop = sidebarUi.viewportTop()
        val viewportBottom = sidebarUi.viewportBottom()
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
        // Content height is the inspector bottom plus the current scroll offset and 12 px of
        // padding. It sets the scroll range for the next frame.
        sidebarUi.updateScroll(inspectorBottom + sidebarUi.scrollOffset.toInt() + 12)
        sidebarUi.renderScrollbar(guiGraphics)
    }

    private fun renderNodeMenu(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val menu = nodeMenu ?: return
        val w = 112
        val rowH = 20
        val items = nodeMenuItems()
        val h = items.size * rowH + 8
        // The menu is 112 px wide with 20 px rows, clamped to stay right of the sidebar and below
        // y 30. Example: three items give a height of 68.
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
            // Each row adds a button, so the next click routes through handleButton.
            buttons.add(StateTreeEditorButton(id, x + 4, yy, w - 8, rowH - 2, labelText))
            guiGraphics.drawString(font, labelText, x + 12, yy + 6, 0xFFE6E6E6.toInt())
            guiGraphics.fill(x + 4, yy + rowH - 1, x + w - 4, yy + rowH, 0xFF333333.toInt())
        }
    }

    private fun handleButton(id: String) {
        // Menu node kinds add a state at the menu point, and the create-parent id builds a parent
        // from the selection. Any other id goes to the command handler.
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
        // The stored point is where the click happened, so half the node size is added to get the
        // centre. Example: a click at world (100, 40) for a 180×86 state centres it at (190, 83).
        addStateAt(kind, menu.worldX + size.first / 2.0, menu.worldY + size.second / 2.0)
        nodeMenu = null
    }

    private fun menuNodeSize(kind: StateTreeNodeKind): Pair<Double, Double> {
        return if (kind == StateTreeNodeKind.CONDUIT) CONDUIT_NODE_SIZE to CONDUIT_NODE_SIZE else STATE_NODE_W to STATE_NODE_H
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
        // The bridge opens the blueprint for whatever the current selection kind and id are.
        blueprintBridge.openSelectedBlueprint(selectedKind, selectedId)
    }

    private fun requestBlueprint(kind: StateTreeEditorElementKind, id: String) {
        blueprintBridge.requestBlueprint(kind, id)
    }

    private fun renameSelectedNode(node: StateTreeEditorNode, value: String): String {
        // The old id is captured first because renaming changes node.id. selectedId and the
        // multi-selection then move to the returned id, which may differ from the typed value.
        val oldId = node.id
        val renamed = graphActions.renameSelectedNode(node, value)
        selectedId = renamed
        if (selectedNodeIds.contains(oldId)) {
            selectedNodeIds.remove(oldId)
            selectedNodeIds.add(renamed)
        }
        return renamed
    }

    fun captureBlueprintDraft(blueprintRef: String, blueprintJson: String) {
        // Blank refs or blank JSON are ignored. Previous sub-graph refs come from the pending
        // draft if there is one, else from the stored generated JSON.
        val ref = blueprintRef.trim()
        if (ref.isBlank() || blueprintJson.isBlank()) {
            return
        }
        val previousRefs = referencedSubGraphRefsForDraft(ref)
        val nextRefs = referencedSubGraphRefs(ref, blueprintJson)
        // Sub-graphs no longer referenced by the new draft get queued for deletion
        val removedRefs = previousRefs.filterNot { it in nextRefs }.toList()
        // Order matters here. The ref and its still-referenced sub-graphs leave the delete queue,
        // then dropped sub-graphs are queued, which also removes their pending writes. Example:
        // old refs {A, B} and new refs {B, C} queue A for deletion and unqueue B and C.
        pendingBlueprintWrites[ref] = blueprintJson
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
        // The fresh id is remembered, so only the reply to the latest request is accepted; replies
        // to earlier requests fail acceptsBlueprintDraftConfirmation.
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
        // Marked before any reply arrives, so a leave without saving still tells the server to
        // discard.
        serverBlueprintDraftTouched = true
        setStatus(stText("status.blueprint_syncing"), true)
    }

    override fun acceptsBlueprintDraftConfirmation(requestId: Long): Boolean {
        // Zero means nothing is pending, and the id goes back to zero once accepted, so each
        // request id is accepted at most once.
        if (requestId <= 0L || requestId != blueprintDraftRequestId) {
            return false
        }
        blueprintDraftRequestId = 0L
        return true
    }

    private data class NodeMenu(
        val x: Int,
        val y: Int,
        val worldX: Double,
        val worldY: Double
    )

    override fun applyConfirmedBlueprintDrafts(
        parentRef: String,
        parentJson: String,
        childWrites: List<StateTreeBlueprintWritePayload>,
        childRenames: List<StateTreeBlueprintRenamePayload>,
        message: String,
    ) {
        /**
         * Renames are applied first, then child writes, then the parent. A later capture for the
         * same ref overwrites an earlier one.
         */
        childRenames.forEach { captureBlueprintRenameDraft(it.oldRef, it.newRef, it.json) }
        childWrites.forEach { captureBlueprintDraft(it.ref, it.json) }
        if (parentRef.isNotBlank() && parentJson.isNotBlank()) {
            captureBlueprintDraft(parentRef, parentJson)
        }
        setStatus(message.ifBlank { stText("status.blueprint_synced") }, true)
    }

    private fun captureBlueprintRenameDraft(oldBlueprintRef: String, newBlueprintRef: String, blueprintJson: String) {
        val oldRef = oldBlueprintRef.trim()
        val newRef = newBlueprintRef.trim()
        if (oldRef.isBlank() || newRef.isBlank() || blueprintJson.isBlank()) return
        // A real rename drops the old pending write and queues the old ref for deletion. The new
        // ref is then captured as usual, which also takes it out of the delete queue.
        if (oldRef != newRef) {
            pendingBlueprintWrites.remove(oldRef)
            pendingBlueprintDeletes += oldRef
        }
        captureBlueprintDraft(newRef, blueprintJson)
    }

    override fun pendingBlueprintDraft(blueprintRef: String): String? =
        pendingBlueprintWrites[blueprintRef.trim()]

    fun isBlueprintDeletePending(blueprintRef: String): Boolean =
        blueprintRef.trim().takeIf(String::isNotBlank)?.let(pendingBlueprintDeletes::contains) == true

    override fun animationGraphNavigationMetadata(): Map<String, String> =
        when (val owner = parent) {
            is NpcBasicEditorScreen -> owner.animationGraphNavigationMetadata()
            is NpcBindingEditorScreen -> owner.animationGraphNavigationMetadata()
            is DbeWorkspaceTypedShellScreen -> owner.playerAnimationGraphNavigationMetadata()
            else -> emptyMap()
        }

    override fun stateIdsForBlueprintPicker(): List<String> =
        document.nodes
            .asSequence()
            .map(::trimmedStateId)
            .filter(String::isNotBlank)
            .distinct()
            .toList()

    // 保存链路由 StateTreeEditorSaveAdapter 统一调度；这里只负责收集编辑器内部 payload。
    private fun save(statusMessage: String = stText("status.saving_tree", currentTreeId()), overwriteExisting: Boolean = false) {
        saveAdapter.requestSave(statusMessage, overwriteExisting)
    }

    private fun pendingBlueprintWritePayloads(): List<StateTreeBlueprintWritePayload> =
        pendingBlueprintWrites.map { (ref, json) -> StateTreeBlueprintWritePayload(ref, json) }

    private fun pendingBlueprintDeletePayloads(): List<String> {
        // Reads the live document when the payload is built, not when the delete was queued.
        val activeRefs = currentDocumentBlueprintRefs()
        return pendingBlueprintDeletes
            .asSequence()
            // 如果草稿期间用户又撤销/恢复回引用了同一个引用，提交阶段不能删除仍被当前树使用的 Blueprint。
            .filter { it !in activeRefs }
            .toList()
    }

    private fun queueBlueprintDelete(ref: String) {
        val cleanRef = ref.trim()
        if (cleanRef.isBlank()) return
        pendingBlueprintWrites.remove(cleanRef)
        pendingBlueprintDeletes += cleanRef
    }

    private fun referencedSubGraphRefsForDraft(ref: String): Set<String> {
        // A pending draft wins over the stored generated JSON. With neither, nothing counts as
        // previously referenced.
        val json = pendingBlueprintWrites[ref] ?: storage { StateTreeStorageService.readGenerated(ref) } ?: return emptySet()
        return referencedSubGraphRefs(ref, json)
    }

    private fun referencedSubGraphRefs(blueprintRef: String, blueprintJson: String): Set<String> {
        // Collects the explicit sub-graph refs first. If the ref maps to a state or transition
        // owner and the tree id parses, it then adds a generated ref for each sub-graph id in the
        // JSON, skipping failed lookups.
        val direct = StateTreeBlueprintEventExtractor.extractSubGraphRefs(blueprintJson)
            .asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .toCollection(linkedSetOf())
        val owner = subGraphOwnerForBlueprintRef(blueprintRef) ?: return direct
        val treeId = ResourceLocation.tryParse(currentTreeId()) ?: return direct
        StateTreeBlueprintEventExtractor.extractSubGraphIds(blueprintJson)
            .asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .mapNotNull { subGraphId ->
                generatedSubGraphRefOrNull(
                    editor = this,
                    parsedTreeId = treeId,
                    ownerType = owner.first,
                    ownerId = owner.second,
                    subGraphId = subGraphId,
                )
            }
            .forEach(direct::add)
        return direct
    }

    private fun subGraphOwnerForBlueprintRef(blueprintRef: String): Pair<BlueprintSubGraphOwnerType, String>? {
        // Tries the ref as a generated state blueprint, then as a transition blueprint, then as a
        // generated sub-graph whose owner is reused. Returns null when none match or an id does
        // not parse.
        val treeId = ResourceLocation.tryParse(currentTreeId()) ?: return null
        val parsedRef = ResourceLocation.tryParse(blueprintRef.trim()) ?: return null
        storage { StateTreeStorageService.generatedElementIdFromRef(parsedRef, treeId, StateTreeEditorElementKind.STATE) }
            ?.takeIf(String::isNotBlank)
            ?.let { return BlueprintSubGraphOwnerType.STATE to it }
        storage { StateTreeStorageService.generatedElementIdFromRef(parsedRef, treeId, StateTreeEditorElementKind.TRANSITION) }
            ?.takeIf(String::isNotBlank)
            ?.let { return BlueprintSubGraphOwnerType.TRANSITION to it }
        val generatedRef = storage { StateTreeStorageService.generatedSubGraphReferenceFromRef(parsedRef, treeId) } ?: return null
        return generatedRef.owner.ownerType to generatedRef.owner.ownerId
    }

    private fun clearPendingBlueprintChanges() {
        pendingBlueprintWrites.clear()
        pendingBlueprintDeletes.clear()
        serverBlueprintDraftTouched = false
    }

    private fun clearSavedPendingBlueprintChanges() {
        // After a save that carried blueprint changes, history is cleared starting from the
        // current document; otherwise only the baseline moves. Either way, both pending
        // collections are empty afterwards.
        val hadPendingBlueprintChanges = pendingBlueprintWrites.isNotEmpty() || pendingBlueprintDeletes.isNotEmpty()
        clearPendingBlueprintChanges()
        if (hadPendingBlueprintChanges) {
            history.clearHistoryFromCurrentDocument()
        } else {
            history.resetBaselineFromCurrentDocument()
        }
    }

    /**
     * Copies are taken so that later edits to the live collections do not change the snapshot.
     */
    private fun captureHistorySideState(): StateTreeEditorHistorySideState =
        StateTreeEditorHistorySideState(
            pendingBlueprintWrites = LinkedHashMap(pendingBlueprintWrites),
            pendingBlueprintDeletes = LinkedHashSet(pendingBlueprintDeletes),
        )

    private fun restoreHistorySideState(state: StateTreeEditorHistorySideState) {
        pendingBlueprintWrites.clear()
        pendingBlueprintWrites.putAll(state.pendingBlueprintWrites)
        pendingBlueprintDeletes.clear()
        pendingBlueprintDeletes.addAll(state.pendingBlueprintDeletes)
    }

    private fun discardPendingBlueprintDrafts() {
        // Nothing is sent when no server draft was touched and no local drafts exist.
        if (!serverBlueprintDraftTouched && pendingBlueprintWrites.isEmpty() && pendingBlueprintDeletes.isEmpty()) return
        PacketDistributor.sendToServer(C2SDiscardStateTreeBlueprintDraftsPayload(currentTreeId(), packId))
        clearPendingBlueprintChanges()
    }

    /**
     * Trimmed, non-blank refs used by any node or transition. They keep referenced blueprints out
     * of the delete payload.
     */
    private fun currentDocumentBlueprintRefs(): Set<String> =
        buildSet {
            document.nodes
                .mapNotNull { it.blueprint?.ref?.trim() }
                .filter(String::isNotBlank)
                .forEach(::add)
            document.transitions
                .mapNotNull { it.blueprint?.ref?.trim() }
                .filter(String::isNotBlank)
                .forEach(::add)
        }

    private fun select(kind: StateTreeEditorElementKind, id: String) {
        // Flushed before the selection changes, so a pending field value is written to the
        // previously selected element. The focus clear afterwards skips a second flush.
        flushFocusedInspectorField()
        selectedKind = kind
        selectedId = id
        selectedNodeIds.clear()
        if (kind == StateTreeEditorElementKind.STATE) selectedNodeIds += id
        inspectorFieldController.resetSelectionKey()
        clearFieldFocus(flushField = false)
    }

    private fun selectNodes(ids: Set<String>, primaryId: String?) {
        flushFocusedInspectorField()
        selectedNodeIds.clear()
        selectedNodeIds += ids
        // Without a primary id the single-selection kind becomes null while the ids stay in the
        // multi-selection.
        selectedKind = if (primaryId != null) StateTreeEditorElementKind.STATE else null
        selectedId = primaryId
        inspectorFieldController.resetSelectionKey()
        clearFieldFocus(flushField = false)
    }

    /**
     * Unlike select, this neither flushes the focused field nor resets the inspector key.
     */
    private fun clearSelection() {
        selectedKind = null
        selectedId = null
        selectedNodeIds.clear()
    }

    /**
     * Each dirty variant records a history step before it notifies the save session. The variants
     * differ only in which session call they make.
     */
    private fun markDirtyDelayed() {
        history.recordEdit()
        saveAdapter.markDirtyDelayed()
    }

    private fun markDirtyImmediate(statusMessage: String = stText("status.unsaved_tree", currentTreeId())) {
        history.recordEdit()
        saveAdapter.markDirtyImmediate(statusMessage)
    }

    private fun markDirtyDuringDrag() {
        history.recordEdit()
        saveAdapter.markDirtyDuringDrag()
    }

    private fun beginHistoryBatch() = history.beginBatch()

    private fun endHistoryBatch() = history.endBatch()

    private fun undo() = history.undo()

    private fun redo() = history.redo()

    private fun normalizeSelectionAfterDocumentChange() {
        // Drops a primary selection that no longer exists in the document, then removes any
        // missing ids from the multi-selection.
        if (selectedKind == StateTreeEditorElementKind.STATE && selectedId?.let { document.node(it) } == null) {
            selectedKind = null
            selectedId = null
        }
        if (selectedKind == StateTreeEditorElementKind.TRANSITION && selectedId?.let { document.transition(it) } == null) {
            selectedKind = null
            selectedId = null
        }
        selectedNodeIds.removeIf { isSelectedNodeMissing(this, it) }
    }

    private fun createInspectorFields() = inspectorFieldController.createFields()

    private fun focusTransitionEventField(transition: StateTreeEditorTransition) =
        inspectorFieldController.focusTransitionEventField(transition)

    private fun syncInspectorFields() = inspectorFieldController.syncFields()

    private fun transitionLabel(transition: StateTreeEditorTransition): String =
        StateTreeEditorLabels.transitionLabel(plainTransitionEventValue(transition))

    /**
     * Visibility comes from StateTreeEditorLabels alone and does not depend on the transition
     * passed in.
     */
    private fun transitionEventFieldVisible(transition: StateTreeEditorTransition): Boolean =
        StateTreeEditorLabels.transitionEventFieldVisible()

    private fun transitionTriggerValue(transition: StateTreeEditorTransition): String =
        StateTreeEditorLabels.transitionTriggerValue(plainTransitionEventValue(transition))

    private fun setTransitionTriggerValue(transition: StateTreeEditorTransition, value: String) {
        transitionActions.setTransitionTriggerValue(transition, value)
    }

    private fun plainTransitionEventValue(transition: StateTreeEditorTransition): String =
        transitionActions.plainTransitionEventValue(transition)

    private fun focusedInspectorTextField(): EditBox? = inspectorFieldController.focusedTextField()

    private fun hasFocusedTextField(): Boolean = inspectorFieldController.hasFocusedTextField()

    private fun clearFieldFocus(flushField: Boolean = true) {
        inspectorFieldController.clearFocus(flushField)
    }

    private fun mouseClickedTextField(mouseX: Double, mouseY: Double, button: Int): Boolean =
        inspectorFieldController.mouseClickedTextField(mouseX, mouseY, button)

    private fun flushFocusedInspectorField() {
        inspectorFieldController.flushFocusedField()
    }

    private fun activeEventSuggestionField(): EditBox? = inspectorFieldController.activeEventSuggestionField()

    /**
     * Candidates depend on the active field and its current text, so an empty list results when no
     * event field is active.
     */
    private fun eventSuggestionCandidates(): List<StateTreeEventCatalog.EventHint> =
        eventHints.suggestions(activeEventSuggestionField(), inspectorFieldController.transitionEventText())

    private fun updateSelectedNodeTitle(node: StateTreeEditorNode, value: String) {
        // Titles are stored trimmed. The bound blueprint's display name is recomputed from the
        // node after the title changes.
        val title = value.trim()
        // Nothing to do when both the title and the bound blueprint name are already up to date.
        if (node.title == title && node.blueprint?.displayName == blueprintBridge.nodeDisplayName(node)) {
            return
        }
        node.title = title
        node.blueprint?.displayName = blueprintBridge.nodeDisplayName(node)
        markDirtyDelayed()
    }

    private fun acceptEventSuggestion(hint: StateTreeEventCatalog.EventHint) {
        inspectorFieldController.acceptEventSuggestion(hint)
        setStatus(stText("status.event_set", hint.name), true)
    }

    private fun inspectorTextFields(): List<EditBox> = inspectorFieldController.textFields()

    private fun selectedNode(): StateTreeEditorNode? =
        StateTreeEditorSelection.selectedNode(document, selectedKind, selectedId)

    private fun selectedTransition(): StateTreeEditorTransition? =
        StateTreeEditorSelection.selectedTransition(document, selectedKind, selectedId)

    private fun bringNodeToFront(node: StateTreeEditorNode) {
        graphActions.bringNodeToFront(node)
    }

    private fun nodeTypeLabel(node: StateTreeEditorNode): String = StateTreeEditorLabels.nodeTypeLabel(node)

    private fun nodeSupportsBlueprint(node: StateTreeEditorNode): Boolean =
        StateTreeEditorLabels.nodeSupportsBlueprint(node)

    /**
     * With hosted bounds, the canvas spans the host rectangle: left is x, top is y, and right and
     * bottom are x+w and y+h. Otherwise it starts right of the sidebar, below the top bar, and
     * runs to the screen edge.
     */
    private fun canvasLeft(): Int = hostedCanvasBounds?.x?.toInt() ?: sidebarUi.width

    private fun canvasScreenWidth(): Int = hostedCanvasBounds?.let { (it.x + it.w).toInt() } ?: width

    private fun canvasScreenHeight(): Int = hostedCanvasBounds?.let { (it.y + it.h).toInt() } ?: height

    private fun canvasTopBar(): Int = hostedCanvasBounds?.y?.toInt() ?: TOP_BAR

    private fun canvasStatusBar(): Int = if (hostedCanvasBounds == null) 0 else 0

    private inline fun <T> withHostedCanvasBounds(bounds: StateTreeScreenRect?, block: () -> T): T {
        val previous = hostedCanvasBounds
        hostedCanvasBounds = bounds
        return try {
            block()
        } finally {
            hostedCanvasBounds = previous
        }
    }

    /**
     * Derives the effective id from the typed input, passing "dbe_npc" as the second argument to
     * StateTreeEditorText.
     */
    private fun currentTreeId(): String = StateTreeEditorText.currentTreeId(treeIdInput, "dbe_npc")

    /**
     * A document without nodes reports a fixed placeholder name, whatever its displayName is.
     * Otherwise the name is returned trimmed.
     */
    private fun stateTreeDisplayName(): String {
        if (document.nodes.isEmpty()) {
            return "空"
        }
        return document.displayName.trim()
    }

    override fun displayName(): String = stateTreeDisplayName()

    private fun sanitizeTreeIdInput(raw: String): String = StateTreeEditorText.sanitizeTreeIdInput(raw)

    private fun treeIdInputFromId(raw: String): String = StateTreeEditorText.treeIdInputFromId(raw)

    private fun List<StateTreeEditorVariable>.normalizedVariables(): List<StateTreeEditorVariable> {
        // Expressions are trimmed as well. Example: names ["a", "", "a"] become "a", the default
        // prefix followed by "2", and "a2".
        val used = LinkedHashSet<String>()
        return mapIndexed { index, variable ->
            // Blank names fall back to a numbered default; duplicates get a numeric suffix.
            val baseName = variable.name.trim().ifBlank { "变量${index + 1}" }
            StateTreeEditorVariable(uniqueVariableName(baseName, used), variable.expr.trim())
        }
    }

    /**
     * Suffixes start at 2 and count up until one is unused, and the chosen name is added to used.
     * Example: with "x" and "x2" taken, "x" becomes "x3".
     */
    private fun uniqueVariableName(baseName: String, used: MutableSet<String>): String {
        if (used.add(baseName)) {
            return baseName
        }
        var suffix = 2
        while (true) {
            val candidate = baseName + suffix
            if (used.add(candidate)) {
                return candidate
            }
            suffix++
        }
    }

    /**
     * The comparison is order-sensitive on both name and expression, so the same variables in a
     * different order count as different.
     */
    private fun List<StateTreeEditorVariable>.sameVariables(other: List<StateTreeEditorVariable>): Boolean {
        if (size != other.size) {
            return false
        }
        return indices.all { index ->
            this[index].name == other[index].name && this[index].expr == other[index].expr
        }
    }
}
