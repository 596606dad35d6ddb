package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeBlueprintEditorBridge
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeBlueprintOpenRequestGate
import cn.velvatec.tools.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorGraphActions
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorHistory
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorTransitionActions
import cn.velvatec.tools.blueprint.client.state_tree.interaction.StateTreeCanvasInteractionHandler
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeEditorButton
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorFieldController
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorFields
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorPositioner
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorUi
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorSidebarUi
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorTopBar
import cn.velvatec.tools.blueprint.client.state_tree.render.StateTreeCanvasRenderer
import cn.velvatec.tools.blueprint.client.state_tree.render.StateTreeEditorDrawing
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorCommandHandler
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorDoubleClickTracker
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorEventHints
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorText
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorUiTools

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class StateTreeEditorScreen(
    override val treeId: String,
    initialDocument: StateTreeAuthoringDocument,
    initialScxml: String,
    initialWarnings: List<String>,
    private val parent: Screen? = null,
    private val packId: String = "default"
) : Screen(Component.translatable("screen.dbe_npc.state_tree_editor.title")), StateTreeEditorOwner {
    private var document = initialDocument
    private var scxmlXml = initialScxml
    private var warnings = initialWarnings
    private var selectedKind: StateTreeEditorElementKind? = StateTreeEditorElementKind.STATE
    /**
     * The initial state is selected first; when its id is blank, the first node is used. With an
     * empty document and no initial state, the selection is null while selectedKind still says
     * STATE.
     */
    private var selectedId: String? = document.initialStateId.ifBlank { document.nodes.firstOrNull()?.id }
    /**
     * Insertion-ordered, so multi-selection keeps the order in which nodes were picked.
     */
    private val selectedNodeIds = linkedSetOf<String>()
    private var status = ""
    private var statusOk = true
    /**
     * A value of -1 means the status message has no expiry countdown.
     */
    private var statusClearTicks = -1
    /**
     * Blueprint edits are buffered until save, then handed to saveAdapter as payloads. Keeping the
     * map ordered means they are sent in the order they were edited. Writing the same key twice
     * keeps only the latest content.
     */
    private val pendingBlueprintWrites = LinkedHashMap<String, String>()
    private val pendingBlueprintDeletes = linkedSetOf<String>()
    private val buttons = mutableListOf<StateTreeEditorButton>()
    private var treeIdInput = treeIdInputFromId(treeId)
    /**
     * This is taken as the baseline at construction, which lets the save adapter tell that the
     * tree id has been changed. After each save it is refreshed through refreshSavedTreeId.
     */
    private var savedTreeId = currentTreeId()
    private val blueprintOpenRequestGate = StateTreeBlueprintOpenRequestGate()
    private val uiTools = StateTreeEditorUiTools(
        font = { renderFont() },
        zoom = { document.editor.zoom }
    )
    private val doubleClickTracker = StateTreeEditorDoubleClickTracker()
    private val commandHandler = StateTreeEditorCommandHandler(
        hasControlDown = { Screen.hasControlDown() },
        hasShiftDown = { Screen.hasShiftDown() },
        hasFocusedTextField = { hasFocusedTextField() },
        focusedInspectorTextField = { focusedInspectorTextField() },
        changeTreeId = { changeTreeId(it) },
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
        selectKind = { selectKind(it) },
        setSelectedAsInitial = { setSelectedAsInitial() },
        openSelectedBlueprint = { openSelectedBlueprint() },
        selectedNode = { selectedNode() },
        addNodeOnCanvas = { node -> addNodeOnCanvas(node) },
        addConnectedNode = { selected -> addConnectedNode(selected) },
        resetView = { resetView() },
        autoLayout = { autoLayout() }
    )
    /**
     * topBar reads saveAdapter.dirty through a lambda even though saveAdapter is declared below.
     * This only works because the text is computed at render time, after construction has
     * finished.
     */
    private val topBar = StateTreeEditorTopBar(
        width = { width },
        topBarHeight = 26,
        font = { renderFont() },
        uiTools = uiTools,
        documentName = { document.displayName },
        saveStateText = { if (saveAdapter.dirty) stText("status.unsaved") else stText("status.saved") },
        addButton = { button -> addButton(button) }
    )
    /**
     * sidebarUi is assigned further down, so detailsContentTop is resolved lazily each time the
     * inspector layout is asked for.
     */
    private val inspectorPositioner = StateTreeEditorInspectorPositioner(
        detailsContentTop = { sidebarUi.detailsContentTop() }
    )
    /**
     * One-shot continuation for a save that was started by a leave request. afterSaveSuccess reads
     * it and clears it before invoking it, so a later plain save never replays an old action. When
     * it is null, a successful save returns to parent instead.
     */
    private var closeAfterSave: (() -> Unit)? = null
    /**
     * Some callbacks here reach components declared further down (sidebarUi, eventHints,
     * eventSuggestionPopup, editorUiScale). Kotlin initializes properties in declaration order, so
     * these lambdas must not be invoked while the constructor is still running; they only resolve
     * correctly once every property below has been assigned.
     */
    private val saveAdapter = StateTreeEditorSaveAdapter(
        parent = parent,
        currentTreeId = { currentTreeId() },
        savedTreeId = { savedTreeId },
        refreshSavedTreeId = { savedTreeId = it },
        stateTreeDisplayName = { stateTreeDisplayName() },
        setTreeIdInput = { treeIdInput = it },
        pendingBlueprintWritePayloads = { pendingBlueprintWritePayloads() },
        pendingBlueprintDeletePayloads = { pendingBlueprintDeletePayloads() },
        packId = packId,
        clearSavedPendingBlueprintChanges = { clearSavedPendingBlueprintChanges() },
        flushFocusedInspectorField = { flushFocusedInspectorField() },
        applySaveResult = { id, xml, newWarnings -> applySaveResult(id, xml, newWarnings) },
        setStatus = { text, ok, ttl -> setStatus(text, ok, ttl) },
        afterSaveSuccess = {
            val action = closeAfterSave
            closeAfterSave = null
            action?.invoke() ?: Minecraft.getInstance().setScreen(parent)
        },
        openUnsavedLeaveOverlay = { title, message -> openUnsavedLeaveOverlay(title, message) },
        closeUnsavedLeaveOverlay = { closeUnsavedLeaveOverlay() },
    )
    /**
     * The shared request gate is what lets this bridge and the screen coordinate blueprint-open
     * requests.
     */
    private val blueprintBridge = StateTreeBlueprintEditorBridge(
        currentTreeId = { currentTreeId() },
        packId = packId,
        document = { document },
        flushFocusedInspectorField = { flushFocusedInspectorField() },
        forceMessage = { text, ok -> setStatus(text, ok) },
        requestGate = blueprintOpenRequestGate,
    )
    private val sidebarUi = StateTreeEditorSidebarUi(
        width = { width },
        height = { height },
        font = { renderFont() },
        addButton = { label, x, y, w, h, action -> addButton(label, x, y, w, h, action) },
    )
    private val drawing = StateTreeEditorDrawing(
        font = { renderFont() },
        scaledSize = { value, base -> uiTools.scaled(value, base) },
        nodeTextScale = { (12.0 * document.editor.zoom).coerceIn(7.0, 18.0) },
    )
    private val canvasGeometry = StateTreeCanvasGeometry(
        document = { document },
        left = { canvasLeft() },
        width = { canvasScreenWidth() },
        height = { canvasScreenHeight() },
        topBar = { canvasTopBar() },
        bottomBar = { canvasStatusBar() },
        headerHeight = 18,
        stateNodeWidth = 180.0,
        stateNodeHeight = 86.0,
        pinNodeWidth = 104.0,
    )
    /**
     * The zoom limits and the node sizes must match the ones passed to graphActions. Otherwise
     * dragging, zooming and auto-layout would work from different bounds.
     */
    private val canvasInteraction = StateTreeCanvasInteractionHandler(
        document = { document },
        geometry = canvasGeometry,
        zoomStep = 1.1,
        minZoom = 0.12,
        maxZoom = 2.5,
        beginHistoryBatch = { beginHistoryBatch() },
        endHistoryBatch = { endHistoryBatch() },
        markDirtyImmediate = { markDirtyDuringDrag() },
        markDirtyAfterDrag = { saveAdapter.saveAfterDrag() },
        clearFocus = { clearFieldFocus() },
        clearSelection = { clearSelection() },
        selectedIds = { selectedNodeIds },
        selectNode = { kind, id -> selectElement(kind, id) },
        selectTransition = { nodeIds, primaryId -> selectNodes(nodeIds, primaryId) },
        openTransitionEditor = { node -> openTransitionEditor(node) },
        showCanvasContextMenu = { id -> showCanvasContextMenu(id) },
        altDown = { Screen.hasAltDown() },
        controlDown = { Screen.hasControlDown() },
        shiftDown = { Screen.hasShiftDown() },
        isDoubleClick = { node -> doubleClickTracker.isDoubleClick(node.id) },
        replaceSelection = { kind, id -> replaceSelection(kind, id) },
        toggleSelection = { transition -> toggleSelection(transition) },
        completeTransitionAt = { kind, worldX, worldY -> completeTransitionAt(kind, worldX, worldY) },
        writeSelectionNodeIds = { fromId, toId -> writeSelectionNodeIds(fromId, toId) },
        rewriteTransitionAfterNodeDrag = { text, ok -> setStatus(text, ok) },
    )
    /**
     * bottomBarHeight is 0 here, while the canvas geometry takes its bottom edge from
     * canvasStatusBar(). Layout done by graphActions therefore does not reserve space for the
     * status bar.
     */
    private val graphActions = StateTreeEditorGraphActions(
        document = { document },
        geometry = canvasGeometry,
        screenWidth = { width },
        screenHeight = { height },
        leftPanelRight = { canvasLeft() },
        leftPanelLeft = { 0 },
        topBarHeight = 26,
        bottomBarHeight = 0,
        stateNodeWidth = 180.0,
        stateNodeHeight = 86.0,
        pinNodeWidth = 104.0,
        minZoom = 0.12,
        maxZoom = 2.5,
        defaultStateNodeSize = 250.0,
        defaultPinSize = 100.0,
        selectedKind = { selectedKind },
        selectedId = { selectedId },
        selectedNodeIds = { selectedNodeIds },
        selectedNode = { selectedNode() },
        setSelectedNode = { kind, id -> selectElement(kind, id) },
        clearInvalidSelection = { nodeIds, primaryId -> selectNodes(nodeIds, primaryId) },
        clearAllSelection = { clearSelection() },
        markDirtyImmediate = { markDirtyImmediate() },
        markDirtyDelayed = { markDirtyDelayed() },
        beginHistoryBatch = { reason, capture -> beginHistoryBatch(reason, capture) },
        endHistoryBatch = { reason, kind -> endHistoryBatch(reason, kind) },
        showDetailStatus = { text -> showDetailStatus(text) },
        setStatus = { text -> setStatus(text) },
    )
    private val transitionActions = StateTreeEditorTransitionActions()
    /**
     * Colors are ARGB, with alpha 0xFF so the canvas is fully opaque. The toInt() call wraps the
     * unsigned literal into a negative Int, which is how the rendering API expects it.
     */
    private val canvasRenderer = StateTreeCanvasRenderer(
        document = { document },
        font = { renderFont() },
        geometry = canvasGeometry,
        drawing = drawing,
        left = { canvasLeft() },
        canvasWidth = { canvasScreenWidth() },
        canvasHeight = { canvasScreenHeight() },
        uiScale = { editorUiScale },
        selectedKind = { selectedKind },
        selectedId = { selectedId },
        selectedNodeIds = { selectedNodeIds },
        selectedTransition = { selectedTransition() },
        transitionDrag = { canvasInteraction.transitionDrag() },
        selectionBox = { canvasInteraction.selectionBox() },
        nodeTitle = { node -> StateTreeEditorText.nodeTitle(node) },
        nodeSubtitle = { node -> StateTreeEditorText.nodeSubtitle(node) },
        transitionTextHeight = { transition ->
            canvasGeometry.transitionTextHeight(transition, sidebarUi.detailsWidth())
        },
        wrapText = { text, maxWidth -> uiTools.wrapText(text, maxWidth) },
        fillRect = { graphics, x1, y1, x2, y2, color -> fillRect(graphics, x1, y1, x2, y2, color) },
        drawBorder = { graphics, x1, y1, x2, y2, color -> drawBorder(graphics, x1, y1, x2, y2, color) },
        uiTop = { canvasTopBar() },
        uiBottom = { canvasStatusBar() },
        background = 0xFF121212.toInt(),
        gridMinor = 0xFF262626.toInt(),
        gridMajor = 0xFF333333.toInt(),
        laneHeaderHeight = 20.0,
        nodeMinWidth = 100.0,
        pinScale = 0.5,
        transitionArrowSize = 10.0,
    )
    private val inspectorUi = StateTreeEditorInspectorUi(
        sidebarUi = sidebarUi,
        drawing = drawing,
        font = { renderFont() },
        addButton = { button -> addButton(button) },
        fillRect = { graphics, x1, y1, x2, y2, color -> fillRect(graphics, x1, y1, x2, y2, color) },
        wrapText = { text, maxWidth -> uiTools.wrapText(text, maxWidth) },
        openBinding = { binding -> openBinding(binding) },
        isInitial = { node -> node.id == document.initialStateId },
        nodeBinding = { node -> nodeBinding(node) },
        transitionLabel = { transition -> transitionLabel(transition) },
    )
    /**
     * Inspector text fields are registered as screen widgets so they receive input. They must be
     * removed through removeField when the selection changes, otherwise stale fields would keep
     * catching keyboard input.
     */
    private val inspectorFields = StateTreeEditorInspectorFields(
        font = { renderFont() },
        addField = { field -> addRenderableWidget(field) },
        removeField = { field -> removeWidget(field) },
        flushFocusedInspectorField = { flushFocusedInspectorField() },
    )
    private val inspectorFieldController = StateTreeEditorInspectorFieldController(
        fields = inspectorFields,
        sidebarUi = sidebarUi,
        geometry = canvasGeometry,
        document = { document },
        selectedKind = { selectedKind },
        selectedId = { selectedId },
        treeIdInput = { treeIdInput },
        setTreeIdInput = { treeIdInput = it },
        selectedNode = { selectedNode() },
        selectedTransition = { selectedTransition() },
        setNodeName = { node, value -> setNodeName(node, value) },
        setNodeKey = { node, value -> setNodeKey(node, value) },
        eventHintsFor = { transition -> eventHints.hintsFor(transition) },
        syncTransitionEvent = { transition -> syncTransitionEvent(transition) },
        setTransitionEvent = { transition, value -> setTransitionEvent(transition, value) },
        nodeLabel = { node -> StateTreeEditorText.nodeTitle(node) },
        formatVariables = { StateTreeEditorText.formatVariables(document) },
        commitTreeId = StateTreeEditorText::commitTreeId,
        commitName = StateTreeEditorText::commitName,
        commitKey = StateTreeEditorText::commitKey,
        defaultLayout = { inspectorPositioner.fieldLayout() },
        resetEventSelection = { eventSuggestionPopup.resetSelection() },
        focusField = { field -> setFocused(field) },
        markDirtyDelayed = { markDirtyDelayed() },
    )
    /**
     * eventHints is declared after inspectorFieldController, which calls eventHints.hintsFor. That
     * call happens only when a field is built, so the order is harmless as long as no field is
     * created during construction.
     */
    private val eventHints = StateTreeEditorEventHints(
        document = { document },
        recordEventSent = { transition -> recordEventSent(transition) },
        sentEventHints = { blueprintBridge.sentEventHints() },
    )
    private val eventSuggestionPopup = StateTreeEventSuggestionPopup(
        font = { renderFont() },
        width = { width },
        viewportBottom = { sidebarUi.viewportBottom() },
        uiScale = { editorUiScale },
        activeField = { activeEventSuggestionField() },
        candidates = { eventSuggestionCandidates() },
        wrapText = { text, maxWidth -> uiTools.wrapText(text, maxWidth) },
        fillRect = { graphics, x1, y1, x2, y2, color -> fillRect(graphics, x1, y1, x2, y2, color) },
        applyCandidate = { hint -> applyEventSuggestion(hint) },
    )
    /**
     * Undo and redo restore the whole document through setDocument. After that, the selection is
     * normalized and the inspector cache is reset, so ids that no longer exist are not kept. Side
     * state is captured and restored alongside each snapshot. At most 50 entries are kept.
     */
    private val history = StateTreeEditorHistory(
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
        applySideState = { state -> applyHistorySideState(state) },
        limit = 50,
    )
    /**
     * Declared last, so until the constructor finishes, lambdas that read editorUiScale would see
     * the JVM default of 0.0 rather than 1.0. Rendering happens only afterwards, so this does not
     * show up in practice.
     */
    private var editorUiScale = 1.0

}
