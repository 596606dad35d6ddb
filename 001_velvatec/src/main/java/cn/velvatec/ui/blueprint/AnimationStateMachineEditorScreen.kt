/*
 * Provides a screen for editing an animation state machine held as a Gson JsonObject: a zoomable
 * node canvas of states and transitions, a scrollable sidebar of hand-drawn fields and buttons, a
 * header bar and an unsaved-changes dialog. Each render clears the buttons and fields hit lists
 * and registers them again as it draws. Clicks are then matched against those lists last-to-first,
 * so the last-drawn element wins. Canvas gestures go through StateGraphCanvasInteraction, which
 * calls back into the screen for hit tests, selection and edits. Field edits become per-key drafts
 * and are mostly written straight into the machine; state ids and invalid rule text wait for a
 * commit. A typed UI shell can also host just the canvas and rebuild inspector widgets through
 * refreshTypedView.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.animation_graph.input.AnimationGraphInputParameters
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.AnimationGraphParameterCatalog
import cn.velvatec.tools.blueprint.client.AnimationStateMachineAuthoring
import cn.velvatec.tools.blueprint.client.AnimationStateMachineHistory
import cn.velvatec.tools.blueprint.client.SingleLineFieldViewport
import cn.velvatec.tools.blueprint.client.StateGraphCanvasInteraction
import cn.velvatec.tools.blueprint.client.TextFieldEdit
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import com.mojang.blaze3d.platform.InputConstants
import com.mojang.math.Axis
import dev.vfyjxf.taffy.style.FlexDirection
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

/** Sidebar width a newly opened state machine editor starts with. */
internal var animationSmSharedSidebarWidth: Int = 240

/**
 * Resolves a key under the state machine screen's translation prefix and returns the formatted
 * string at once, so the text follows the language active at call time.
 */
private fun smText(key: String, vararg args: Any): String =
    Component.translatable("screen.dbe_npc.animation_state_machine.$key", *args).string

/**
 * onOpenStateGraph receives a subgraph id and the value copiedSourceForGraph returns for it, and
 * onMachineSaved receives a deep copy of the machine after each successful save. parentGraphId may
 * be null and is passed on to the graph-id helpers.
 */
class AnimationStateMachineEditorScreen(
    private val parent: Screen,
    private val blueprintName: String,
    private val nodeId: String,
    initialMachine: JsonObject,
    private val parentGraphId: String?,
    private val onOpenStateGraph: (String, String) -> Unit,
    private val onMachineSaved: (JsonObject) -> Unit,
) : Screen(Component.translatable("screen.dbe_npc.animation_state_machine.title")) {
    /**
     * Works on a deep copy, so edits never reach the caller's object; the caller sees the machine
     * only through onMachineSaved.
     */
    private var machine: JsonObject = (initialMachine ?: AnimationStateMachineAuthoring.createMachine()).deepCopy()

    /**
     * Which kind of item the sidebar and the Delete key act on; null selects the machine settings.
     */
    private var selectedKind: SelectionKind? = SelectionKind.STATE

    /**
     * Read here before the init block normalizes the machine, and read again in init once
     * normalization may have changed the states.
     */
    private var selectedStateId: String? = firstObjectOrNull(states())?.string("id")

    /**
     * Index into the transitions array, not an id; -1 means no transition is selected. Any code
     * that removes or restores transitions must revalidate it.
     */
    private var selectedTransitionIndex: Int = -1

    /**
     * Key of the field that receives typed text, such as "state:id" or "transition:rule"; the same
     * keys drive getFieldValue, setFieldValue and all per-field maps.
     */
    private var focusedField: String? = null

    /**
     * Canvas pan in screen pixels: a world x maps to canvas.x + viewX + worldX * viewZoom.
     * Mirrored into the machine's editor object as offset_x.
     */
    private var viewX = 80

    /**
     * Vertical counterpart of viewX, stored as offset_y.
     */
    private var viewY: Int = 48

    /**
     * Zoom factor, kept within ZOOM_MIN..ZOOM_MAX by zoomCanvas and stored as zoom in the editor
     * object.
     */
    private var viewZoom: Double = 1.0

    /**
     * Set by markDirty and by undo or redo; cleared only by a successful save or by choosing
     * discard in the unsaved dialog. requestReturn reads it to decide whether to ask before
     * leaving.
     */
    private var dirty: Boolean = false

    /**
     * Declared before the init block, so it exists when init calls history.reset. setMachine
     * writes the live view offsets and zoom into the restored snapshot, so the stored view follows
     * the camera rather than the snapshot. afterRestore repairs drag, menu, drafts and selection,
     * and the machine is marked dirty.
     */
    private val history = AnimationStateMachineHistory(
        machine = { machine },
        setMachine = { restored ->
            machine = restored
            editorObject().apply {
                addProperty("offset_x", viewX)
                addProperty("offset_y", viewY)
                addProperty("zoom", viewZoom)
            }
        },
        afterRestore = { normalizeSelectionAfterHistoryRestore() },
        markDirtyAfterRestore = { dirty = true },
        setStatus = { text -> message = text },
    )

    /**
     * Transient status text drawn by renderMessage; the history's setStatus writes here too,
     * without moving the deadline.
     */
    private var message = ""

    /**
     * Epoch milliseconds after which the message is hidden; showMessage sets it 2600 ms ahead.
     */
    private var messageUntilMs: Long = 0L

    /**
     * Id of the state a transition drag started from; non-null while the drag preview is drawn,
     * cleared as soon as the drag finishes.
     */
    private var transitionDragFromStateId: String? = null

    /**
     * Last pointer position reported through onMousePosition; the drag preview line ends here.
     */
    private var lastMouseX: Double = 0.0

    private var lastMouseY: Double = 0.0

    /**
     * Sidebar scroll in pixels; every write clamps it to 0..sidebarScrollMax.
     */
    private var sidebarScroll: Double = 0.0

    /**
     * Largest scroll offset, recomputed on each render from the height of the details content.
     */
    private var sidebarScrollMax: Double = 0.0

    /**
     * Starts from the shared width; sidebarWidth() clamps it to the allowed range on every read.
     */
    private var sidebarWidthPx: Int = animationSmSharedSidebarWidth

    /**
     * When set, the canvas fills these bounds and the sidebar gets a zero-size rectangle; see
     * editorLayout.
     */
    private var hostedCanvasBounds: SparkAuthoringCanvasBounds? = null

    /**
     * View last passed to refreshTypedView; handled canvas clicks rebuild it, and
     * detachTypedCanvas clears it.
     */
    private var typedView: SparkStateMachineEditorView? = null

    /**
     * True between a left press on the resize handle and its release; drags meanwhile set the
     * sidebar width.
     */
    private var draggingSidebarResize: Boolean = false

    /**
     * Sidebar viewport clip while the sidebar draws; fields and buttons registered in that pass
     * carry it, so parts scrolled out of view reject clicks.
     */
    private var activeClip: Rect? = null

    /**
     * Open right-click menu, holding both the screen corner and the world point of the click.
     */
    private var nodeMenu: NodeMenu? = null

    /**
     * Deep copy taken by copySelectedState; each paste copies it again.
     */
    private var copiedState: JsonObject? = null

    /**
     * Requests centering on the first render that can do it; stays true until centerViewOnStates
     * succeeds.
     */
    private var centerViewPending: Boolean = true

    /**
     * While true the unsaved-changes dialog is drawn and swallows all clicks and keys.
     */
    private var unsavedLeaveOpen: Boolean = false

    /**
     * Hides the suggestion popup until an edit reveals it; focusing a field, line moves,
     * select-all, Shift+Enter and accepting a suggestion hide it again.
     */
    private var fieldSuggestionHiddenUntilEdit: Boolean = true

    /**
     * Rebuilt on every render; searched last-to-first so later-drawn buttons take the click.
     */
    private val buttons: MutableList<ButtonHit> = mutableListOf<ButtonHit>()

    /**
     * Field rectangles registered by the last render, used for click focus and for anchoring the
     * suggestion popup.
     */
    private val fields: MutableList<FieldHit> = mutableListOf<FieldHit>()

    /**
     * Uncommitted text per field key; getFieldValue prefers it over the value in the machine.
     */
    private val fieldDrafts: MutableMap<String, String> = mutableMapOf()

    /**
     * Cursor offset per field; a missing entry means the end of the text.
     */
    private val fieldCursors = mutableMapOf<String, Int>()

    /**
     * First visible wrapped line per multiline field, as stored by ensureFieldCursorVisible.
     */
    private val fieldLineScrolls: MutableMap<String, Int> = mutableMapOf<String, Int>()

    /**
     * Horizontal pixel scroll per single-line field, reset to 0 while the field is unfocused.
     */
    private val fieldHorizontalScrolls: MutableMap<String, Int> = mutableMapOf()

    /**
     * Selection offsets per field as a pair handed to TextFieldEdit; select-all stores 0 to the
     * text length.
     */
    private val fieldSelections: MutableMap<String, Pair<Int, Int>> = mutableMapOf()

    /**
     * Popup anchored under the focused field's last drawn rectangle, limited to height - 8 at the
     * bottom and to 30 as the top limit when it opens upward, and filled from fieldSuggestions.
     * The last argument is showDetails, so grouped headers show only while a query is typed.
     */
    private val fieldSuggestionPopup = DirectorySuggestionPopup<FieldSuggestion>(
        { font },
        { width },
        { height - 8 },
        { 30 },
        ::fieldSuggestionAnchor,
        {
            // A hidden popup gets no entries, which leaves it with no rows and no bounds.
            if (fieldSuggestionHiddenUntilEdit) {
                emptyList()
            } else {
                // No focused field means no entries.
                val field = focusedField ?: return@DirectorySuggestionPopup emptyList()
                fieldSuggestions(field).map { suggestion ->
                    DirectorySuggestionPopup.Entry(
                        AnimationGraphParameterCatalog.localizedGroupPath(suggestion.group),
                        suggestion.value,
                        suggestion.description,
                        suggestion,
                    )
                }
            }
        },
        ::fitText,
        ::border,
        ::acceptFieldSuggestionValue,
        ::fieldSuggestionFlatRows,
    )

    /**
     * Runs after the property initializers above it: normalizes against nodeId, seeds the undo
     * history with the normalized machine, then picks the first state again.
     */
    init {
        machine = AnimationStateMachineAuthoring.normalize(machine, nodeId)
        fieldSuggestionHiddenUntilEdit = true
        history.reset(machine)
        selectedStateId = firstObjectOrNull(states())?.string("id")
    }

    /**
     * Declared after init, so its callbacks see the normalized machine. Each callback that changes
     * selection or starts an edit first commits the focused field and does nothing more if that
     * commit fails.
     */
    private val canvasInteraction = StateGraphCanvasInteraction(object : StateGraphCanvasInteraction.Callbacks {
        // Remembered for the transition drag preview.
        override fun onMousePosition(mouseX: Double, mouseY: Double) {
            lastMouseX = mouseX
            lastMouseY = mouseY
        }

        // Searches the last render's buttons last-to-first, so a menu row drawn over the canvas
        // wins; the clip test stops buttons scrolled out of the sidebar from firing.
        override fun handleButtonClick(mouseX: Double, mouseY: Double): Boolean {
            val hit = buttons.asReversed().firstOrNull {
                it.rect.contains(mouseX, mouseY) && allows(it.clip, mouseX, mouseY)
            } ?: return false
            hit.action()
            return true
        }

        // Only left clicks focus fields. Clicking a different field first commits the current one;
        // if that commit fails the click is swallowed and focus stays where it was.
        override fun handleTextFieldClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
            if (button != 0) return false
            val field = fields.asReversed().firstOrNull {
                it.rect.contains(mouseX, mouseY) && allows(it.clip, mouseX, mouseY)
            } ?: return false
            if (field.key != focusedField && !commitFocusedField()) return true
            focusedField = field.key
            setFieldCursorFromMouse(field.key, field.rect, mouseX, mouseY)
            fieldSuggestionHiddenUntilEdit = true
            resetFieldSuggestionSelection()
            return true
        }

        override fun insideCanvas(mouseX: Double, mouseY: Double): Boolean =
            editorLayout().canvas.contains(mouseX, mouseY)

        override fun insideSidebar(mouseX: Double, mouseY: Double): Boolean =
            editorLayout().sidebar.contains(mouseX, mouseY)

        // The commit result is ignored here; a failed commit leaves the field focused.
        override fun clearFieldFocus() {
            commitFocusedField()
        }

        // is_result is checked before is_conduit, so a state carrying both flags counts as FINAL.
        override fun nodeAt(mouseX: Double, mouseY: Double): StateGraphCanvasInteraction.NodeHit? =
            hitState(mouseX, mouseY)?.let { stateId ->
                val state = stateById(stateId)
                StateGraphCanvasInteraction.NodeHit(
                    id = stateId,
                    kind = when {
                        state?.bool("is_result") == true -> StateGraphCanvasInteraction.NodeKind.FINAL
                        state?.bool("is_conduit") == true -> StateGraphCanvasInteraction.NodeKind.ROUTER
                        else -> StateGraphCanvasInteraction.NodeKind.STATE
                    },
                )
            }

        override fun nodePosition(nodeId: String): Pair<Double, Double>? =
            AnimationStateMachineAuthoring.position(machine, nodeId).let { it.first.toDouble() to it.second.toDouble() }

        // Port names are the enum names INPUT and OUTPUT.
        override fun portAt(mouseX: Double, mouseY: Double): StateGraphCanvasInteraction.PortHit? =
            portAtScreen(mouseX, mouseY)?.let {
                StateGraphCanvasInteraction.PortHit(it.nodeId, it.port.name)
            }

        override fun transitionAt(mouseX: Double, mouseY: Double): StateGraphCanvasInteraction.TransitionHit? =
            transitionAtScreen(mouseX, mouseY)?.let { StateGraphCanvasInteraction.TransitionHit(it) }

        // Result states cannot start transitions; portAtScreen likewise gives them no output port.
        override fun canStartTransitionFrom(node: StateGraphCanvasInteraction.NodeHit): Boolean =
            node.kind != StateGraphCanvasInteraction.NodeKind.FINAL

        // Any node body can start a drag as if from its output port.
        override fun outputPortForNode(node: StateGraphCanvasInteraction.NodeHit): StateGraphCanvasInteraction.PortHit =
            StateGraphCanvasInteraction.PortHit(node.id, "OUTPUT")

        // A failed commit cancels the drag before it starts.
        override fun startTransitionDrag(port: StateGraphCanvasInteraction.PortHit) {
            if (!commitFocusedField()) return
            transitionDragFromStateId = port.nodeId
        }

        override fun hasTransitionDrag(): Boolean = transitionDragFromStateId != null

        override fun finishTransitionDrag(mouseX: Double, mouseY: Double): Boolean =
            finishTransitionDragTo(mouseX, mouseY)

        // Drafts are cleared because field keys always refer to whatever item is selected.
        override fun selectNode(node: StateGraphCanvasInteraction.NodeHit) {
            if (!commitFocusedField()) return
            selectedKind = SelectionKind.STATE
            selectedStateId = node.id
            selectedTransitionIndex = -1
            clearDrafts()
        }

        // Opens the state's animation subgraph, which saves the machine first; see openStateGraph.
        override fun onNodeDoubleClick(node: StateGraphCanvasInteraction.NodeHit): Boolean {
            openStateGraph(node.id)
            return true
        }

        // Only commits the focused field; the position updates arrive through moveNodeTo.
        override fun onNodeDragStart(node: StateGraphCanvasInteraction.NodeHit) {
            if (!commitFocusedField()) return
        }

        // Also moves selectedStateId to the transition's source, which selectedState() then
        // resolves.
        override fun selectTransition(transition: StateGraphCanvasInteraction.TransitionHit) {
            if (!commitFocusedField()) return
            selectedKind = SelectionKind.TRANSITION
            selectedTransitionIndex = transitionIndexById(transition.id)
            selectedTransition()?.string("from_state_id")?.let { selectedStateId = it }
            clearDrafts()
        }

        // Selects the transition and focuses its rule field with the popup hidden; unlike
        // selectTransition it keeps existing drafts.
        override fun onTransitionDoubleClick(transition: StateGraphCanvasInteraction.TransitionHit): Boolean {
            if (!commitFocusedField()) return true
            selectedKind = SelectionKind.TRANSITION
            selectedTransitionIndex = transitionIndexById(transition.id)
            focusedField = "transition:rule"
            fieldSuggestionHiddenUntilEdit = true
            return true
        }

        // Focuses the rule field of whatever transition is already selected; the hit transition
        // itself is not selected here.
        override fun focusTransition(transition: StateGraphCanvasInteraction.TransitionHit) {
            if (!commitFocusedField()) return
            focusedField = "transition:rule"
            fieldSuggestionHiddenUntilEdit = true
        }

        // Clicking empty canvas selects nothing, which makes the sidebar show the machine
        // settings.
        override fun onBlankCanvasClick() {
            if (!commitFocusedField()) return
            selectedKind = null
            selectedStateId = null
            selectedTransitionIndex = -1
        }

        override fun screenToWorld(mouseX: Double, mouseY: Double): Pair<Double, Double> =
            this@AnimationStateMachineEditorScreen.screenToWorld(mouseX, mouseY)

        override fun beginHistoryBatch() = history.beginBatch()

        override fun endHistoryBatch() = history.endBatch()

        // Positions are rounded to whole world units before being stored.
        override fun moveNodeTo(nodeId: String, worldX: Double, worldY: Double) {
            AnimationStateMachineAuthoring.setPosition(machine, nodeId, worldX.roundToInt(), worldY.roundToInt())
            markDirty()
        }

        // Panning changes only the view; it is stored in the editor object without marking the
        // machine dirty.
        override fun panBy(deltaX: Double, deltaY: Double) {
            viewX += deltaX.roundToInt()
            viewY += deltaY.roundToInt()
            editorObject().apply {
                addProperty("offset_x", viewX)
                addProperty("offset_y", viewY)
            }
        }

        // Wheel up (positive scrollY) scrolls toward the top, 18 px per notch.
        override fun scrollSidebar(scrollY: Double): Boolean {
            sidebarScroll = (sidebarScroll - scrollY * SIDEBAR_SCROLL_STEP).coerceIn(0.0, sidebarScrollMax)
            return true
        }

        // Zooms about the cursor: the world point under it is mapped back and the pan corrected so
        // it stays put. E.g. canvas.x 240, viewX 80, zoom 1, mouse x 400 gives world x 80; at zoom
        // 1.1 that point would land at 408, so viewX becomes 72.
        override fun zoomCanvas(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
            val before = this@AnimationStateMachineEditorScreen.screenToWorld(mouseX, mouseY)
            // Any positive scroll zooms in by ZOOM_STEP, and zero or negative zooms out by its
            // inverse, whatever the magnitude.
            val factor = if (scrollY > 0) ZOOM_STEP else 1.0 / ZOOM_STEP
            viewZoom = (viewZoom * factor).coerceIn(ZOOM_MIN, ZOOM_MAX)
            val after = worldToScreen(before.first, before.second)
            viewX += (mouseX - after.first).roundToInt()
            viewY += (mouseY - after.second).roundToInt()
            editorObject().apply {
                addProperty("offset_x", viewX)
                addProperty("offset_y", viewY)
                addProperty("zoom", viewZoom)
            }
            return true
        }
    })

    /**
     * What the sidebar and the Delete key act on; null stands for the machine itself.
     */
    private enum class SelectionKind {
        STATE,
        TRANSITION,
    }

    companion object {
        /**
         * Height of the header bar; the canvas and sidebar start below it.
         */
        private const val TOP_BAR = 26

        private const val DEFAULT_SIDEBAR_W = 180

        /**
         * Narrowest sidebar width, and the floor of maxSidebarWidth on narrow screens.
         */
        private const val MIN_SIDEBAR_W = 60

        /**
         * Widest sidebar, lowered when the canvas would otherwise drop below CANVAS_MIN_WIDTH.
         */
        private const val MAX_SIDEBAR_W = 360

        private const val SIDEBAR_RESIZE_HANDLE_W = 4

        /**
         * Canvas width that maxSidebarWidth tries to keep free.
         */
        private const val CANVAS_MIN_WIDTH = 220

        private const val TOP_BUTTON_GAP = 4

        private const val PANEL_PAD = 8

        private const val FIELD_H = 18

        private const val FIELD_BLOCK = 32

        private const val FIELD_TEXT_PAD_X = 4

        private const val FIELD_TEXT_PAD_Y = 4

        private const val RULE_FIELD_MIN_LINES = 2

        private const val RULE_FIELD_MAX_LINES = 5

        private const val RULE_FIELD_LINE_H = 11

        private const val FIELD_SUGGESTION_LIMIT = 10

        /**
         * Cap on the ranked suggestions handed to the popup.
         */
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

        /**
         * Sidebar pixels moved per wheel notch.
         */
        private const val SIDEBAR_SCROLL_STEP = 18.0

        /**
         * World size of an ordinary node; the screen size is this times viewZoom, with minimums
         * applied in stateScreenRect.
         */
        private const val STATE_NODE_W = 180.0

        private const val STATE_NODE_H = 86.0

        /**
         * Conduit nodes occupy a square of this world size, drawn as a diamond.
         */
        private const val CONDUIT_NODE_SIZE = 104.0

        /**
         * Zoom range; at 0.12 the large grid is still 12 px apart, above its 10 px cutoff.
         */
        private const val ZOOM_MIN = 0.12

        private const val ZOOM_MAX = 2.5

        /**
         * Factor per wheel notch; zooming out divides by it.
         */
        private const val ZOOM_STEP = 1.1

        private const val GRID_BACKGROUND_COLOR = 0xFF121212.toInt()

        private const val GRID_SMALL_COLOR = 0xFF262626.toInt()

        private const val GRID_LARGE_COLOR = 0xFF333333.toInt()

        /**
         * Grid spacings in world units; the small grid is drawn only above zoom 0.5.
         */
        private const val GRID_SMALL_SIZE = 20.0

        private const val GRID_LARGE_SIZE = 100.0

        private const val GRID_SMALL_LOD_THRESHOLD = 0.5

        /**
         * Large grid lines are skipped when closer together than this many screen pixels.
         */
        private const val GRID_LARGE_MIN_SCREEN_SPACING = 10.0

        private const val DELETED_GRAPH_REFS_KEY = "_deleted_graph_refs"
    }

    /**
     * Looked up on every access instead of being cached.
     */
    private val mc: Minecraft
        get() = Minecraft.getInstance()

    /**
     * Side of a node a port sits on: input at the left edge midpoint, output at the right.
     */
    private enum class NodePortKind {
        INPUT,
        OUTPUT,
    }

    /**
     * Wraps this editor in SparkAnimationStateMachineEditorShellScreen, which receives parent and
     * an owner adapter built by createTypedOwner.
     */
    internal fun createTypedShell(): Screen = SparkAnimationStateMachineEditorShellScreen(parent, createTypedOwner())

    // Temporarily hosts the canvas at the given bounds so screen-space positions can be computed.
    internal fun stateCenterForFixture(stateId: String, bounds: SparkAuthoringCanvasBounds): Pair<Float, Float> {
        val previousBounds = hostedCanvasBounds
        font = mc.font
        // The screen size is stretched to the bounds' far corner so layout clamps treat that
        // corner as the screen edge.
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        return try {
            // Center of the state's on-screen rectangle, including the minimum sizes
            // stateScreenRect applies.
            val rect = stateScreenRect(stateId)
            (rect.x + rect.w / 2.0).toFloat() to (rect.y + rect.h / 2.0).toFloat()
        } finally {
            // Restores only the previous hosted bounds; font, width and height keep the values set
            // above.
            hostedCanvasBounds = previousBounds
        }
    }

    /**
     * Same temporary hosting as stateCenterForFixture, but returns the screen point of the state's
     * output port; an unknown state id throws from checkNotNull.
     */
    internal fun outputPortForFixture(stateId: String, bounds: SparkAuthoringCanvasBounds): Pair<Float, Float> {
        val previousBounds = hostedCanvasBounds
        font = mc.font
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        return try {
            val state = checkNotNull(stateById(stateId))
            val point = portWorldPoint(state, NodePortKind.OUTPUT)
            val screen = worldToScreen(point.first, point.second)
            screen.first.toFloat() to screen.second.toFloat()
        } finally {
            hostedCanvasBounds = previousBounds
        }
    }

    /**
     * Read-only views of editor state for callers outside the screen.
     */
    internal fun selectedStateForFixture(): String? = selectedStateId

    internal fun transitionDragActiveForFixture(): Boolean = transitionDragFromStateId != null

    internal fun transitionCountForFixture(): Int = transitions().size()

    /**
     * Bridges this screen to the typed editor shell: canvas callbacks run inside
     * withHostedCanvasBounds so layout uses the host's bounds, and toolbar actions call the same
     * methods as the header buttons. Save-and-close calls onFinish only after a successful save;
     * discard-and-close calls it without resetting dirty.
     */
    private fun createTypedOwner(): SparkStateMachineEditorOwner =
        SparkStateMachineEditorOwnerAdapter(
            title = title,
            canvasHost = SparkAuthoringCanvasHostAdapter(
                renderCanvas = { context: GUIContext, bounds: SparkAuthoringCanvasBounds ->
                    withHostedCanvasBounds(bounds) {
                        // Hit lists are rebuilt every frame here too; in this mode only the
                        // canvas, node menu and message are drawn.
                        buttons.clear()
                        fields.clear()
                        val layout = editorLayout()
                        centerViewIfPending(layout.canvas)
                        val mouseX = context.mouseX.toInt()
                        val mouseY = context.mouseY.toInt()
                        renderCanvas(context.graphics, layout.canvas, mouseX, mouseY)
                        renderNodeMenu(context.graphics, mouseX, mouseY)
                        renderMessage(context.graphics)
                    }
                },
                mouseDownCanvas = { event: UIEvent, bounds: SparkAuthoringCanvasBounds ->
                    withHostedCanvasBounds(bounds) {
                        // A handled press rebuilds the inspector from the current selection
                        // through refreshTypedView.
                        handleTypedCanvasMouseDown(event.x.toDouble(), event.y.toDouble(), event.button)
                    }.also { handled ->
                        if (handled) typedView?.let(::refreshTypedView)
                    }
                },
                mouseDragCanvas = { event: UIEvent, bounds: SparkAuthoringCanvasBounds ->
                    withHostedCanvasBounds(bounds) {
                        // Drags and releases skip the sidebar-resize handling of mouseDragged and
                        // go straight to canvasInteraction.
                        canvasInteraction.mouseDragged(event.x.toDouble(), event.y.toDouble(), event.button, event.deltaX.toDouble(), event.deltaY.toDouble())
                    }
                },
                mouseUpCanvas = { event: UIEvent, bounds: SparkAuthoringCanvasBounds ->
                    withHostedCanvasBounds(bounds) {
                        canvasInteraction.mouseReleased(event.x.toDouble(), event.y.toDouble(), event.button)
                    }
                },
                mouseWheelCanvas = { event: UIEvent, bounds: SparkAuthoringCanvasBounds ->
                    withHostedCanvasBounds(bounds) {
                        canvasInteraction.mouseScrolled(event.x.toDouble(), event.y.toDouble(), event.deltaY.toDouble())
                    }
                },
                detachCanvas = ::detachTypedCanvas,
            ),
            refreshAction = ::refreshTypedView,
            resetViewAction = { resetView() },
            autoLayoutAction = {
                AnimationStateMachineAuthoring.autoLayout(machine)
                markDirty()
            },
            undoAction = { history.undo() },
            redoAction = { history.redo() },
            saveAction = { saveMachine() },
            dirtyState = { dirty },
            saveAndCloseAction = { onFinish: () -> Unit ->
                if (saveMachine()) onFinish()
            },
            discardAndCloseAction = { onFinish: () -> Unit ->
                onFinish()
            },
            keyPressedAction = ::handleTypedShortcut,
        )

    /**
     * A right click on bare canvas opens the add-node menu after committing the focused field.
     * While the menu is open, a left click on a menu row runs through canvasInteraction's button
     * handling, and a left click anywhere else only closes the menu.
     */
    private fun handleTypedCanvasMouseDown(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 1 && shouldOpenNodeMenu(mouseX, mouseY)) {
            if (!commitFocusedField()) {
                return true
            }
            openNodeMenu(mouseX, mouseY)
            return true
        }
        if (nodeMenu != null && button == 0) {
            if (hitButton(mouseX, mouseY)) {
                return canvasInteraction.mouseClicked(mouseX, mouseY, button)
            }
            nodeMenu = null
            return true
        }
        return canvasInteraction.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Shortcuts for the typed shell: Ctrl+Z undoes, Ctrl+Shift+Z or Ctrl+Y redoes, Ctrl+S saves,
     * Ctrl+C and Ctrl+V copy and paste the selected state. Delete removes the current selection
     * and reports the key as unhandled when nothing is selected.
     */
    internal fun handleTypedShortcut(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val control = (modifiers and GLFW.GLFW_MOD_CONTROL) != 0
        if (control) {
            when (keyCode) {
                GLFW.GLFW_KEY_Z -> {
                    if ((modifiers and GLFW.GLFW_MOD_SHIFT) != 0) {
                        history.redo()
                    } else {
                        history.undo()
                    }
                    return true
                }
                GLFW.GLFW_KEY_Y -> {
                    history.redo()
                    return true
                }
                GLFW.GLFW_KEY_S -> {
                    saveMachine()
                    return true
                }
                GLFW.GLFW_KEY_C -> {
                    copySelectedState()
                    return true
                }
                GLFW.GLFW_KEY_V -> {
                    pasteCopiedStateAtCanvasCenter()
                    return true
                }
            }
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            when (selectedKind) {
                SelectionKind.STATE -> deleteSelectedState()
                SelectionKind.TRANSITION -> deleteSelectedTransition()
                null -> return false
            }
            return true
        }
        return false
    }

    /**
     * Drops everything tied to the hosting: drag state, open menu, resize flag and the hosted
     * bounds, so editorLayout goes back to the screen's own sidebar and canvas split.
     */
    internal fun detachTypedCanvas() {
        canvasInteraction.resetTransientState()
        transitionDragFromStateId = null
        draggingSidebarResize = false
        hostedCanvasBounds = null
        nodeMenu = null
        typedView = null
    }

    /**
     * Clears and rebuilds every inspector widget for the current selection, and each inspector
     * button calls it again after its action. Field keys match the sidebar's, so getFieldValue and
     * setFieldValue serve both views. If the selected state or transition no longer exists, the
     * inspector stays empty.
     */
    internal fun refreshTypedView(view: SparkStateMachineEditorView) {
        typedView = view
        view.inspector.clearAllChildren()
        when (selectedKind) {
            SelectionKind.STATE -> {
                val state = selectedState() ?: return
                typedInspectorField(view, "state:display", smText("field.display_name"))
                typedInspectorReadonly(view.inspector, "state-type", smText("field.type"), stateTypeLabel(state))
                typedInspectorField(view, "state:id", "ID")
                // Conduits have no pose subgraph, so their graph, port, play-rate, tag and
                // sub-machine rows are left out.
                if (state.bool("is_conduit") != true) {
                    // Shows the stored pose graph id, or the id buildStateGraphId derives from the
                    // parent graph, the machine id and the state id.
                    val poseGraphId = AnimationStateMachineAuthoring.statePoseGraph(state)
                        ?: AnimationStateMachineAuthoring.buildStateGraphId(parentGraphId, machine.string("id") ?: "state_machine", state.string("id") ?: "state")
                    typedInspectorReadonly(view.inspector, "state-pose-graph", smText("field.animation_subgraph"), poseGraphId)
                    typedInspectorButton(view, "state-open-graph", smText("button.open_animation_subgraph"), {
                        selectedStateId?.let(::openStateGraph)
                    })
                    typedInspectorField(view, "state:posePort", smText("field.output_port"))
                    typedInspectorField(view, "state:playRate", smText("field.play_rate"))
                    typedInspectorField(view, "state:tag", smText("field.animation_tag"))
                    typedInspectorField(view, "state:subMachine", smText("field.sub_machine"))
                }
                typedInspectorButton(view, "state-entry", smText("button.set_entry"), {
                    selectedStateId?.let { id ->
                        AnimationStateMachineAuthoring.setEntryState(machine, id)
                        markDirty()
                    }
                })
                typedInspectorButton(view, "state-conduit", smText("button.conduit", if (state.bool("is_conduit") == true) smText("value.yes") else smText("value.no")), {
                    toggleStateFlag("is_conduit")
                })
                typedInspectorButton(view, "state-result", smText("button.result", if (state.bool("is_result") == true) smText("value.yes") else smText("value.no")), {
                    toggleStateFlag("is_result")
                })
                typedInspectorButton(view, "state-copy", smText("button.copy_state"), { copySelectedState() })
                typedInspectorButton(view, "state-paste", smText("button.paste_state"), { pasteCopiedStateAtCanvasCenter() })
                typedInspectorButton(view, "state-delete", smText("button.delete_selected"), { deleteSelectedState() }, true)
            }
            SelectionKind.TRANSITION -> {
                val transition = selectedTransition() ?: return
                // The rule field is multiline, offers suggestions and accepts up to 1024
                // characters.
                typedInspectorField(view, "transition:rule", smText("field.condition"), true, 1024)
                typedInspectorField(view, "transition:priority", smText("field.priority"))
                typedInspectorButton(view, "transition-switch-mode", smText("button.switch_mode", transitionSwitchModeLabel(transitionSwitchMode(transition))), {
                    cycleTransitionSwitchMode()
                })
                // The wait time field exists only in the wait_play_time switch mode.
                if (transitionSwitchMode(transition) == "wait_play_time") {
                    typedInspectorField(view, "transition:switchAtTime", smText("field.wait_time"))
                }
                typedInspectorReadonly(view.inspector, "transition-from", smText("field.from_state"), transition.string("from_state_id").orEmpty())
                typedInspectorReadonly(view.inspector, "transition-to", smText("field.to_state"), transition.string("to_state_id").orEmpty())
                typedInspectorField(view, "transition:id", "ID")
                typedInspectorField(view, "transition:alphaParam", smText("field.alpha_param"), true)
                typedInspectorField(view, "transition:profile", smText("field.blend_profile"), true)
                typedInspectorField(view, "transition:poseGraph", smText("field.custom_pose_graph"))
                typedInspectorButton(view, "transition-blend", smText("button.blend", transition.string("blend_mode") ?: "linear"), {
                    cycleTransitionValue("blend_mode", listOf("linear", "cubic_in_out", "ease_in_out"))
                })
                typedInspectorButton(view, "transition-logic", smText("button.logic", transition.string("logic_type") ?: "standard"), {
                    cycleTransitionValue("logic_type", listOf("standard", "custom_alpha", "custom_pose"))
                })
                typedInspectorButton(view, "transition-delete", smText("button.delete_selected"), { deleteSelectedTransition() }, true)
            }
            // Nothing selected: machine-wide settings.
            null -> {
                typedInspectorSection(view.inspector, smText("settings"))
                typedInspectorField(view, "machine:id", "ID")
                typedInspectorField(view, "machine:max", smText("field.max_transitions"))
                typedInspectorButton(view, "machine-allow-conduit", smText("button.allow_conduit", if (machine.bool("allow_conduit_entry_states") == true) smText("value.yes") else smText("value.no")), {
                    machine.addProperty("allow_conduit_entry_states", machine.bool("allow_conduit_entry_states") != true)
                    markDirty()
                })
            }
        }
    }

    /**
     * Adds a full-width title label styled as a pane title.
     */
    private fun typedInspectorSection(container: UIElement, text: String) {
        container.addChild(
            Label().apply {
                addClass("spark-authoring-pane-title")
                setText(Component.literal(text))
                layout { it.widthPercent(100f).height(18f) }
            },
        )
    }

    /**
     * Adds a label and a non-editable value row; id becomes part of the row's element id.
     */
    private fun typedInspectorReadonly(container: UIElement, id: String, label: String, value: String) {
        container.addChild(Label().apply {
            addClass("spark-authoring-field-label")
            setText(Component.literal(label))
            layout { it.widthPercent(100f).height(14f) }
        })
        container.addChild(Label().apply {
            setId("spark-sm-inspector-$id")
            addClass("spark-authoring-field-row")
            addClass("readonly")
            setText(Component.literal(value))
            layout { it.widthPercent(100f).height(20f) }
        })
    }

    /**
     * Each change sets focusedField, stores the draft and writes the machine through
     * setFieldValue, then puts the cursor at the end and clears the selection. The validator
     * rejects edits longer than maxLength. With suggestions on, the list under the field is
     * rebuilt on every change and emptied when the field loses focus.
     */
    private fun typedInspectorField(view: SparkStateMachineEditorView, key: String, label: String, suggestions: Boolean = false, maxLength: Int = 256) {
        // Transition rules are edited as multiline text.
        if (key == "transition:rule") {
            typedInspectorMultilineField(view, key, label, suggestions, maxLength)
            return
        }
        view.inspector.addChild(Label().apply {
            addClass("spark-authoring-field-label")
            setText(Component.literal(label))
            layout { it.widthPercent(100f).height(14f) }
        })
        val suggestionHost = UIElement()
        // Element ids replace ':' with '-', e.g. transition:alphaParam gives
        // spark-sm-suggestions-transition-alphaParam.
        suggestionHost.setId("spark-sm-suggestions-${key.replace(':', '-')}")
        suggestionHost.addClass("spark-authoring-suggestions")
        suggestionHost.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        val field = TextField()
        field.setId("spark-sm-field-${key.replace(':', '-')}")
        field.addClass("spark-authoring-field")
        field.setTextValidator { it.length <= maxLength }
        field.setText(getFieldValue(key), false)
        field.layout { it.widthPercent(100f).height(20f) }
        field.setTextResponder { value ->
            focusedField = key
            setFieldValue(key, value)
            fieldCursors[key] = value.length
            clearFieldSelection(key)
            if (suggestions) {
                rebuildTypedFieldSuggestions(view, key, field, suggestionHost)
            }
        }
        field.addEventListener("focusOut") { suggestionHost.clearAllChildren() }
        field.addEventListener("blur") { suggestionHost.clearAllChildren() }
        view.inspector.addChild(field)
        if (suggestions) {
            view.inspector.addChild(suggestionHost)
        }
    }

    /**
     * Same flow as the single-line field, but the TextArea hands over lines, which are joined with
     * newlines and cut to maxLength instead of being rejected.
     */
    private fun typedInspectorMultilineField(view: SparkStateMachineEditorView, key: String, label: String, suggestions: Boolean, maxLength: Int) {
        view.inspector.addChild(Label().apply {
            addClass("spark-authoring-field-label")
            setText(Component.literal(label))
            layout { it.widthPercent(100f).height(14f) }
        })
        val suggestionHost = UIElement()
        suggestionHost.setId("spark-sm-suggestions-${key.replace(':', '-')}")
        suggestionHost.addClass("spark-authoring-suggestions")
        suggestionHost.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        val field = TextArea()
        field.setId("spark-sm-field-${key.replace(':', '-')}")
        field.addClass("spark-authoring-multiline-field")
        field.setValue(getFieldValue(key).split('\n').toTypedArray(), false)
        field.setLinesResponder { lines ->
            val value = lines.joinToString("\n").take(maxLength)
            focusedField = key
            setFieldValue(key, value)
            fieldCursors[key] = value.length
            clearFieldSelection(key)
            if (suggestions) {
                rebuildTypedMultilineSuggestions(view, key, field, suggestionHost)
            }
        }
        field.layout { it.widthPercent(100f).height(58f).minHeight(44f) }
        field.addEventListener("focusOut") { suggestionHost.clearAllChildren() }
        field.addEventListener("blur") { suggestionHost.clearAllChildren() }
        view.inspector.addChild(field)
        if (suggestions) {
            view.inspector.addChild(suggestionHost)
        }
    }

    /**
     * Choosing a suggestion here replaces the whole field value, unlike
     * acceptFieldSuggestionValue, which replaces only the token at the cursor in rule text.
     */
    private fun rebuildTypedMultilineSuggestions(view: SparkStateMachineEditorView, key: String, field: TextArea, host: UIElement) {
        val prefix = "spark-sm-suggestion-${key.replace(':', '-')}"
        val items = fieldSuggestions(key).map { SparkTypedSuggestion(it.value, it.description, payload = it) }
        rebuildSparkTypedSuggestions(host, prefix, items) { suggestion: FieldSuggestion ->
            setFieldValue(key, suggestion.value)
            field.setValue(suggestion.value.split('\n').toTypedArray(), false)
            host.clearAllChildren()
        }
    }

    /**
     * Single-line variant: the chosen value replaces the text and the suggestion list is emptied.
     */
    private fun rebuildTypedFieldSuggestions(view: SparkStateMachineEditorView, key: String, field: TextField, host: UIElement) {
        val prefix = "spark-sm-suggestion-${key.replace(':', '-')}"
        val items = fieldSuggestions(key).map { SparkTypedSuggestion(it.value, it.description, payload = it) }
        rebuildSparkTypedSuggestions(host, prefix, items) { suggestion: FieldSuggestion ->
            setFieldValue(key, suggestion.value)
            field.setText(suggestion.value, false)
            host.clearAllChildren()
        }
    }

    /**
     * Destructive buttons get the danger class. A click runs the action and then rebuilds the
     * whole inspector, so labels such as the yes/no toggles show the new state.
     */
    private fun typedInspectorButton(view: SparkStateMachineEditorView, id: String, label: String, action: () -> Unit, destructive: Boolean = false) {
        val button = Button()
        button.setId("spark-sm-action-$id")
        button.addClass("spark-authoring-toolbar-button")
        if (destructive) button.addClass("danger")
        button.setText(Component.literal(label))
        button.layout { it.widthPercent(100f).height(20f) }
        button.setOnClick {
            action()
            refreshTypedView(view)
        }
        view.inspector.addChild(button)
    }

    /**
     * Draw order sets both stacking and click priority: the sidebar and header register their hits
     * after the canvas, and the node menu after all of them, so its rows win the reversed hit
     * search. The suggestion popup and the unsaved dialog are drawn above everything.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        buttons.clear()
        fields.clear()
        renderBackground(graphics, mouseX, mouseY, partialTick)
        graphics.fill(0, 0, width, height, 0xFF101216.toInt())
        val layout = editorLayout()
        centerViewIfPending(layout.canvas)
        renderCanvas(graphics, layout.canvas, mouseX, mouseY)
        renderSidebar(graphics, layout.sidebar, mouseX, mouseY)
        renderHeader(graphics, mouseX, mouseY)
        renderNodeMenu(graphics, mouseX, mouseY)
        renderFieldSuggestionPopup(graphics, mouseX, mouseY)
        renderMessage(graphics)
        renderUnsavedLeaveOverlay(graphics, mouseX, mouseY)
    }

    /**
     * Click priority: the unsaved dialog takes every click, then the suggestion popup, the sidebar
     * resize handle, a right click that opens the node menu, a left click that closes it, and the
     * canvas interaction. A click none of these handle still commits the focused field before it
     * reaches the base screen.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (handleUnsavedLeaveClick(mouseX, mouseY, button)) return true
        if (button == 0 && acceptFieldSuggestionAt(mouseX, mouseY)) return true
        // Grabbing the resize handle drops field focus without committing it.
        if (button == 0 && onSidebarResizeHandle(mouseX, mouseY)) {
            draggingSidebarResize = true
            focusedField = null
            return true
        }
        if (button == 1 && shouldOpenNodeMenu(mouseX, mouseY)) {
            if (!commitFocusedField()) {
                return true
            }
            openNodeMenu(mouseX, mouseY)
            return true
        }
        // A left click outside the menu rows only closes the menu.
        if (nodeMenu != null && button == 0 && !hitButton(mouseX, mouseY)) {
            nodeMenu = null
            return true
        }
        if (canvasInteraction.mouseClicked(mouseX, mouseY, button)) {
            return true
        }
        if (!commitFocusedField()) {
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * The menu opens only over bare canvas, not over a node, port or transition.
     */
    private fun shouldOpenNodeMenu(mouseX: Double, mouseY: Double): Boolean {
        val layout = editorLayout()
        val canvas = layout.canvas
        return canvas.contains(mouseX, mouseY) && hitState(mouseX, mouseY) == null && portAtScreen(mouseX, mouseY) == null && transitionAtScreen(mouseX, mouseY) == null
    }

    /**
     * Stores the click's world point so the new node lands where the user right-clicked.
     */
    private fun openNodeMenu(mouseX: Double, mouseY: Double) {
        val (worldX, worldY) = screenToWorld(mouseX, mouseY)
        nodeMenu = NodeMenu(mouseX.toInt(), mouseY.toInt(), worldX, worldY)
    }

    private fun hitButton(mouseX: Double, mouseY: Double): Boolean {
        return buttons.asReversed().any { it.rect.contains(mouseX, mouseY) && allows(it.clip, mouseX, mouseY) }
    }

    /**
     * While resizing, drags set the sidebar width to the pointer x; otherwise they go to the
     * canvas interaction.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (button == 0 && draggingSidebarResize) {
            resizeSidebarTo(mouseX.roundToInt())
            return true
        }
        if (canvasInteraction.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && draggingSidebarResize) {
            draggingSidebarResize = false
            return true
        }
        if (canvasInteraction.mouseReleased(mouseX, mouseY, button)) {
            return true
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * The suggestion popup gets the wheel first when it is shown and under the pointer.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (scrollFieldSuggestions(mouseX, mouseY, scrollY)) {
            return true
        }
        if (canvasInteraction.mouseScrolled(mouseX, mouseY, scrollY)) {
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    /**
     * Consumes every character while a field is focused but inserts only printable ones;
     * characters below space and DEL are dropped.
     */
    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        val key = focusedField ?: return false
        if (codePoint >= ' ' && codePoint != '\u007F') {
            insertFieldText(key, codePoint.toString())
            // Whether typing reveals the popup depends on the field; see
            // shouldRevealFieldSuggestionsAfterType.
            if (shouldRevealFieldSuggestionsAfterType(key, codePoint)) {
                fieldSuggestionHiddenUntilEdit = false
            }
            resetFieldSuggestionSelection()
        }
        return true
    }

    /**
     * Keys are tried in order: the unsaved dialog swallows all of them, then Ctrl+Z and Ctrl+Y
     * history (even while typing), Shift+Enter and the Ctrl clipboard keys in the focused field,
     * the suggestion popup's keys, plain field editing keys, and finally screen shortcuts.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (unsavedLeaveOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                unsavedLeaveOpen = false
            }
            return true
        }
        if ((modifiers and GLFW.GLFW_MOD_CONTROL) != 0) {
            when (keyCode) {
                GLFW.GLFW_KEY_Y -> {
                    history.redo()
                    return true
                }

                GLFW.GLFW_KEY_Z -> {
                    if ((modifiers and GLFW.GLFW_MOD_SHIFT) != 0) {
                        history.redo()
                    } else {
                        history.undo()
                    }
                    return true
                }
            }
        }

        val key = focusedField
        // Shift+Enter is how a newline is typed, and only in the transition rule; plain Enter
        // commits the field.
        if (key != null && key == "transition:rule" && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && (modifiers and GLFW.GLFW_MOD_SHIFT) != 0) {
            insertFieldText(key, "\n")
            fieldSuggestionHiddenUntilEdit = true
            resetFieldSuggestionSelection()
            return true
        }

        // Ctrl+A, C, X and V act on the focused field's text instead of on states.
        if (key != null && (modifiers and GLFW.GLFW_MOD_CONTROL) != 0) {
            when (keyCode) {
                GLFW.GLFW_KEY_A -> {
                    selectAllFieldText(key)
                    fieldSuggestionHiddenUntilEdit = true
                    resetFieldSuggestionSelection()
                    return true
                }

                GLFW.GLFW_KEY_C -> {
                    copyFieldSelection(key)
                    return true
                }

                GLFW.GLFW_KEY_X -> {
                    cutFieldSelection(key)
                    fieldSuggestionHiddenUntilEdit = false
                    resetFieldSuggestionSelection()
                    return true
                }

                GLFW.GLFW_KEY_V -> {
                    // Pastes the clipboard at the cursor, replacing any selection.
                    insertFieldText(key, mc.keyboardHandler.clipboard)
                    fieldSuggestionHiddenUntilEdit = false
                    resetFieldSuggestionSelection()
                    return true
                }
            }
        }

        // When the popup is shown, its Up, Down and Enter handling runs before the field sees the
        // key.
        if (handleFieldSuggestionKey(keyCode)) {
            return true
        }

        if (key != null) {
            when (keyCode) {
                GLFW.GLFW_KEY_BACKSPACE -> {
                    deleteFieldTextBeforeCursor(key)
                    fieldSuggestionHiddenUntilEdit = false
                    resetFieldSuggestionSelection()
                    return true
                }

                GLFW.GLFW_KEY_DELETE -> {
                    deleteFieldTextAfterCursor(key)
                    fieldSuggestionHiddenUntilEdit = false
                    resetFieldSuggestionSelection()
                    return true
                }

                GLFW.GLFW_KEY_LEFT -> {
                    moveFieldCursor(key, -1)
                    return true
                }

                GLFW.GLFW_KEY_RIGHT -> {
                    moveFieldCursor(key, 1)
                    return true
                }

                // Up and Down move between wrapped lines of the rule field; in other fields they
                // fall through to the screen shortcuts and the base screen.
                GLFW.GLFW_KEY_UP -> {
                    if (moveMultilineFieldCursorLine(key, -1)) {
                        fieldSuggestionHiddenUntilEdit = true
                        resetFieldSuggestionSelection()
                        return true
                    }
                }

                GLFW.GLFW_KEY_DOWN -> {
                    if (moveMultilineFieldCursorLine(key, 1)) {
                        fieldSuggestionHiddenUntilEdit = true
                        resetFieldSuggestionSelection()
                        return true
                    }
                }

                GLFW.GLFW_KEY_HOME -> {
                    setFieldCursor(key, 0)
                    return true
                }

                GLFW.GLFW_KEY_END -> {
                    setFieldCursor(key, getFieldValue(key).length)
                    return true
                }

                // Enter commits the field; an invalid draft keeps the field focused and shows an
                // error message.
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    commitFocusedField()
                    return true
                }

                GLFW.GLFW_KEY_V -> {
                    if ((modifiers and GLFW.GLFW_MOD_CONTROL) != 0) {
                        insertFieldText(key, mc.keyboardHandler.clipboard)
                        fieldSuggestionHiddenUntilEdit = false
                        resetFieldSuggestionSelection()
                        return true
                    }
                }

                // Escape drops only the draft and the focus. Except for state:id, setFieldValue
                // has already written each change into the machine, so those edits remain.
                GLFW.GLFW_KEY_ESCAPE -> {
                    fieldDrafts.remove(key)
                    focusedField = null
                    return true
                }
            }
        }
        // When no field handled the key: Escape asks to leave, Delete removes the selection, and
        // Ctrl+C, Ctrl+V and Ctrl+S copy, paste and save.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) requestReturn()
        else if (keyCode == GLFW.GLFW_KEY_DELETE) when (selectedKind) {
            SelectionKind.STATE -> deleteSelectedState()
            SelectionKind.TRANSITION -> deleteSelectedTransition()
            null -> return false
        }
        else if ((modifiers and GLFW.GLFW_MOD_CONTROL) != 0 && keyCode == GLFW.GLFW_KEY_C) copySelectedState()
        else if ((modifiers and GLFW.GLFW_MOD_CONTROL) != 0 && keyCode == GLFW.GLFW_KEY_V) pasteCopiedStateAtCanvasCenter()
        else if ((modifiers and GLFW.GLFW_MOD_CONTROL) != 0 && keyCode == GLFW.GLFW_KEY_S) saveMachine()
        else return super.keyPressed(keyCode, scanCode, modifiers)
        return true
    }

    /**
     * Routes the base screen's close through requestReturn, so unsaved changes raise the dialog.
     */
    override fun onClose() {
        requestReturn()
    }

    /**
     * Back and title buttons sit on the left; action buttons are right-aligned with 4 px gaps and
     * an 8 px margin. E.g. five 60 px buttons need 300 + 16 = 316 px, so at width 800 the first
     * starts at x 476.
     */
    private fun renderHeader(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        graphics.fill(0, 0, width, TOP_BAR, 0xf0121212.toInt())
        graphics.fill(0, TOP_BAR, width, 27, 0xff2d2d2d.toInt())
        drawTopBarButton(graphics, Rect(5, 3, 40, 20), smText("button.back"), mouseX, mouseY) { requestReturn() }

        val title = smText("title")
        val titleWidth = topBarButtonWidth(title).coerceAtLeast(54)
        // The title is drawn as a button with an empty action, so clicks on it are swallowed.
        drawTopBarButton(graphics, Rect(52, 3, titleWidth, 20), title, mouseX, mouseY) { }

        val actions = listOf(
            smText("button.reset_view") to { resetView() },
            smText("button.auto_layout") to {
                AnimationStateMachineAuthoring.autoLayout(machine)
                markDirty()
            },
            smText("button.undo") to { history.undo() },
            smText("button.redo") to { history.redo() },
            smText("button.apply") to { saveMachine(); Unit }
        )
        val totalWidth = actions.sumOf { topBarButtonWidth(it.first) } + (actions.size - 1).coerceAtLeast(0) * 4
        var x = width - totalWidth - 8
        for ((label, action) in actions) {
            val buttonWidth = topBarButtonWidth(label)
            drawTopBarButton(graphics, Rect(x, 3, buttonWidth, 20), label, mouseX, mouseY, action)
            x += buttonWidth + 4
        }
    }

    /**
     * Draws inside a scissor on the canvas rectangle. Lines and their bubbles go under the nodes
     * and arrowheads over them, so the tips stay visible where lines meet a node edge.
     */
    private fun renderCanvas(graphics: GuiGraphics, canvas: Rect, mouseX: Int, mouseY: Int) {
        graphics.fill(canvas.x, canvas.y, canvas.x + canvas.width, canvas.y + canvas.height, 0xff121212.toInt())
        graphics.enableScissor(canvas.x, canvas.y, canvas.x + canvas.width, canvas.y + canvas.height)
        try {
            renderGrid(graphics, canvas)
            (0 until transitions().size()).forEach { index ->
                getObjectOrNull(transitions(), index)?.let { renderTransition(graphics, index, it) }
            }
            renderTransitionDrag(graphics)
            (0 until states().size()).forEach { index ->
                getObjectOrNull(states(), index)?.let { renderNode(graphics, it, mouseX, mouseY) }
            }
            (0 until transitions().size()).forEach { index ->
                getObjectOrNull(transitions(), index)?.let { renderTransitionArrow(graphics, index, it) }
            }
            renderSelectedTransitionLabel(graphics)
            renderBottomOverlay(graphics, canvas)
        } finally {
            // The scissor is released even if drawing throws.
            graphics.disableScissor()
        }
    }

    /**
     * The small grid appears only above zoom 0.5; the large grid needs more than 10 px between
     * lines.
     */
    private fun renderGrid(graphics: GuiGraphics, canvas: Rect) {
        val smallGrid = GRID_SMALL_SIZE * viewZoom
        if (viewZoom > GRID_SMALL_LOD_THRESHOLD) drawGridLayer(graphics, canvas, smallGrid, GRID_SMALL_COLOR)
        val largeGrid = GRID_LARGE_SIZE * viewZoom
        if (largeGrid > GRID_LARGE_MIN_SCREEN_SPACING) drawGridLayer(graphics, canvas, largeGrid, GRID_LARGE_COLOR)
    }

    /**
     * Lines start at the canvas edge shifted by the pan modulo the spacing, stepped back once if
     * that lands inside the canvas. E.g. viewX 95 with spacing 20 gives 15, so the first line sits
     * 5 px left of the edge. Spacings under 4 px are not drawn.
     */
    private fun drawGridLayer(graphics: GuiGraphics, canvas: Rect, grid: Double, color: Int) {
        if (grid < 4.0) return
        var x = canvas.x + viewX % grid
        if (x > canvas.x) x -= grid
        while (x < canvas.x + canvas.width) {
            graphics.fill(x.toInt(), canvas.y, x.toInt() + 1, canvas.y + canvas.height, color)
            x += grid
        }
        var y = canvas.y + viewY % grid
        if (y > canvas.y) y -= grid
        while (y < canvas.y + canvas.height) {
            graphics.fill(canvas.x, y.toInt(), canvas.x + canvas.width, y.toInt() + 1, color)
            y += grid
        }
    }

    /**
     * Node and transition counts at top right and the machine id at bottom right, each fitted to
     * the width right of the sidebar.
     */
    private fun renderBottomOverlay(graphics: GuiGraphics, canvas: Rect) {
        val stats = smText("stats", states().size(), transitions().size())
        val statsText = fitText(stats, (width - canvas.x - 16).coerceAtLeast(24))
        val statsWidth = font.width(statsText)
        val statsX = width - statsWidth - 8
        val statsY = 32
        graphics.fill(statsX - 4, statsY - 3, width - 4, statsY + 11, 0x88000000.toInt())
        graphics.drawString(font, statsText, statsX, statsY, 0xffaaaaaa.toInt(), false)

        val rawId = string(machine, "id").orEmpty()
        // A blank machine id shows the node id instead.
        val id = if (rawId.isBlank()) nodeId else rawId
        val machineLine = smText("machine_id", id)
        val fittedId = fitText(machineLine, (width - canvas.x - 8).coerceAtLeast(24))
        val idWidth = font.width(fittedId)
        val idX = width - idWidth - 2
        val idY = height - 11
        graphics.fill((idX - 4).coerceAtLeast(canvas.x), idY - 3, width, height, 0x88000000.toInt())
        graphics.drawString(font, fittedId, idX.coerceAtLeast(canvas.x + 2), idY, 0xffffffff.toInt(), false)
    }

    /**
     * States without an id are skipped. Fill precedence is entry, result, hovered, default; border
     * precedence is selected, then result or entry, then default. A 2 px offset shadow and, when
     * selected, a translucent outer ring are drawn first.
     */
    private fun renderNode(graphics: GuiGraphics, state: JsonObject, mouseX: Int, mouseY: Int) {
        val id = string(state, "id") ?: return
        val rect = stateScreenRect(id)
        val selected = selectedKind == SelectionKind.STATE && selectedStateId == id
        val entry = id == string(machine, "entry_state_id")
        if (bool(state, "is_conduit") == true) {
            renderConduitNode(graphics, rect, selected, entry)
            return
        }

        val hovered = rect.contains(mouseX.toDouble(), mouseY.toDouble())
        val fill = when {
            entry -> 0xff271b1b.toInt()
            bool(state, "is_result") == true -> 0xff241a1e.toInt()
            hovered -> 0xff1b1b1b.toInt()
            else -> 0xff151515.toInt()
        }
        val border = when {
            selected -> 0xfffb923c.toInt()
            bool(state, "is_result") == true -> 0xffe5e5e5.toInt()
            entry -> 0xffe5e5e5.toInt()
            else -> 0xff777777.toInt()
        }
        graphics.fill(rect.x.toInt() + 2, rect.y.toInt() + 2, (rect.x + rect.w).toInt() + 2, (rect.y + rect.h).toInt() + 2, 0x99000000.toInt())
        if (selected) borderThick(graphics, rect.x.toInt() - 2, rect.y.toInt() - 2, rect.w.toInt() + 4, rect.h.toInt() + 4, 0x88fb923c.toInt())
        graphics.fill(rect.x.toInt(), rect.y.toInt(), (rect.x + rect.w).toInt(), (rect.y + rect.h).toInt(), fill)
        border(graphics, rect.x.toInt(), rect.y.toInt(), rect.w.toInt(), rect.h.toInt(), border)

        val name = string(state, "display_name") ?: ""
        // Shows the display name, or the id when the name is blank, trimmed to the node width less
        // 10 px.
        val label = fitText(name.ifBlank { id }, rect.w.toInt() - 10)
        graphics.drawString(
            font,
            label,
            rect.x.toInt() + rect.w.toInt() / 2 - font.width(label) / 2,
            rect.y.toInt() + rect.h.toInt() / 2 - font.lineHeight / 2,
            0xffffffff.toInt(),
            false
        )
        val usesGraph = AnimationStateMachineAuthoring.statePoseGraph(state)?.isNotBlank() == true
        // The graph badge is dropped at zoom 0.35 and below.
        if (usesGraph && viewZoom > 0.35) {
            graphics.drawString(
                font,
                smText("badge.graph"),
                (rect.x + rect.w).toInt() - 13,
                (rect.y + rect.h).toInt() - 11,
                0xff85d7ff.toInt(),
                false
            )
        }
        if (entry) renderNodeBadge(graphics, smText("badge.entry"), rect.x.toInt() + 4, rect.y.toInt() + 4, 0xff7f1d1d.toInt(), 0xffe5e5e5.toInt())
    }

    /**
     * Fills a square of half-size 36% of the smaller node side, at least 3 px, around the center
     * inside a rotated pose; entry conduits get the entry fill.
     */
    private fun renderConduitNode(graphics: GuiGraphics, rect: ScreenRect, selected: Boolean, entry: Boolean) {
        val centerX = rect.x.toInt() + rect.w.toInt() / 2
        val centerY = rect.y.toInt() + rect.h.toInt() / 2
        val radius = (rect.w.coerceAtMost(rect.h) * 0.36).toInt().coerceAtLeast(3)
        graphics.pose().pushPose()
        graphics.pose().translate(centerX.toDouble(), centerY.toDouble(), 0.0)
        // Rotated a quarter turn halfway (45 degrees) so the square renders as a diamond.
        graphics.pose().mulPose(Axis.ZP.rotation(0.7853982f))
        graphics.fill(-radius, -radius, radius, radius, if (entry) 0xff271b1b.toInt() else 0xff151515.toInt())
        borderThick(
            graphics,
            -radius,
            -radius,
            radius * 2,
            radius * 2,
            if (selected) 0xfffb923c.toInt() else 0xffe5e5e5.toInt()
        )
        graphics.pose().popPose()
        if (entry) renderNodeBadge(graphics, smText("badge.entry"), rect.x.toInt() + 4, rect.y.toInt() + 4, 0xff7f1d1d.toInt(), 0xffe5e5e5.toInt())
    }

    /**
     * The badge scales with zoom between 0.45 and 1.0; its width is measured unscaled and scaled
     * with the rest, so the whole badge shrinks together.
     */
    private fun renderNodeBadge(graphics: GuiGraphics, label: String, x: Int, y: Int, fill: Int, border: Int) {
        val scale = viewZoom.coerceIn(0.45, 1.0).toFloat()
        val scaledWidth = font.width(label) + 6
        graphics.pose().pushPose()
        graphics.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        graphics.pose().scale(scale, scale, 1f)
        graphics.fill(0, 0, scaledWidth, 11, fill)
        border(graphics, 0, 0, scaledWidth, 11, border)
        graphics.drawString(font, label, 3, 2, 0xffffffff.toInt(), false)
        graphics.pose().popPose()
    }

    /**
     * Draws the lane-offset line from the source edge point to just short of the target edge,
     * leaving room for the arrowhead, and a bubble at the midpoint showing the priority, 0 when
     * missing.
     */
    private fun renderTransition(graphics: GuiGraphics, index: Int, transition: JsonObject) {
        val geometry = transitionGeometry(transition) ?: return
        val source = worldToScreen(geometry.source.first, geometry.source.second)
        val target = worldToScreen(geometry.target.first, geometry.target.second)
        val selected = selectedKind == SelectionKind.TRANSITION && selectedTransitionIndex == index
        val color = if (selected) 0xfffb923c.toInt() else 0xffa0a0a0.toInt()
        val end = arrowTipPoint(source.first, source.second, target.first, target.second)
        drawLine(graphics, source.first, source.second, end.first, end.second, color, if (selected) 3 else 2)
        val label = worldToScreen(geometry.label.first, geometry.label.second)
        val labelX = label.first.toInt()
        val labelY = label.second.toInt()
        val priority = int(transition, "priority") ?: 0
        renderTransitionBubble(graphics, labelX, labelY, priority, selected)
    }

    /**
     * Arrowhead pass, run after the nodes; it recomputes the same geometry as renderTransition so
     * the head meets the shortened line.
     */
    private fun renderTransitionArrow(graphics: GuiGraphics, index: Int, transition: JsonObject) {
        val geometry = transitionGeometry(transition) ?: return
        val source = worldToScreen(geometry.source.first, geometry.source.second)
        val target = worldToScreen(geometry.target.first, geometry.target.second)
        val end = arrowTipPoint(source.first, source.second, target.first, target.second)
        val selected = selectedKind == SelectionKind.TRANSITION && selectedTransitionIndex == index
        drawArrowHead(graphics, source.first, source.second, end.first, end.second, if (selected) 0xfffb923c.toInt() else 0xffa0a0a0.toInt())
    }

    /**
     * Preview from the source's output port to the last pointer position, with a small square at
     * the pointer.
     */
    private fun renderTransitionDrag(graphics: GuiGraphics) {
        val fromId = transitionDragFromStateId ?: return
        val state = stateById(fromId) ?: return
        val start = portWorldPoint(state, NodePortKind.OUTPUT)
        val source = worldToScreen(start.first, start.second)
        drawLine(graphics, source.first, source.second, lastMouseX, lastMouseY, 0xff60a5fa.toInt(), 3)
        drawArrowHead(graphics, source.first, source.second, lastMouseX, lastMouseY, 0xff60a5fa.toInt())
        val targetX = lastMouseX.toInt()
        val targetY = lastMouseY.toInt()
        graphics.fill(targetX - 4, targetY - 4, targetX + 5, targetY + 5, 0xee60a5fa.toInt())
    }

    /**
     * Shows the selected transition's rule text 29 px above its midpoint, clamped to the right of
     * the sidebar and below the header.
     */
    private fun renderSelectedTransitionLabel(graphics: GuiGraphics) {
        if (selectedKind != SelectionKind.TRANSITION) return
        val transition = selectedTransition() ?: return
        val geometry = transitionGeometry(transition) ?: return
        val labelPoint = worldToScreen(geometry.label.first, geometry.label.second)
        val text = fitText(AnimationStateMachineAuthoring.ruleToText(transition["rule"]), 190)
        val textWidth = font.width(text)
        val x = (labelPoint.first.toInt() - textWidth / 2 - 5).coerceIn(sidebarWidth() + 5, (width - textWidth - 10).coerceAtLeast(sidebarWidth() + 5))
        val y = (labelPoint.second.toInt() - 29).coerceIn(30, (height - 15).coerceAtLeast(30))
        graphics.fill(x, y, x + textWidth + 10, y + 14, 0xdd111111.toInt())
        border(graphics, x, y, textWidth + 10, 14, 0xaafb923c.toInt())
        graphics.drawString(font, text, x + 5, y + 4, 0xfffb923c.toInt(), false)
    }

    /**
     * A circle of radius 7 with a "<>" glyph, plus a priority tag at its upper right at least 8 px
     * wide.
     */
    private fun renderTransitionBubble(graphics: GuiGraphics, x: Int, y: Int, priority: Int, selected: Boolean) {
        drawCircle(graphics, x, y, 7, 0xffe5e5e5.toInt())
        border(graphics, x - 7, y - 7, 14, 14, if (selected) 0xfffb923c.toInt() else 0xff333333.toInt())
        graphics.drawString(font, "<>", x - 6, y - 4, 0xff111111.toInt())
        val priorityText = priority.toString()
        val width = (font.width(priorityText) + 4).coerceAtLeast(8)
        graphics.fill(x + 4, y - 11, x + 4 + width, y - 3, 0xff111111.toInt())
        border(graphics, x + 4, y - 11, width, 8, 0xff5b6270.toInt())
        graphics.drawString(font, priorityText, x + 6, y - 10, 0xffffffff.toInt())
    }

    /**
     * Sidebar content is laid out in logical y and shifted by sidebarScrolledY; anything
     * registered while activeClip is set carries the viewport clip. The content bottom returned by
     * the details renderer, plus 24 px, sets the scroll range used by the next frame.
     */
    private fun renderSidebar(graphics: GuiGraphics, panel: Rect, mouseX: Int, mouseY: Int) {
        graphics.fill(panel.x, panel.y, panel.x + panel.width, panel.y + panel.height, 0xff1a1a1a.toInt())
        graphics.fill(panel.x + panel.width - 1, panel.y, panel.x + panel.width, panel.y + panel.height, 0xff000000.toInt())
        val viewportTop = sidebarViewportTop()
        val viewportBottom = sidebarViewportBottom()
        val clip = Rect(0, viewportTop, panel.width, (viewportBottom - viewportTop).coerceAtLeast(1))
        graphics.enableScissor(0, viewportTop, panel.width, viewportBottom)
        activeClip = clip
        val sectionTop = sidebarDetailsTop()
        val detailsHeaderY = sidebarScrolledY(sectionTop)
        graphics.fill(0, detailsHeaderY, panel.width, height, 0xff202020.toInt())
        graphics.fill(0, detailsHeaderY, panel.width, detailsHeaderY + 1, 0xff000000.toInt())
        renderSidebarHeader(graphics, detailsHeaderY, smText("sidebar.details"))
        val detailsBottom = when (selectedKind) {
            // Details start 28 px below the section header.
            null -> renderMachineDetails(graphics, sectionTop + 28, mouseX, mouseY)
            SelectionKind.STATE -> renderStateDetails(graphics, selectedState(), sectionTop + 28, mouseX, mouseY)
            SelectionKind.TRANSITION -> renderTransitionDetails(graphics, selectedTransition(), sectionTop + 28, mouseX, mouseY)
        }
        activeClip = null
        graphics.disableScissor()
        updateSidebarScroll(detailsBottom + 24)
        renderSidebarScrollbar(graphics)
        renderSidebarResizeHandle(graphics, mouseX, mouseY)
    }

    /**
     * Integer rectangle whose contains() includes the right and bottom edges.
     */
    private data class Rect(val x: Int, val y: Int, val width: Int, val height: Int) {
        fun contains(mouseX: Double, mouseY: Double): Boolean = mouseX >= x && mouseX <= x + width &&
                mouseY >= y && mouseY <= y + height

        fun contains(mouseX: Int, mouseY: Int): Boolean = contains(mouseX.toDouble(), mouseY.toDouble())
    }

    private class NodeState(val state: JsonObject, val selected: Boolean)

    /**
     * A clickable area from the last render; a null clip means it is not limited to the sidebar
     * viewport.
     */
    private data class ButtonHit(val rect: Rect, val clip: Rect?, val action: () -> Unit)

    private data class FieldHit(val key: String, val rect: Rect, val clip: Rect?)

    /**
     * A wrapped display line: start and end are offsets into the field value, end exclusive;
     * explicitBreak marks a line ended by a newline, whose end is the newline's index.
     */
    private data class FieldVisualLine(val start: Int, val end: Int, val text: String, val explicitBreak: Boolean)

    /**
     * Screen corner of the node menu plus the world point under the right click.
     */
    private data class NodeMenu(val x: Int, val y: Int, val worldX: Double, val worldY: Double)

    /**
     * Node kinds the menu can create; they differ in id prefix, label and flag.
     */
    private enum class NewStateKind {
        STATE,
        CONDUIT,
        RESULT
    }

    private var graph = JsonObject()

    private var selectedTransitionId: String? = null

    private var selectedPaletteIndex: Int = 0

    private var cursor: Int = 0

    private var selectionAnchor: Int? = null

    private var dragCursor: Boolean = false

    private var normalStatus: String? = null

    private var copiedStateCount: Int = 0

    fun graphName(): String = smText("graph.name")

    /**
     * The menu is 112 px wide with 20 px rows, so three items give 68 px. Row hit areas are
     * registered with no clip, so they work over the canvas.
     */
    private fun renderNodeMenu(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val menu = nodeMenu ?: return
        val menuWidth = 112
        val rowHeight = 20
        val labels = nodeMenuItems()
        val menuHeight = labels.size * rowHeight + 8
        // Keep the menu on screen and to the right of the sidebar.
        val x = menu.x.coerceAtMost(width - menuWidth - 4).coerceAtLeast(sidebarWidth() + 4)
        val y = menu.y.coerceAtMost(height - menuHeight - 4).coerceAtLeast(30)
        graphics.fill(x, y, x + menuWidth, y + menuHeight, -266395873)
        border(graphics, x, y, menuWidth, menuHeight, -11908534)
        labels.forEachIndexed { index, (actionId, label) ->
            val rowY = y + 4 + index * rowHeight
            val hover = mouseX >= x + 4 && mouseX <= x + menuWidth - 4 && mouseY >= rowY && mouseY <= rowY + 18
            if (hover) {
                graphics.fill(x + 4, rowY, x + menuWidth - 4, rowY + 18, -12961222)
            }
            buttons.add(ButtonHit(Rect(x + 4, rowY, menuWidth - 8, 18), null) { createStateFromMenu(actionId) })
            graphics.drawString(font, label, x + 12, rowY + 6, -1644826, false)
            graphics.fill(x + 4, rowY + rowHeight - 1, x + menuWidth - 4, rowY + rowHeight, -13421773)
        }
    }

    private fun nodeMenuItems(): List<Pair<String, String>> {
        return listOf(
            "menu_add_animation_state" to smText("node.state"),
            "menu_add_animation_conduit" to smText("node.conduit"),
            "menu_add_animation_result" to smText("node.result")
        )
    }

    /**
     * Maps a menu action id to a node kind; an unknown id does nothing and leaves the menu open.
     */
    private fun createStateFromMenu(actionId: String) {
        val menu = nodeMenu ?: return
        val kind = when (actionId) {
            "menu_add_animation_state" -> NewStateKind.STATE
            "menu_add_animation_result" -> NewStateKind.RESULT
            "menu_add_animation_conduit" -> NewStateKind.CONDUIT
            else -> return
        }
        // The node is placed at the right click's world point, rounded to integers.
        createStateAt(menu.worldX.roundToInt(), menu.worldY.roundToInt(), kind)
        nodeMenu = null
    }

    /**
     * Machine settings section; returns the logical y just past its last control for the scroll
     * range.
     */
    private fun renderMachineDetails(graphics: GuiGraphics, startY: Int, mouseX: Int, mouseY: Int): Int {
        var y = startY
        drawSidebarString(graphics, smText("settings"), 8, y, -1512723)
        y += 18
        y = field(graphics, "machine:id", "ID", getFieldValue("machine:id"), y)
        y = field(graphics, "machine:max", smText("field.max_transitions"), getFieldValue("machine:max"), y)
        val allowConduit = if (machine.bool("allow_conduit_entry_states") == true) smText("value.yes") else smText("value.no")
        addButton(graphics, y, smText("button.allow_conduit", allowConduit), mouseX, mouseY) {
            machine.addProperty("allow_conduit_entry_states", machine.bool("allow_conduit_entry_states") != true)
            markDirty()
        }
        return y + 26
    }

    /**
     * State section. Each field takes 32 px and each button 24 px, with 26 px after the last;
     * returns that bottom y.
     */
    private fun renderStateDetails(graphics: GuiGraphics, state: JsonObject?, startY: Int, mouseX: Int, mouseY: Int): Int {
        if (state == null) {
            drawSidebarString(graphics, smText("empty.state"), 8, startY, -7366493)
            return startY + 18
        }
        var y = startY
        y = field(graphics, "state:display", smText("field.display_name"), getFieldValue("state:display"), y)
        drawFieldLabel(graphics, smText("field.type"), 8, y)
        renderReadonlyBox(graphics, 8, sidebarScrolledY(y + 11), sidebarContentWidth(), 18, stateTypeLabel(state))
        y += 32
        y = field(graphics, "state:id", "ID", getFieldValue("state:id"), y)
        // Conduit states skip the subgraph id, the open button and the pose fields.
        if (state.bool("is_conduit") != true) {
            drawFieldLabel(graphics, smText("field.animation_subgraph"), 8, y)
            val graphId = AnimationStateMachineAuthoring.statePoseGraph(state)
                ?: AnimationStateMachineAuthoring.buildStateGraphId(
                    parentGraphId,
                    machine.string("id") ?: "state_machine",
                    state.string("id") ?: "state"
                )
            renderReadonlyBox(graphics, 8, sidebarScrolledY(y + 11), sidebarContentWidth(), 18, graphId)
            y += 32
            addButton(graphics, y, smText("button.open_animation_subgraph"), mouseX, mouseY) {
                selectedStateId?.let { openStateGraph(it) }
            }
            y += 26
            y = field(graphics, "state:posePort", smText("field.output_port"), getFieldValue("state:posePort"), y)
            y = field(graphics, "state:playRate", smText("field.play_rate"), getFieldValue("state:playRate"), y)
            y = field(graphics, "state:tag", smText("field.animation_tag"), getFieldValue("state:tag"), y)
            y = field(graphics, "state:subMachine", smText("field.sub_machine"), getFieldValue("state:subMachine"), y)
        }
        addButton(graphics, y, smText("button.set_entry"), mouseX, mouseY) {
            selectedStateId?.let {
                AnimationStateMachineAuthoring.setEntryState(machine, it)
                markDirty()
            }
        }
        y += 24
        val conduit = if (state.bool("is_conduit") == true) smText("value.yes") else smText("value.no")
        addButton(graphics, y, smText("button.conduit", conduit), mouseX, mouseY) {
            toggleStateFlag("is_conduit")
        }
        y += 24
        val result = if (state.bool("is_result") == true) smText("value.yes") else smText("value.no")
        addButton(graphics, y, smText("button.result", result), mouseX, mouseY) {
            toggleStateFlag("is_result")
        }
        y += 24
        addButton(graphics, y, smText("button.copy_state"), mouseX, mouseY) {
            copySelectedState()
        }
        y += 24
        addButton(graphics, y, smText("button.paste_state"), mouseX, mouseY) {
            pasteCopiedStateAtCanvasCenter()
        }
        y += 24
        addButton(graphics, y, smText("button.delete_selected"), mouseX, mouseY) {
            deleteSelectedState()
        }
        return y + 26
    }

    /**
     * Transition section; from and to ids are read-only, and the wait time field appears only in
     * wait_play_time mode.
     */
    private fun renderTransitionDetails(graphics: GuiGraphics, transition: JsonObject?, startY: Int, mouseX: Int, mouseY: Int): Int {
        if (transition == null) {
            drawSidebarString(graphics, smText("empty.transition"), 8, startY, -7366493)
            return startY + 18
        }
        var y = startY
        y = field(graphics, "transition:rule", smText("field.condition"), getFieldValue("transition:rule"), y)
        y = field(graphics, "transition:priority", smText("field.priority"), getFieldValue("transition:priority"), y)
        addButton(graphics, y, smText("button.switch_mode", transitionSwitchModeLabel(transitionSwitchMode(transition))), mouseX, mouseY) {
            cycleTransitionSwitchMode()
        }
        y += 24
        if (transitionSwitchMode(transition) == "wait_play_time") {
            y = field(graphics, "transition:switchAtTime", smText("field.wait_time"), getFieldValue("transition:switchAtTime"), y)
        }
        drawFieldLabel(graphics, smText("field.from_state"), 8, y)
        renderReadonlyBox(graphics, 8, sidebarScrolledY(y + 11), sidebarContentWidth(), 18, transition.string("from_state_id") ?: "")
        y += 32
        drawFieldLabel(graphics, smText("field.to_state"), 8, y)
        renderReadonlyBox(graphics, 8, sidebarScrolledY(y + 11), sidebarContentWidth(), 18, transition.string("to_state_id") ?: "")
        y += 32
        y = field(graphics, "transition:id", "ID", getFieldValue("transition:id"), y)
        y = field(graphics, "transition:alphaParam", smText("field.alpha_param"), getFieldValue("transition:alphaParam"), y)
        y = field(graphics, "transition:profile", smText("field.blend_profile"), getFieldValue("transition:profile"), y)
        y = field(graphics, "transition:poseGraph", smText("field.custom_pose_graph"), getFieldValue("transition:poseGraph"), y)
        addButton(graphics, y, smText("button.blend", transition.string("blend_mode") ?: "linear"), mouseX, mouseY) {
            cycleTransitionValue("blend_mode", listOf("linear", "cubic_in_out", "ease_in_out"))
        }
        y += 24
        addButton(graphics, y, smText("button.logic", transition.string("logic_type") ?: "standard"), mouseX, mouseY) {
            cycleTransitionValue("logic_type", listOf("standard", "custom_alpha", "custom_pose"))
        }
        y += 24
        addButton(graphics, y, smText("button.delete_selected"), mouseX, mouseY) {
            deleteSelectedTransition()
        }
        return y + 26
    }

    /**
     * A 22 px header band with a 1 px bottom line across the sidebar width.
     */
    private fun renderSidebarHeader(graphics: GuiGraphics, y: Int, label: String) {
        graphics.fill(0, y, sidebarWidth(), y + 22, -14671840)
        graphics.fill(0, y + 21, sidebarWidth(), y + 22, -13421773)
        graphics.drawString(font, fitText(label, (sidebarWidth() - 16).coerceAtLeast(1)), 8, y + 7, -1512723, false)
    }

    /**
     * Buttons scrolled out of the visible rows are neither drawn nor registered, so they cannot be
     * clicked.
     */
    private fun addButton(graphics: GuiGraphics, logicalY: Int, label: String, mouseX: Int, mouseY: Int, action: () -> Unit) {
        val y = sidebarScrolledY(logicalY)
        if (!sidebarScreenRowVisible(y, 20)) return
        drawButton(graphics, Rect(8, y, sidebarContentWidth(), 20), label, mouseX, mouseY) { action() }
    }

    /**
     * Draws a 32 px block: label, then an 18 px box 11 px below it. The transition rule goes to
     * multilineField instead. Returns the next logical y even when the block is hidden, so the
     * layout stays fixed while scrolling.
     */
    private fun field(graphics: GuiGraphics, key: String, label: String, value: String, logicalY: Int): Int {
        if (key == "transition:rule") {
            return multilineField(graphics, key, label, value, logicalY)
        }
        val y = sidebarScrolledY(logicalY)
        if (sidebarScreenRowVisible(y, 32)) {
            graphics.drawString(font, label, 8, y, -3616552, false)
            val rect = Rect(8, y + 11, sidebarContentWidth(), 18)
            graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, -15066598)
            border(graphics, rect.x, rect.y, rect.width, rect.height, if (focusedField == key) -14249 else -13421773)
            drawSingleLineFieldValue(graphics, key, rect, value)
            drawFieldCursor(graphics, key, rect, value)
            fields.add(FieldHit(key, rect, activeClip))
        }
        return logicalY + 32
    }

    /**
     * The rule box grows with its wrapped lines, 8 px plus 11 per visible line: 3 lines give 41 px
     * and a 58 px block with label and gap. Text wraps at the box width less 8 px, which
     * setMultilineFieldCursorFromMouse and moveMultilineFieldCursorLine must match.
     */
    private fun multilineField(graphics: GuiGraphics, key: String, label: String, value: String, logicalY: Int): Int {
        val rectWidth = sidebarContentWidth()
        val textWidth = (rectWidth - 8).coerceAtLeast(12)
        val lines = fieldVisualLines(value, textWidth)
        // The box shows between 2 and 5 lines; longer text scrolls.
        val visibleLines = lines.size.coerceAtLeast(2).coerceAtMost(5)
        val fieldHeight = 8 + visibleLines * 11
        val blockHeight = 11 + fieldHeight + 6
        val y = sidebarScrolledY(logicalY)
        if (sidebarScreenRowVisible(y, blockHeight)) {
            graphics.drawString(font, label, 8, y, -3616552, false)
            val rect = Rect(8, y + 11, rectWidth, fieldHeight)
            graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, -15066598)
            border(graphics, rect.x, rect.y, rect.width, rect.height, if (focusedField == key) -14249 else -13421773)
            // Adjusts and stores the line scroll so the cursor's line is visible before anything
            // is drawn.
            val scroll = ensureFieldCursorVisible(key, lines, visibleLines)
            graphics.enableScissor(rect.x + 1, rect.y + 1, rect.x + rect.width - 1, rect.y + rect.height - 1)
            drawMultilineFieldSelection(graphics, key, rect, value, lines, visibleLines, scroll)
            for (row in 0 until visibleLines) {
                val line = lines.getOrNull(scroll + row) ?: break
                // Empty lines draw a space.
                val text = line.text.ifEmpty { " " }
                graphics.drawString(font, fitText(text, textWidth), rect.x + 4, rect.y + 4 + row * 11, -1, false)
            }
            graphics.disableScissor()
            drawMultilineFieldCursor(graphics, key, rect, value, lines, visibleLines, scroll)
            fields.add(FieldHit(key, rect, activeClip))
        }
        return logicalY + blockHeight
    }

    // Splits the value into display lines at newlines and wherever the text would exceed maxWidth.
    private fun fieldVisualLines(value: String, maxWidth: Int): List<FieldVisualLine> {
        // Empty text still yields one empty line, so the cursor has a row.
        if (value.isEmpty()) {
            return listOf(FieldVisualLine(0, 0, "", false))
        }
        val lines = mutableListOf<FieldVisualLine>()
        val builder = StringBuilder()
        var lineStart = 0
        var lineWidth = 0
        var index = 0
        // Wraps before the character that would overflow but never leaves a line empty, so a
        // character wider than maxWidth still gets a line. E.g. "ab\ncd" gives (0, 2, "ab", break)
        // and (3, 5, "cd"); a trailing newline adds a final empty line at the text end.
        while (index < value.length) {
            val char = value[index]
            if (char == '\n') {
                lines.add(FieldVisualLine(lineStart, index, builder.toString(), true))
                builder.clear()
                lineWidth = 0
                index++
                lineStart = index
                continue
            }
            val charWidth = font.width(char.toString())
            if (builder.isNotEmpty() && lineWidth + charWidth > maxWidth) {
                lines.add(FieldVisualLine(lineStart, index, builder.toString(), false))
                builder.clear()
                lineWidth = 0
                lineStart = index
                continue
            }
            builder.append(char)
            lineWidth += charWidth
            index++
        }
        lines.add(FieldVisualLine(lineStart, value.length, builder.toString(), false))
        return lines
    }

    private fun ensureFieldCursorVisible(key: String, lines: List<FieldVisualLine>, visibleLines: Int): Int {
        val maxScroll = (lines.size - visibleLines).coerceAtLeast(0)
        var scroll = (fieldLineScrolls[key] ?: 0).coerceIn(0, maxScroll)
        val cursorLine = visualLineIndexForCursor(lines, fieldCursor(key))
        if (cursorLine < scroll) {
            scroll = cursorLine
        } else if (cursorLine >= scroll + visibleLines) {
            scroll = cursorLine - visibleLines + 1
        }
        scroll = scroll.coerceIn(0, maxScroll)
        fieldLineScrolls[key] = scroll
        return scroll
    }

    /**
     * Copies only with a state selection; selectedState() alone would also return the source state
     * while a transition is selected.
     */
    internal fun copySelectedState() {
        val state = selectedState()
        if (state == null || selectedKind != SelectionKind.STATE) {
            showMessage(smText("error.select_state"))
            return
        }
        // Deep copy, so later edits to the state do not change what gets pasted.
        copiedState = state.deepCopy()
        showMessage(smText("status.state_copied"))
    }

    /**
     * Each paste is offset by 14 units per paste since the last copy; the third paste sits 42
     * units right of and below the source.
     */
    fun pasteCopiedStateAtCanvasCenter() {
        val source = copiedState
        if (source == null) {
            showMessage(smText("status.no_copied_state"))
            return
        }
        copiedStateCount++
        val copyIndex = copiedStateCount
        val offset = 14.0 * copyIndex
        // Uses the copied object's numeric x and y, with 0 and 104 when missing.
        pasteCopiedState((source.num("x", 0.0) + offset).roundToInt(), (source.num("y", 104.0) + offset).roundToInt())
        selectedTransitionId = null
    }

    /**
     * Records the state's pose graph as deleted before removing the state; deleteState returns the
     * id to select next, or null.
     */
    internal fun deleteSelectedState() {
        val id = selectedStateId ?: return
        recordDeletedGraphRef(stateById(id)?.let { AnimationStateMachineAuthoring.statePoseGraph(it) })
        selectedStateId = AnimationStateMachineAuthoring.deleteState(machine, id)
        selectedKind = if (selectedStateId != null) SelectionKind.STATE else null
        // Deleting the last state creates a plain state at (180, 120), which also becomes the
        // entry and the selection.
        if (states().size() == 0) {
            createStateAt(180, 120)
        }
        selectedTransitionIndex = -1
        clearDrafts()
        markDirty()
    }

    /**
     * Does nothing unless the index is valid. Afterwards the same index stays selected, clamped:
     * with 3 transitions, deleting index 2 selects the new index 1; with none left, selection
     * falls back to the state or to nothing.
     */
    internal fun deleteSelectedTransition() {
        if (selectedTransitionIndex !in 0 until transitions().size()) {
            return
        }
        transitions().remove(selectedTransitionIndex)
        if (transitions().size() == 0) {
            selectedTransitionIndex = -1
            selectedKind = if (selectedStateId != null) SelectionKind.STATE else null
        } else {
            selectedTransitionIndex = selectedTransitionIndex.coerceIn(0, transitions().size() - 1)
        }
        clearDrafts()
        markDirty()
    }

    /**
     * Conduit and result are exclusive: turning either on removes the other. Turning a flag off
     * writes false rather than removing the key.
     */
    private fun toggleStateFlag(name: String) {
        val state = selectedState() ?: return
        val next = state.bool(name) != true
        state.addProperty(name, next)
        if (next && name == "is_conduit") {
            state.remove("is_result")
        }
        if (next && name == "is_result") {
            state.remove("is_conduit")
        }
        markDirty()
    }

    /**
     * Advances to the next value and wraps. A missing key counts as the first value and an unknown
     * value as index 0, so both move to the second entry.
     */
    private fun cycleTransitionValue(name: String, values: List<String>) {
        val transition = selectedTransition() ?: return
        val current = transition.string(name) ?: values[0]
        val nextIndex = (values.indexOf(current).coerceAtLeast(0) + 1) % values.size
        transition.addProperty(name, values[nextIndex])
        markDirty()
    }

    // MachineWaitPlayTime, machineParamEquals, machineParamBelow, machineParamAbove.
    private fun transitionSwitchMode(transition: JsonObject?): String {
        // A null transition reads as custom_code.
        if (transition == null) return "custom_code"
        // Trims spaces and control characters. A missing or empty trigger counts as
        // wait_play_time; the three parameter templates must match exactly, spacing included, or
        // the mode is custom_code.
        val code = transition.string("trigger_code")?.trim { it <= ' ' }.orEmpty()
        return when {
            code.isEmpty() || code == "machine:stateTimeAtLeast" || code == "machine:animationWaitTimeReached" -> "wait_play_time"
            code ==
                "machine:paramEquals(${'$'}inputs.param_value, ${'$'}inputs.param_equals_value)" -> "variable_equals"
            code ==
                "machine:paramBelow(${'$'}inputs.param_value, ${'$'}inputs.param_threshold)" -> "variable_below"
            code ==
                "machine:paramAbove(${'$'}inputs.param_value, ${'$'}inputs.param_threshold)" -> "variable_above"
            else -> "custom_code"
        }
    }

    /**
     * Steps through the mode list and writes the matching trigger_code. E.g. after variable_above
     * comes custom_code, so it goes to wait_play_time; from custom_code it also goes to
     * wait_play_time.
     */
    private fun cycleTransitionSwitchMode() {
        val transition = selectedTransition() ?: return
        val modes = listOf("wait_play_time", "variable_equals", "variable_below", "variable_above", "custom_code")
        val nextIndex = ((modes.indexOf(transitionSwitchMode(transition)).coerceAtLeast(0) + 1) % modes.size).let { if (modes[it] == "custom_code") 0 else it }
        // The "custom_code" choice would write nothing, so the cycle wraps past it to wait_play_time.
        when (modes[nextIndex]) {
            "wait_play_time" -> transition.addProperty("trigger_code", AnimationStateMachineAuthoring.STATE_TIME_AT_LEAST_TEMPLATE)
            "variable_equals" -> {
                transition.addProperty("trigger_code", "machine:paramEquals(${'$'}inputs.param_value, ${'$'}inputs.param_equals_value)")
                // trigger_inputs is created empty when missing; existing inputs are kept.
                if (!transition.has("trigger_inputs")) {
                    transition.add("trigger_inputs", JsonObject())
                }
            }

            "variable_below" -> {
                transition.addProperty("trigger_code", "machine:paramBelow(${'$'}inputs.param_value, ${'$'}inputs.param_threshold)")
                if (!transition.has("trigger_inputs")) {
                    transition.add("trigger_inputs", JsonObject())
                }
            }

            "variable_above" -> {
                transition.addProperty("trigger_code", "machine:paramAbove(${'$'}inputs.param_value, ${'$'}inputs.param_threshold)")
                if (!transition.has("trigger_inputs")) {
                    transition.add("trigger_inputs", JsonObject())
                }
            }

            else -> Unit
        }
        // The mode is read back from the written code, and switch_at_time is dropped unless it
        // still reads as wait_play_time.
        if (transitionSwitchMode(transition) != "wait_play_time") {
            transition.remove("switch_at_time")
        }
        markDirty()
    }

    /**
     * Clamps the stored width on every call, so a narrower screen permanently narrows the sidebar.
     */
    private fun sidebarWidth(): Int {
        sidebarWidthPx = sidebarWidthPx.coerceIn(MIN_SIDEBAR_W, maxSidebarWidth())
        return sidebarWidthPx
    }

    /**
     * Leaves 8 px on the left and 13 px on the right for the scrollbar.
     */
    private fun sidebarContentWidth(): Int {
        return (sidebarWidth() - 8 - 13).coerceAtLeast(1)
    }

    /**
     * Turns a logical sidebar y into a screen y: 34 px down, then up by the scroll.
     */
    private fun sidebarScrolledY(logicalY: Int): Int {
        return 34 + logicalY - sidebarScroll.roundToInt()
    }

    /**
     * A row counts as visible when it reaches below y 22 and starts no lower than the scaled
     * window height less 52.
     */
    private fun sidebarScreenRowVisible(y: Int, h: Int): Boolean {
        return (y + h) >= 22 && y <= (mc.window.guiScaledHeight - 52)
    }

    /**
     * Every edit passes through here: refreshes the machine's derived metadata and clears
     * normalStatus.
     */
    private fun markDirty() {
        dirty = true
        AnimationStateMachineAuthoring.refreshMachineMetadata(machine)
        normalStatus = null
    }

    /**
     * Flattens newlines and tabs to spaces, then drops trailing characters until the rest plus
     * "..." fits. It may return just "..." when nothing fits, and it measures the text once per
     * removed character.
     */
    fun fitText(raw: String?, maxWidth: Int): String {
        val text = displayEditableText(raw)
        if (font.width(text) <= maxWidth) return text
        var output = text
        while (output.isNotEmpty() && font.width("$output...") > maxWidth) {
            output = output.substring(0, output.length - 1)
        }
        return "$output..."
    }

    private fun displayEditableText(value: String?): String {
        return (value ?: "").replace('\r', ' ').replace('\n', ' ').replace('\t', ' ')
    }

    /**
     * The stored cursor is clamped to the current text length; with none stored the cursor sits at
     * the end.
     */
    private fun fieldCursor(key: String): Int = fieldCursors[key]?.coerceIn(0, getFieldValue(key).length) ?: getFieldValue(key).length

    private fun formatState(value: Double): String? {
        return "%.3f".format(value)
    }

    /**
     * One-pixel outline drawn inside the w by h box.
     */
    private fun border(graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
        graphics.fill(x, y, x + w, y + 1, color)
        graphics.fill(x, y + h - 1, x + w, y + h, color)
        graphics.fill(x, y, x + 1, y + h, color)
        graphics.fill(x + w - 1, y, x + w, y + h, color)
    }

    /**
     * Missing values, objects, arrays and JsonNull give null rather than throwing.
     */
    private fun JsonObject.string(name: String): String? = this.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.bool(name: String): Boolean? = AnimationStateMachineAuthoring.getAsBooleanOrNull(this, name)

    private fun visualLineIndexForCursor(lines: List<FieldVisualLine>, cursor: Int): Int {
        if (lines.isEmpty()) return 0
        val safeCursor = cursor.coerceAtLeast(0)
        lines.forEachIndexed { index, line ->
            if (line.start == line.end) {
                if (safeCursor == line.start) return index
                return@forEachIndexed
            }
            if (safeCursor >= line.start && safeCursor < line.end) return index
            if (line.explicitBreak && safeCursor == line.end) return index
        }
        return lines.lastIndex
    }

    /**
     * The label is trimmed to the sidebar width less x and 8 px.
     */
    private fun drawFieldLabel(graphics: GuiGraphics, label: String, x: Int, logicalY: Int) {
        val y = sidebarScrolledY(logicalY)
        if (sidebarScreenRowVisible(y, font.lineHeight)) {
            graphics.drawString(font, fitText(label, (sidebarWidth() - x - 8).coerceAtLeast(1)), x, y, -3616552, false)
        }
    }

    /**
     * Read-only value box; blank text shows "-".
     */
    private fun renderReadonlyBox(graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, text: String) {
        if (!sidebarScreenRowVisible(y, h)) return
        graphics.fill(x, y, x + w, y + h, -15066598)
        border(graphics, x, y, w, h, -12761520)
        graphics.drawString(font, fitText(text.ifBlank { "-" }, w - 8), x + 4, y + 5, -4669238, false)
    }

    private fun renderFieldSuggestionPopup(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (fieldSuggestionHiddenUntilEdit) return
        fieldSuggestionPopup.render(graphics, mouseX, mouseY)
    }

    /**
     * Candidates per field: parameters for alphaParam, rule completions for the rule, blend
     * profile ids for profile, none for other keys. A blank query keeps source order; otherwise
     * unmatched entries are dropped and the rest sorted by rank, then shorter value, then original
     * index. Duplicate values are removed and at most 64 kept.
     */
    private fun fieldSuggestions(fieldKey: String): List<FieldSuggestion> {
        val value = getFieldValue(fieldKey)
        // Rule completion only looks at the text before the cursor.
        val lookupValue = if (fieldKey == "transition:rule") {
            value.substring(0, fieldCursor(fieldKey).coerceIn(0, value.length))
        } else {
            value.trim()
        }
        val query = suggestionQuery(fieldKey, lookupValue).lowercase(Locale.ROOT)
        val all = when (fieldKey) {
            "transition:alphaParam" -> parameterSuggestions(true)
            "transition:rule" -> transitionRuleSuggestions(lookupValue)
            "transition:profile" -> blendProfileSuggestions()
            else -> emptyList()
        }
        val ranked = if (query.isBlank()) {
            all
        } else {
            all
                .mapIndexed { index, suggestion -> IndexedFieldSuggestion(suggestion, index, suggestionMatchRank(suggestion, query)) }
                .filter { it.rank != Int.MAX_VALUE }
                .sortedWith(
                    compareBy<IndexedFieldSuggestion> { it.rank }
                        .thenBy { it.suggestion.value.length }
                        .thenBy { it.index },
                )
                .map { it.suggestion }
        }
        return ranked.distinctBy { it.value }.take(FIELD_SUGGESTION_MAX_CANDIDATES)
    }

    /**
     * Nothing is offered right after a comparison operator. always and never appear only when
     * nothing precedes the token; then come a time_remaining snippet and the parameters.
     */
    private fun transitionRuleSuggestions(value: String): List<FieldSuggestion> {
        val context = transitionRuleCompletion(value)
        if (!context.allowParameterSuggestion) return emptyList()
        val suggestions = mutableListOf<FieldSuggestion>()
        if (context.atExpressionStart) {
            suggestions += FieldSuggestion("always", smText("suggestion.builtin"), smText("suggestion.always"))
            suggestions += FieldSuggestion("never", smText("suggestion.builtin"), smText("suggestion.never"))
        }
        suggestions += FieldSuggestion("time_remaining <= 0.2", smText("suggestion.time"), smText("suggestion.time_remaining"))
        suggestions += parameterSuggestions(true)
        return suggestions
    }

    /**
     * raw false would prefix names with "$"; both calls here pass true. Graph parameters from the
     * session config come first, so on a name clash their entry wins over the standard one. The
     * result is sorted by group, then value.
     */
    private fun parameterSuggestions(raw: Boolean): List<FieldSuggestion> {
        val prefix = if (raw) "" else "\$"
        val graphSuggestions = animationGraphConfig()
            ?.get("parameters")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.entrySet()
            ?.map { (key, value) ->
                val definition = value.asJsonObjectOrNull()
                FieldSuggestion(
                    prefix + key,
                    AnimationGraphParameterCatalog.categoryPath(key),
                    AnimationGraphParameterCatalog.localizedDescription(key, definition),
                )
            }
            .orEmpty()
        val standardSuggestions = AnimationGraphInputParameters.STANDARD_PARAMETERS.map {
            FieldSuggestion(
                prefix + it.name,
                AnimationGraphParameterCatalog.categoryPath(it.name),
                AnimationGraphParameterCatalog.localizedStandardDescription(it),
            )
        }
        return (graphSuggestions + standardSuggestions)
            .distinctBy { it.value.removePrefix("\$") }
            .sortedWith(compareBy<FieldSuggestion> { it.group }.thenBy { it.value })
    }

    /**
     * Ids of object entries in the config's blend_profiles array, with blank ids skipped; empty
     * without a session.
     */
    private fun blendProfileSuggestions(): List<FieldSuggestion> =
        animationGraphConfig()
            ?.get("blend_profiles")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.mapNotNull { it.asJsonObjectOrNull()?.string("id") }
            ?.filter { it.isNotBlank() }
            ?.map { FieldSuggestion(it, smText("suggestion.blend_profile"), smText("suggestion.blend_profile_hint")) }
            .orEmpty()

    /**
     * Null when no editor session exists for this blueprint, which empties parameter and profile
     * suggestions.
     */
    private fun animationGraphConfig(): JsonObject? =
        AnimationGraphBlueprintEditorSession.get(blueprintName)?.config

    /**
     * The rule field queries only the token being typed; both cases drop a leading "$".
     */
    private fun suggestionQuery(fieldKey: String, value: String): String =
        if (fieldKey == "transition:rule") {
            transitionRuleCompletion(value).query.removePrefix("\$")
        } else {
            value.removePrefix("\$")
        }

    /**
     * Lower rank is a better match: 0 exact name, 1 name prefix, 2 name substring, 3 group, 4
     * description, Int.MAX_VALUE none. The name is the value up to its first space, so
     * "time_remaining <= 0.2" ranks 1 for the query "time".
     */
    private fun suggestionMatchRank(suggestion: FieldSuggestion, query: String): Int {
        val value = suggestion.value.lowercase(Locale.ROOT)
        val bareValue = value.substringBefore(" ")
        val bareWithoutPrefix = bareValue.removePrefix("\$")
        val normalizedQuery = query.removePrefix("\$")
        val group = suggestion.group.lowercase(Locale.ROOT)
        val description = suggestion.description.lowercase(Locale.ROOT)
        return when {
            bareWithoutPrefix == normalizedQuery -> 0
            bareWithoutPrefix.startsWith(normalizedQuery) -> 1
            value.removePrefix("\$").contains(normalizedQuery) -> 2
            group.contains(normalizedQuery) -> 3
            description.contains(normalizedQuery) -> 4
            else -> Int.MAX_VALUE
        }
    }

    /**
     * While hidden, the popup takes no clicks, so they fall through to the rest of the screen.
     */
    private fun acceptFieldSuggestionAt(mouseX: Double, mouseY: Double): Boolean {
        if (fieldSuggestionHiddenUntilEdit) return false
        return fieldSuggestionPopup.acceptAt(mouseX, mouseY)
    }

    private fun scrollFieldSuggestions(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        if (fieldSuggestionHiddenUntilEdit) return false
        return fieldSuggestionPopup.scroll(mouseX, mouseY, scrollY)
    }

    /**
     * When shown, the popup handles its keys before the field does.
     */
    private fun handleFieldSuggestionKey(keyCode: Int): Boolean {
        if (fieldSuggestionHiddenUntilEdit) return false
        if (fieldSuggestionPopup.handleKey(keyCode)) return true
        // 256 is the escape key: drop the field focus.
        if (keyCode == 256) {
            focusedField = null
            return true
        }
        return false
    }

    /**
     * Anchors to the focused field's rectangle from the last render; if that field was not drawn,
     * for instance because it is scrolled out of view, there is no anchor and the popup hides.
     */
    internal fun fieldSuggestionAnchor(): DirectorySuggestionPopup.Anchor? {
        val key = focusedField ?: return null
        val rect = fields.firstOrNull { it.key == key }?.rect ?: return null
        return DirectorySuggestionPopup.Anchor(rect.x, rect.y, rect.width, rect.height)
    }

    /**
     * Returns true while the query is non-blank. The popup takes this as showDetails, so typing
     * gives grouped rows with headers and descriptions, while an empty query gives flat "group |
     * title" rows.
     */
    internal fun fieldSuggestionFlatRows(): Boolean {
        val key = focusedField ?: return false
        val value = getFieldValue(key)
        val lookupValue = if (key == "transition:rule") {
            value.substring(0, fieldCursor(key).coerceIn(0, value.length))
        } else {
            value.trim()
        }
        return suggestionQuery(key, lookupValue).isNotBlank()
    }

    /**
     * In rule text the suggestion is spliced over the token at the cursor; other fields are
     * replaced whole with the cursor at the end. Focus stays, and the popup hides until the next
     * revealing edit.
     */
    internal fun acceptFieldSuggestionValue(suggestion: FieldSuggestion) {
        val key = focusedField ?: return
        val (nextValue, nextCursor) = if (key == "transition:rule") {
            insertTransitionRuleSuggestion(getFieldValue(key), suggestion.value, fieldCursor(key))
        } else {
            suggestion.value to suggestion.value.length
        }
        setFieldValue(key, nextValue)
        setFieldCursor(key, nextCursor)
        focusedField = key
        fieldSuggestionHiddenUntilEdit = true
        resetFieldSuggestionSelection()
    }

    /**
     * In the rule field only identifier characters reveal the popup; spaces and operators leave it
     * as it was. In other fields any character reveals it.
     */
    private fun shouldRevealFieldSuggestionsAfterType(key: String, typedCharacter: Char): Boolean =
        if (key == "transition:rule") typedCharacter.isLetterOrDigit() || typedCharacter == '_' || typedCharacter == '$' else true

    /**
     * Finds the token being typed after the last &&, ||, ( or !. After a comparison operator
     * nothing is suggested. E.g. "speed > 1 && gr" gives token "gr" at 13, not at expression
     * start; "speed > 1" gives no suggestions.
     */
    private fun transitionRuleCompletion(value: String): TransitionRuleCompletion {
        val expressionStart = lastLogicalRuleBoundary(value)
        val comparisonBoundary = lastComparisonBoundary(value, expressionStart)
        if (comparisonBoundary >= expressionStart) {
            return TransitionRuleCompletion("", false, false, value.length)
        }
        val tokenStart = skipSpaces(value, expressionStart)
        val token = value.substring(tokenStart).trim()
        return TransitionRuleCompletion(token, true, value.substring(0, tokenStart).isBlank(), tokenStart)
    }

    /**
     * Replaces from the token's start to the end of the token characters at the cursor. E.g. "x &&
     * grab" with the cursor after "gr" and insert "ground" gives "x && ground" with the cursor at
     * 11.
     */
    private fun insertTransitionRuleSuggestion(value: String, insert: String, cursor: Int): Pair<String, Int> {
        val safeCursor = cursor.coerceIn(0, value.length)
        val context = transitionRuleCompletion(value.substring(0, safeCursor))
        val tokenStart = context.tokenStart.coerceIn(0, value.length)
        val tokenEnd = transitionRuleTokenEnd(value, safeCursor)
        val nextValue = value.substring(0, tokenStart) + insert + value.substring(tokenEnd)
        return nextValue to (value.substring(0, tokenStart) + insert).length
    }

    private fun transitionRuleTokenEnd(value: String, cursor: Int): Int {
        var index = cursor.coerceIn(0, value.length)
        while (index < value.length && isTransitionRuleTokenChar(value[index])) index++
        return index
    }

    /**
     * Characters counted as part of a token, so namespaced ids, "$" names and paths are replaced
     * whole.
     */
    private fun isTransitionRuleTokenChar(ch: Char): Boolean =
        ch.isLetterOrDigit() || ch == '_' || ch == '.' || ch == ':' || ch == '$' || ch == '/' || ch == '-'

    // Index just past the last "&&", "||", "(" or unary "!" in the rule.
    private fun lastLogicalRuleBoundary(value: String): Int {
        var boundary = 0
        var index = 0
        while (index < value.length) {
            when {
                value.startsWith("&&", index) || value.startsWith("||", index) -> {
                    boundary = index + 2
                    index += 2
                }
                // A "!" followed by "=" is skipped here, leaving "!=" to the comparison scan.
                value[index] == '(' || (value[index] == '!' && !value.startsWith("!=", index)) -> {
                    boundary = index + 1
                    index++
                }
                else -> index++
            }
        }
        return boundary
    }

    // Index just past the last comparison operator at or after start, or -1 if there is none.
    private fun lastComparisonBoundary(value: String, start: Int): Int {
        var boundary = -1
        var index = start.coerceAtLeast(0)
        while (index < value.length) {
            val two = if (index + 1 < value.length) value.substring(index, index + 2) else ""
            when {
                // Two-character operators are tested first, so ">=" counts once; e.g. "a >= 2"
                // gives 4.
                two in setOf(">=", "<=", "==", "!=") -> {
                    boundary = index + 2
                    index += 2
                }
                value[index] == '>' || value[index] == '<' -> {
                    boundary = index + 1
                    index++
                }
                else -> index++
            }
        }
        return boundary
    }

    private fun skipSpaces(value: String, start: Int): Int {
        var index = start.coerceIn(0, value.length)
        while (index < value.length && value[index].isWhitespace()) index++
        return index
    }

    /**
     * Moves the popup's highlight and scroll back to the top.
     */
    private fun resetFieldSuggestionSelection() {
        fieldSuggestionPopup.reset()
    }

    /**
     * A selection only shows in the focused field.
     */
    private fun fieldSelectionRange(key: String): Pair<Int, Int>? {
        return if (focusedField == key) TextFieldEdit.range(fieldSelections[key], getFieldValue(key).length) else null
    }

    private fun clearFieldSelection(key: String) {
        fieldSelections.remove(key)
    }

    /**
     * Selects everything and puts the cursor at the end.
     */
    private fun selectAllFieldText(key: String) {
        val length = getFieldValue(key).length
        fieldSelections[key] = 0 to length
        fieldCursors[key] = length
    }

    /**
     * An empty selection leaves the clipboard alone.
     */
    private fun copyFieldSelection(key: String) {
        val selected = TextFieldEdit.selectedText(getFieldValue(key), fieldSelections[key])
        if (selected.isNotEmpty()) mc.keyboardHandler.setClipboard(selected)
    }

    /**
     * Copies, then inserts an empty string over the selection; with nothing selected the text is
     * unchanged and nothing is written.
     */
    private fun cutFieldSelection(key: String) {
        copyFieldSelection(key)
        val value = getFieldValue(key)
        val edit = TextFieldEdit.insert(value, fieldCursor(key), fieldSelections[key], "")
        if (edit.value == value) return
        setFieldValue(key, edit.value)
        fieldCursors[key] = edit.cursor
        clearFieldSelection(key)
    }

    private fun setFieldCursor(key: String, index: Int) {
        fieldCursors[key] = index.coerceIn(0, getFieldValue(key).length)
        clearFieldSelection(key)
    }

    /**
     * Single-line fields map the click through the horizontal scroll, less the 4 px text padding;
     * the rule field goes through its wrapped lines.
     */
    private fun setFieldCursorFromMouse(key: String, rect: Rect, mouseX: Double, mouseY: Double) {
        clearFieldSelection(key)
        if (key == "transition:rule") {
            setMultilineFieldCursorFromMouse(key, rect, mouseX, mouseY)
            return
        }
        val value = getFieldValue(key)
        val scroll = fieldHorizontalScrolls[key] ?: 0
        val localX = mouseX.roundToInt() - rect.x - 4
        fieldCursors[key] = SingleLineFieldViewport.cursorFromMouse(font, value, scroll, localX)
    }

    /**
     * Rebuilds the wrapped lines at the box width less 8, picks the row from 11 px steps below the
     * 4 px padding, then the first offset whose prefix is wider than the click. E.g. a 41 px box
     * has 3 rows.
     */
    private fun setMultilineFieldCursorFromMouse(key: String, rect: Rect, mouseX: Double, mouseY: Double) {
        val value = getFieldValue(key)
        val maxWidth = (rect.width - 8).coerceAtLeast(12)
        val lines = fieldVisualLines(value, maxWidth)
        val visibleLines = ((rect.height - 8) / 11).coerceAtLeast(1).coerceAtMost(5)
        val scroll = (fieldLineScrolls[key] ?: 0).coerceIn(0, (lines.size - visibleLines).coerceAtLeast(0))
        val row = ((mouseY.roundToInt() - rect.y - 4) / 11).coerceIn(0, visibleLines - 1)
        val line = lines.getOrElse((scroll + row).coerceIn(0, lines.lastIndex)) { lines.last() }
        var relative = (mouseX.roundToInt() - rect.x - 4).coerceAtLeast(0)
        var index = line.start
        while (index < line.end) {
            if (font.width(value.substring(line.start, index + 1)) > relative) break
            index++
        }
        fieldCursors[key] = index.coerceIn(0, value.length)
    }

    private fun moveFieldCursor(key: String, delta: Int) {
        setFieldCursor(key, fieldCursor(key) + delta)
    }

    /**
     * Only the rule field is multiline. Keeps the cursor's pixel x when changing lines and reports
     * the key handled even at the first or last line.
     */
    private fun moveMultilineFieldCursorLine(key: String, delta: Int): Boolean {
        if (key != "transition:rule") return false
        val value = getFieldValue(key)
        val maxWidth = (sidebarContentWidth() - 8).coerceAtLeast(12)
        val lines = fieldVisualLines(value, maxWidth)
        if (lines.isEmpty()) return true
        val cursor = fieldCursor(key)
        val lineIndex = visualLineIndexForCursor(lines, cursor)
        val nextLineIndex = (lineIndex + delta).coerceIn(0, lines.lastIndex)
        if (nextLineIndex == lineIndex) return true
        val currentLine = lines[lineIndex]
        val localX = multilineCursorLocalX(value, currentLine, cursor)
        setFieldCursor(key, multilineCursorIndexForX(value, lines[nextLineIndex], localX))
        return true
    }

    private fun multilineCursorLocalX(value: String, line: FieldVisualLine, cursor: Int): Int {
        val safeCursor = cursor.coerceIn(line.start, line.end)
        return font.width(value.substring(line.start, safeCursor))
    }

    private fun multilineCursorIndexForX(value: String, line: FieldVisualLine, localX: Int): Int {
        var index = line.start
        while (index < line.end) {
            if (font.width(value.substring(line.start, index + 1)) > localX) break
            index++
        }
        return index.coerceIn(0, value.length)
    }

    /**
     * Empty text, such as an empty clipboard, changes nothing.
     */
    private fun insertFieldText(key: String, text: String) {
        if (text.isEmpty()) return
        val value = getFieldValue(key)
        val edit = TextFieldEdit.insert(value, fieldCursor(key), fieldSelections[key], text)
        setFieldValue(key, edit.value)
        fieldCursors[key] = edit.cursor
        clearFieldSelection(key)
    }

    /**
     * Skips writing when nothing changed, e.g. Backspace at offset 0, so no draft or dirty mark
     * appears.
     */
    private fun deleteFieldTextBeforeCursor(key: String) {
        val value = getFieldValue(key)
        val edit = TextFieldEdit.deleteBefore(value, fieldCursor(key), fieldSelections[key])
        if (edit.value == value && edit.cursor == fieldCursor(key)) return
        setFieldValue(key, edit.value)
        fieldCursors[key] = edit.cursor
        clearFieldSelection(key)
    }

    private fun deleteFieldTextAfterCursor(key: String) {
        val value = getFieldValue(key)
        val edit = TextFieldEdit.deleteAfter(value, fieldCursor(key), fieldSelections[key])
        if (edit.value == value && edit.cursor == fieldCursor(key)) return
        setFieldValue(key, edit.value)
        fieldCursors[key] = edit.cursor
        clearFieldSelection(key)
    }

    /**
     * Focused fields scroll so the cursor stays in view; unfocused fields reset to the start.
     */
    private fun drawSingleLineFieldValue(graphics: GuiGraphics, key: String, rect: Rect, value: String) {
        val textWidth = (rect.width - 8).coerceAtLeast(1)
        val scroll = if (focusedField == key) {
            SingleLineFieldViewport.ensureCursorVisible(
                font,
                value,
                fieldCursor(key),
                fieldHorizontalScrolls[key] ?: 0,
                textWidth
            )
        } else {
            0
        }.also { fieldHorizontalScrolls[key] = it }
        SingleLineFieldViewport.drawText(
            graphics,
            font,
            value,
            rect.x, rect.y, rect.width, rect.height,
            -1,
            scroll,
            fieldSelectionRange(key)?.first,
            fieldSelectionRange(key)?.second
        )
    }

    private fun drawFieldCursor(graphics: GuiGraphics, key: String, rect: Rect, value: String) {
        // Blinks with a 500 ms period.
        if (focusedField != key || System.currentTimeMillis() / 500L % 2L != 0L) return
        val cursor = fieldCursor(key).coerceIn(0, value.length)
        val scroll = fieldHorizontalScrolls[key] ?: 0
        val cursorX = SingleLineFieldViewport.cursorX(font, value, cursor, scroll, rect.x, rect.width)
        graphics.fill(cursorX, rect.y + 3, cursorX + 1, rect.y + rect.height - 3, -1)
    }

    /**
     * Drawn only in the focused field while its line is scrolled into view; x is clamped inside
     * the box.
     */
    private fun drawMultilineFieldCursor(
        graphics: GuiGraphics,
        key: String,
        rect: Rect,
        value: String,
        lines: List<FieldVisualLine>,
        visibleLines: Int,
        scroll: Int
    ) {
        if (focusedField != key || System.currentTimeMillis() / 500L % 2L != 0L) return
        val cursor = fieldCursor(key).coerceIn(0, value.length)
        val lineIndex = visualLineIndexForCursor(lines, cursor)
        if (lineIndex < scroll || lineIndex >= scroll + visibleLines) return
        val line = lines[lineIndex]
        val safeCursor = cursor.coerceIn(line.start, line.end)
        val cursorX = (rect.x + 4 + font.width(value.substring(line.start, safeCursor))).coerceIn(rect.x + 4, rect.x + rect.width - 3)
        val lineY = rect.y + 4 + (lineIndex - scroll) * 11
        graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + font.lineHeight, -1)
    }

    /**
     * Highlights, per visible line, the part of the selection inside that line, at least 1 px
     * wide.
     */
    private fun drawMultilineFieldSelection(
        graphics: GuiGraphics,
        key: String,
        rect: Rect,
        value: String,
        lines: List<FieldVisualLine>,
        visibleLines: Int,
        scroll: Int
    ) {
        val (selectionStart, selectionEnd) = fieldSelectionRange(key) ?: return
        for (row in 0 until visibleLines) {
            val line = lines.getOrNull(scroll + row) ?: break
            val start = selectionStart.coerceAtLeast(line.start).coerceAtMost(line.end)
            val end = selectionEnd.coerceAtLeast(line.start).coerceAtMost(line.end)
            if (end <= start) continue
            val x0 = rect.x + 4 + font.width(value.substring(line.start, start))
            val x1 = rect.x + 4 + font.width(value.substring(line.start, end))
            val y = rect.y + 4 + row * 11
            graphics.fill(x0, y - 1, x1.coerceAtLeast(x0 + 1), y + font.lineHeight, 0x995F7EA6.toInt())
        }
    }

    private fun drawSidebarString(graphics: GuiGraphics, text: String, x: Int, logicalY: Int, color: Int) {
        val screenY = sidebarScrolledY(logicalY)
        if (sidebarScreenRowVisible(screenY, font.lineHeight)) {
            graphics.drawString(font, text, x, screenY, color, false)
        }
    }

    /**
     * Thumb height is the viewport's share of the content, at least 24 px. E.g. a 400 px viewport
     * with 400 px of scroll: content 800, thumb 200, and half scroll puts the thumb 100 px down.
     * With nothing to scroll the whole track is filled.
     */
    private fun renderSidebarScrollbar(graphics: GuiGraphics) {
        val viewportTop = sidebarViewportTop()
        val viewportBottom = sidebarViewportBottom()
        val viewportH = (viewportBottom - viewportTop).coerceAtLeast(1)
        val trackX = sidebarWidth() - 5
        graphics.fill(trackX, viewportTop + 2, trackX + 3, viewportBottom - 2, 0x552A2A2A)
        if (sidebarScrollMax <= 0.0) {
            graphics.fill(trackX, viewportTop + 2, trackX + 3, viewportBottom - 2, 0x665B6270)
            return
        }
        val contentH = (viewportH + sidebarScrollMax).coerceAtLeast(viewportH.toDouble())
        val thumbH = (viewportH / contentH * viewportH).toInt().coerceIn(24, viewportH)
        val travel = (viewportH - thumbH).coerceAtLeast(1)
        val thumbY = viewportTop + (sidebarScroll / sidebarScrollMax * travel).toInt()
        graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFF5B6270.toInt())
    }

    /**
     * Registers a hit for every drawn button with the current activeClip.
     */
    private fun drawButton(
        graphics: GuiGraphics,
        rect: Rect,
        text: String,
        mouseX: Int,
        mouseY: Int,
        active: Boolean = false,
        action: () -> Unit
    ) {
        val color = if (rect.contains(mouseX, mouseY)) 0xFF3A4350.toInt() else 0xFF2A3038.toInt()
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, color)
        border(graphics, rect.x, rect.y, rect.width, rect.height, if (active) 0xFFE5E5E5.toInt() else 0xFF56616E.toInt())
        graphics.drawString(font, fitText(text, rect.width - 12), rect.x + 6, rect.y + 6, 0xFFE8EAED.toInt(), false)
        buttons += ButtonHit(rect, activeClip, action)
    }

    /**
     * Header buttons register with no clip; their background is transparent until hovered.
     */
    private fun drawTopBarButton(
        graphics: GuiGraphics,
        rect: Rect,
        text: String,
        mouseX: Int,
        mouseY: Int,
        action: () -> Unit
    ) {
        val hovered = rect.contains(mouseX, mouseY)
        val color = if (hovered) 0xFF3B3B3D.toInt() else 0x00121212
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, color)
        if (hovered) border(graphics, rect.x, rect.y, rect.width, rect.height, 0xFF4A4A4A.toInt())
        graphics.drawString(font, text, rect.x + rect.width / 2 - font.width(text) / 2, rect.y + 6, 0xFFE6E6E6.toInt(), false)
        buttons += ButtonHit(rect, null, action)
    }

    /**
     * Label width plus 18 px, kept between 24 and 92.
     */
    private fun topBarButtonWidth(label: String): Int = (font.width(label) + 18).coerceIn(24, 92)

    /**
     * Drawn only before the message deadline and when the text is not blank.
     */
    private fun renderMessage(graphics: GuiGraphics) {
        if (message.isBlank() || System.currentTimeMillis() >= messageUntilMs) return
        graphics.fill(14, height - 28, 420, height - 8, 0xCC0A0C10.toInt())
        graphics.drawString(font, message, 22, height - 22, 0xFF8FE388.toInt(), false)
    }

    /**
     * A draft wins over the model value. Missing values show defaults: "3" for max transitions,
     * "0" for priority, "0.0" for the wait time, empty otherwise; unknown keys read as empty.
     */
    private fun getFieldValue(key: String): String {
        fieldDrafts[key]?.let { return it }
        val state = selectedState()
        val transition = selectedTransition()
        return when (key) {
            "machine:id" -> machine.string("id").orEmpty()
            "machine:max" -> machine.int("max_transitions_per_frame")?.toString() ?: "3"
            "state:id" -> state?.let { it.string("id") }.orEmpty()
            "state:display" -> state?.let { it.string("display_name") }.orEmpty()
            "state:tag" -> state?.let { it.string("anim_tag") }.orEmpty()
            "state:playRate" -> state?.let { it.float("play_rate") }?.toString().orEmpty()
            "state:subMachine" -> state?.let { it.string("sub_state_machine_id") }.orEmpty()
            "state:poseGraph" -> state?.let(AnimationStateMachineAuthoring::statePoseGraph).orEmpty()
            "state:posePort" -> state?.let { it.string("pose_port_name") }.orEmpty()
            "transition:id" -> transition?.let { it.string("id") }.orEmpty()
            "transition:priority" -> transition?.let { it.int("priority") }?.toString() ?: "0"
            "transition:switchAtTime" -> (transition?.let { it.float("switch_at_time") } ?: 0.0f).toString()
            "transition:alphaParam" -> transition?.let { it.string("custom_alpha_param") }.orEmpty()
            "transition:profile" -> transition?.let { it.string("blend_profile_id") }.orEmpty()
            "transition:poseGraph" -> transition?.let { it.string("custom_pose_graph") }.orEmpty()
            "transition:rule" -> transitionRuleText(transition)
            else -> ""
        }
    }

    /**
     * Stores the draft, then writes through to the machine. Values that do not parse, such as a
     * priority of "x" or invalid rule text, stay only in the draft until a commit.
     */
    private fun setFieldValue(key: String, value: String) {
        fieldDrafts[key] = value
        when (key) {
            // Only the draft is kept for state ids.
            "state:id" -> return
            "state:display" -> selectedState()?.let { it.setString("display_name", value) }
            "state:tag" -> selectedState()?.let { it.setOptionalString("anim_tag", value) }
            "state:playRate" -> selectedState()?.let { it.setOptionalFloat("play_rate", value) }
            "state:subMachine" -> selectedState()?.let { it.setOptionalString("sub_state_machine_id", value) }
            "state:posePort" -> selectedState()?.let { it.setOptionalString("pose_port_name", value) }
            "transition:id" -> selectedTransition()?.let { it.setString("id", value) }
            "transition:priority" -> value.toIntOrNull()?.let {
                selectedTransition()?.addProperty("priority", it)
                markDirty()
            }
            "transition:switchAtTime" -> selectedTransition()?.let { it.setOptionalFloat("switch_at_time", value, true) }
            "transition:alphaParam" -> selectedTransition()?.let { it.setOptionalString("custom_alpha_param", value) }
            "transition:profile" -> selectedTransition()?.let { it.setOptionalString("blend_profile_id", value) }
            "transition:poseGraph" -> selectedTransition()?.let { it.setOptionalString("custom_pose_graph", value) }
            "transition:rule" -> {
                // Valid rule text updates both the parsed rule and its stored source text.
                AnimationStateMachineAuthoring.parseRuleText(value)?.let { rule ->
                    selectedTransition()?.let {
                        it.add("rule", rule)
                        transitionEditor(it).addProperty("rule_text", value)
                    }
                    markDirty()
                }
            }

            "machine:id" -> if (value.isNotBlank()) {
                // Blank machine ids are ignored; others are trimmed.
                machine.addProperty("id", value.trim())
                markDirty()
            }

            "machine:max" -> value.toIntOrNull()?.let {
                // Clamped to 1..10, so "25" stores 10.
                machine.addProperty("max_transitions_per_frame", it.coerceIn(1, 10))
                markDirty()
            }
        }
    }

    /**
     * Commits every draft first and stops if one is invalid. Then normalizes, strips condition
     * graph references and makes sure each state has a pose graph, hands a deep copy to
     * onMachineSaved and clears dirty.
     */
    private fun saveMachine(): Boolean {
        if (!commitAllFieldDrafts()) return false
        machine = AnimationStateMachineAuthoring.normalize(machine, nodeId)
        if (AnimationStateMachineAuthoring.stripTransitionConditionGraphReferences(transitions())) {
            markDirty()
        }
        if (AnimationStateMachineAuthoring.ensureStatePoseGraphs(machine, parentGraphId)) {
            markDirty()
        }
        // A copy, so later edits here do not alter what the caller received.
        onMachineSaved(machine.deepCopy())
        dirty = false
        showMessage(smText("status.applied"))
        return true
    }

    private fun saveAndReturn() {
        if (saveMachine()) mc.setScreen(parent)
    }

    /**
     * A clean machine leaves at once. Otherwise the focused field is committed (staying on the
     * screen if that fails), focus and menu are dropped, and the dialog opens.
     */
    private fun requestReturn() {
        if (!dirty) {
            mc.setScreen(parent)
            return
        }
        if (!commitFocusedField()) return
        focusedField = null
        nodeMenu = null
        unsavedLeaveOpen = true
    }

    /**
     * Raised 400 in z so it covers everything. Three 112 px buttons with 8 px gaps take 352 px of
     * the 392 px panel, leaving 20 px each side; unsavedLeaveButtonAt repeats these numbers and
     * must match.
     */
    private fun renderUnsavedLeaveOverlay(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!unsavedLeaveOpen) return
        val panelW = 392
        val panelH = 126
        val x = (width - panelW) / 2
        val y = (height - panelH) / 2
        graphics.pose().pushPose()
        graphics.pose().translate(0.0, 0.0, 400.0)
        graphics.fill(0, 0, width, height, 0xAA000000.toInt())
        graphics.fill(x, y, x + panelW, y + panelH, 0xF01F1F1F.toInt())
        border(graphics, x, y, panelW, panelH, 0xFF707070.toInt())
        graphics.drawCenteredString(font, smText("unsaved.title"), width / 2, y + 18, -1)
        graphics.drawCenteredString(font, smText("unsaved.message"), width / 2, y + 42, 0xFFD0D0D0.toInt())
        val buttonW = 112
        val gap = 8
        val buttonY = y + 78
        val startX = x + (panelW - buttonW * 3 - gap * 2) / 2
        drawUnsavedLeaveButton(graphics, mouseX, mouseY, startX, buttonY, buttonW, smText("unsaved.apply_return"))
        drawUnsavedLeaveButton(
            graphics,
            mouseX,
            mouseY,
            startX + buttonW + gap,
            buttonY,
            buttonW,
            smText("unsaved.discard_return")
        )
        drawUnsavedLeaveButton(
            graphics,
            mouseX,
            mouseY,
            startX + (buttonW + gap) * 2,
            buttonY,
            buttonW,
            smText("unsaved.continue")
        )
        graphics.pose().popPose()
    }

    private fun drawUnsavedLeaveButton(
        graphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        x: Int,
        y: Int,
        w: Int,
        label: String
    ) {
        val hover = mouseX in x..(x + w) && mouseY in y..(y + 20)
        graphics.fill(x, y, x + w, y + 20, if (hover) 0xFF4A4A4A.toInt() else 0xFF333333.toInt())
        border(graphics, x, y, w, 20, 0xFF666666.toInt())
        graphics.drawCenteredString(font, label, x + w / 2, y + 6, 0xFFECECEC.toInt())
    }

    /**
     * Swallows every click while open; only left clicks on a button act. Discard clears dirty and
     * leaves without saving.
     */
    private fun handleUnsavedLeaveClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!unsavedLeaveOpen) return false
        if (button != InputConstants.MOUSE_BUTTON_LEFT) return true
        when (unsavedLeaveButtonAt(mouseX, mouseY)) {
            "save" -> {
                unsavedLeaveOpen = false
                saveAndReturn()
            }

            "discard" -> {
                unsavedLeaveOpen = false
                dirty = false
                mc.setScreen(parent)
            }

            "continue" -> unsavedLeaveOpen = false
        }
        return true
    }

    /**
     * Names the dialog button under the pointer, or null outside the button row.
     */
    private fun unsavedLeaveButtonAt(mouseX: Double, mouseY: Double): String? {
        val panelW = 392
        val panelH = 126
        val buttonW = 112
        val gap = 8
        val x = (width - panelW) / 2
        val y = (height - panelH) / 2
        val buttonY = y + 78
        val startX = x + (panelW - buttonW * 3 - gap * 2) / 2
        if (mouseY < buttonY || mouseY > buttonY + 20) return null
        return when {
            mouseX in startX.toDouble()..(startX + buttonW).toDouble() -> "save"
            mouseX in (startX + buttonW + gap).toDouble()..(startX + buttonW * 2 + gap).toDouble() -> "discard"
            mouseX in (startX + (buttonW + gap) * 2).toDouble()..(startX + buttonW * 3 + gap * 2).toDouble() -> "continue"
            else -> null
        }
    }

    /**
     * Conduits have no subgraph. The graph id is created if needed and must parse as a resource
     * location. The machine is then saved, and the graph opens only if that save succeeds, along
     * with the value copiedSourceForGraph returns.
     */
    private fun openStateGraph(stateId: String) {
        val state = stateById(stateId) ?: return
        if (state.bool("is_conduit") == true) {
            showMessage(smText("error.conduit_no_subgraph"))
            return
        }
        val graphId = AnimationStateMachineAuthoring.ensureStatePoseGraph(machine, state, parentGraphId)
        if (ResourceLocation.tryParse(graphId) == null) {
            showMessage(smText("error.invalid_subgraph_id", graphId))
            return
        }
        markDirty()
        if (!saveMachine()) return
        val copySourceGraphId = AnimationStateMachineAuthoring.copiedSourceForGraph(state, graphId)
        onOpenStateGraph(graphId, copySourceGraphId)
    }

    /**
     * Creates a node with a unique id from its kind's prefix, placed at the given world point and
     * selected. Only plain states get a pose graph here, and the machine's first state becomes the
     * entry.
     */
    private fun createStateAt(x: Int, y: Int, kind: NewStateKind = NewStateKind.STATE) {
        val existing = states().mapObjects { it.string("id").orEmpty() }.toSet()
        val prefix = when (kind) {
            NewStateKind.STATE -> "state"; NewStateKind.CONDUIT -> "conduit"; NewStateKind.RESULT -> "result"
        }
        val label = when (kind) {
            NewStateKind.STATE -> smText("node.state"); NewStateKind.CONDUIT -> smText("node.conduit"); NewStateKind.RESULT -> smText(
            "node.result"
        )
        }
        val id = AnimationStateMachineAuthoring.uniqueId(prefix, existing)
        val obj = AnimationStateMachineAuthoring.newState(id, label, x, y)
        if (kind == NewStateKind.CONDUIT) obj.addProperty("is_conduit", true)
        if (kind == NewStateKind.RESULT) obj.addProperty("is_result", true)
        states().add(obj)
        if (kind == NewStateKind.STATE) {
            AnimationStateMachineAuthoring.ensureStatePoseGraph(machine, obj, parentGraphId)
        }
        AnimationStateMachineAuthoring.setPosition(machine, id, x, y)
        selectedKind = SelectionKind.STATE
        selectedStateId = id
        selectedTransitionIndex = -1
        if (states().size() == 1) AnimationStateMachineAuthoring.setEntryState(machine, id)
        clearDrafts()
        markDirty()
    }

    /**
     * Used when a transition drag ends on empty canvas: adds a plain state with a pose graph at
     * the drop point, without changing the selection.
     */
    private fun createConnectedState(from: String, mouseX: Double, mouseY: Double): String {
        val (wx, wy) = screenToWorld(mouseX, mouseY)
        val existing = states().mapObjects { it.string("id").orEmpty() }.toSet()
        val id = AnimationStateMachineAuthoring.uniqueId("state", existing)
        val state = AnimationStateMachineAuthoring.newState(id, smText("node.state"), wx.roundToInt(), wy.roundToInt())
        states().add(state)
        AnimationStateMachineAuthoring.ensureStatePoseGraph(machine, state, parentGraphId)
        AnimationStateMachineAuthoring.setPosition(machine, id, wx.roundToInt(), wy.roundToInt())
        if (states().size() == 1) AnimationStateMachineAuthoring.setEntryState(machine, id)
        showMessage(smText("status.created_connected", from, id))
        return id
    }

    /**
     * Clears the drag first, so every exit ends it. A drop on no node first creates one there; a
     * drop on the source state is refused. The transition id comes from both ends, e.g. idle and
     * walk give idle_to_walk, made unique, and the new transition becomes the selection.
     */
    private fun finishTransitionDragTo(mouseX: Double, mouseY: Double): Boolean {
        val from = transitionDragFromStateId ?: return false
        transitionDragFromStateId = null
        val to = hitState(mouseX, mouseY) ?: createConnectedState(from, mouseX, mouseY)
        if (from == to) {
            showMessage(smText("error.self_connection")); return true
        }
        val existing = transitions().mapObjects { it.string("id").orEmpty() }.toSet()
        val id = AnimationStateMachineAuthoring.uniqueId("${from}_to_$to", existing)
        transitions().add(AnimationStateMachineAuthoring.newTransition(id, from, to))
        selectedKind = SelectionKind.TRANSITION
        selectedTransitionIndex = transitions().size() - 1
        selectedStateId = from
        clearDrafts()
        markDirty()
        return true
    }

    /**
     * Commits the focused field, then inserts a fresh deep copy of the clipboard state under a
     * unique "<id>_copy" id, marked as not the entry. Stored pose graph keys are removed; plain
     * states then get a new pose graph and keep the old id in _copied_from_graph when it differs.
     */
    private fun pasteCopiedState(x: Int, y: Int) {
        if (!commitFocusedField()) {
            return
        }
        val source = copiedState?.deepCopy()
        if (source == null) {
            showMessage(smText("error.no_copied_state"))
            return
        }

        val sourceId = source.string("id").orEmpty().ifBlank { "state" }
        val existing = states().mapObjects { it.string("id").orEmpty() }.toSet()
        val newId = AnimationStateMachineAuthoring.uniqueId("${sourceId}_copy", existing)
        val sourceGraphId = AnimationStateMachineAuthoring.statePoseGraph(source)

        source.addProperty("id", newId)
        source.addProperty("display_name", copiedStateDisplayName(source, newId))
        source.remove("is_entry")
        source.addProperty("is_entry", false)
        source.remove("_copied_from_graph")
        source.remove("_copied_from_graphs")

        if (source.bool("is_conduit") == true || source.bool("is_result") == true) {
            source.remove("pose_graph")
            source.remove("pose_graph_id")
            source.remove("poseGraph")
            source.remove("poseGraphId")
            source.remove("subGraphId")
            source.remove("sub_graph_id")
        } else {
            source.remove("pose_graph")
            source.remove("pose_graph_id")
            source.remove("poseGraph")
            source.remove("poseGraphId")
            source.remove("subGraphId")
            source.remove("sub_graph_id")

            val newGraphId = AnimationStateMachineAuthoring.ensureStatePoseGraph(machine, source, parentGraphId)
            if (!sourceGraphId.isNullOrBlank() && sourceGraphId != newGraphId) {
                source.addProperty("_copied_from_graph", sourceGraphId)
            }
        }

        states().add(source)
        AnimationStateMachineAuthoring.setPosition(machine, newId, x, y)

        selectedKind = SelectionKind.STATE
        selectedStateId = newId
        selectedTransitionIndex = -1
        clearDrafts()
        markDirty()
        showMessage(smText("status.state_pasted", newId))
    }

    /**
     * Appends "_copy" once: "Idle" gives "Idle_copy", and "Idle_copy" stays as is.
     */
    private fun copiedStateDisplayName(state: JsonObject, fallbackId: String): String {
        val base = state.string("display_name").orEmpty().ifBlank { fallbackId }
        return if (base.endsWith("_copy")) base else "${base}_copy"
    }

    /**
     * Adds the trimmed id to the machine's _deleted_graph_refs array, creating the array on first
     * use; blank ids, ids that do not parse as a resource location, and duplicates are skipped.
     */
    private fun recordDeletedGraphRef(graphId: String?) {
        val clean = graphId?.trim()?.takeIf { it.isNotBlank() } ?: return
        if (ResourceLocation.tryParse(clean) == null) {
            return
        }
        val refs = machine.get("_deleted_graph_refs")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: JsonArray().also { machine.add("_deleted_graph_refs", it) }
        var exists = false
        for (index in 0 until refs.size()) {
            val item = refs[index]
            if (item.isJsonPrimitive && item.asJsonPrimitive.isString && item.asString == clean) {
                exists = true
                break
            }
        }
        if (!exists) {
            refs.add(clean)
        }
    }

    /**
     * Only three modes have labels; any other mode string is shown as is.
     */
    private fun transitionSwitchModeLabel(mode: String): String {
        return when (mode) {
            "wait_animation_end" -> smText("switch.wait_end")
            "wait_play_time" -> smText("switch.wait_time")
            "natural" -> smText("switch.natural")
            else -> mode
        }
    }

    /**
     * Searches from the last state, which is drawn on top, so overlapping nodes resolve to the
     * visible one.
     */
    private fun hitState(mouseX: Double, mouseY: Double): String? {
        for (index in states().size() - 1 downTo 0) {
            val state = states().getObjectOrNull(index) ?: continue
            val id = state.string("id") ?: continue
            if (stateScreenRect(id).contains(mouseX, mouseY)) {
                return id
            }
        }
        return null
    }

    /**
     * Nearest transition within 13 px of either its line or its label point; blank ids come back
     * as "transition:<index>".
     */
    private fun transitionAtScreen(mouseX: Double, mouseY: Double): String? {
        var bestId: String? = null
        var bestDistance = 1_000.0
        for (index in 0 until transitions().size()) {
            val transition = transitions().getObjectOrNull(index) ?: continue
            val layout = transitionGeometry(transition) ?: continue
            val source = worldToScreen(layout.source.first, layout.source.second)
            val target = worldToScreen(layout.target.first, layout.target.second)
            val lineDistance = distanceToSegment(
                mouseX,
                mouseY,
                source.first,
                source.second,
                target.first,
                target.second,
            )
            val label = worldToScreen(
                layout.label.first,
                layout.label.second,
            )
            val labelDistance = Math.hypot(mouseX - label.first, mouseY - label.second)
            val distance = min(lineDistance, labelDistance)
            if (distance <= 13.0 && distance < bestDistance) {
                bestDistance = distance
                bestId = transitionId(index, transition)
            }
        }
        return bestId
    }

    /**
     * Port hit boxes are 6 px times zoom, clamped to 5..10, around the left and right edge
     * midpoints; results have no output port. A pointer inside a node body but off its ports
     * returns null without checking nodes below.
     */
    private fun portAtScreen(mouseX: Double, mouseY: Double): PortHit? {
        for (index in states().size() - 1 downTo 0) {
            val state = states().getObjectOrNull(index) ?: continue
            val id = state.string("id") ?: continue
            val rect = stateScreenRect(id)
            val portY = rect.y + rect.h / 2.0
            val hitRadiusX = (6.0 * viewZoom).coerceIn(5.0, 10.0)

            if (abs(mouseX - rect.x) <= hitRadiusX && abs(mouseY - portY) <= hitRadiusX) {
                return PortHit(id, NodePortKind.INPUT)
            }
            if (
                state.bool("is_result") != true &&
                abs(mouseX - (rect.x + rect.w)) <= hitRadiusX &&
                abs(mouseY - portY) <= hitRadiusX
            ) {
                return PortHit(id, NodePortKind.OUTPUT)
            }
            if (rect.contains(mouseX, mouseY)) {
                return null
            }
        }
        return null
    }

    /**
     * Built from the stored world position and the node's world size times zoom, with minimum
     * sizes so nodes stay clickable when zoomed far out. E.g. at zoom 0.12 a plain node would be
     * 21.6 px wide and is raised to 48.
     */
    private fun stateScreenRect(stateId: String): ScreenRect {
        val state = stateById(stateId)
        val world = AnimationStateMachineAuthoring.position(machine, stateId)
        val screen = worldToScreen(world.first.toDouble(), world.second.toDouble())
        val conduit = state?.bool("is_conduit") == true
        val minWidth = if (conduit) font.lineHeight + 22 else 48
        val minHeight = if (conduit) font.lineHeight + 22 else font.lineHeight + 16
        return ScreenRect(
            screen.first,
            screen.second,
            (visualNodeWidth(state) * viewZoom).coerceAtLeast(minWidth.toDouble()),
            (visualNodeHeight(state) * viewZoom).coerceAtLeast(minHeight.toDouble()),
        )
    }

    /**
     * Null when either end is missing or both centers coincide. Both centers are shifted along the
     * line's normal by the lane offset, and the ends are clipped to each node's border; the label
     * sits midway between those border points.
     */
    private fun transitionGeometry(transition: JsonObject): TransitionGeometry? {
        val source = transition.string("from_state_id")?.let { stateById(it) } ?: return null
        val target = transition.string("to_state_id")?.let { stateById(it) } ?: return null
        val sourceCenter = nodeCenter(source)
        val targetCenter = nodeCenter(target)
        val dx = targetCenter.first - sourceCenter.first
        val dy = targetCenter.second - sourceCenter.second
        val length = Math.hypot(dx, dy)
        if (length < 0.001) {
            return null
        }
        val normalX = -dy / length
        val normalY = dx / length
        val offset = transitionLaneOffset(transition)
        val sourceCenterOffset = Pair(
            sourceCenter.first + normalX * offset,
            sourceCenter.second + normalY * offset,
        )
        val targetCenterOffset = Pair(
            targetCenter.first + normalX * offset,
            targetCenter.second + normalY * offset,
        )
        val sourcePoint = rayIntersection(source, targetCenterOffset, sourceCenterOffset)
        val targetPoint = rayIntersection(target, sourceCenterOffset, targetCenterOffset)
        return TransitionGeometry(
            source = sourcePoint,
            target = targetPoint,
            label = Pair(
                (sourcePoint.first + targetPoint.first) / 2.0,
                (sourcePoint.second + targetPoint.second) / 2.0,
            ),
        )
    }

    /**
     * 同一对节点之间有多条连线时错开，避免重叠：两个方向的线合在一起按 id 排序，
     * 多于一条时，同方向 (from→to) 的按顺序外推（30, 60, 90…）。
     */
    private fun transitionLaneOffset(transition: JsonObject): Double {
        val from = transition.string("from_state_id") ?: return 0.0
        val to = transition.string("to_state_id") ?: return 0.0
        val sameDirection = (0 until transitions().size()).mapNotNull { transitions().getObjectOrNull(it) }
            .filter {
                (it.string("from_state_id") == from && it.string("to_state_id") == to) ||
                    (it.string("from_state_id") == to && it.string("to_state_id") == from)
            }
            .sortedBy { it.string("id").orEmpty() }
        // E.g. two A-to-B transitions and one B-to-A: the A-to-B ones get 30 and 60 in id order
        // and the reverse one 30; since the normal flips with direction, it lies on the other
        // side. A transition with no partner gets 0.
        if (sameDirection.size <= 1) return 0.0
        val sameEntries = sameDirection.filter { it.string("from_state_id") == from && it.string("to_state_id") == to }
        val sameIndex = sameEntries.indexOfFirst { it.string("id") == transition.string("id") }.coerceAtLeast(0)
        return 30.0 + sameIndex * 30.0
    }

    // 从 origin 指向 target 的射线与节点边框的交点；中转节点先按菱形边求，找不到交点时返回 origin。
    private fun rayIntersection(state: JsonObject, target: Pair<Double, Double>, origin: Pair<Double, Double>): Pair<Double, Double> {
        val center = nodeCenter(state)
        val dx = target.first - origin.first
        val dy = target.second - origin.second
        if (abs(dx) < 0.001 && abs(dy) < 0.001) return origin

        // Conduits test each diamond edge, with radius half the node size plus 1.5, and keep the
        // crossing closest to the origin.
        if (state.bool("is_conduit") == true) {
            val r = visualNodeWidth(state) / 2.0 + 1.5
            val points = listOf(
                Pair(center.first, center.second - r),
                Pair(center.first + r, center.second),
                Pair(center.first, center.second + r),
                Pair(center.first - r, center.second),
            )
            var closest: Pair<Double, Double>? = null
            var minDistance = Double.POSITIVE_INFINITY

            for (i in points.indices) {
                val p1 = points[i]
                val p2 = points[(i + 1) % points.size]
                val intersection = lineIntersection(origin, target, p1, p2)
                if (intersection != null) {
                    val dist = hypot(intersection.first - origin.first, intersection.second - origin.second)
                    if (dist < minDistance) {
                        minDistance = dist
                        closest = intersection
                    }
                }
            }
            if (closest != null) return closest
        }

        // Rectangular nodes: the side facing the x direction is tried first, then the top or
        // bottom. E.g. origin (90, 43) toward (300, 43) on a 180 by 86 node at (0, 0) exits at
        // (180, 43).
        val id = state.string("id") ?: return origin
        val pos = AnimationStateMachineAuthoring.position(machine, id) ?: return origin
        val l = pos.first.toInt().toDouble()
        val t = pos.second.toInt().toDouble()
        val r = l + visualNodeWidth(state)
        val b = t + visualNodeHeight(state)

        if (dx != 0.0) {
            val m = dy / dx
            if (dx > 0) {
                val x = r
                val y = origin.second + (x - origin.first) * m
                if (y in t..b) return Pair(x, y)
            } else {
                val x = l
                val y = origin.second + (x - origin.first) * m
                if (y in t..b) return Pair(x, y)
            }
        }
        if (dy != 0.0) {
            val m = dx / dy
            if (dy > 0) {
                val y = b
                val x = origin.first + (y - origin.second) * m
                if (x in l..r) return Pair(x, y)
            } else {
                val y = t
                val x = origin.first + (y - origin.second) * m
                if (x in l..r) return Pair(x, y)
            }
        }
        return origin
    }

    /**
     * Crossing point of segments a1-a2 and b1-b2, or null when they are nearly parallel or cross
     * outside either segment.
     */
    private fun lineIntersection(a1: Pair<Double, Double>, a2: Pair<Double, Double>, b1: Pair<Double, Double>, b2: Pair<Double, Double>): Pair<Double, Double>? {
        val det = (a2.first - a1.first) * (b2.second - b1.second) - (b2.first - b1.first) * (a2.second - a1.second)
        if (abs(det) < 0.0001) return null
        val lambda = ((b2.second - b1.second) * (b2.first - a1.first) + (b1.first - b2.first) * (b2.second - a1.second)) / det
        val gamma = ((a1.second - a2.second) * (b2.first - a1.first) + (a2.first - a1.first) * (b2.second - a1.second)) / det
        if (lambda in 0.0..1.0 && gamma in 0.0..1.0) {
            return Pair(
                a1.first + lambda * (a2.first - a1.first),
                a1.second + lambda * (a2.second - a1.second)
            )
        }
        return null
    }

    /**
     * World center from the stored position and the node's world size; (0, 0) for a state without
     * an id.
     */
    private fun nodeCenter(state: JsonObject): Pair<Double, Double> {
        val id = state.string("id") ?: return Pair(0.0, 0.0)
        val pos = AnimationStateMachineAuthoring.position(machine, id)
        return Pair(
            pos.first.toDouble() + visualNodeWidth(state) / 2.0,
            pos.second.toDouble() + visualNodeHeight(state) / 2.0,
        )
    }

    /**
     * World point of a port at the node's vertical center, on the left edge for input or the right
     * edge for output.
     */
    private fun portWorldPoint(state: JsonObject, port: NodePortKind): Pair<Double, Double> {
        val id = state.string("id") ?: return Pair(0.0, 0.0)
        val pos = AnimationStateMachineAuthoring.position(machine, id)
        val centerY = pos.second.toDouble() + visualNodeHeight(state) / 2.0
        return when (port) {
            NodePortKind.INPUT -> Pair(pos.first.toInt().toDouble(), centerY)
            NodePortKind.OUTPUT -> Pair(pos.first.toDouble() + visualNodeWidth(state), centerY)
        }
    }

    /**
     * Conduits are square; everything else, a null state included, uses the plain node size.
     */
    private fun visualNodeWidth(state: JsonObject?): Double = if (state != null && state.bool("is_conduit") == true) CONDUIT_NODE_SIZE else STATE_NODE_W

    private fun visualNodeHeight(state: JsonObject?): Double = if (state != null && state.bool("is_conduit") == true) CONDUIT_NODE_SIZE else STATE_NODE_H

    private fun stateTypeLabel(state: JsonObject): String = when {
        state.bool("is_conduit") == true -> smText("node.conduit")
        state.bool("is_result") == true -> smText("node.result")
        else -> smText("node.state")
    }

    /**
     * Inverse of worldToScreen for the current layout, pan and zoom.
     */
    private fun screenToWorld(screenX: Double, screenY: Double): Pair<Double, Double> {
        val canvas = editorLayout().canvas
        return Pair((screenX - canvas.x - viewX) / viewZoom, (screenY - canvas.y - viewY) / viewZoom)
    }

    /**
     * E.g. canvas.x 240, viewX 80, zoom 2: world x 10 appears at screen x 340.
     */
    private fun worldToScreen(worldX: Double, worldY: Double): Pair<Double, Double> {
        val canvas = editorLayout().canvas
        return Pair(canvas.x + viewX + worldX * viewZoom, canvas.y + viewY + worldY * viewZoom)
    }

    /**
     * With hosted bounds the sidebar is empty and the canvas fills them; otherwise the sidebar
     * takes the left side below the header and the canvas the rest.
     */
    private fun editorLayout(): EditorLayout {
        val hosted = hostedCanvasBounds
        if (hosted != null) {
            return EditorLayout(
                Rect(0, 0, 0, 0),
                Rect(
                    hosted.x.roundToInt(),
                    hosted.y.roundToInt(),
                    hosted.width.roundToInt().coerceAtLeast(1),
                    hosted.height.roundToInt().coerceAtLeast(1),
                ),
            )
        }
        val top = TOP_BAR
        val sidebarWidth = sidebarWidth()
        return EditorLayout(
            Rect(0, top, sidebarWidth, (height - top).coerceAtLeast(1)),
            Rect(sidebarWidth, top, (width - sidebarWidth).coerceAtLeast(1), (height - top).coerceAtLeast(1)),
        )
    }

    // 临时按嵌入画布的边界设置屏幕尺寸与布局，执行 block 后恢复原先的嵌入边界
    private inline fun <T> withHostedCanvasBounds(bounds: SparkAuthoringCanvasBounds, block: () -> T): T {
        // Width and height become the bounds' far corner and keep that value after the block; only
        // hostedCanvasBounds is put back.
        val previous = hostedCanvasBounds
        font = mc.font
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        try {
            return block()
        } finally {
            hostedCanvasBounds = previous
        }
    }

    /**
     * At most 360 and at most the screen width less 220, but never below 60: width 500 allows 280,
     * width 200 allows 60.
     */
    private fun maxSidebarWidth(): Int = MAX_SIDEBAR_W.coerceAtMost((width - CANVAS_MIN_WIDTH).coerceAtLeast(MIN_SIDEBAR_W))

    /**
     * Sets the width to the pointer x within the allowed range and clamps the scroll again.
     */
    private fun resizeSidebarTo(mouseX: Int) {
        sidebarWidthPx = mouseX.coerceIn(MIN_SIDEBAR_W, maxSidebarWidth())
        sidebarScroll = sidebarScroll.coerceIn(0.0, sidebarScrollMax)
    }

    /**
     * A 4 px band on either side of the sidebar's edge, below the header.
     */
    private fun onSidebarResizeHandle(mouseX: Double, mouseY: Double): Boolean {
        val x = sidebarWidth()
        return mouseX >= (x - 4) && mouseX <= (x + 4) && mouseY >= TOP_BAR && mouseY <= height
    }

    private fun renderSidebarResizeHandle(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val x = sidebarWidth()
        val hover = onSidebarResizeHandle(mouseX.toDouble(), mouseY.toDouble())
        val color = if (hover || draggingSidebarResize) 0xFF5F7EA6.toInt() else 0xFF000000.toInt()
        graphics.fill(x - 1, TOP_BAR, x + 1, height, color)
    }

    private fun sidebarViewportTop(): Int = TOP_BAR

    private fun sidebarViewportBottom(): Int = height

    private fun sidebarDetailsTop(): Int {
        return TOP_BAR
    }

    /**
     * E.g. content ending 600 px below the viewport top in a 400 px viewport gives a scroll range
     * of 200.
     */
    private fun updateSidebarScroll(contentBottom: Int) {
        val top = sidebarViewportTop()
        val viewportHeight = (sidebarViewportBottom() - top).coerceAtLeast(1)
        val contentHeight = (contentBottom - top).coerceAtLeast(0)
        sidebarScrollMax = (contentHeight - viewportHeight).coerceAtLeast(0).toDouble()
        sidebarScroll = sidebarScroll.coerceIn(0.0, sidebarScrollMax)
    }

    private fun states(): JsonArray = AnimationStateMachineAuthoring.states(machine)

    private fun transitions(): JsonArray = AnimationStateMachineAuthoring.transitions(machine)

    /**
     * Resolves selectedStateId whatever selectedKind is, so while a transition is selected it
     * returns the state kept there, usually the transition's source.
     */
    private fun selectedState(): JsonObject? = if (selectedKind == SelectionKind.STATE) selectedStateId?.let(::stateById) else selectedStateId?.let(::stateById)

    /**
     * Linear search by id; the first match wins.
     */
    private fun stateById(id: String): JsonObject? = (0 until states().size())
        .firstNotNullOfOrNull { states().getObjectOrNull(it)?.takeIf { state -> state.string("id") == id } }

    /**
     * True when a state other than exceptStateId already uses id.
     */
    private fun stateIdExists(id: String, exceptStateId: String?): Boolean = (0 until states().size())
        .any {
            states().getObjectOrNull(it)?.let { state ->
                val stateId = state.string("id")
                stateId == id && stateId != exceptStateId
            } == true
        }

    /**
     * Returns true when nothing is focused. Focus is released only after a successful commit, so
     * an invalid draft keeps the user in the field.
     */
    private fun commitFocusedField(): Boolean {
        val key = focusedField ?: return true
        val committed = commitFieldDraft(key)
        if (committed) focusedField = null
        return committed
    }

    /**
     * Iterates over a copy of the keys because committing removes drafts; stops at the first
     * failure.
     */
    private fun commitAllFieldDrafts(): Boolean {
        for (key in fieldDrafts.keys.toList()) {
            if (!commitFieldDraft(key)) return false
        }
        return true
    }

    /**
     * Rule drafts must parse; a valid one updates rule and rule_text and marks dirty. Other keys
     * except state:id were already written by setFieldValue, so their draft is simply dropped.
     */
    private fun commitFieldDraft(key: String): Boolean {
        if (key == "transition:rule") {
            val draft = fieldDrafts[key] ?: return true
            val rule = AnimationStateMachineAuthoring.parseRuleText(draft)
            if (rule == null) {
                showMessage(smText("error.invalid_condition"))
                return false
            }
            selectedTransition()?.add("rule", rule)
            selectedTransition()?.let { transitionEditor(it).addProperty("rule_text", draft) }
            fieldDrafts.remove(key)
            markDirty()
            return true
        }
        if (key != "state:id") {
            fieldDrafts.remove(key)
            return true
        }
        // State ids are rejected when blank, when normalizeStateId gives null, or when another
        // state has them; renameState returns the id to select.
        val draft = fieldDrafts[key] ?: return true
        val state = selectedState() ?: run {
            fieldDrafts.remove(key)
            return true
        }
        val oldId = state.string("id").orEmpty()
        val raw = draft.trim()
        if (raw.isBlank()) {
            showMessage(smText("error.state_id_empty"))
            return false
        }
        val normalized = AnimationStateMachineAuthoring.normalizeStateId(raw)
        if (normalized == null) {
            showMessage(smText("error.state_id_invalid"))
            return false
        }
        if (normalized != oldId && stateIdExists(normalized, oldId)) {
            showMessage(smText("error.state_id_exists"))
            return false
        }
        selectedStateId = AnimationStateMachineAuthoring.renameState(machine, state, normalized, parentGraphId)
        fieldDrafts.remove(key)
        // An unchanged id does not mark the machine dirty.
        if (normalized != oldId) {
            markDirty()
        }
        return true
    }

    private fun selectedTransition(): JsonObject? = transitions().getObjectOrNull(selectedTransitionIndex)

    /**
     * Blank ids fall back to "transition:<index>", so canvas hits can still name them.
     */
    private fun transitionId(index: Int, transition: JsonObject): String {
        val id = transition.string("id").orEmpty()
        return id.ifBlank { "transition:$index" }
    }

    /**
     * Finds the index for a canvas id. An id not found keeps the current selection, clamped to the
     * array; an empty array gives -1.
     */
    private fun transitionIndexById(id: String): Int {
        if (transitions().size() == 0) {
            return -1
        }
        repeat(transitions().size()) { i ->
            val t = transitions().getObjectOrNull(i) ?: return@repeat
            if (transitionId(i, t) == id) {
                return i
            }
        }
        return selectedTransitionIndex.coerceIn(0, transitions().size() - 1)
    }

    /**
     * Returns the machine's editor object, creating it, or replacing a non-object value, on first
     * use.
     */
    private fun editorObject(): JsonObject {
        val current = machine.get("editor")
        if (current != null && current.isJsonObject) {
            return current.asJsonObject
        }
        return JsonObject().also { machine.add("editor", it) }
    }

    /**
     * Prefers the stored rule_text when it parses to the current rule, keeping the author's
     * wording; otherwise the text is generated from the rule.
     */
    private fun transitionRuleText(transition: JsonObject?): String {
        transition ?: return AnimationStateMachineAuthoring.ruleToText(null)
        val editor = transitionEditorOrNull(transition)
        editor?.string("rule_text")?.takeIf { transitionRuleTextMatches(transition, it) }?.let { return it }
        return AnimationStateMachineAuthoring.ruleToText(transition.get("rule"))
    }

    /**
     * Blank or unparsable text never matches; with no object rule stored, any parsable text is
     * accepted.
     */
    private fun transitionRuleTextMatches(transition: JsonObject, text: String): Boolean {
        val nonBlank = text.takeIf { it.isNotBlank() } ?: return false
        val parsed = AnimationStateMachineAuthoring.parseRuleText(nonBlank) ?: return false
        val rule = transition.get("rule")?.asJsonObjectOrNull() ?: return true
        return parsed == rule
    }

    private fun transitionEditorOrNull(transition: JsonObject): JsonObject? =
        (transition.get("editor") as? JsonObject)?.asJsonObject

    /**
     * Same as editorObject, for a transition.
     */
    private fun transitionEditor(transition: JsonObject): JsonObject {
        val current = transition.get("editor")
        if (current != null && current.isJsonObject) {
            return current.asJsonObject
        }
        return JsonObject().also { transition.add("editor", it) }
    }

    /**
     * Shows the text for 2600 ms.
     */
    private fun showMessage(text: String) {
        message = text
        messageUntilMs = System.currentTimeMillis() + 2600L
    }

    /**
     * After undo or redo: cancels drag and menu, drops drafts and repairs a selection that points
     * at a missing state or transition.
     */
    private fun normalizeSelectionAfterHistoryRestore() {
        transitionDragFromStateId = null
        nodeMenu = null
        clearDrafts()
        if (selectedStateId == null || stateById(selectedStateId!!) == null) {
            selectedStateId = firstObjectOrNull(states())?.string("id")
        }
        if (selectedKind == SelectionKind.TRANSITION && selectedTransitionIndex !in 0 until transitions().size()) {
            selectedTransitionIndex = -1
            selectedKind = if (selectedStateId != null) SelectionKind.STATE else null
        }
        if (selectedKind == SelectionKind.STATE && selectedStateId == null) {
            selectedKind = null
        }
    }

    /**
     * Resets zoom to 1 before centering, so the centering uses the new zoom.
     */
    private fun resetView() {
        viewZoom = 1.0
        centerViewOnStates(editorLayout().canvas)
    }

    private fun centerViewIfPending(canvas: Rect) {
        if (!centerViewPending) {
            return
        }
        if (centerViewOnStates(canvas)) {
            centerViewPending = false
        }
    }

    /**
     * Centers the bounding box of all nodes in the canvas at the current zoom; fails with an empty
     * canvas or no states. E.g. nodes spanning x 0 to 380 and a 560 px canvas at zoom 1 give viewX
     * 280 - 190 = 90.
     */
    private fun centerViewOnStates(canvas: Rect): Boolean {
        if (canvas.width <= 0 || canvas.height <= 0 || states().size() == 0) {
            return false
        }
        var left = Double.POSITIVE_INFINITY
        var top = Double.POSITIVE_INFINITY
        var right = Double.NEGATIVE_INFINITY
        var bottom = Double.NEGATIVE_INFINITY
        repeat(states().size()) { i ->
            val state = states().getObjectOrNull(i) ?: return@repeat
            val id = state.string("id") ?: return@repeat
            val pos = AnimationStateMachineAuthoring.position(machine, id)
            val width = visualNodeWidth(state)
            val height = visualNodeHeight(state)
            left = min(left, pos.first.toInt().toDouble())
            top = min(top, pos.second.toInt().toDouble())
            right = max(right, pos.first.toDouble() + width)
            bottom = max(bottom, pos.second.toDouble() + height)
        }
        if (!left.isFinite() || !top.isFinite() || !right.isFinite() || !bottom.isFinite()) {
            return false
        }
        val graphCenterX = (left + right) / 2.0
        val graphCenterY = (top + bottom) / 2.0
        val canvasCenterX = canvas.x + canvas.width / 2.0
        val canvasCenterY = canvas.y + canvas.height / 2.0
        viewX = (canvasCenterX - canvas.x - graphCenterX * viewZoom).roundToInt()
        viewY = (canvasCenterY - canvas.y - graphCenterY * viewZoom).roundToInt()
        editorObject().addProperty("offset_x", viewX)
        editorObject().addProperty("offset_y", viewY)
        editorObject().addProperty("zoom", viewZoom)
        return true
    }

    /**
     * Drops drafts, cursors, horizontal scrolls, selections and focus; line scrolls are kept.
     */
    private fun clearDrafts() {
        fieldDrafts.clear()
        fieldCursors.clear()
        fieldHorizontalScrolls.clear()
        fieldSelections.clear()
        focusedField = null
    }

    /**
     * Zoom-scaled size rounded up, with a floor.
     */
    private fun scaledPixel(value: Double, min: Int = 1): Int = ceil(value * viewZoom).toInt().coerceAtLeast(min)

    /**
     * Draws a line as a filled rectangle in a pose rotated to the line's angle, with thickness
     * scaled by zoom. E.g. width 3 at zoom 0.5 gives ceil(1.5) = 2 px, from -1 to 1 around the
     * axis. Segments under 0.5 px are skipped.
     */
    private fun drawLine(graphics: GuiGraphics, x1: Double, y1: Double, x2: Double, y2: Double, color: Int, width: Int, minWidth: Int = 1) {
        val dx = x2 - x1
        val dy = y2 - y1
        val distance = hypot(dx, dy)
        if (distance < 0.5) {
            return
        }
        val lineWidth = scaledPixel(width.toDouble(), minWidth)
        val start = -(lineWidth / 2)
        val end = start + lineWidth
        graphics.pose().pushPose()
        graphics.pose().translate(x1, y1, 0.0)
        graphics.pose().mulPose(Axis.ZP.rotation(atan2(dy, dx).toFloat()))
        graphics.fill(0, start, distance.toInt().coerceAtLeast(1), end, color)
        graphics.pose().popPose()
    }

    /**
     * Draws a dark stroke 2 px longer and wider first, then the colored barbs, with barb length 12
     * times zoom kept in 7..18.
     */
    private fun drawArrowHead(graphics: GuiGraphics, x1: Double, y1: Double, x2: Double, y2: Double, color: Int) {
        val distance = hypot(x2 - x1, y2 - y1)
        if (distance < 0.5) {
            return
        }
        val arrow = (12.0 * viewZoom).coerceIn(7.0, 18.0)
        drawArrowHeadStroke(graphics, x1, y1, x2, y2, 0xCC000000.toInt(), arrow + 2.0, 5, 3)
        drawArrowHeadStroke(graphics, x1, y1, x2, y2, color, arrow, 3, 2)
    }

    private fun drawArrowHeadStroke(
        graphics: GuiGraphics,
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        color: Int,
        arrow: Double,
        width: Int,
        minWidth: Int
    ) {
        val angle = atan2(y2 - y1, x2 - x1)
        // Each barb points back about 140 degrees from the line direction.
        val left = angle + 2.4504422698000385
        val right = angle - 2.4504422698000385
        drawLine(graphics, x2, y2, x2 + cos(left) * arrow, y2 + sin(left) * arrow, color, width, minWidth)
        drawLine(graphics, x2, y2, x2 + cos(right) * arrow, y2 + sin(right) * arrow, color, width, minWidth)
    }

    /**
     * Pulls the tip back from the target by 5 times zoom, clamped to 4..9, so the arrowhead sits
     * just outside the target border; lines no longer than twice that keep the target point.
     */
    private fun arrowTipPoint(x1: Double, y1: Double, x2: Double, y2: Double): Pair<Double, Double> {
        val dx = x2 - x1
        val dy = y2 - y1
        val distance = hypot(dx, dy)
        val tipInset = (5.0 * viewZoom).coerceIn(4.0, 9.0)
        if (distance <= tipInset * 2.0) {
            return x2 to y2
        }
        return (x2 - dx / distance * tipInset) to (y2 - dy / distance * tipInset)
    }

    /**
     * Filled circle drawn as one horizontal span per row.
     */
    private fun drawCircle(graphics: GuiGraphics, cx: Int, cy: Int, radius: Int, color: Int) {
        for (dy in -radius..radius) {
            val half = sqrt((radius * radius - dy * dy).toDouble()).toInt()
            graphics.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color)
        }
    }

    /**
     * Two nested one-pixel borders.
     */
    private fun borderThick(graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
        border(graphics, x, y, w, h, color)
        border(graphics, x + 1, y + 1, w - 2, h - 2, color)
    }

    /**
     * Distance from a point to the segment, projecting onto it and clamping to the ends.
     */
    private fun distanceToSegment(px: Double, py: Double, x1: Double, y1: Double, x2: Double, y2: Double): Double {
        val dx = x2 - x1
        val dy = y2 - y1
        if (dx == 0.0 && dy == 0.0) {
            return hypot(px - x1, py - y1)
        }
        val t = ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy)
        val clamped = t.coerceIn(0.0, 1.0)
        return hypot(px - (x1 + clamped * dx), py - (y1 + clamped * dy))
    }

    /**
     * A null clip allows everything.
     */
    private fun allows(rect: Rect?, mouseX: Double, mouseY: Double): Boolean = rect == null || rect.contains(mouseX, mouseY)

    private fun JsonObject.float(name: String): Float? = AnimationStateMachineAuthoring.getAsFloatOrNull(this, name)

    private fun JsonObject.int(name: String): Int? = AnimationStateMachineAuthoring.getAsIntOrNull(this, name)

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? = takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.getAsIntOrNull(name: String): Int? = AnimationStateMachineAuthoring.getAsIntOrNull(this, name)

    private fun JsonObject.getAsDoubleOrNull(name: String): Double? {
        val element = get(name)
        return (element as? JsonPrimitive)?.takeIf { it.isNumber }?.asDouble
    }

    /**
     * Each of these setters marks the machine dirty, even when the value is unchanged.
     */
    private fun JsonObject.setString(name: String, value: String) {
        addProperty(name, value)
        markDirty()
    }

    private fun JsonObject.setOptionalString(name: String, value: String) {
        if (value.isBlank()) {
            remove(name)
        } else {
            addProperty(name, value)
        }
        markDirty()
    }

    /**
     * Blank removes the key unless keepWhenBlank, and marks dirty either way; unparsable text
     * changes nothing and does not mark dirty.
     */
    private fun JsonObject.setOptionalFloat(name: String, value: String, keepWhenBlank: Boolean = false) {
        if (value.isBlank()) {
            if (!keepWhenBlank) {
                remove(name)
            }
            markDirty()
            return
        }
        value.toFloatOrNull()?.let {
            addProperty(name, it)
            markDirty()
        }
    }

    private fun JsonArray.getObjectOrNull(index: Int): JsonObject? = AnimationStateMachineAuthoring.getObjectOrNull(this, index)

    private fun firstObjectOrNull(array: JsonArray): JsonObject? = AnimationStateMachineAuthoring.firstObjectOrNull(array)

    @JvmName("getObjectOrNullOf")
    private fun getObjectOrNull(array: JsonArray, index: Int): JsonObject? = array.getObjectOrNull(index)

    /** A new state with an id based on [baseId] that no state of the machine uses yet. */
    private fun createState(baseId: String, displayName: String): JsonObject {
        val existing = states().mapObjects { it.string("id").orEmpty() }.toSet()
        return AnimationStateMachineAuthoring.newState(AnimationStateMachineAuthoring.uniqueId(baseId, existing), displayName, 0, 0)
    }

    private fun JsonObject.stateDisplayName(): String = string("display_name") ?: string("id").orEmpty()

    /**
     * Number at name, or fallback when missing or not numeric.
     */
    private fun JsonObject.num(name: String, fallback: Double): Double =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble ?: fallback

    private fun JsonObject.objChecked(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    @JvmName("stringOf")
    private fun string(obj: JsonObject, name: String): String? = obj.string(name)

    @JvmName("boolOf")
    private fun bool(obj: JsonObject, name: String): Boolean? = obj.bool(name)

    @JvmName("intOf")
    private fun int(obj: JsonObject, name: String): Int? = obj.int(name)

    /**
     * Delegates to the mapObjects extension on AnimationStateMachineAuthoring.
     */
    private fun JsonArray.mapObjects(transform: (JsonObject) -> String): List<String> =
        with(AnimationStateMachineAuthoring) { this@mapObjects.mapObjects(transform) }

    /**
     * Sidebar and canvas rectangles for the current mode.
     */
    private data class EditorLayout(val sidebar: Rect, val canvas: Rect)

    /**
     * A completion: value is what gets inserted, group sorts and labels it, description is shown
     * beside it.
     */
    data class FieldSuggestion(val value: String, val group: String, val description: String)

    /**
     * Double-precision node rectangle in screen space; contains() includes the edges.
     */
    private data class ScreenRect(val x: Double, val y: Double, val w: Double, val h: Double) {
        fun contains(mouseX: Double, mouseY: Double): Boolean = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h
    }

    /**
     * tokenStart is where the typed token begins, the start of the span a suggestion replaces;
     * allowParameterSuggestion is false after a comparison operator.
     */
    private data class TransitionRuleCompletion(
        val query: String,
        val allowParameterSuggestion: Boolean,
        val atExpressionStart: Boolean,
        val tokenStart: Int,
    )

    /**
     * World points where a transition leaves its source, enters its target, and its midpoint
     * label.
     */
    private data class TransitionGeometry(
        val source: Pair<Double, Double>,
        val target: Pair<Double, Double>,
        val label: Pair<Double, Double>,
    )

    /**
     * Ranking record; index is the position before sorting, used as the last tiebreak.
     */
    data class IndexedFieldSuggestion(val suggestion: FieldSuggestion, val index: Int, val rank: Int)

    /**
     * Port found on the canvas: the state's id and which side.
     */
    private data class PortHit(val nodeId: String, val port: NodePortKind)
}
