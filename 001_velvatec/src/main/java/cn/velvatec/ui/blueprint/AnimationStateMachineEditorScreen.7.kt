package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationStateMachineAuthoring
import com.google.gson.JsonObject
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import kotlin.math.roundToInt

class AnimationStateMachineEditorScreen(
    parent: Screen?,
    private val character: CharacterComponent,
    blueprintPath: String,
    private val requestedMachineId: String,
    parentGraphId: String?,
    private val injectedServices: BlueprintServices? = null
) : Screen(Component.translatable("emotecraft.state_machine_editor.title")) {
    /**
     * contains() includes the edges, so a point on the right or bottom border counts as inside.
     */
    private class Rect(val x: Int, val y: Int, val width: Int, val height: Int) {
        fun contains(mouseX: Double, mouseY: Double): Boolean = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height

    }

    private class NodeState(val state: JsonObject, val selected: Boolean)

    private class ButtonHit(val rect: Rect, val clip: Rect?, val action: () -> Unit)

    private class FieldHit(val key: String, val rect: Rect, val clip: Rect?)

    private class FieldVisualLine(val start: Int, val end: Int, val text: String, val hardBreak: Boolean)

    private class NodeMenu(val x: Int, val y: Int, val worldX: Double, val worldY: Double)

    private enum class NewStateKind {
        STATE,
        CONDUIT,
        RESULT
    }

    private val parent: Screen? = parent
    private val blueprintPath: String = blueprintPath
    private val parentGraphId: String? = parentGraphId
    private var graph = JsonObject()
    private var machine = JsonObject()
    private var selectedStateId: String? = null
    private var selectedTransitionId: String? = null
    private var selectedPaletteIndex: Int = 0
    private var focusedField: String? = null
    private var cursor: Int = 0
    private var selectionAnchor: Int? = null
    private var dragCursor: Boolean = false
    private var activeClip: Rect? = null
    private var normalStatus: String? = null
    private var nodeMenu: NodeMenu? = null
    private var copiedState: JsonObject? = null
    private var copiedStateCount: Int = 0
    private val buttons: MutableList<ButtonHit> = mutableListOf<ButtonHit>()
    private val fields: MutableList<FieldHit> = mutableListOf<FieldHit>()
    private val fieldLineScrolls: MutableMap<String, Int> = mutableMapOf<String, Int>()
    private val demoPlayer = DemoPlayerRig()
    private val libraryScroller: SmoothScroller = SmoothScroller()
    private val sidebarScroller: SmoothScroller = SmoothScroller()

    fun graphName(): String = smText("graph.name")

    private fun renderNodeMenu(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val menu = nodeMenu ?: return
        val menuWidth = 112
        val rowHeight = 20
        val labels = nodeMenuItems()
        // For example, three items give a height of 3 * 20 + 8 = 68.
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
            // The click targets are rebuilt on every render at the menu's clamped position.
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
     * An unknown action returns before the menu is closed, leaving it open.
     */
    private fun createStateFromMenu(actionId: String) {
        val menu = nodeMenu ?: return
        val kind = when (actionId) {
            "menu_add_animation_state" -> NewStateKind.STATE
            "menu_add_animation_result" -> NewStateKind.RESULT
            "menu_add_animation_conduit" -> NewStateKind.CONDUIT
            else -> return
        }
        // The menu's stored world coordinates are rounded to whole units for the new state.
        createStateAt(menu.worldX.roundToInt(), menu.worldY.roundToInt(), kind)
        nodeMenu = null
    }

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
        // Conduit states have no animation subgraph or playback fields.
        if (state.bool("is_conduit") != true) {
            drawFieldLabel(graphics, smText("field.animation_subgraph"), 8, y)
            // When the state names no pose graph, an id is derived from the parent graph, the
            // machine id and the state id, with fallback names used when ids are missing.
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
        // The wait-time field appears only in the wait-on-play-time mode.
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

    private fun renderSidebarHeader(graphics: GuiGraphics, y: Int, label: String) {
        graphics.fill(0, y, sidebarWidth(), y + 22, -14671840)
        graphics.fill(0, y + 21, sidebarWidth(), y + 22, -13421773)
        graphics.drawString(font, fitText(label, (sidebarWidth() - 16).coerceAtLeast(1)), 8, y + 7, -1512723, false)
    }

    private fun addButton(graphics: GuiGraphics, logicalY: Int, label: String, mouseX: Int, mouseY: Int, action: () -> Unit) {
        val y = sidebarScrolledY(logicalY)
        if (!sidebarScreenRowVisible(y, 20)) return
        drawButton(graphics, Rect(8, y, sidebarContentWidth(), 20), label, mouseX, mouseY) { action() }
    }

    /**
     * The returned logical height is the same whether or not the row is visible, so the layout
     * below does not shift while scrolling.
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
            // Hit areas are registered during rendering, so only visible rows can be clicked.
            fields.add(FieldHit(key, rect, activeClip))
        }
        return logicalY + 32
    }

    /**
     * The height follows the wrapped line count. For example, 3 lines give fieldHeight 8 + 3 * 11
     * = 41 and blockHeight 11 + 41 + 6 = 58.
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
            val scroll = ensureFieldCursorVisible(key, lines, visibleLines)
            // The scissor sits one pixel inside the border so scrolled text cannot paint over it.
            graphics.enableScissor(rect.x + 1, rect.y + 1, rect.x + rect.width - 1, rect.y + rect.height - 1)
            drawMultilineFieldSelection(graphics, key, rect, value, lines, visibleLines, scroll)
            for (row in 0 until visibleLines) {
                val line = lines.getOrNull(scroll + row) ?: break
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
        if (value.isEmpty()) {
            return listOf(FieldVisualLine(0, 0, "", false))
        }
        val lines = mutableListOf<FieldVisualLine>()
        val builder = StringBuilder()
        var lineStart = 0
        var lineWidth = 0
        var index = 0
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
            // Widths are measured per character, so a line's width is the sum of its glyph widths
            // as the font reports them.
            val charWidth = font.width(char.toString())
            // On overflow the index is not advanced, so the same character is measured again as
            // the first character of a fresh line. The isNotEmpty guard lets a character wider
            // than maxWidth stand alone on a line; without it the loop would never advance.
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
        // The final line is always added, even when empty, so the result is never empty and every
        // cursor position up to value.length maps to a line.
        lines.add(FieldVisualLine(lineStart, value.length, builder.toString(), false))
        return lines
    }

    /**
     * Keeps the stored scroll within 0..(lines - visible) and moves it only as far as needed to
     * show the cursor line. For example, with 8 lines, 5 visible and the cursor on line 6, scroll
     * becomes 6 - 5 + 1 = 2, showing lines 2 to 6.
     */
    private fun ensureFieldCursorVisible(key: String, lines: List<FieldVisualLine>, visibleLines: Int): Int {
        val maxScroll = (lines.size - visibleLines).coerceAtLeast(0)
        var scroll = (fieldLineScrolls[key] ?: 0).coerceIn(0, maxScroll)
        val cursorLine = visualLineIndexForCursor(lines, fieldCursor(key))
        if (cursorLine < scroll) {
            scroll = cursorLine
        } else if (cursorLine >= scroll + visibleLines) {
            scroll = cursorLine - visibleLines + 1
        }
        // Clamp again, because the cursor adjustment can push scroll past maxScroll.
        scroll = scroll.coerceIn(0, maxScroll)
        fieldLineScrolls[key] = scroll
        return scroll
    }

    fun copySelectedState() {
        val state = selectedState()
        if (state == null) {
            normalStatus = smText("status.select_copy_state")
            return
        }
        copiedState = state.deepCopy()
        // Restart the paste offset sequence for a newly copied state.
        copiedStateCount = 0
        normalStatus = smText("status.copied_state", state.stateDisplayName())
    }

    /**
     * Each paste is offset by 14 units per paste since the last copy; the third paste sits 42
     * units right of and below the source. The paste count also forms the suffix of the new id.
     */
    fun pasteCopiedStateAtCanvasCenter() {
        val source = copiedState
        if (source == null) {
            normalStatus = smText("status.no_copied_state")
            return
        }
        copiedStateCount++
        val copyIndex = copiedStateCount
        val pasted = createState("animation_state_copy_$copyIndex", source.stateDisplayName())
        val offset = 14.0 * copyIndex
        pasted.addProperty("x", (source.num("x", 0.0) + offset))
        pasted.addProperty("y", (source.num("y", 104.0) + offset))
        // Metadata is deep-copied so edits to the pasted state do not alias the clipboard copy.
        pasted.add("ui_metadata", source.objChecked("ui_metadata")?.deepCopy()
            ?: JsonObject())
        AnimationStateMachineAuthoring.addState(machine, pasted)
        selectedStateId = pasted.string("id")
        selectedTransitionId = null
        markDirty()
        normalStatus = smText("status.pasted_state", pasted.stateDisplayName())
    }

    fun deleteSelectedState() {
        val stateId = selectedStateId ?: return
        if (AnimationStateMachineAuthoring.removeState(machine, stateId)) {
            selectedStateId = null
            selectedTransitionId = null
            markDirty()
        }
    }

    /**
     * Both selections are cleared, and only when removal reports success.
     */
    fun deleteSelectedTransition() {
        val transitionId = selectedTransitionId ?: return
        if (AnimationStateMachineAuthoring.removeTransition(machine, transitionId)) {
            selectedTransitionId = null
            selectedStateId = null
            markDirty()
        }
    }

    private fun toggleStateFlag(name: String) {
        val state = selectedState() ?: return
        state.addProperty(name, state.bool(name) != true)
        markDirty()
    }

    /**
     * A missing value counts as values[0]. An unrecognised value gives indexOf -1, which is
     * coerced to 0, so the next pick is values[1]. The modulo wraps the last entry back to the
     * first.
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
        if (transition == null) return "custom_code"
        // Trimming uses "<= ' '", so control characters are stripped along with spaces before the
        // code is compared.
        val code = transition.string("trigger_code")?.trim { it <= ' ' }.orEmpty()
        return when {
            // An empty or absent trigger_code is treated as the wait-on-play-time mode.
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
     * The current mode is derived from trigger_code rather than stored, so the next mode is
     * whatever follows that derived mode in the list.
     */
    private fun cycleTransitionSwitchMode() {
        val transition = selectedTransition() ?: return
        val modes = listOf("wait_play_time", "variable_equals", "variable_below", "variable_above", "custom_code")
        val nextIndex = (modes.indexOf(transitionSwitchMode(transition)).coerceAtLeast(0) + 1) % modes.size
        // The "custom_code" choice writes nothing, so trigger_code keeps its previous text.
        when (modes[nextIndex]) {
            "wait_play_time" -> transition.addProperty("trigger_code", AnimationStateMachineAuthoring.STATE_TIME_AT_LEAST_TEMPLATE)
            "variable_equals" -> {
                transition.addProperty("trigger_code", "machine:paramEquals(${'$'}inputs.param_value, ${'$'}inputs.param_equals_value)")
                // Existing trigger_inputs are kept, so values the user already set survive a mode
                // change.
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
        // The mode is derived again from the updated code. switch_at_time is kept only when the
        // result is wait_play_time.
        if (transitionSwitchMode(transition) != "wait_play_time") {
            transition.remove("switch_at_time")
        }
        markDirty()
    }

    /**
     * The width never drops below 10, and the content width below 1, so text fitting always gets a
     * positive width.
     */
    private fun sidebarWidth(): Int {
        return MC.window.guiScaledWidth.coerceAtLeast(10)
    }

    private fun sidebarContentWidth(): Int {
        return (sidebarWidth() - 8 - 13).coerceAtLeast(1)
    }

    /**
     * Logical sidebar positions are offset by 34 pixels for the header and moved up by the
     * smoothed scroll amount.
     */
    private fun sidebarScrolledY(logicalY: Int): Int {
        return 34 + logicalY - sidebarScroller.roundedSmooth().toInt()
    }

    /**
     * A row counts as visible if any part of it lies between the 22-pixel header and 52 pixels
     * above the bottom of the screen.
     */
    private fun sidebarScreenRowVisible(y: Int, h: Int): Boolean {
        return (y + h) >= 22 && y <= (MC.window.guiScaledHeight - 52)
    }

    /**
     * Every edit goes through here, so the machine metadata is refreshed and any status message is
     * cleared after each change.
     */
    private fun markDirty() {
        AnimationStateMachineAuthoring.refreshMachineMetadata(machine)
        normalStatus = null
    }

    /**
     * Characters are removed from the end until the text plus "..." fits. If nothing fits, the
     * result is just "...".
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

    /**
     * Control whitespace becomes spaces so the text draws on one line.
     */
    private fun displayEditableText(value: String?): String {
        return (value ?: "").replace('\r', ' ').replace('\n', ' ').replace('\t', ' ')
    }

    /**
     * The cursor is shared by all fields, so it is clamped to the length of the field being drawn.
     */
    private fun fieldCursor(key: String): Int {
        return (this.cursor).coerceIn(0, getFieldValue(key).length)
    }

    /**
     * String.format uses the default locale, so the decimal separator can differ between locales.
     */
    private fun formatState(value: Double): String? {
        return "%.3f".format(value)
    }

    private fun border(graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
        graphics.fill(x, y, x + w, y + 1, color)
        graphics.fill(x, y + h - 1, x + w, y + h, color)
        graphics.fill(x, y, x + 1, y + h, color)
        graphics.fill(x + w - 1, y, x + w, y + h, color)
    }

    /**
     * A non-primitive or absent value yields null instead of throwing.
     */
    private fun JsonObject.string(name: String): String? = this.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.bool(name: String): Boolean? = this.get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean
}
