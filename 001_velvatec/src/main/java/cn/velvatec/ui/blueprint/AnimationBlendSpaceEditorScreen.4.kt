package cn.velvatec.ui.blueprint

import com.google.gson.JsonObject
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

/**
 * 动画混合空间编辑器。
 *
 * - 左侧列表选择、创建、删除混合空间；
 * - 右侧表单编辑当前混合空间的轴和样本；
 * - 中间画布以点位图拖动样本和预览点。
 */
class AnimationBlendSpaceEditorScreen(
    private val blueprintName: String
) : Screen(Component.literal("Blend Space Editor")) {

    private var root = JsonObject()
    private var selectedBlendSpaceIndex = 0
    private var selectedSampleIndex = 0
    private var focusedField: String? = null
    /**
     * While this flag is true, suggestions for the animation field stay hidden. Any edit to the
     * field clears it.
     */
    private var animationSuggestionHiddenUntilEdit = true
    /**
     * Choosing a suggestion writes its relative path into the sample animation field and marks the
     * draft unsaved. It keeps suggestions enabled and resets the popup.
     */
    private val animationSuggestionPopup = DirectorySuggestionPopup<AnimationSuggestion>(
        lineHeight = 18,
        maxItems = 6,
        overlayZ = 420,
        openGuardTicks = 6L,
        itemLabel = { it.relativePath },
        onApply = { suggestion ->
            setFieldValue("sampleAnim", suggestion.relativePath)
            animationSuggestionHiddenUntilEdit = false
            animationSuggestionPopup.reset()
            dirty = true
        }
    )
    private var dirty = false
    private var waitingForSave = false
    private var draggingListResize = false
    private var draggingInspectorResize = false

    /**
     * These editing values are strings bound to text fields, so partial input such as "-" can
     * exist. Numeric use goes through parsing with fallbacks, as axisRange shows.
     */
    private var editingBlendSpaceType = "1d"
    private var editingAxisXName = "Speed"
    private var editingAxisXMin = "0"
    private var editingAxisXMax = "1"
    private var editingAxisYName = "Direction"
    private var editingAxisYMin = "-1"
    private var editingAxisYMax = "1"
    private var editingSampleX = "0"
    private var editingSampleY = "0"

    /**
     * The preview point is in blend-space units, not pixels, and it is not saved. In 1D its y is
     * always 0.
     */
    private var previewX = 0f
    private var previewY = 0f
    private var draggingSampleIndex: Int? = null
    private var draggingPreview = false

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        // Only the left button drives resizing and dragging.
        if (button != 0) return false
        if (draggingListResize) {
            resizeListPanel(mouseX.roundToInt())
            return true
        }
        if (draggingInspectorResize) {
            resizeInspectorPanel(mouseX.roundToInt())
            return true
        }
        val canvas = canvasRect()
        val p = screenToBlendSpace(plotRect(canvas), mouseX, mouseY, Screen.hasShiftDown())
        // The nullable field is copied into a local so that it can be smart-cast and stays stable
        // for this call.
        val dragSample = draggingSampleIndex
        if (dragSample != null) {
            selectedSamples().getObjectOrNull(dragSample)?.let { sample ->
                sample.addProperty("x", p.first)
                // A 1D space always stores y as 0, whatever the pointer height.
                sample.addProperty("y", if (editingBlendSpaceType == "2d") p.second else 0f)
                selectedSampleIndex = dragSample
                editingSampleX = compactFloat(p.first)
                editingSampleY = compactFloat(if (editingBlendSpaceType == "2d") p.second else 0f)
                dirty = true
            }
            return true
        }
        if (draggingPreview) {
            previewX = p.first
            previewY = if (editingBlendSpaceType == "2d") p.second else 0f
            return true
        }
        return false
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            draggingSampleIndex = null
            draggingPreview = false
            draggingListResize = false
            draggingInspectorResize = false
        }
        // Release is always reported as handled, and any left release ends every drag mode at
        // once.
        return true
    }

    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        val key = focusedField ?: return false
        // Control characters (code points below 32, and DEL) are consumed without being inserted,
        // so the Screen never handles them while a field has focus.
        if (codePoint.code < 32 || codePoint.code == 127) return true
        insertFieldText(key, codePoint.toString())
        if (key == "sampleAnim") {
            animationSuggestionHiddenUntilEdit = false
            animationSuggestionPopup.reset()
        }
        dirty = true
        return true
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // A focused field takes every key first. Escape therefore only unfocuses the field here,
        // and the screen closes only on an Escape pressed with no field focused.
        focusedField?.let { key ->
            if (key == "sampleAnim" && animationSuggestionPopup.handleKey(keyCode)) {
                return true
            }
            if (modifiers and GLFW.GLFW_MOD_CONTROL != 0) {
                when (keyCode) {
                    GLFW.GLFW_KEY_A -> {
                        selectAllFieldText(key)
                        return true
                    }

                    GLFW.GLFW_KEY_C -> {
                        copyFieldSelection(key)
                        return true
                    }

                    GLFW.GLFW_KEY_X -> {
                        cutFieldSelection(key)
                        dirty = true
                        return true
                    }

                    GLFW.GLFW_KEY_V -> {
                        insertFieldText(key, mc.keyboardHandler.clipboard)
                        if (key == "sampleAnim") {
                            animationSuggestionHiddenUntilEdit = false
                            animationSuggestionPopup.reset()
                        }
                        dirty = true
                        return true
                    }
                }
            }
            when (keyCode) {
                // Leaving the animation field hides its suggestions until the next edit. Each edit
                // path clears this flag and resets the popup so that suggestions are recomputed.
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_ESCAPE -> {
                    focusedField = null
                    if (key == "sampleAnim") {
                        animationSuggestionHiddenUntilEdit = true
                        animationSuggestionPopup.reset()
                    }
                    return true
                }

                GLFW.GLFW_KEY_BACKSPACE -> {
                    deleteFieldTextBeforeCursor(key)
                    if (key == "sampleAnim") {
                        animationSuggestionHiddenUntilEdit = false
                        animationSuggestionPopup.reset()
                    }
                    dirty = true
                    return true
                }

                GLFW.GLFW_KEY_DELETE -> {
                    deleteFieldTextAfterCursor(key)
                    if (key == "sampleAnim") {
                        animationSuggestionHiddenUntilEdit = false
                        animationSuggestionPopup.reset()
                    }
                    dirty = true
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

                GLFW.GLFW_KEY_HOME -> {
                    setFieldCursor(key, 0)
                    return true
                }

                GLFW.GLFW_KEY_END -> {
                    setFieldCursor(key, getFieldValue(key).length)
                    return true
                }
            }
        }
        // This is reached only when no field has focus, so Escape here applies the changes and
        // leaves the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            applyAndReturn()
            return true
        }
        // Delete removes the selected sample only when no field is focused. Otherwise it deleted
        // text above and already returned.
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            deleteSelectedSample()
            return true
        }
        if (modifiers and GLFW.GLFW_MOD_CONTROL != 0) {
            when (keyCode) {
                GLFW.GLFW_KEY_S -> {
                    applyToParent(true)
                    return true
                }

                GLFW.GLFW_KEY_C -> {
                    copySelectedSample()
                    return true
                }

                GLFW.GLFW_KEY_V -> {
                    // A pasted sample lands at the preview point, so the preview marker acts as
                    // the paste cursor.
                    pasteSampleAt(previewX, previewY)
                    return true
                }
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun onClose() {
        // Closing is refused while a save is pending, because leaving now could drop the result of
        // that save.
        if (waitingForSave) {
            mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.status.saving_wait"))
            return
        }
        applyAndReturn()
    }

    /** 顶部区域：显示当前蓝图名称和保存状态。 */
    private fun renderHeader(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        graphics.fill(0, 0, width, 32, 0xFF171B20.toInt())
        graphics.drawString(font, bsText("header"), 14, 12, 0xFFFFFFFF.toInt(), false)
        val status = when {
            waitingForSave -> bsText("status.saving")
            dirty -> bsText("status.unsaved")
            else -> bsText("status.saved")
        }
        val returnText = bsText("button.apply_return")
        val applyText = bsText("button.apply")
        val actionRight = (width - 8).coerceAtLeast(0)
        // The return button is the label width plus 14, clamped to 48..86 and never wider than the
        // screen. For example, a label 60 wide gives 74.
        val returnWidth = (font.width(returnText) + 14).coerceIn(48, 86).coerceAtMost(width.coerceAtLeast(1))
        val returnX = (actionRight - returnWidth).coerceAtLeast(0)
        // The apply button is capped at 62 and must fit left of the return button, with a 4-pixel
        // gap.
        val applyWidth = (font.width(applyText) + 14).coerceIn(48, 62).coerceAtMost(returnX.coerceAtLeast(1))
        val applyX = (returnX - 4 - applyWidth).coerceAtLeast(0)
        // The 132 subtracted here accounts for the header title at x 14 and the file name starting
        // at x 124. At least 1 pixel is kept for the text.
        val availableTextWidth = (applyX - 132).coerceAtLeast(1)
        // The file name gets 65% of the free width, and the status text takes what remains.
        val fileName = fitText(blueprintName, (availableTextWidth * 0.65f).roundToInt().coerceAtLeast(1))
        // The status sits 8 pixels after the file name but never starts past the apply button. It
        // never starts left of 124.
        val statusX = (124 + font.width(fileName) + 8).coerceAtMost((applyX - 1).coerceAtLeast(124))
        val statusText = fitText(status, (applyX - statusX - 4).coerceAtLeast(1))
        graphics.drawString(font, fileName, 124, 12, 0xFF8F98A3.toInt(), false)
        graphics.drawString(font, statusText, statusX, 12, 0xFF8F98A3.toInt(), false)
        drawButton(graphics, Rect(applyX, 7, applyWidth, 20), applyText, mouseX, mouseY) { applyToParent(true) }
        drawButton(graphics, Rect(returnX, 7, returnWidth, 20), returnText, mouseX, mouseY) { applyAndReturn() }
    }

    /** 左侧混合空间列表：创建、删除当前 space，并切换编辑目标。 */
    private fun renderListPanel(graphics: GuiGraphics, panel: Rect, mouseX: Int, mouseY: Int) {
        graphics.fill(panel.x, panel.y, panel.x + panel.width, panel.y + panel.height, 0xFF1A1A1A.toInt())
        graphics.renderOutline(panel.x, panel.y, panel.width, panel.height, 0xFF333333.toInt())
        graphics.fill(panel.x, panel.y, panel.x + panel.width, panel.y + 22, 0xFF202020.toInt())
        graphics.fill(panel.x, panel.y + 21, panel.x + panel.width, panel.y + 22, 0xFF333333.toInt())
        graphics.drawString(font, bsText("asset_title"), panel.x + 10, panel.y + 8, 0xFF9CA3AF.toInt(), false)
        var y = panel.y + 30
        for (i in 0 until blendSpaces().size()) {
            val space = blendSpaces().getObjectOrNull(i) ?: continue
            val id = space.getAsStringOrNull("id") ?: bsText("unnamed")
            drawButton(graphics, Rect(panel.x + 10, y, panel.width - 20, 18), id, mouseX, mouseY, i == selectedBlendSpaceIndex) {
                // The current form must commit before switching spaces. If the commit fails, the
                // selection stays where it is so the edits are not lost.
                if (!commitCurrentDraft(true)) return@drawButton
                selectedBlendSpaceIndex = i
                // Sample selection and the preview point are reset because sample indices belong
                // to the previous space.
                selectedSampleIndex = 0
                loadSelectedBlendSpace()
                resetPreview()
            }
            y += 22
        }
        drawButton(graphics, Rect(panel.x + 10, panel.y + panel.height - 52, panel.width - 20, 18), bsText("button.create"), mouseX, mouseY) { newBlendSpace() }
        drawButton(graphics, Rect(panel.x + 10, panel.y + panel.height - 28, panel.width - 20, 18), bsText("button.delete_current"), mouseX, mouseY) {
            deleteSelectedBlendSpace()
        }
    }

    /** 中间画布：网格、轴标签、样本点、权重和预览点。 */
    private fun renderCanvas(graphics: GuiGraphics, canvas: Rect, mouseX: Int, mouseY: Int) {
        graphics.fill(canvas.x, canvas.y, canvas.x + canvas.width, canvas.y + canvas.height, 0xFF101419.toInt())
        graphics.renderOutline(canvas.x, canvas.y, canvas.width, canvas.height, 0xFF414A55.toInt())

        val plot = plotRect(canvas)
        val rangeX = axisRange(editingAxisXMin, editingAxisXMax, 0f, 1f)
        // A 1D space has no Y axis, so a fixed 0..1 range is used to place points on the vertical
        // middle line.
        val rangeY = if (editingBlendSpaceType == "2d") axisRange(editingAxisYMin, editingAxisYMax, -1f, 1f) else 0f to 1f
        // Eleven vertical lines split the plot into tenths. The two border lines are drawn
        // brighter.
        for (i in 0..10) {
            val x = plot.x + ((plot.width * i) / 10f).roundToInt()
            graphics.fill(x, plot.y, x + 1, plot.y + plot.height, if (i == 0 || i == 10) 0xFF3C4652.toInt() else 0xFF242A31.toInt())
        }
        // 1D 只画上、中、下三条横线，中线高亮
        val horizontalLines = if (editingBlendSpaceType == "2d") 10 else 2
        for (i in 0..horizontalLines) {
            // The divisor is coerced to at least 1 as a guard. For example, in 1D the lines fall
            // at 0, height/2 and height.
            val y = plot.y + ((plot.height * i).toFloat() / horizontalLines.coerceAtLeast(1)).roundToInt()
            graphics.fill(plot.x, y, plot.x + plot.width, y + 1, if (editingBlendSpaceType == "1d" && i == 1) 0xFF586573.toInt() else 0xFF242A31.toInt())
        }
        val axisXName = editingAxisXName.ifBlank { "X" }
        val xLabel = fitText(axisXName, (plot.width - 8).coerceAtLeast(1))
        graphics.drawString(font, xLabel, plot.x + 4, canvas.y + canvas.height - 14, 0xFFB8C0C8.toInt(), false)
        graphics.drawString(font, compactFloat(rangeX.first), plot.x, plot.y + plot.height + 5, 0xFF8F98A3.toInt(), false)
        graphics.drawString(font, compactFloat(rangeX.second), plot.x + plot.width - font.width(compactFloat(rangeX.second)), plot.y + plot.height + 5, 0xFF8F98A3.toInt(), false)
        if (editingBlendSpaceType == "2d") {
            val axisYName = editingAxisYName.ifBlank { "Y" }
            val yLabel = fitText(axisYName, (plot.width - 8).coerceAtLeast(1))
            graphics.drawString(font, yLabel, plot.x + 4, plot.y + 5, 0xFFB8C0C8.toInt(), false)
            // The Y maximum is labelled at the top and the minimum at the bottom, so screen Y runs
            // opposite to blend Y.
            graphics.drawString(font, compactFloat(rangeY.second), plot.x + 4, plot.y + 18, 0xFF8F98A3.toInt(), false)
            graphics.drawString(font, compactFloat(rangeY.first), plot.x + 4, plot.y + plot.height - 12, 0xFF8F98A3.toInt(), false)
        }

        val weights = blendSpaceWeights(previewX, previewY)
        val samples = selectedSamples()
        for (i in 0 until samples.size()) {
            val sample = samples.getObjectOrNull(i) ?: continue
            val sx = sample.getAsFloatOrNull("x") ?: 0f
            val sy = if (editingBlendSpaceType == "2d") sample.getAsFloatOrNull("y") ?: 0f else 0f
            val screen = blendSpaceToScreen(plot, sx, sy)
            val selected = i == selectedSampleIndex
            // Each sample is a 9x9 square centred on its point, with a 10x10 outline around it.
            // The selected sample uses different colours.
            graphics.fill(screen.first - 4, screen.second - 4, screen.first + 5, screen.second + 5, if (selected) 0xFFFFA500.toInt() else 0xFFFFC857.toInt())
            graphics.renderOutline(screen.first - 5, screen.second - 5, 10, 10, if (selected) 0xFFFFFFFF.toInt() else 0xFF8A6D1D.toInt())
            // Without an explicit sample_index, the label uses the sample's position in the list.
            val sampleIndex = sample.getAsIntOrNull("sample_index") ?: i
            val animation = sample.getAsStringOrNull("animation") ?: ""
            // The label is clipped at the canvas's right edge, keeping at least 1 pixel of width.
            val label = fitText("#$sampleIndex $animation", (canvas.x + canvas.width - screen.first - 10).coerceAtLeast(1))
            graphics.drawString(font, label, screen.first + 7, screen.second - 12, 0xFFE6EDF3.toInt(), false)
            // Weights are keyed by list position, and samples with no entry count as 0. Weights at
            // or below 0.5% are hidden so that near-zero contributions do not clutter the plot.
            val weight = weights[i] ?: 0f
            if (weight > 0.005f) {
                graphics.drawString(font, "${(weight * 100f).roundToInt()}%", screen.first + 7, screen.second + 2, 0xFF56D364.toInt(), false)
            }
        }
        val preview = blendSpaceToScreen(plot, previewX, previewY)
        // The preview is drawn as a 15-pixel crosshair inside a 10x10 box, in the same green as
        // the weight labels.
        graphics.fill(preview.first - 7, preview.second, preview.first + 8, preview.second + 1, 0xFF56D364.toInt())
        graphics.fill(preview.first, preview.second - 7, preview.first + 1, preview.second + 8, 0xFF56D364.toInt())
        graphics.renderOutline(preview.first - 5, preview.second - 5, 10, 10, 0xFF56D364.toInt())

        val hint = fitText(bsText("canvas_hint"), (canvas.width - 20).coerceAtLeast(1))
        graphics.drawString(font, hint, canvas.x + 10, canvas.y + canvas.height - 14, 0xFF8F98A3.toInt(), false)
    }

}
