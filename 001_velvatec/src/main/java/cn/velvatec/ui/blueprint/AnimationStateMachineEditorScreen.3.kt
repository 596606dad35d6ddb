package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationGraphParameterCatalog
import cn.velvatec.tools.blueprint.client.AnimationStateMachineAuthoring
import cn.velvatec.tools.blueprint.client.AnimationStateMachineHistory
import cn.velvatec.tools.blueprint.client.StateGraphCanvasInteraction
import com.google.gson.JsonObject
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import kotlin.math.roundToInt

class AnimationStateMachineEditorScreen(
    private val parent: Screen,
    private val blueprintName: String,
    private val nodeId: String,
    initialMachine: JsonObject,
    private val parentGraphId: String?,
    private val onOpenStateGraph: (String, String) -> Unit,
    private val onMachineSaved: (JsonObject) -> Unit,
) : Screen(Component.translatable("screen.dbe_npc.animation_state_machine.title")) {
    private enum class SelectionKind { STATE, TRANSITION }

    private var machine = AnimationStateMachineAuthoring.normalize(initialMachine, nodeId)
    private var selectedKind: SelectionKind? = SelectionKind.STATE
    /**
     * Starts with the first state selected; if the machine has no states, the selection stays null
     * even though the kind is STATE.
     */
    private var selectedStateId: String? = states().firstObjectOrNull()?.string("id")
    private var selectedTransitionIndex = -1
    private var focusedField: String? = null
    /**
     * Default 80 px horizontal offset, used when the saved metadata has no offset_x; the init
     * block repeats the same default.
     */
    private var viewX = 80
    private var viewY = 0
    private var viewZoom = 1.0
    private var dirty = false
    /**
     * Undo and redo swap whole machine snapshots, so restore writes the live pan and zoom back
     * into the restored editor object; without it, undo would also jump the view back to where it
     * was when the snapshot was taken.
     */
    private val history = AnimationStateMachineHistory(
        snapshot = { machine },
        restore = { restored ->
            machine = restored
            editorObject().apply {
                addProperty("offset_x", viewX)
                addProperty("offset_y", viewY)
                addProperty("zoom", viewZoom)
            }
        },
        afterRestore = { normalizeSelectionAfterHistoryRestore() },
        onChanged = { dirty = true },
        onMessage = { text -> message = text },
    )
    /**
     * Declared after the history object, but the onMessage lambda only runs later, by which point
     * this field is initialized.
     */
    private var message = ""
    private var transitionDragFromStateId: String? = null
    private var lastMouseX = 0.0
    private var lastMouseY = 0.0
    private var sidebarScroll = 0.0
    private var sidebarScrollMax = 0.0
    private var sidebarWidthPx = 180
    private var centerViewPending = true
    private var fieldSuggestionHiddenUntilEdit = false
    private val buttons = mutableListOf<ButtonHit>()
    private val fields = mutableListOf<FieldHit>()
    private val fieldDrafts = linkedMapOf<String, String>()
    private val fieldCursors = linkedMapOf<String, Int>()
    private val fieldLineScrolls = linkedMapOf<String, Int>()
    private val fieldHorizontalScrolls = linkedMapOf<String, Int>()
    private val fieldSelections = linkedMapOf<String, Pair<Int, Int>>()
    private val fieldSuggestionPopup = DirectorySuggestionPopup<FieldSuggestion>(
        font = { font },
        screenWidth = { width },
        screenHeight = { height - 8 },
        rootX = { 30 },
        rootY = ::fieldSuggestionRootY,
        entriesProvider = {
            if (fieldSuggestionHiddenUntilEdit) {
                emptyList()
            } else {
                val field = focusedField ?: return@DirectorySuggestionPopup emptyList()
                fieldSuggestions(field).map { suggestion ->
                    DirectorySuggestionPopup.Entry(
                        primaryText = AnimationGraphParameterCatalog.localizedGroupPath(suggestion.group),
                        highlightedText = suggestion.value,
                        secondaryText = suggestion.description,
                        payload = suggestion,
                    )
                }
            }
        },
        onHover = ::onFieldSuggestionHover,
        highlightText = { gg, text, query, x, y, color -> gg.drawHighlightedSuggestion(text, query, x, y, color) },
        onApply = { suggestion ->
            focusedField?.let {
                // Applying a suggestion replaces the whole draft, puts the cursor at the end and
                // clears any selection before committing.
                fieldDrafts[it] = suggestion.value
                fieldCursors[it] = suggestion.value.length
                fieldSelections.remove(it)
                setFieldLineScroll(it, 0)
            }
            commitFocusedField()
        },
        panelWidth = 260,
        hiddenToPanelGapProvider = ::fieldSuggestionPanelGap,
    )
    private val canvasInteraction = StateGraphCanvasInteraction(object : StateGraphCanvasInteraction.Callbacks {
        override fun onMousePosition(mouseX: Double, mouseY: Double) {
            lastMouseX = mouseX
            lastMouseY = mouseY
        }

        override fun handleButtonClick(mouseX: Double, mouseY: Double): Boolean {
            // Hit lists are checked in reverse so the most recently registered (topmost drawn)
            // control wins when rectangles overlap; the clip check ignores parts scrolled out of a
            // panel.
            val hit = buttons.asReversed().firstOrNull {
                it.rect.contains(mouseX, mouseY) && it.clip.allows(mouseX, mouseY)
            } ?: return false
            hit.action()
            return true
        }

        override fun handleTextFieldClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
            if (button != 0) return false
            val field = fields.asReversed().firstOrNull {
                it.rect.contains(mouseX, mouseY) && it.clip.allows(mouseX, mouseY)
            } ?: return false
            // If the previous field's draft fails to commit, the click is still consumed and focus
            // stays on the old field, so an invalid value is never silently dropped.
            if (field.key != focusedField && !commitFocusedField()) return true
            focusedField = field.key
            setFieldCursorFromMouse(field.key, field.rect, mouseX, mouseY)
            // Suggestions stay hidden until the user types, so merely clicking into a field
            // doesn't cover the sidebar with a popup.
            fieldSuggestionHiddenUntilEdit = true
            resetFieldSuggestionSelection()
            return true
        }

        override fun insideCanvas(mouseX: Double, mouseY: Double): Boolean =
            editorLayout().canvas.contains(mouseX, mouseY)

        override fun insideSidebar(mouseX: Double, mouseY: Double): Boolean =
            editorLayout().sidebar.contains(mouseX, mouseY)

        override fun clearFieldFocus() {
            commitFocusedField()
        }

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

        // The authoring helper always yields a position pair here, so this never returns null even
        // for an id that is not in the machine.
        override fun nodePosition(nodeId: String): Pair<Double, Double>? =
            AnimationStateMachineAuthoring.position(machine, nodeId).let { it.first.toDouble() to it.second.toDouble() }

        override fun portAt(mouseX: Double, mouseY: Double): StateGraphCanvasInteraction.PortHit? =
            portAtScreen(mouseX, mouseY)?.let {
                StateGraphCanvasInteraction.PortHit(it.nodeId, it.port.name)
            }

        override fun transitionAt(mouseX: Double, mouseY: Double): StateGraphCanvasInteraction.TransitionHit? =
            transitionAtScreen(mouseX, mouseY)?.let { StateGraphCanvasInteraction.TransitionHit(it) }

        // Final (result) states cannot be the source of a transition; routers and ordinary states
        // can.
        override fun canStartTransitionFrom(node: StateGraphCanvasInteraction.NodeHit): Boolean =
            node.kind != StateGraphCanvasInteraction.NodeKind.FINAL

        override fun outputPortForNode(node: StateGraphCanvasInteraction.NodeHit): StateGraphCanvasInteraction.PortHit =
            StateGraphCanvasInteraction.PortHit(node.id, "OUTPUT")

        override fun startTransitionDrag(port: StateGraphCanvasInteraction.PortHit) {
            if (!commitFocusedField()) return
            transitionDragFromStateId = port.nodeId
        }

        override fun hasTransitionDrag(): Boolean = transitionDragFromStateId != null

        override fun finishTransitionDrag(mouseX: Double, mouseY: Double): Boolean =
            finishTransitionDragTo(mouseX, mouseY)

        override fun selectNode(node: StateGraphCanvasInteraction.NodeHit) {
            if (!commitFocusedField()) return
            selectedKind = SelectionKind.STATE
            selectedStateId = node.id
            selectedTransitionIndex = -1
            clearDrafts()
        }

        override fun onNodeDoubleClick(node: StateGraphCanvasInteraction.NodeHit): Boolean {
            openStateGraph(node.id)
            return true
        }

        override fun onNodeDragStart(node: StateGraphCanvasInteraction.NodeHit) {
            if (!commitFocusedField()) return
        }

        override fun selectTransition(transition: StateGraphCanvasInteraction.TransitionHit) {
            if (!commitFocusedField()) return
            selectedKind = SelectionKind.TRANSITION
            // The hit carries a transition id, while the selection is stored as an index into the
            // transitions list.
            selectedTransitionIndex = transitionIndexById(transition.id)
            // Selecting a transition also moves the state selection to its source, keeping the
            // sidebar's state context consistent.
            selectedTransition()?.string("from_state_id")?.let { selectedStateId = it }
            clearDrafts()
        }

        override fun onTransitionDoubleClick(transition: StateGraphCanvasInteraction.TransitionHit): Boolean {
            if (!commitFocusedField()) return true
            selectedKind = SelectionKind.TRANSITION
            selectedTransitionIndex = transitionIndexById(transition.id)
            // Double-clicking a transition opens its rule field directly for editing.
            focusedField = "transition:rule"
            fieldSuggestionHiddenUntilEdit = true
            return true
        }

        override fun focusTransition(transition: StateGraphCanvasInteraction.TransitionHit) {
            if (!commitFocusedField()) return
            focusedField = "transition:rule"
            fieldSuggestionHiddenUntilEdit = true
        }

        override fun onBlankCanvasClick() {
            if (!commitFocusedField()) return
            selectedKind = null
            selectedStateId = null
            selectedTransitionIndex = -1
        }

        override fun screenToWorld(mouseX: Double, mouseY: Double): Pair<Double, Double> =
            this@AnimationStateMachineEditorScreen.screenToWorld(mouseX, mouseY)

        // Node drags are grouped into one history batch, so a whole drag undoes as a single step
        // instead of one per mouse move.
        override fun beginHistoryBatch() = history.beginBatch()

        override fun endHistoryBatch() = history.endBatch()

        override fun moveNodeTo(nodeId: String, worldX: Double, worldY: Double) {
            // Positions are stored as whole world units, so drag deltas are rounded before being
            // written into the machine.
            AnimationStateMachineAuthoring.setPosition(machine, nodeId, worldX.roundToInt(), worldY.roundToInt())
            markDirty()
        }

        override fun panBy(deltaX: Double, deltaY: Double) {
            viewX += deltaX.roundToInt()
            viewY += deltaY.roundToInt()
            // Panning only updates view metadata and does not call markDirty, so it never creates
            // an undo step or an unsaved change.
            editorObject().apply {
                addProperty("offset_x", viewX)
                addProperty("offset_y", viewY)
            }
        }

        override fun scrollSidebar(scrollY: Double): Boolean {
            // Each scroll unit moves the sidebar 18 px; the result is clamped to
            // 0..sidebarScrollMax, so an empty or short sidebar stays at 0.
            sidebarScroll = (sidebarScroll - scrollY * 18.0).coerceIn(0.0, sidebarScrollMax)
            return true
        }

        override fun zoomCanvas(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
            // Zoom keeps the world point under the cursor fixed. The point is captured before the
            // zoom changes, then the offset is shifted by how far that point moved on screen.
            // Example: if it lands 12 px right of the cursor after zooming, viewX drops by 12.
            val before = this@AnimationStateMachineEditorScreen.screenToWorld(mouseX, mouseY)
            val factor = if (scrollY > 0) 1.10 else 1.0 / 1.10
            // Each wheel notch scales by 1.10 or its inverse, clamped to 0.12–2.5; the same range
            // is enforced in init when loading saved metadata.
            viewZoom = (viewZoom * factor).coerceIn(0.12, 2.5)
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
     * Runs after all property initializers, so it overwrites the defaults above with the values
     * saved in the machine's editor metadata.
     */
    init {
        // Restore the saved view from the machine's editor metadata.
        val editor = editorObject()
        viewX = editor.getAsIntOrNull("offset_x") ?: 80
        viewY = editor.getAsIntOrNull("offset_y") ?: 0
        viewZoom = (editor.getAsDoubleOrNull("zoom") ?: 1.0).coerceIn(0.12, 2.5)
    }
}
