package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationStateMachineAuthoring
import cn.velvatec.tools.blueprint.client.AnimationStateMachineHistory
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.mojang.math.Axis
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class AnimationStateMachineEditorScreen(private val parentGraphId: String? = null) : Screen(Component.empty()) {
    private var machine: JsonObject = AnimationStateMachineAuthoring.createMachine()
    private var selectedKind: SelectionKind? = null
    private var selectedStateId: String? = null
    private var selectedTransitionIndex: Int = -1
    private var focusedField: String? = null
    private var viewX: Int = 0
    private var viewY: Int = 0
    private var viewZoom: Double = 1.0
    private var dirty: Boolean = false
    private val history = AnimationStateMachineHistory(machine)
    private var message: String = ""
    private var messageUntilMs: Long = 0L
    private var transitionDragFromStateId: String? = null
    private var nodeMenu: NodeMenu? = null
    private var centerViewPending = true
    private val fieldDrafts = mutableMapOf<String, String>()
    private val fieldCursors = mutableMapOf<String, Int>()
    private val fieldHorizontalScrolls = mutableMapOf<String, Int>()
    private val fieldSelections = mutableMapOf<String, Pair<Int, Int>>()

    private enum class SelectionKind {
        STATE,
        TRANSITION
    }

    private fun commitFieldDraft(key: String): Boolean {
        if (key == "transition:rule") {
            val draft = fieldDrafts[key] ?: return true
            val rule = AnimationStateMachineAuthoring.parseRuleText(draft)
            if (rule == null) {
                showMessage(smText("error.invalid_condition"))
                // Returning false keeps the draft and the focus, so invalid input is not lost and
                // the field stays open for correction.
                return false
            }
            // The parsed rule is stored and the raw draft is kept as rule_text, so the field shows
            // what was typed rather than regenerated text.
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
        // Comparing with the old id lets a state keep its own id, for example when only
        // surrounding whitespace or case changed before normalization.
        if (normalized != oldId && stateIdExists(normalized, oldId)) {
            showMessage(smText("error.state_id_exists"))
            return false
        }
        // The selection follows the id returned by renameState, since the stored id may differ
        // from the typed text.
        selectedStateId = AnimationStateMachineAuthoring.renameState(machine, state, normalized, parentGraphId)
        fieldDrafts.remove(key)
        // Renaming to the same id records no history entry and leaves the dirty flag unchanged.
        if (normalized != oldId) {
            markDirty()
        }
        return true
    }

    private fun selectedTransition(): JsonObject? = transitions().getObjectOrNull(selectedTransitionIndex)

    private fun transitionId(index: Int, transition: JsonObject): String {
        val id = transition.string("id").orEmpty()
        return id.ifBlank { "transition:$index" }
    }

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
        // Fallback when no transition matches the id: the current selection clamped into range, so
        // a stale or missing id still selects a real transition. With an empty list this would be
        // coerceIn(0, -1), which throws, hence the early return above.
        return selectedTransitionIndex.coerceIn(0, transitions().size() - 1)
    }

    private fun editorObject(): JsonObject {
        val current = machine.get("editor")
        if (current != null && current.isJsonObject) {
            return current.asJsonObject
        }
        return JsonObject().also { machine.add("editor", it) }
    }

    private fun transitionRuleText(transition: JsonObject?): String {
        transition ?: return AnimationStateMachineAuthoring.ruleToText(null)
        val editor = transitionEditorOrNull(transition)
        // Prefer the text the user typed, which keeps their formatting, but only while it still
        // matches the rule; after an undo or an external edit the text is regenerated from the
        // rule.
        editor?.string("rule_text")?.takeIf { transitionRuleTextMatches(transition, it) }?.let { return it }
        return AnimationStateMachineAuthoring.ruleToText(transition.get("rule"))
    }

    private fun transitionRuleTextMatches(transition: JsonObject, text: String): Boolean {
        val nonBlank = text.takeIf { it.isNotBlank() } ?: return false
        val parsed = AnimationStateMachineAuthoring.parseRuleText(nonBlank) ?: return false
        // A transition with no object rule accepts any text that parses, so the saved draft is
        // shown as is; otherwise the stored text is shown only while it still parses to exactly
        // the stored rule.
        val rule = transition.get("rule")?.asJsonObjectOrNull() ?: return true
        return parsed == rule
    }

    private fun transitionEditorOrNull(transition: JsonObject): JsonObject? =
        (transition.get("editor") as? JsonObject)?.asJsonObject

    private fun transitionEditor(transition: JsonObject): JsonObject {
        val current = transition.get("editor")
        if (current != null && current.isJsonObject) {
            return current.asJsonObject
        }
        return JsonObject().also { transition.add("editor", it) }
    }

    private fun showMessage(text: String) {
        message = text
        // The message stays visible for 2.6 seconds from now.
        messageUntilMs = System.currentTimeMillis() + 2600L
    }

    private fun markDirty() {
        // History is recorded before the dirty flag is set, so every marked edit can be undone.
        history.recordEdit()
        dirty = true
    }

    private fun normalizeSelectionAfterHistoryRestore() {
        transitionDragFromStateId = null
        nodeMenu = null
        clearDrafts()
        // After undo or redo the selected state may no longer exist, so selection falls back to
        // the first state, or to null when there are none.
        if (selectedStateId == null || stateById(selectedStateId!!) == null) {
            selectedStateId = firstObjectOrNull(states())?.string("id")
        }
        // A transition index can fall out of range after a restore; selection then drops back to
        // the state, or to nothing.
        if (selectedKind == SelectionKind.TRANSITION && selectedTransitionIndex !in 0 until transitions().size()) {
            selectedTransitionIndex = -1
            selectedKind = if (selectedStateId != null) SelectionKind.STATE else null
        }
        if (selectedKind == SelectionKind.STATE && selectedStateId == null) {
            selectedKind = null
        }
    }

    private fun resetView() {
        viewZoom = 1.0
        centerViewOnStates(editorLayout().canvas)
    }

    private fun centerViewIfPending(canvas: Rect) {
        if (!centerViewPending) {
            return
        }
        // The flag is cleared only once centering succeeds, so a first frame with a zero-size
        // canvas or no states retries on the next frame.
        if (centerViewOnStates(canvas)) {
            centerViewPending = false
        }
    }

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
            // Left and top are truncated to whole pixels while right and bottom are not, so the
            // box is measured from the node's drawn origin.
            left = min(left, pos.first.toInt().toDouble())
            top = min(top, pos.second.toInt().toDouble())
            right = max(right, pos.first.toDouble() + width)
            bottom = max(bottom, pos.second.toDouble() + height)
        }
        // Every entry can be skipped, with no object or no id, which leaves the bounds infinite;
        // centering is then skipped and retried later.
        if (!left.isFinite() || !top.isFinite() || !right.isFinite() || !bottom.isFinite()) {
            return false
        }
        val graphCenterX = (left + right) / 2.0
        val graphCenterY = (top + bottom) / 2.0
        val canvasCenterX = canvas.x + canvas.width / 2.0
        val canvasCenterY = canvas.y + canvas.height / 2.0
        // The offset is relative to the canvas origin: graph point g is drawn at canvas.x + viewX
        // + g * zoom. For example, a canvas 400 wide centred on a graph centre of 100 at zoom 1
        // gives viewX = 200 - 100 = 100.
        viewX = (canvasCenterX - canvas.x - graphCenterX * viewZoom).roundToInt()
        viewY = (canvasCenterY - canvas.y - graphCenterY * viewZoom).roundToInt()
        editorObject().addProperty("offset_x", viewX)
        editorObject().addProperty("offset_y", viewY)
        editorObject().addProperty("zoom", viewZoom)
        return true
    }

    private fun clearDrafts() {
        fieldDrafts.clear()
        fieldCursors.clear()
        fieldHorizontalScrolls.clear()
        fieldSelections.clear()
        focusedField = null
    }

    fun fitText(raw: String, maxWidth: Int): String {
        // Widths of 12 or less are too narrow to hold the ellipsis, so the text is returned
        // unchanged.
        if (maxWidth <= 12 || font.width(raw) <= maxWidth) {
            return raw
        }
        val safeWidth = maxWidth
        var length = raw.length.coerceAtMost(80)
        // Characters are removed one at a time until the text plus the ellipsis fits. Input is
        // capped at 80 characters first so long strings do not loop for long.
        while (length > 1 && font.width(raw.take(length) + "...") > safeWidth) {
            length--
        }
        return raw.take(length).trimEnd() + "..."
    }

    private fun scaledPixel(value: Double, min: Int = 1): Int = ceil(value * viewZoom).toInt().coerceAtLeast(min)

    private fun drawLine(graphics: GuiGraphics, x1: Double, y1: Double, x2: Double, y2: Double, color: Int, width: Int, minWidth: Int = 1) {
        val dx = x2 - x1
        val dy = y2 - y1
        val distance = hypot(dx, dy)
        if (distance < 0.5) {
            return
        }
        val lineWidth = scaledPixel(width.toDouble(), minWidth)
        // The stroke is centred on the line, so a width of 3 covers -1 to 2.
        val start = -(lineWidth / 2)
        val end = start + lineWidth
        graphics.pose().pushPose()
        graphics.pose().translate(x1, y1, 0.0)
        // A thick line is drawn as a rectangle in a pose rotated to the segment angle, starting at
        // x1, y1.
        graphics.pose().mulPose(Axis.ZP.rotation(atan2(dy, dx).toFloat()))
        graphics.fill(0, start, distance.toInt().coerceAtLeast(1), end, color)
        graphics.pose().popPose()
    }

    private fun drawArrowHead(graphics: GuiGraphics, x1: Double, y1: Double, x2: Double, y2: Double, color: Int) {
        val distance = hypot(x2 - x1, y2 - y1)
        if (distance < 0.5) {
            return
        }
        // Arrow size scales with zoom but stays between 7 and 18 pixels, so it remains visible
        // when zoomed out and is not oversized when zoomed in.
        val arrow = (12.0 * viewZoom).coerceIn(7.0, 18.0)
        // A wider dark stroke is drawn first and the coloured stroke on top, which gives the arrow
        // head an outline.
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

    private fun arrowTipPoint(x1: Double, y1: Double, x2: Double, y2: Double): Pair<Double, Double> {
        val dx = x2 - x1
        val dy = y2 - y1
        val distance = hypot(dx, dy)
        val tipInset = (5.0 * viewZoom).coerceIn(4.0, 9.0)
        // On short segments the tip is not pulled back, since a 2x inset could reverse the arrow
        // direction.
        if (distance <= tipInset * 2.0) {
            return x2 to y2
        }
        return (x2 - dx / distance * tipInset) to (y2 - dy / distance * tipInset)
    }

    private fun drawCircle(graphics: GuiGraphics, cx: Int, cy: Int, radius: Int, color: Int) {
        for (dy in -radius..radius) {
            // Each row of a filled circle has a half-width of sqrt(r² - dy²); for r = 3 and dy = 2
            // this is 2, so the row spans 5 pixels.
            val half = sqrt((radius * radius - dy * dy).toDouble()).toInt()
            graphics.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color)
        }
    }

    private fun border(graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
        graphics.fill(x, y, x + w, y + 1, color)
        graphics.fill(x, y + h - 1, x + w, y + h, color)
        graphics.fill(x, y, x + 1, y + h, color)
        graphics.fill(x + w - 1, y, x + w, y + h, color)
    }

    private fun borderThick(graphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
        border(graphics, x, y, w, h, color)
        // The second border is inset by one pixel on each side, which makes a 2-pixel outline.
        border(graphics, x + 1, y + 1, w - 2, h - 2, color)
    }

    private fun distanceToSegment(px: Double, py: Double, x1: Double, y1: Double, x2: Double, y2: Double): Double {
        val dx = x2 - x1
        val dy = y2 - y1
        // A zero-length segment would divide by zero, so the distance to the single point is
        // returned.
        if (dx == 0.0 && dy == 0.0) {
            return hypot(px - x1, py - y1)
        }
        val t = ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy)
        // The projection is clamped to the segment, so points past either end are measured to the
        // nearest endpoint.
        val clamped = t.coerceIn(0.0, 1.0)
        return hypot(px - (x1 + clamped * dx), py - (y1 + clamped * dy))
    }

    /**
     * A null rect means no clipping, so every point is allowed.
     */
    private fun allows(rect: Rect?, mouseX: Double, mouseY: Double): Boolean = rect == null || rect.contains(mouseX, mouseY)

    private fun JsonObject.string(name: String): String? = AnimationStateMachineAuthoring.getAsStringOrNull(this, name)

    private fun JsonObject.float(name: String): Float? = AnimationStateMachineAuthoring.getAsFloatOrNull(this, name)

    private fun JsonObject.int(name: String): Int? = AnimationStateMachineAuthoring.getAsIntOrNull(this, name)

    private fun JsonObject.bool(name: String): Boolean? = AnimationStateMachineAuthoring.getAsBooleanOrNull(this, name)

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? = takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.getAsIntOrNull(name: String): Int? = AnimationStateMachineAuthoring.getAsIntOrNull(this, name)

    private fun JsonObject.getAsDoubleOrNull(name: String): Double? {
        val element = get(name)
        return (element as? JsonPrimitive)?.takeIf { it.isNumber }?.asDouble
    }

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

    private fun JsonObject.setOptionalFloat(name: String, value: String, keepWhenBlank: Boolean = false) {
        // A blank value removes the key unless keepWhenBlank is set, and it counts as an edit
        // either way. Non-numeric text changes nothing and records no edit.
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
}
