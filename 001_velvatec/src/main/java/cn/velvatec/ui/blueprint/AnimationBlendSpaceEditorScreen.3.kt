package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.FlexWrap
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

class AnimationBlendSpaceEditorScreen(
    title: Component,
) : Screen(title) {
    private var selectedSampleIndex = 0
    private var focusedField: String? = null
    private val buttons = mutableListOf<ButtonHit>()
    private val fields = mutableListOf<FieldHit>()
    private val fieldCursors = mutableMapOf<String, Int>()
    private var animationSuggestionHiddenUntilEdit = false
    private val animationSuggestionPopup = DirectorySuggestionPopup<AnimationSuggestion>(DirectorySuggestionStyle(::sourceText, 4))
    private var inspectorScroll = 0
    private var inspectorViewport = Rect(0, 0, 0, 0)
    private var draggingListResize = false
    private var draggingInspectorResize = false
    private var editingBlendSpaceType = "1d"
    private var editingSampleAnimation = ""
    private var previewX = 0.0f
    private var previewY = 0.0f
    private var draggingSampleIndex: Int? = null
    private var draggingPreview = false
    private var contextMenu: ContextMenu? = null

    private fun typedBlendField(
        view: SparkBlendSpaceEditorView,
        key: String,
        label: String,
        suggestions: Boolean = false,
        maxLength: Int = 256,
        maxControlWidth: Float? = null,
    ) {
        val field = TextField().apply {
            setId("spark-bs-field-$key")
            addClass("spark-authoring-field")
            setTextValidator { value -> value.length <= maxLength }
            setText(getFieldValue(key), false)
            layout {
                if (maxControlWidth == null) {
                    it.flex(1f).minWidth(66f).height(20f)
                } else {
                    it.width(66f).minWidth(44f).height(20f)
                }
            }
            // Each edit moves the cursor to the end of the text and drops any selection, so a
            // cursor index from before the edit never exceeds the new length.
            setTextResponder { value ->
                focusedField = key
                setFieldValue(key, value)
                fieldCursors[key] = value.length
                clearFieldSelection(key)
                if (suggestions) {
                    rebuildTypedAnimationSuggestions(view, this)
                }
            }
            if (suggestions) {
                addEventListener("mouseDown") {
                    focusedField = key
                    rebuildTypedAnimationSuggestions(view, this)
                }
            }
        }
        val row = UIElement().apply {
            addClass("spark-authoring-field-pair")
            addClass("spark-blend-space-field-pair")
            layout { it.widthPercent(100f).height(20f).flexDirection(FlexDirection.ROW) }
            addChild(Label().apply {
                addClass("spark-authoring-field-label")
                setText(Component.literal(label))
                layout {
                    if (maxControlWidth == null) {
                        it.widthPercent(34f).height(20f)
                    } else {
                        it.flex(1f).minWidth(0f).height(20f)
                    }
                }
            })
            addChild(field)
        }
        if (maxControlWidth != null) {
            // Let the field grow with the row, within the given width limit.
            row.addEventListener("tick") {
                // A width of 0 means the row has not been laid out yet, so sizing waits for a
                // later tick.
                val width = row.getContentWidth()
                if (width > 0f) {
                    // The field width is the row width minus 12, kept between 44 and
                    // maxControlWidth. For example, a 100 wide row with a limit of 80 gives 80,
                    // and a 50 wide row gives 44.
                    val fieldWidth = (width - 12f).coerceAtLeast(44f).coerceAtMost(maxControlWidth)
                    field.layout { it.width(fieldWidth).minWidth(44f).height(20f) }
                }
            }
        }
        view.inspector.addChild(row)
    }

    private fun typedBlendPairFields(
        view: SparkBlendSpaceEditorView,
        keyA: String,
        labelA: String,
        keyB: String,
        labelB: String,
    ) {
        val pair = UIElement().apply {
            addClass("spark-blend-space-responsive-pair")
            layout { it.widthPercent(100f).height(44f).flexDirection(FlexDirection.COLUMN) }
        }
        fun cell(key: String, label: String): UIElement =
            SparkUiResources.sidebarPairRow(label, TextInputStyling.field().apply {
                setId("spark-bs-field-$key")
                addClass("spark-authoring-field")
                setText(getFieldValue(key), false)
                layout { it.flex(1f).minWidth(0f).height(20f) }
                setTextResponder { value ->
                    focusedField = key
                    setFieldValue(key, value)
                    fieldCursors[key] = value.length
                    clearFieldSelection(key)
                }
            })?.apply {
                addClass("spark-blend-space-field-pair")
                layout { it.widthPercent(50f).height(20f).flexDirection(FlexDirection.ROW) }
            } ?: UIElement()
        val first = cell(keyA, labelA)
        val second = cell(keyB, labelB)
        pair.addChild(first)
        pair.addChild(second)
        var wide = false
        // Place both cells side by side once the row is wide enough, otherwise stack them.
        pair.addEventListener("tick") {
            // The layout is only changed when the wide or stacked state flips, so tick does not
            // re-layout every frame. At 228 or more the two cells sit side by side at 20 high;
            // below that they stack at 44.
            val nextWide = pair.getContentWidth() >= 228f
            if (nextWide == wide) return@addEventListener
            wide = nextWide
            pair.layout {
                it.widthPercent(100f).height(if (wide) 20f else 44f).flexDirection(if (wide) FlexDirection.ROW else FlexDirection.COLUMN)
            }
            first.layout { it.widthPercent(if (wide) 50f else 100f).height(20f) }
            second.layout { it.widthPercent(if (wide) 50f else 100f).height(20f) }
        }
        view.inspector.addChild(pair)
    }

    private fun typedBlendSampleButtonGrid(view: SparkBlendSpaceEditorView) {
        val grid = UIElement().apply {
            addClass("spark-authoring-compact-actions")
            addClass("spark-blend-space-sample-grid")
            layout { it.widthPercent(100f).height(44f).flexDirection(FlexDirection.ROW).flexWrap(FlexWrap.WRAP) }
        }
        val specs = listOf(
            Triple("apply-sample", bsText("button.apply_sample"), { saveSample() }),
            Triple("copy-sample", bsText("button.copy"), { copySelectedSample() }),
            Triple("paste-sample", bsText("button.paste"), { pasteSampleAt(previewX, previewY) }),
            Triple("delete-sample", bsText("button.delete"), { deleteSelectedSample() }),
        )
        // This local buttons list shadows the class's hit list. It holds the grid's own Button
        // elements so tick can resize them.
        val buttons = specs.map { (id, label, action) ->
            Button().apply {
                setId("spark-bs-action-$id")
                addClass("spark-authoring-toolbar-button")
                if (id == "delete-sample") {
                    addClass("danger")
                }
                setText(Component.literal(label))
                layout { it.height(18f).minWidth(0f) }
                setOnClick {
                    // Every action is followed by a refresh of the view, so the inspector shows
                    // the state the action left behind.
                    action()
                    refreshTypedView(view)
                }
                grid.addChild(this)
            }
        }
        var columns = 0
        // Use four columns when there is room for them, otherwise two.
        grid.addEventListener("tick") {
            val width = grid.getContentWidth()
            if (width <= 0f) return@addEventListener
            // Four columns are used once the width plus 22 reaches 236, which means a width of at
            // least 214; otherwise two are used. Each button width is the width minus 6 pixels per
            // gap, divided by the column count. For example, width 214 gives (214 - 18) / 4 = 49.
            val nextColumns = if (width + 22f >= 236f) 4 else 2
            if (nextColumns == columns) return@addEventListener
            columns = nextColumns
            val buttonWidth = ((width - 6f * (columns - 1)) / columns).coerceAtLeast(1f)
            grid.layout { it.widthPercent(100f).height(if (columns == 4) 18f else 40f) }
            for (button in buttons) {
                button.layout {
                    it.width(buttonWidth).height(18f).minWidth(0f)
                }
            }
        }
        view.inspector.addChild(grid)
    }

    private fun rebuildTypedAnimationSuggestions(view: SparkBlendSpaceEditorView, field: TextField) {
        val suggestions = animationClipSuggestions().map { suggestion ->
            SparkTypedSuggestion(suggestion.value, suggestion.description, suggestion.group, suggestion)
        }
        // The last argument tells the view whether the animation field already has text.
        view.showAnimationSuggestions(field, suggestions, editingSampleAnimation.isNotBlank()) { suggestion ->
            focusedField = "sampleAnim"
            fieldCursors.remove("sampleAnim")
            clearFieldSelection("sampleAnim")
            animationSuggestionHiddenUntilEdit = false
            animationSuggestionPopup.reset()
            setFieldValue("sampleAnim", suggestion.value)
            fieldCursors["sampleAnim"] = suggestion.value.length
            refreshTypedView(view)
            view.focusTypedField("spark-bs-field-sampleAnim")
        }
    }

    private fun typedBlendChoiceField(view: SparkBlendSpaceEditorView, id: String, label: String, value: String, action: () -> Unit) {
        val row = UIElement().apply {
            addClass("spark-authoring-field-pair")
            addClass("spark-blend-space-field-pair")
            layout { it.widthPercent(100f).height(20f).flexDirection(FlexDirection.ROW) }
            addChild(Label().apply {
                addClass("spark-authoring-field-label")
                setText(Component.literal(label))
                layout { it.flex(1f).minWidth(0f).height(20f) }
            })
        }
        val button = Button().apply {
            setId("spark-bs-action-$id")
            addClass("spark-authoring-toolbar-button")
            addClass("spark-blend-space-choice-button")
            setText(Component.literal(value))
            layout { it.width(66f).minWidth(44f).height(18f) }
            setOnClick {
                action()
                refreshTypedView(view)
            }
        }
        row.addChild(button)
        // Let the button grow with the row, up to a fixed width.
        row.addEventListener("tick") {
            val width = row.getContentWidth()
            if (width > 0f) {
                // The choice button width is the row width minus 12, kept between 44 and 84.
                val buttonWidth = (width - 12f).coerceAtLeast(44f).coerceAtMost(84f)
                button.layout { it.width(buttonWidth).minWidth(44f).height(18f) }
            }
        }
        view.inspector.addChild(row)
    }

    private fun typedBlendButtonRow(
        view: SparkBlendSpaceEditorView,
        firstId: String,
        firstLabel: String,
        firstAction: () -> Unit,
        secondId: String,
        secondLabel: String,
        secondAction: () -> Unit,
        firstDestructive: Boolean = false,
        secondDestructive: Boolean = false,
    ) {
        val row = UIElement().apply {
            addClass("spark-authoring-compact-actions")
            addClass("spark-blend-space-button-row")
            layout { it.widthPercent(100f).height(22f).flexDirection(FlexDirection.ROW) }
        }
        listOf(
            Triple(firstId, firstLabel, firstAction) to firstDestructive,
            Triple(secondId, secondLabel, secondAction) to secondDestructive,
        ).forEach { (entry, destructive) ->
            row.addChild(Button().apply {
                setId("spark-bs-action-${entry.first}")
                addClass("spark-authoring-toolbar-button")
                if (destructive) {
                    addClass("danger")
                }
                setText(Component.literal(entry.second))
                layout { it.flex(1f).height(20f) }
                setOnClick {
                    entry.third()
                    refreshTypedView(view)
                }
            })
        }
        view.inspector.addChild(row)
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Clear the hit lists before drawing, because each render step below appends the rects it
        // draws. Without this, stale entries would pile up across frames.
        buttons.clear()
        fields.clear()
        renderBackground(graphics, mouseX, mouseY, partialTick)
        graphics.fill(0, 0, width, height, -15724010)
        val layout = editorLayout()
        renderHeader(graphics, mouseX, mouseY)
        layout.list?.let { renderListPanel(graphics, it, mouseX, mouseY) }
        renderCanvas(graphics, layout.canvas, mouseX, mouseY)
        // When the layout has no inspector, the viewport is reset, so scrolling over where the
        // inspector used to be no longer moves it.
        layout.inspector?.let { renderInspector(graphics, it, mouseX, mouseY) } ?: clearInspectorViewport()
        renderPanelControls(graphics, layout, mouseX, mouseY)
        renderContextMenu(graphics, mouseX, mouseY)
        animationSuggestionPopup.render(graphics, mouseX, mouseY)
    }

    /**
     * Left clicks are tried in a fixed order: the suggestion popup, then buttons, then fields,
     * then the resize handles, then the canvas. The popup comes first because it is drawn over
     * everything else, so a click on it must never reach the control underneath.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            if (animationSuggestionPopup.acceptAt(mouseX, mouseY)) {
                return true
            }
            // Hit lists are rebuilt on every render, so they always describe the last drawn frame.
            // A rect counts only while the point is also inside its clip, which keeps rows
            // scrolled out of the inspector from catching clicks.
            buttons.firstOrNull {
                it.rect.contains(mouseX, mouseY) && allows(it.clip, mouseX, mouseY)
            }?.let {
                it.action()
                return true
            }
            fields.firstOrNull {
                it.rect.contains(mouseX, mouseY) && allows(it.clip, mouseX, mouseY)
            }?.let { clicked ->
                focusedField = clicked.key
                if (clicked.key == "sampleAnim") {
                    animationSuggestionHiddenUntilEdit = false
                    animationSuggestionPopup.reset()
                }
                setFieldCursorFromMouse(clicked.key, clicked.rect, mouseX)
                contextMenu = null
                return true
            }
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            val layout = editorLayout()
            if (layout.listResize?.contains(mouseX, mouseY) == true) {
                draggingListResize = true
                focusedField = null
                animationSuggestionHiddenUntilEdit = true
                contextMenu = null
                return true
            }
            if (layout.inspectorResize?.contains(mouseX, mouseY) == true) {
                draggingInspectorResize = true
                focusedField = null
                animationSuggestionHiddenUntilEdit = true
                contextMenu = null
                return true
            }
        }
        val canvas = canvasRect()
        if (canvas.contains(mouseX, mouseY)) {
            val plot = plotRect(canvas)
            val point = screenToBlendSpace(plot, mouseX, mouseY, hasShiftDown())
            val hit = hitSample(plot, mouseX, mouseY)
            // A right click stores both the screen position, used to draw the menu, and the blend
            // space point under the cursor. Menu actions can then work at the clicked coordinates.
            if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                contextMenu = ContextMenu(mouseX.roundToInt(), mouseY.roundToInt(), point.first, point.second, hit)
                focusedField = null
                animationSuggestionHiddenUntilEdit = true
                return true
            }
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                contextMenu = null
                // Clicking a sample selects it, loads it into the fields and starts dragging it.
                // The two drag modes exclude each other, so the other one is always cleared here.
                if (hit != null) {
                    selectedSampleIndex = hit
                    loadSelectedSample()
                    draggingSampleIndex = hit
                    draggingPreview = false
                } else {
                    // Left clicking empty canvas moves the preview point. In a 1d space the Y
                    // coordinate is pinned to 0, because only X has meaning there.
                    previewX = point.first
                    previewY = if (editingBlendSpaceType == "2d") point.second else 0f
                    draggingPreview = true
                    draggingSampleIndex = null
                }
                focusedField = null
                animationSuggestionHiddenUntilEdit = true
                return true
            }
        }
        // A click that hits nothing still returns true. It clears focus and the context menu, and
        // hides suggestions until the next edit.
        focusedField = null
        animationSuggestionHiddenUntilEdit = true
        contextMenu = null
        return true
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // An open suggestion popup takes the wheel before the inspector does.
        if (animationSuggestionPopup.scroll(mouseX, mouseY, scrollY)) {
            return true
        }
        if (!inspectorViewport.contains(mouseX, mouseY)) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
        }
        val maxScroll = maxInspectorScroll()
        // Content that fits in the viewport cannot scroll. The event is still consumed so it does
        // not fall through to the parent screen.
        if (maxScroll <= 0) return true
        // One scroll notch moves the inspector by 18 pixels, and the result is clamped to
        // 0..maxScroll. For example, with scroll 30, maxScroll 40 and scrollY -2, the result is 30
        // + 36 = 66, clamped to 40.
        inspectorScroll = (inspectorScroll - scrollY.roundToInt() * 18).coerceIn(0, maxScroll)
        return true
    }

    private data class AnimationSuggestion(
        val value: String,
        val description: String,
        val group: String,
    )

    private data class ButtonHit(
        val rect: Rect,
        val action: () -> Unit,
        val clip: Rect = rect,
    )

    private data class FieldHit(
        val key: String,
        val rect: Rect,
        val clip: Rect = rect,
    )

    private data class ContextMenu(
        val x: Int,
        val y: Int,
        val graphX: Float,
        val graphY: Float,
        val sampleIndex: Int?,
    )

    private data class EditorLayout(
        val header: Rect,
        val list: Rect?,
        val canvas: Rect,
        val inspector: Rect?,
        val footer: Rect,
        val listResize: Rect?,
        val inspectorResize: Rect?,
        val stacked: Boolean,
    )

}
