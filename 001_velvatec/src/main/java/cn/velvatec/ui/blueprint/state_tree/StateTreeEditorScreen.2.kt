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
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorDoubleClickTracker
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorEventHints
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorUiTools
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class StateTreeEditorScreen(
    private val treeId: String,
    private val parent: Screen?,
    private val packId: String,
) : Screen(Component.empty()), StateTreeEditorOwner {
    companion object {
        /**
         * Lives in the companion object, so every editor screen in the client draws request ids
         * from this one counter, and two open screens never get the same id.
         */
        private val BLUEPRINT_DRAFT_REQUEST_IDS = AtomicLong()
        private const val TOP_BAR = 26
        private const val STATUS_BAR = 0
        private const val PANEL_PAD = 8
        private const val FIELD_H = 18
        private const val STATE_NODE_W = 180.0
        private const val STATE_NODE_H = 86.0
        private const val CONDUIT_NODE_SIZE = 104.0
        /**
         * The zoom factor is meant to stay within ZOOM_MIN..ZOOM_MAX; ZOOM_STEP is the scroll
         * multiplier, so 1.1 gives about 10% per step.
         */
        private const val ZOOM_MIN = 0.12
        private const val ZOOM_MAX = 2.5
        private const val ZOOM_STEP = 1.1
        private const val HISTORY_LIMIT = 50
        private const val EMPTY_TREE_DISPLAY_NAME = "\u7a7a"
        /**
         * Colours are signed ARGB ints, as the Minecraft GUI fill calls expect.
         */
        private const val GRID_BACKGROUND_COLOR = -15592942
        private const val GRID_SMALL_COLOR = -14277082
        private const val GRID_LARGE_COLOR = -13421773
        private const val GRID_SMALL_SIZE = 20.0
        private const val GRID_LARGE_SIZE = 100.0
        private const val GRID_SMALL_LOD_THRESHOLD = 0.5
        private const val GRID_LARGE_MIN_SCREEN_SPACING = 10.0
        private const val RANK_SEPARATION = 250.0
        private const val NODE_SEPARATION = 100.0
    }

    /**
     * Records where the screen should go once the unsaved-changes prompt is resolved; null means
     * no prompt is pending.
     */
    private enum class UnsavedLeaveTarget {
        PARENT,
        BINDING,
    }

    /**
     * These lateinit fields are assigned during screen setup, not in the constructor. Reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var document: StateTreeAuthoringDocument
    private lateinit var scxmlXml: String
    private lateinit var warnings: List<String>
    private lateinit var status: String
    private var statusOk = false
    private var statusClearTicks = 0
    /**
     * Blueprint writes and deletes are held here until save. The linked collections keep insertion
     * order, so pending entries replay in the order they were made.
     */
    private val pendingBlueprintWrites = LinkedHashMap<String, String>()
    private val pendingBlueprintDeletes = LinkedHashSet<String>()
    private var blueprintDraftRequestId = 0L
    /**
     * Set once a blueprint draft has been touched on the server.
     */
    private var serverBlueprintDraftTouched = false
    private val buttons: MutableList<StateTreeEditorButton> = ArrayList()
    private var unsavedLeaveTarget: UnsavedLeaveTarget? = null
    /**
     * Set while a save-then-leave is in progress. closeAfterSave holds the navigation to run once
     * that save finishes.
     */
    private var savingAndLeaving = false
    private lateinit var treeIdInput: String
    private lateinit var savedTreeId: String

    private var selectedKind: StateTreeEditorElementKind? = null
    private var selectedId: String? = null
    /**
     * Holds the multi-node selection separately from the single selectedKind/selectedId pair, in
     * the order the nodes were added.
     */
    private val selectedNodeIds = LinkedHashSet<String>()
    private var lastMouseX = 0.0
    private var lastMouseY = 0.0

    private lateinit var uiTools: StateTreeEditorUiTools
    private lateinit var doubleClickTracker: StateTreeEditorDoubleClickTracker
    private lateinit var commandHandler: StateTreeEditorCommandHandler
    private lateinit var topBar: StateTreeEditorTopBar
    private lateinit var inspectorPositioner: StateTreeEditorInspectorPositioner
    private var closeAfterSave: (() -> Unit)? = null
    private lateinit var saveAdapter: StateTreeEditorSaveAdapter
    private lateinit var blueprintBridge: StateTreeBlueprintEditorBridge
    private lateinit var sidebarUi: StateTreeEditorSidebarUi
    /**
     * Built eagerly, unlike the lateinit helpers, so the gate exists before setup runs.
     */
    private val blueprintOpenRequestGate = StateTreeBlueprintOpenRequestGate()
    private lateinit var drawing: StateTreeEditorDrawing
    private lateinit var canvasGeometry: StateTreeCanvasGeometry
    private lateinit var canvasInteraction: StateTreeCanvasInteractionHandler
    private lateinit var graphActions: StateTreeEditorGraphActions
    private lateinit var transitionActions: StateTreeEditorTransitionActions
    private lateinit var canvasRenderer: StateTreeCanvasRenderer
    private lateinit var inspectorUi: StateTreeEditorInspectorUi
    private lateinit var inspectorFields: StateTreeEditorInspectorFields
    private lateinit var inspectorFieldController: StateTreeEditorInspectorFieldController
    private lateinit var eventHints: StateTreeEditorEventHints
    private lateinit var eventSuggestionPopup: StateTreeEventSuggestionPopup
    private lateinit var history: StateTreeEditorHistory
    private var resizingSidebar = false

    private var nodeMenu: NodeMenu? = null
    /**
     * These two values are either both set, for a world point taken from a context action, or both
     * null.
     */
    private var typedContextWorldX: Double? = null
    private var typedContextWorldY: Double? = null

    // ===== DPI 自适应 =====

    private var editorUiScale = 1.0
    /**
     * While true, layout uses a virtual size scaled by editorUiScale. hostedCanvasBounds, when
     * non-null, limits the canvas to that screen rectangle.
     */
    private var virtualLayoutActive = false
    private var hostedCanvasBounds: StateTreeScreenRect? = null
}
