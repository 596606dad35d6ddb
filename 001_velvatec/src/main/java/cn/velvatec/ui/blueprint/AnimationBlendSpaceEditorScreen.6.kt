package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.SingleLineFieldViewport
import cn.velvatec.tools.blueprint.client.TextFieldEdit
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW
import org.slf4j.LoggerFactory
import kotlin.math.roundToInt

/** Editor for animation blend spaces and their samples. */
class AnimationBlendSpaceEditorScreen(
    private val parent: Screen,
    private val blueprintName: String,
    private val initialBlueprint: AnimationBlueprint,
    private val applyCallback: (AnimationBlueprint) -> Unit
) : Screen(Component.literal("Blend Spaces")) {
    private val logger = LoggerFactory.getLogger(AnimationBlendSpaceEditorScreen::class.java)

    /**
     * Starts as the blueprint passed in. Edits are collected here until they are applied.
     */
    private var workingBlueprint: AnimationBlueprint = initialBlueprint
    private var selectedBlendSpaceIndex: Int = 0
    private var selectedSampleIndex: Int = 0
    private var focusedField: String? = null
    private val buttons: MutableList<ButtonHit> = ArrayList()
    private val fields: MutableList<FieldHit> = ArrayList()
    private val fieldCursors: MutableMap<String, Int> = HashMap()
    private val fieldHorizontalScrolls: MutableMap<String, Int> = HashMap()
    private val fieldSelections: MutableMap<String, Pair<Int, Int>> = HashMap()
    private var activeClip: Rect? = null
    private var inspectorScroll: Int = 0
    private var inspectorContentHeight: Int = 0
    private var inspectorViewport: Rect = Rect(0, 0, 0, 0)

    private var editingBlendSpaceId: String = ""
    private var editingAxisXName: String = ""
    private var editingAxisXMin: String = ""
    private var editingAxisXMax: String = ""
    private var editingAxisYName: String = ""
    private var editingAxisYMin: String = ""
    private var editingAxisYMax: String = ""
    private var editingInputSmooth: String = ""
    private var editingWeightSmooth: String = ""
    private var editingSampleIndex: String = ""
    private var editingSampleX: String = ""
    private var editingSampleY: String = ""
    private var editingSampleAnimation: String = ""
    private var previewX: Float = 0f
    private var previewY: Float = 0f

    init {
        logger.warn(
            "[BlendSpaceEditorTrace] init blueprint={} blendSpaces={}",
            blueprintName,
            initialBlueprint.blendSpaces.size
        )
    }

    /**
     * Runs again whenever the screen is resized or reopened. Focus is dropped, and the selection
     * indexes are brought back into range before the editing strings are filled from them.
     */
    override fun init() {
        focusedField = null
        normalizeSelection()
        syncEditorFromSelection()
    }

    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        graphics.fill(0, 0, width, height, -15724268)
        graphics.fill(0, 0, width, 1, -15061811)
        graphics.fill(0, height - 1, width, height, -15061811)
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBackground(graphics, mouseX, mouseY, partialTick)
        buttons.clear()
        fields.clear()
        activeClip = null

        val outer = Rect(14, 14, width - 28, height - 28)
        drawPanel(graphics, outer, "Blend Spaces")

        val inner = Rect(outer.x + 10, outer.y + 24, outer.width - 20, outer.height - 34)
        val gap = 12
        // Side columns take 30% and 28% of the width within fixed limits, and the center gets the
        // rest minus two 12 px gaps.
        val leftWidth = (inner.width * 0.30f).roundToInt().coerceIn(200, 250)
        val rightWidth = (inner.width * 0.28f).roundToInt().coerceIn(210, 240)
        val centerWidth = inner.width - leftWidth - rightWidth - gap * 2

        // The three columns only fit when the center has at least 260 px and the inner area is at
        // least 220 px tall. Otherwise just a notice and Apply are shown.
        if (centerWidth < 260 || inner.height < 220) {
            graphics.drawCenteredString(font, "Window is too small", width / 2, height / 2 - 12, -3616552)
            graphics.drawCenteredString(
                font,
                "Blend Space Editor needs $260+ px center width and $220+ px height",
                width / 2,
                height / 2 + 2,
                -6447714
            )
            // Apply stays available even when the layout is too small for the editor, so edits can
            // still be saved.
            drawButton(graphics, Rect(inner.x + 4, inner.y + 12, 120, 26), "Apply", mouseX, mouseY, false) {
                applyAndReturn()
            }
            return
        }

        val left = Rect(inner.x, inner.y, leftWidth, inner.height)
        val center = Rect(left.x + left.width + gap, inner.y, centerWidth, inner.height)
        val right = Rect(center.x + center.width + gap, inner.y, rightWidth, inner.height)

        drawPanel(graphics, left, "Blend Spaces")
        drawPanel(graphics, center, "Samples")
        drawPanel(graphics, right, "Inspector")

        renderSpaceList(graphics, left, mouseX, mouseY)
        renderSamplePanel(graphics, center, mouseX, mouseY)
        renderInspector(graphics, right, mouseX, mouseY)
    }

    override fun mouseClicked(event: MouseButtonEvent, fromKeyboard: Boolean): Boolean {
        when (event.button()) {
            0 -> {
                // Hit lists are rebuilt on every render, so a click is tested against the layout
                // of the last frame. Walking them in reverse lets the most recently drawn control
                // win where controls overlap, and buttons are tested before fields.
                for (hit in buttons.asReversed()) {
                    // A hit registered inside a clip only counts when the pointer is also inside
                    // that clip. Scrolled-out inspector controls are still in the list but cannot
                    // be clicked.
                    if (!allows(hit.clip, event.x(), event.y())) {
                        continue
                    }
                    if (hit.rect.contains(event.x(), event.y())) {
                        hit.action.invoke()
                        return true
                    }
                }

                for (hit in fields.asReversed()) {
                    if (!allows(hit.clip, event.x(), event.y())) {
                        continue
                    }
                    if (hit.rect.contains(event.x(), event.y())) {
                        focusedField = hit.key
                        setFieldCursorFromMouse(hit.key, hit.rect, event.x())
                        return true
                    }
                }

                // A left click on empty space drops focus before the default screen handling runs.
                focusedField = null
                return super.mouseClicked(event, fromKeyboard)
            }

            1 -> {
                for (hit in fields.asReversed()) {
                    if (!allows(hit.clip, event.x(), event.y())) {
                        continue
                    }
                    if (hit.rect.contains(event.x(), event.y())) {
                        // A right click focuses the field and forgets its cursor and scroll.
                        // fieldCursor then falls back to the end of the text, and the view is
                        // scrolled again to show that end.
                        focusedField = hit.key
                        clearFieldSelection(hit.key)
                        fieldCursors.remove(hit.key)
                        fieldHorizontalScrolls.remove(hit.key)
                        return true
                    }
                }
                return super.mouseClicked(event, fromKeyboard)
            }

            else -> return super.mouseClicked(event, fromKeyboard)
        }
    }

    override fun mouseDragged(event: MouseButtonEvent, dragX: Double, dragY: Double): Boolean {
        if (event.button() != 0) {
            return super.mouseDragged(event, dragX, dragY)
        }
        for (hit in fields.asReversed()) {
            if (!allows(hit.clip, event.x(), event.y())) {
                continue
            }
            // Dragging only moves the cursor of the field that is already focused, and only while
            // the pointer stays over it.
            if (hit.key == focusedField && hit.rect.contains(event.x(), event.y())) {
                setFieldCursorFromMouse(hit.key, hit.rect, event.x())
                return true
            }
        }
        return super.mouseDragged(event, dragX, dragY)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // Any vertical wheel movement scrolls the inspector, wherever the pointer is, by 24 px per
        // notch. From 30, one notch down gives 6, and a second notch is clamped to 0.
        if (verticalAmount != 0.0) {
            inspectorScroll = (inspectorScroll - verticalAmount.roundToInt() * 24)
                .coerceIn(0, maxInspectorScroll())
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    override fun keyPressed(input: KeyEvent): Boolean {
        val keyCode = input.key
        val fieldKey = focusedField
        // Field shortcuts are checked only while a field has focus. Otherwise every key, including
        // Escape, goes to the default screen handling.
        if (fieldKey != null) {
            // Clipboard and select-all shortcuts are tested before the raw key codes, so their
            // letter keys never reach the switch below.
            val selectAll = input.isSelectAll
            if (selectAll) {
                selectAllFieldText(fieldKey)
                return true
            }

            val copy = input.isCopy
            if (copy) {
                copyFieldSelection(fieldKey)
                return true
            }

            val cut = input.isCut
            if (cut) {
                cutFieldSelection(fieldKey)
                return true
            }

            val paste = input.isPaste
            if (paste) {
                insertFieldText(fieldKey, getMc().keyboardHandler.clipboard)
                return true
            }

            when (keyCode) {
                GLFW.GLFW_KEY_BACKSPACE -> {
                    deleteFieldTextBeforeCursor(fieldKey)
                    return true
                }

                GLFW.GLFW_KEY_DELETE -> {
                    deleteFieldTextAfterCursor(fieldKey)
                    return true
                }

                GLFW.GLFW_KEY_LEFT -> {
                    moveFieldCursor(fieldKey, -1)
                    return true
                }

                GLFW.GLFW_KEY_RIGHT -> {
                    moveFieldCursor(fieldKey, 1)
                    return true
                }

                GLFW.GLFW_KEY_HOME -> {
                    setFieldCursor(fieldKey, 0)
                    return true
                }

                GLFW.GLFW_KEY_END -> {
                    setFieldCursor(fieldKey, getFieldValue(fieldKey).length)
                    return true
                }

                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    focusedField = null
                    return true
                }

                // Escape only drops field focus here, so the screen stays open. A second Escape
                // reaches super.keyPressed.
                GLFW.GLFW_KEY_ESCAPE -> {
                    focusedField = null
                    return true
                }
            }
        }
        return super.keyPressed(input)
    }

    override fun charTyped(input: CharacterEvent): Boolean {
        val chr = input.codepoint.toChar()
        val fieldKey = focusedField
        if (fieldKey == null) {
            return super.charTyped(input)
        }
        // Control characters below 32 are rejected here. Editing keys such as Backspace are
        // handled in keyPressed instead.
        if (chr.code < 32) {
            return false
        }
        insertFieldText(fieldKey, chr.toString())
        return true
    }

    private fun renderPairFields(
        graphics: GuiGraphics,
        panel: Rect,
        y: Int,
        stacked: Boolean,
        keyA: String,
        labelA: String,
        valueA: String,
        keyB: String,
        labelB: String,
        valueB: String
    ): Int {
        // The value column starts at 34% of the panel width but never closer than 78 px to the
        // right edge. For a 220 px panel that gives x+75 and a field 133 px wide.
        val fieldX = (panel.x + (panel.width * 0.34f).roundToInt()).coerceAtMost(panel.x + panel.width - 78)
        val fieldWidth = panel.x + panel.width - fieldX - 12
        if (stacked) {
            field(graphics, keyA, labelA, valueA, panel.x + 10, y, fieldX, fieldWidth)
            field(graphics, keyB, labelB, valueB, panel.x + 10, y + 24, fieldX, fieldWidth)
            // Returns the y for the next row, so callers can chain rows: two rows of 24 px when
            // stacked, one row otherwise.
            return y + 48
        }
        // Side-by-side layout: the first field takes half of what is left after 130 px of labels
        // and gaps, but at least 52 px. For a 220 px panel, (220 - 130) / 2 = 45, which is raised
        // to 52.
        val firstFieldWidth = ((panel.width - 130) / 2).coerceAtLeast(52)
        val secondLabelX = fieldX + firstFieldWidth + 26
        val secondFieldX = secondLabelX + 32
        val secondFieldWidth = (panel.x + panel.width - secondFieldX - 12).coerceAtLeast(44)
        field(graphics, keyA, labelA, valueA, panel.x + 10, y, fieldX, firstFieldWidth)
        field(graphics, keyB, labelB, valueB, secondLabelX, y, secondFieldX, secondFieldWidth)
        return y + 24
    }

    private fun renderButtonGrid(graphics: GuiGraphics, panel: Rect, y: Int, mouseX: Int, mouseY: Int): Int {
        val gap = 6
        // Four columns are used when the panel is at least 236 px wide, otherwise two. Each button
        // is at least 48 px wide.
        val columns = if (panel.width >= 236) 4 else 2
        val buttonWidth = ((panel.width - 20 - gap * (columns - 1)) / columns).coerceAtLeast(48)
        val actions = listOf<Pair<String, () -> Unit>>(
            bsText("button.apply_sample") to { saveSample() },
            bsText("button.copy") to { copySelectedSample() },
            bsText("button.paste") to { pasteSampleAt(previewX, previewY) },
            bsText("button.delete") to { deleteSelectedSample() }
        )
        actions.forEachIndexed { index, action ->
            val row = index / columns
            val column = index % columns
            drawButton(
                graphics,
                Rect(panel.x + 10 + column * (buttonWidth + gap), y + row * 22, buttonWidth, 18),
                action.first,
                mouseX,
                mouseY,
                action = action.second
            )
        }
        // Ceiling division gives the number of rows: 4 actions in 2 columns make 2 rows, so the
        // next y is 44 px lower.
        return y + (actions.size + columns - 1) / columns * 22
    }

    private fun drawInspectorScrollbar(graphics: GuiGraphics, panel: Rect, mouseX: Int, mouseY: Int) {
        // maxScroll > 0 means the content is taller than the viewport, so inspectorContentHeight
        // is positive in the division below.
        val maxScroll = maxInspectorScroll()
        if (maxScroll <= 0) {
            return
        }
        val railX = panel.x + panel.width - 6
        val railY = panel.y + 2
        val railHeight = panel.height - 4
        graphics.fill(railX, railY, railX + 3, railY + railHeight, 1428826666)
        // Thumb size is proportional to the visible share of the inspector content.
        val thumbHeight = (inspectorViewport.height.toFloat() / inspectorContentHeight * railHeight)
            .roundToInt()
            .coerceIn(18, railHeight)
        // Travel is kept at 1 or more so the thumb position stays defined when the thumb fills the
        // rail.
        val travel = (railHeight - thumbHeight).coerceAtLeast(1)
        // The thumb position is scroll / maxScroll along the travel. At half of maxScroll with 100
        // px of travel, the thumb sits 50 px down the rail.
        val thumbY = railY + (inspectorScroll.toFloat() / maxScroll * travel).roundToInt()
        val hovered = Rect(railX - 2, thumbY, 7, thumbHeight).contains(mouseX.toDouble(), mouseY.toDouble())
        graphics.fill(railX - 1, thumbY, railX + 4, thumbY + thumbHeight, if (hovered) -1643021 else -10788240)
    }

    private fun maxInspectorScroll(): Int {
        return (inspectorContentHeight - inspectorViewport.height).coerceAtLeast(0)
    }

    private fun field(
        graphics: GuiGraphics,
        key: String,
        label: String,
        value: String,
        labelX: Int,
        y: Int,
        fieldX: Int,
        fieldWidth: Int
    ) {
        graphics.drawString(font, label, labelX, y + 5, -3616552, false)
        // Fields are never narrower than 24 px. Each one registers its hit area with the clip
        // active while it is drawn.
        val rect = Rect(fieldX, y, fieldWidth.coerceAtLeast(24), 18)
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, -15066598)
        graphics.renderOutline(
            rect.x,
            rect.y,
            rect.width,
            rect.height,
            if (focusedField == key) -14249 else -13421773
        )
        // The value must be drawn before the cursor. Drawing the value stores this frame's
        // horizontal scroll, which drawFieldCursor and mouse placement then read.
        drawSingleLineFieldValue(graphics, key, rect, value)
        drawFieldCursor(graphics, key, rect, value)
        fields.add(FieldHit(key, rect, activeClip))
    }

    private fun drawButton(
        graphics: GuiGraphics,
        rect: Rect,
        text: String,
        mouseX: Int,
        mouseY: Int,
        active: Boolean = false,
        action: () -> Unit
    ) {
        val hovered = rect.contains(mouseX.toDouble(), mouseY.toDouble())
        val bg = if (hovered) -12958896 else -14012360
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, bg)
        graphics.renderOutline(rect.x, rect.y, rect.width, rect.height, if (active) -1710619 else -11116178)
        graphics.drawString(font, fitText(text, rect.width - 12), rect.x + 6, rect.y + 6, -1512723, false)
        buttons.add(ButtonHit(rect, activeClip, action))
    }

    private fun fitText(text: String, maxWidth: Int): String {
        if (maxWidth <= 0) {
            return ""
        }
        if (font.width(text) <= maxWidth) {
            return text
        }
        val ellipsis = "..."
        // When even "..." does not fit, the text is cut with no ellipsis. Otherwise the body gets
        // the width left after the ellipsis, and at least 1 px.
        if (font.width(ellipsis) >= maxWidth) {
            return font.plainSubstrByWidth(text, maxWidth)
        }
        val bodyWidth = (maxWidth - font.width(ellipsis)).coerceAtLeast(1)
        return font.plainSubstrByWidth(text, bodyWidth) + ellipsis
    }

    private fun allows(clip: Rect?, mouseX: Double, mouseY: Double): Boolean {
        return clip == null || clip.contains(mouseX, mouseY)
    }

    private fun getFieldValue(key: String): String {
        return when (key) {
            "spaceId" -> editingBlendSpaceId
            "axisXMax" -> editingAxisXMax
            "axisXMin" -> editingAxisXMin
            "axisYMax" -> editingAxisYMax
            "axisYMin" -> editingAxisYMin
            "weightSmooth" -> editingWeightSmooth
            "inputSmooth" -> editingInputSmooth
            "sampleIndex" -> editingSampleIndex
            "sampleAnim" -> editingSampleAnimation
            "axisXName" -> editingAxisXName
            "axisYName" -> editingAxisYName
            "sampleX" -> editingSampleX
            "sampleY" -> editingSampleY
            else -> ""
        }
    }

    private fun setFieldValue(key: String, value: String) {
        // Every stored value is trimmed. Leading or trailing spaces vanish as soon as they are
        // typed, so a stored cursor can end up past the new end of the text.
        when (key) {
            "spaceId" -> editingBlendSpaceId = value.trim()
            "axisXMax" -> editingAxisXMax = value.trim()
            "axisXMin" -> editingAxisXMin = value.trim()
            "axisYMax" -> editingAxisYMax = value.trim()
            "axisYMin" -> editingAxisYMin = value.trim()
            "weightSmooth" -> editingWeightSmooth = value.trim()
            "inputSmooth" -> editingInputSmooth = value.trim()
            "sampleIndex" -> editingSampleIndex = value.trim()
            "sampleAnim" -> editingSampleAnimation = value.trim()
            "axisXName" -> editingAxisXName = value.trim()
            "axisYName" -> editingAxisYName = value.trim()
            "sampleX" -> editingSampleX = value.trim()
            "sampleY" -> editingSampleY = value.trim()
        }
        // Only sample fields are traced.
        when (key) {
            "sampleIndex", "sampleAnim", "sampleX", "sampleY" -> logger.debug(
                "[BlendSpaceEditorTrace] sample_field blueprint={} spaceSlot={} sampleSlot={} key={} value={}",
                blueprintName,
                selectedBlendSpaceIndex,
                selectedSampleIndex,
                key,
                value.trim()
            )
        }
    }

    private fun fieldCursor(key: String): Int {
        // The stored cursor is clamped because trimming can shorten the value. A field without a
        // stored cursor puts it at the end of the text.
        return fieldCursors[key]?.coerceIn(0, getFieldValue(key).length) ?: getFieldValue(key).length
    }

    private fun fieldSelectionRange(key: String): Pair<Int, Int>? {
        // Only the focused field shows a selection. Other fields keep their stored range but draw
        // none.
        return if (focusedField == key) {
            TextFieldEdit.range(fieldSelections[key], getFieldValue(key).length)
        } else {
            null
        }
    }

    private fun clearFieldSelection(key: String) {
        fieldSelections.remove(key)
    }

    private fun selectAllFieldText(key: String) {
        val length = getFieldValue(key).length
        fieldSelections[key] = 0 to length
        fieldCursors[key] = length
    }

    private fun copyFieldSelection(key: String) {
        val text = TextFieldEdit.selectedText(getFieldValue(key), fieldSelections[key])
        if (text.isNotEmpty()) {
            getMc().keyboardHandler.clipboard = text
        }
    }

    private fun cutFieldSelection(key: String) {
        copyFieldSelection(key)
        val value = getFieldValue(key)
        // Inserting an empty string over the selection removes it. If nothing was selected the
        // value does not change, and the cursor and selection are left as they are.
        val result = TextFieldEdit.insert(value, fieldCursor(key), fieldSelections[key], "")
        if (result.value == value) {
            return
        }
        setFieldValue(key, result.value)
        fieldCursors[key] = result.cursor
        clearFieldSelection(key)
    }

    private fun setFieldCursor(key: String, index: Int) {
        fieldCursors[key] = index.coerceIn(0, getFieldValue(key).length)
        clearFieldSelection(key)
    }

    private fun setFieldCursorFromMouse(key: String, rect: Rect, mouseX: Double) {
        clearFieldSelection(key)
        val value = getFieldValue(key)
        // The mouse x is measured from the text start, 4 px inside the field, which matches the 8
        // px inset used in drawSingleLineFieldValue.
        val scroll = fieldHorizontalScrolls[key] ?: 0
        fieldCursors[key] = SingleLineFieldViewport.cursorFromMouse(
            font,
            value,
            scroll,
            mouseX.roundToInt() - rect.x - 4
        )
    }

    private fun moveFieldCursor(key: String, delta: Int) {
        setFieldCursor(key, fieldCursor(key) + delta)
    }

    /**
     * An empty paste does nothing, so an existing selection is not replaced by nothing.
     */
    private fun insertFieldText(key: String, text: String) {
        if (text.isEmpty()) {
            return
        }
        val value = getFieldValue(key)
        val result = TextFieldEdit.insert(value, fieldCursor(key), fieldSelections[key], text)
        setFieldValue(key, result.value)
        fieldCursors[key] = result.cursor
        clearFieldSelection(key)
    }

    private fun deleteFieldTextBeforeCursor(key: String) {
        val value = getFieldValue(key)
        val result = TextFieldEdit.deleteBefore(value, fieldCursor(key), fieldSelections[key])
        // When nothing changes, for example Backspace at position 0, the method returns early so
        // the current selection is kept.
        if (result.value == value && result.cursor == fieldCursor(key)) {
            return
        }
        setFieldValue(key, result.value)
        fieldCursors[key] = result.cursor
        clearFieldSelection(key)
    }

    private fun deleteFieldTextAfterCursor(key: String) {
        val value = getFieldValue(key)
        val result = TextFieldEdit.deleteAfter(value, fieldCursor(key), fieldSelections[key])
        if (result.value == value && result.cursor == fieldCursor(key)) {
            return
        }
        setFieldValue(key, result.value)
        fieldCursors[key] = result.cursor
        clearFieldSelection(key)
    }

    private fun drawSingleLineFieldValue(graphics: GuiGraphics, key: String, rect: Rect, value: String) {
        val textWidth = (rect.width - 8).coerceAtLeast(1)
        // Unfocused fields always show their start.
        val scroll = if (focusedField == key) {
            // Scroll is recomputed from the previous frame's value so the cursor stays in view
            // with as little jump as possible.
            SingleLineFieldViewport.ensureCursorVisible(
                font,
                value,
                fieldCursor(key),
                fieldHorizontalScrolls[key] ?: 0,
                textWidth
            )
        } else {
            0
        }
        // This is stored even when it is 0, so an unfocused field starts from its beginning when
        // it is focused again.
        fieldHorizontalScrolls[key] = scroll
        SingleLineFieldViewport.drawText(
            graphics,
            font,
            value,
            rect.x,
            rect.y,
            rect.width,
            rect.height,
            -1,
            scroll,
            fieldSelectionRange(key)?.first,
            fieldSelectionRange(key)?.second
        )
    }

    private fun drawFieldCursor(graphics: GuiGraphics, key: String, rect: Rect, value: String) {
        // The cursor blinks every 500 ms.
        if (focusedField == key && System.currentTimeMillis() / 500L % 2L == 0L) {
            val cursor = fieldCursor(key).coerceIn(0, value.length)
            val scroll = fieldHorizontalScrolls[key] ?: 0
            val cursorX = SingleLineFieldViewport.cursorX(font, value, cursor, scroll, rect.x, rect.width)
            graphics.fill(cursorX, rect.y + 3, cursorX + 1, rect.y + rect.height - 3, -1)
        }
    }

    private fun applyAndReturn() {
        logger.info(
            "[BlendSpaceEditorTrace] apply_and_return_clicked blueprint={} spaceSlot={} sampleSlot={}",
            blueprintName,
            selectedBlendSpaceIndex,
            selectedSampleIndex
        )
        // The changes are applied first. Only then is control handed back to the screen that
        // opened this editor.
        applyToParent(true, { getMc().setScreen(parent) })
    }

    /**
     * The game keeps running while this editor is open.
     */
    override fun isPauseScreen(): Boolean = false

}
