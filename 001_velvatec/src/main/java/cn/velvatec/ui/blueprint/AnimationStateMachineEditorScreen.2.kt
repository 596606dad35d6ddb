package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationStateMachineHistory
import cn.velvatec.tools.blueprint.client.StateGraphCanvasInteraction
import com.google.gson.JsonObject
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class AnimationStateMachineEditorScreen(
    private val parent: Screen,
    private val blueprintName: String,
    private val nodeId: String,
    initialMachine: JsonObject?,
    onApply: (String, JsonObject) -> Unit,
    private val parentGraphId: String? = null,
    private val onOpenStateGraph: (String, String) -> Unit = { _, _ -> },
    private val onMachineSaved: (JsonObject) -> Unit = {},
) : Screen(Component.literal("Animation State Editor")) {
    // Works on a deep copy, so edits stay local until applied and the caller's object is never
    // mutated; a null machine starts from the defaults.
    private var machine: JsonObject = (initialMachine ?: AnimationStateMachineDefaults.create()).deepCopy()
    private var selectedKind: SelectionKind? = null
    private var selectedStateId: String? = null
    // -1 means no transition is selected.
    private var selectedTransitionIndex: Int = -1
    private var focusedField: String? = null
    private var viewX: Int = 48
    private var viewY: Int = 48
    private var viewZoom: Double = 1.0
    private var dirty: Boolean = false
    private val history = AnimationStateMachineHistory()
    private var message: String = ""
    private var messageUntilMs: Long = 0L
    private var transitionDragFromStateId: String? = null
    private var lastMouseX: Double = 0.0
    private var lastMouseY: Double = 0.0
    private var sidebarScroll: Double = 0.0
    private var sidebarScrollMax: Double = 0.0
    private var sidebarWidthPx: Int = animationSmSharedSidebarWidth
    private var hostedCanvasBounds: SparkAuthoringCanvasBounds? = null
    private var typedView: SparkStateMachineEditorView? = null
    private var draggingSidebarResize: Boolean = false
    private var activeClip: Rect? = null
    private var nodeMenu: NodeMenu? = null
    private var copiedState: JsonObject? = null
    // Starts true so the first layout centers the view once the canvas size is known; the
    // interaction can request it again.
    private var centerViewPending: Boolean = true
    private var unsavedLeaveOpen: Boolean = false
    // Starts true so field suggestions stay hidden until the user edits a field.
    private var fieldSuggestionHiddenUntilEdit: Boolean = true
    private val buttons: MutableList<ButtonHit> = mutableListOf()
    private val fields: MutableList<FieldHit> = mutableListOf()
    // These maps are keyed by field key, like TRANSITION_RULE_FIELD_KEY, and hold per-field edit
    // state separate from the machine JSON.
    private val fieldDrafts: MutableMap<String, String> = mutableMapOf()
    private val fieldCursors: MutableMap<String, Int> = mutableMapOf()
    private val fieldLineScrolls: MutableMap<String, Int> = mutableMapOf()
    private val fieldHorizontalScrolls: MutableMap<String, Int> = mutableMapOf()
    private val fieldSelections: MutableMap<String, Pair<Int, Int>> = mutableMapOf()

    // Every suggestion is selectable; items are grouped by section and their label is used for
    // width measurement.
    private val fieldSuggestionPopup: DirectorySuggestionPopup<FieldSuggestion> = DirectorySuggestionPopup(
        maxVisible = FIELD_SUGGESTION_LIMIT,
        isSelectable = { true },
        sectionKey = { item -> item.section },
        labelForMeasure = { item -> item.label },
    )
    // This init block runs before canvasInteraction is built, because Kotlin runs initializers in
    // declaration order; the lambdas below read viewX, viewY and viewZoom only when invoked.
    init {
        // Normalization runs before history.reset so the first undo snapshot matches the
        // normalized shape rather than the raw input.
        machine = AnimationStateMachineDefaults.normalize(machine)
        fieldSuggestionHiddenUntilEdit = true
        history.reset(machine)
        // Preselects the first state's id; stays null when the machine has no states.
        selectedStateId = AnimationStateMachineModel.states(machine).firstOrNull()?.let(AnimationStateMachineModel::stateId)
    }
    private val canvasInteraction = StateGraphCanvasInteraction(
        fitPadding = 96.0,
        zoomMin = ZOOM_MIN,
        zoomMax = ZOOM_MAX,
        zoomStep = ZOOM_STEP,
        getCamera = { Pair(viewX.toDouble(), viewY.toDouble()) },
        setCamera = { x, y -> viewX = x.toInt(); viewY = y.toInt() },
        getZoom = { viewZoom },
        setZoom = { viewZoom = it },
        setCenterViewPending = { centerViewPending = it },
    )

    private enum class SelectionKind {
        STATE,
        TRANSITION,
    }

    companion object {
        private const val TOP_BAR = 26
        private const val DEFAULT_SIDEBAR_W = 180
        private const val MIN_SIDEBAR_W = 60
        private const val MAX_SIDEBAR_W = 360
        private const val SIDEBAR_RESIZE_HANDLE_W = 4
        private const val CANVAS_MIN_WIDTH = 220
        private const val TOP_BUTTON_GAP = 4
        private const val PANEL_PAD = 8
        private const val FIELD_H = 18
        private const val FIELD_BLOCK = 32
        private const val FIELD_TEXT_PAD_X = 4
        private const val FIELD_TEXT_PAD_Y = 4
        /**
         * Rule fields grow between 2 and 5 lines of 11 px each, so the text area is 22 to 55 px
         * tall before padding.
         */
        private const val RULE_FIELD_MIN_LINES = 2
        private const val RULE_FIELD_MAX_LINES = 5
        private const val RULE_FIELD_LINE_H = 11
        private const val FIELD_SUGGESTION_LIMIT = 10
        private const val FIELD_SUGGESTION_MAX_CANDIDATES = 64
        private const val TRANSITION_RULE_FIELD_KEY = "transition:rule"
        private const val MENU_ADD_STATE = "menu_add_animation_state"
        private const val MENU_ADD_CONDUIT = "menu_add_animation_conduit"
        private const val MENU_ADD_RESULT = "menu_add_animation_result"
        private const val TRANSITION_SWITCH_NATURAL = "natural"
        private const val TRANSITION_SWITCH_WAIT_ANIMATION_END = "wait_animation_end"
        private const val TRANSITION_SWITCH_WAIT_PLAY_TIME = "wait_play_time"
        private const val TRANSITION_RULE_TEXT_EDITOR_KEY = "rule_text"
        private const val SIDEBAR_DETAILS_RESERVED_H = 0
        private const val SIDEBAR_SCROLL_STEP = 18.0
        private const val STATE_NODE_W = 180.0
        private const val STATE_NODE_H = 86.0
        private const val CONDUIT_NODE_SIZE = 104.0
        /**
         * Zoom is clamped to 0.12..2.5 and changes by a factor of 1.1 per step.
         */
        private const val ZOOM_MIN = 0.12
        private const val ZOOM_MAX = 2.5
        private const val ZOOM_STEP = 1.1
        private const val GRID_BACKGROUND_COLOR = 0xFF121212.toInt()
        private const val GRID_SMALL_COLOR = 0xFF262626.toInt()
        private const val GRID_LARGE_COLOR = 0xFF333333.toInt()
        private const val GRID_SMALL_SIZE = 20.0
        private const val GRID_LARGE_SIZE = 100.0
        /**
         * Below 0.5 zoom the 20-unit grid is skipped; at 0.12 a 100-unit line is 12 px apart, just
         * above the 10 px minimum spacing.
         */
        private const val GRID_SMALL_LOD_THRESHOLD = 0.5
        private const val GRID_LARGE_MIN_SCREEN_SPACING = 10.0
        /**
         * The leading underscore keeps this internal key apart from ordinary machine fields.
         */
        private const val DELETED_GRAPH_REFS_KEY = "_deleted_graph_refs"
    }
}
