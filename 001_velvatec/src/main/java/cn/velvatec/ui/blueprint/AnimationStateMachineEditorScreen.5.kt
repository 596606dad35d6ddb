package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationStateMachineHistory
import cn.velvatec.tools.blueprint.client.StateGraphCanvasInteraction
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW
import kotlin.math.roundToInt

class AnimationStateMachineEditorScreen private constructor(
    private val animationName: String,
    private val editorProject: BlueprintProject,
    private val editorGraph: BlueprintGraph,
    private val editorHistory: AnimationStateMachineHistory,
    private val editorMessage: String,
) : Screen(Component.empty()) {
    private var selectedKind: SelectionKind? = null
    private var focusedField: String? = null
    private val history = editorHistory
    private var draggingSidebarResize = false
    private var nodeMenu: NodeMenu? = null
    private var unsavedLeaveOpen = false
    private var fieldSuggestionHiddenUntilEdit = false
    private val buttons = mutableListOf<ButtonHit>()
    private val fields = mutableListOf<FieldHit>()
    private val fieldDrafts = mutableMapOf<String, String>()
    private val fieldCursors = mutableMapOf<String, Int>()
    private val canvasInteraction: StateGraphCanvasInteraction

    private enum class SelectionKind {
        STATE,
        TRANSITION,
    }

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
     * Each inspector field is keyed by a colon-separated key. Colons are replaced with dashes in
     * element ids, so "transition:rule" becomes "spark-sm-field-transition-rule".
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
        suggestionHost.setId("spark-sm-suggestions-${key.replace(':', '-')}")
        suggestionHost.addClass("spark-authoring-suggestions")
        suggestionHost.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        val field = TextField()
        field.setId("spark-sm-field-${key.replace(':', '-')}")
        field.addClass("spark-authoring-field")
        // The validator rejects any edit longer than maxLength instead of truncating it. The
        // multiline variant truncates with take(maxLength) instead.
        field.setTextValidator { it.length <= maxLength }
        field.setText(getFieldValue(key), false)
        field.layout { it.widthPercent(100f).height(20f) }
        field.setTextResponder { value ->
            focusedField = key
            setFieldValue(key, value)
            // The cursor is placed at the end of the new value and any selection is cleared, since
            // the responder gets no caret position.
            fieldCursors[key] = value.length
            clearFieldSelection(key)
            if (suggestions) {
                rebuildTypedFieldSuggestions(view, key, field, suggestionHost)
            }
        }
        // Suggestions are cleared on both focusOut and blur so that a stale list never outlives
        // focus.
        field.addEventListener("focusOut") { suggestionHost.clearAllChildren() }
        field.addEventListener("blur") { suggestionHost.clearAllChildren() }
        view.inspector.addChild(field)
        if (suggestions) {
            view.inspector.addChild(suggestionHost)
        }
    }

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
        // The stored value is one string joined with '\n'. It is split into lines for the
        // TextArea, and the responder rejoins the lines. An empty value becomes a single empty
        // line.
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

    private fun rebuildTypedMultilineSuggestions(view: SparkStateMachineEditorView, key: String, field: TextArea, host: UIElement) {
        val prefix = "spark-sm-suggestion-${key.replace(':', '-')}"
        val items = fieldSuggestions(key).map { SparkTypedSuggestion(it.value, it.description, payload = it) }
        // Picking a suggestion replaces the whole field value rather than inserting at the cursor.
        // It then closes the list.
        rebuildSparkTypedSuggestions(host, prefix, items) { suggestion: FieldSuggestion ->
            setFieldValue(key, suggestion.value)
            field.setValue(suggestion.value.split('\n').toTypedArray(), false)
            host.clearAllChildren()
        }
    }

    private fun rebuildTypedFieldSuggestions(view: SparkStateMachineEditorView, key: String, field: TextField, host: UIElement) {
        val prefix = "spark-sm-suggestion-${key.replace(':', '-')}"
        val items = fieldSuggestions(key).map { SparkTypedSuggestion(it.value, it.description, payload = it) }
        rebuildSparkTypedSuggestions(host, prefix, items) { suggestion: FieldSuggestion ->
            setFieldValue(key, suggestion.value)
            field.setText(suggestion.value, false)
            host.clearAllChildren()
        }
    }

    private fun typedInspectorButton(view: SparkStateMachineEditorView, id: String, label: String, action: () -> Unit, destructive: Boolean = false) {
        val button = Button()
        button.setId("spark-sm-action-$id")
        button.addClass("spark-authoring-toolbar-button")
        if (destructive) button.addClass("danger")
        button.setText(Component.literal(label))
        button.layout { it.widthPercent(100f).height(20f) }
        // After every inspector action the view is rebuilt, so the panel reflects the changed
        // graph.
        button.setOnClick {
            action()
            refreshTypedView(view)
        }
        view.inspector.addChild(button)
    }

    /**
     * Hit lists are rebuilt from scratch each frame. Buttons and fields register themselves while
     * drawing, so input is always tested against the last rendered frame. Overlays are drawn after
     * the canvas and sidebar so that they sit on top.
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
     * Click handling runs in priority order. The unsaved-leave overlay swallows every click first,
     * then suggestion picks, then the sidebar resize grip, then the node menu, then the canvas.
     * Moving a step changes which layer wins when two overlap at the same point.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (handleUnsavedLeaveClick(mouseX, mouseY, button)) return true
        if (button == 0 && acceptFieldSuggestionAt(mouseX, mouseY)) return true
        if (button == 0 && onSidebarResizeHandle(mouseX, mouseY)) {
            draggingSidebarResize = true
            focusedField = null
            return true
        }
        // A right click on empty canvas first commits the focused field. If the commit is refused,
        // the click is consumed and no menu opens, so an invalid draft is never left behind under
        // the menu.
        if (button == 1 && shouldOpenNodeMenu(mouseX, mouseY)) {
            if (!commitFocusedField()) {
                return true
            }
            openNodeMenu(mouseX, mouseY)
            return true
        }
        // A left click that lands on no button closes the node menu and is consumed. The click
        // does not also start a canvas drag or selection.
        if (nodeMenu != null && button == 0 && !hitButton(mouseX, mouseY)) {
            nodeMenu = null
            return true
        }
        if (canvasInteraction.mouseClicked(mouseX, mouseY, button)) {
            return true
        }
        // A click the canvas does not take still has to commit the focused field. On failure the
        // event is swallowed, so focus stays on the field and the base screen never sees the
        // click.
        if (!commitFocusedField()) {
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    private fun shouldOpenNodeMenu(mouseX: Double, mouseY: Double): Boolean {
        val layout = editorLayout()
        val canvas = layout.canvas
        // The menu opens only on bare canvas. Any state, port or transition under the cursor takes
        // priority over it.
        return canvas.contains(mouseX, mouseY) && hitState(mouseX, mouseY) == null && portAtScreen(mouseX, mouseY) == null && transitionAtScreen(mouseX, mouseY) == null
    }

    private fun openNodeMenu(mouseX: Double, mouseY: Double) {
        val (worldX, worldY) = screenToWorld(mouseX, mouseY)
        nodeMenu = NodeMenu(mouseX.toInt(), mouseY.toInt(), worldX, worldY)
    }

    /**
     * The list is scanned in reverse so that the most recently drawn button, the topmost one, is
     * tested first. A hit also has to lie inside that button's clip region.
     */
    private fun hitButton(mouseX: Double, mouseY: Double): Boolean {
        return buttons.asReversed().any { it.rect.contains(mouseX, mouseY) && allows(it.clip, mouseX, mouseY) }
    }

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
     * Control characters and DEL (0x7F) are filtered out, yet the event is still reported as
     * handled while a field is focused. Typed characters are therefore never seen by the base
     * screen.
     */
    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        val key = focusedField ?: return false
        if (codePoint >= ' ' && codePoint != '\u007F') {
            insertFieldText(key, codePoint.toString())
            if (shouldRevealFieldSuggestionsAfterType(key, codePoint)) {
                fieldSuggestionHiddenUntilEdit = false
            }
            resetFieldSuggestionSelection()
        }
        return true
    }

    /**
     * While the unsaved-leave overlay is open, every key is consumed. Escape only dismisses the
     * overlay and never also triggers another return request.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (unsavedLeaveOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                unsavedLeaveOpen = false
            }
            return true
        }
        // Undo and redo are checked before focused-field handling, so Ctrl+Z and Ctrl+Y act on the
        // machine history even while a field has focus. Ctrl+Shift+Z is treated as redo.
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

        // Once any Ctrl chord has been consumed above, this line only handles plain keys.
        // Shift+Enter in the transition rule field inserts a newline and returns early, so the
        // plain Enter branch below never commits that field on Shift+Enter. Suggestions stay
        // hidden after the newline until the next real edit.
        val key = focusedField
        if (key != null && key == "transition:rule" && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && (modifiers and GLFW.GLFW_MOD_SHIFT) != 0) {
            insertFieldText(key, "\n")
            fieldSuggestionHiddenUntilEdit = true
            resetFieldSuggestionSelection()
            return true
        }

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
                    insertFieldText(key, mc.keyboardHandler.clipboard)
                    fieldSuggestionHiddenUntilEdit = false
                    resetFieldSuggestionSelection()
                    return true
                }
            }
        }

        // Suggestion navigation runs after the Ctrl shortcuts but before cursor and edit keys. Any
        // key it claims, such as arrows or Enter, never reaches the field handling below.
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

                // Up and Down only count as handled when a multiline cursor actually moved.
                // Otherwise they fall through to the selection and shortcut chain at the end of
                // the method.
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

                // Escape in a field discards the draft and drops focus without leaving the screen.
                // Only an Escape with no focused field requests a return.
                GLFW.GLFW_KEY_ESCAPE -> {
                    fieldDrafts.remove(key)
                    focusedField = null
                    return true
                }
            }
        }
        // This chain runs only when no focused-field branch returned. Ctrl+C and Ctrl+V here act
        // on states only when no field is focused, because a focused field consumed those keys
        // earlier. Delete with nothing selected returns false so the event can propagate.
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
     * Closing routes through requestReturn, the same path as Escape, so it is never a direct
     * close.
     */
    override fun onClose() {
        requestReturn()
    }
}
