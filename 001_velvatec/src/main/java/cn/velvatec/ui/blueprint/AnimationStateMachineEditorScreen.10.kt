package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationStateMachineAuthoring
import com.google.gson.JsonObject
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import kotlin.math.roundToInt

class AnimationStateMachineEditorScreen(
    private val parent: Screen,
    source: JsonObject,
    private val nodeId: String,
    private val parentGraphId: String?,
    private val onOpenStateGraph: (graphId: String, copySourceGraphId: String?) -> Unit,
    private val onMachineSaved: (JsonObject) -> Unit
) : Screen(Component.empty()) {
    private var machine = AnimationStateMachineAuthoring.normalize(source, nodeId)
    private var selectedKind: SelectionKind? = SelectionKind.STATE
    private var selectedStateId: String? = null
    private var selectedTransitionIndex = -1
    private var focusedField: String? = null
    private var dirty = false
    private var message = ""
    private var messageUntilMs = 0L
    private var transitionDragFromStateId: String? = null
    private var nodeMenu: NodeMenu? = null
    private var copiedState: JsonObject? = null
    private var unsavedLeaveOpen = false
    private val fieldDrafts = mutableMapOf<String, String>()

    private enum class SelectionKind { STATE, TRANSITION }

    private fun renderMessage(graphics: GuiGraphics) {
        if (message.isBlank() || System.currentTimeMillis() >= messageUntilMs) return
        graphics.fill(14, height - 28, 420, height - 8, 0xCC0A0C10.toInt())
        graphics.drawString(font, message, 22, height - 22, 0xFF8FE388.toInt(), false)
    }

    private fun getFieldValue(key: String): String {
        // A draft wins over the stored value, so text that failed to parse stays visible as typed
        // instead of snapping back to the last valid value.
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

    private fun setFieldValue(key: String, value: String) {
        // The draft is stored before any parsing, so invalid input is never lost from the field
        // even when the JSON is left unchanged.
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
                // Unparseable rule text keeps the previous "rule" and "rule_text" unchanged. Only
                // a successful parse replaces both and marks the machine dirty.
                AnimationStateMachineAuthoring.parseRuleText(value)?.let { rule ->
                    selectedTransition()?.let {
                        it.add("rule", rule)
                        it.transitionEditor().addProperty("rule_text", value)
                    }
                    markDirty()
                }
            }

            "machine:id" -> if (value.isNotBlank()) {
                machine.addProperty("id", value.trim())
                markDirty()
            }

            "machine:max" -> value.toIntOrNull()?.let {
                // The value is clamped to 1..10, so "25" is stored as 10 and "0" as 1. Non-numeric
                // text changes nothing.
                machine.addProperty("max_transitions_per_frame", it.coerceIn(1, 10))
                markDirty()
            }
        }
    }

    private fun saveMachine(): Boolean {
        // Drafts must be committed before normalizing; otherwise pending edits would be missing
        // from the saved copy. A failed commit aborts the whole save.
        if (!commitAllFieldDrafts()) return false
        machine = AnimationStateMachineAuthoring.normalize(machine, nodeId)
        // Both cleanup steps run after normalize and may change the machine, so they count as
        // edits.
        if (AnimationStateMachineAuthoring.stripTransitionConditionGraphReferences(transitions())) {
            markDirty()
        }
        if (AnimationStateMachineAuthoring.ensureStatePoseGraphs(machine, parentGraphId)) {
            markDirty()
        }
        // A deep copy is passed so later edits on this screen cannot change what the receiver
        // holds.
        onMachineSaved(machine.deepCopy())
        // Cleared only after the callback, so a save that returns false above leaves the machine
        // dirty.
        dirty = false
        showMessage(smText("status.applied"))
        return true
    }

    private fun saveAndReturn() {
        if (saveMachine()) mc.setScreen(parent)
    }

    private fun requestReturn() {
        if (!dirty) {
            mc.setScreen(parent)
            return
        }
        // If the focused field cannot be committed, the screen stays open and the prompt is not
        // shown.
        if (!commitFocusedField()) return
        focusedField = null
        nodeMenu = null
        unsavedLeaveOpen = true
    }

    private fun renderUnsavedLeaveOverlay(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!unsavedLeaveOpen) return
        val panelW = 392
        val panelH = 126
        val x = (width - panelW) / 2
        val y = (height - panelH) / 2
        graphics.pose().pushPose()
        // Raises the overlay in z so it draws over the canvas and the other panels.
        graphics.pose().translate(0.0, 0.0, 400.0)
        graphics.fill(0, 0, width, height, 0xAA000000.toInt())
        graphics.fill(x, y, x + panelW, y + panelH, 0xF01F1F1F.toInt())
        border(graphics, x, y, panelW, panelH, 0xFF707070.toInt())
        graphics.drawCenteredString(font, smText("unsaved.title"), width / 2, y + 18, -1)
        graphics.drawCenteredString(font, smText("unsaved.message"), width / 2, y + 42, 0xFFD0D0D0.toInt())
        val buttonW = 112
        val gap = 8
        val buttonY = y + 78
        // Centers three 112-wide buttons with two 8-pixel gaps: (392 - 336 - 16) / 2 = 20 pixels
        // in from the panel edge.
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

    private fun handleUnsavedLeaveClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!unsavedLeaveOpen) return false
        // While the prompt is open, every click is consumed, including right clicks and clicks
        // outside the buttons, so nothing underneath reacts.
        if (button != InputConstants.MOUSE_BUTTON_LEFT) return true
        when (unsavedLeaveButtonAt(mouseX, mouseY)) {
            "save" -> {
                // The prompt closes before saving. If the save fails, the screen stays open
                // without the prompt.
                unsavedLeaveOpen = false
                saveAndReturn()
            }

            "discard" -> {
                unsavedLeaveOpen = false
                // Clearing dirty drops the unsaved edits without writing them back to the caller.
                dirty = false
                mc.setScreen(parent)
            }

            "continue" -> unsavedLeaveOpen = false
        }
        return true
    }

    /**
     * These constants must match renderUnsavedLeaveOverlay, or clicks will land on a different
     * button than the one drawn.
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

    private fun openStateGraph(stateId: String) {
        val state = stateById(stateId) ?: return
        // Conduit states never get a pose subgraph.
        if (state.bool("is_conduit") == true) {
            showMessage(smText("error.conduit_no_subgraph"))
            return
        }
        val graphId = AnimationStateMachineAuthoring.ensureStatePoseGraph(machine, state, parentGraphId)
        if (ResourceLocation.tryParse(graphId) == null) {
            showMessage(smText("error.invalid_subgraph_id", graphId))
            return
        }
        // The machine is marked dirty and saved before navigating, so the graph id just assigned
        // to the state is sent to onMachineSaved first. A failed save cancels opening the graph.
        markDirty()
        if (!saveMachine()) return
        val copySourceGraphId = AnimationStateMachineAuthoring.copiedSourceForGraph(state, graphId)
        onOpenStateGraph(graphId, copySourceGraphId)
    }

    private fun createStateAt(x: Int, y: Int, kind: NewStateKind = NewStateKind.STATE) {
        // Existing ids are gathered so uniqueId can pick a prefix-based id that is not already in
        // use.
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
        // Only plain states get a pose graph; conduit and result states do not.
        if (kind == NewStateKind.STATE) {
            AnimationStateMachineAuthoring.ensureStatePoseGraph(machine, obj, parentGraphId)
        }
        AnimationStateMachineAuthoring.setPosition(machine, id, x, y)
        selectedKind = SelectionKind.STATE
        selectedStateId = id
        selectedTransitionIndex = -1
        // The first state added to an empty machine becomes the entry state.
        if (states().size() == 1) AnimationStateMachineAuthoring.setEntryState(machine, id)
        clearDrafts()
        markDirty()
    }

    /**
     * Does not select the new state or mark the machine dirty; the caller is responsible for both.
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

    private fun finishTransitionDragTo(mouseX: Double, mouseY: Double): Boolean {
        val from = transitionDragFromStateId ?: return false
        // The drag is cleared before any early return, so every release ends it.
        transitionDragFromStateId = null
        // Releasing over empty canvas creates a new plain state there and connects to it.
        val to = hitState(mouseX, mouseY) ?: createConnectedState(from, mouseX, mouseY)
        // Releasing on the source state is rejected. No transition is added.
        if (from == to) {
            showMessage(smText("error.self_connection")); return true
        }
        val existing = transitions().mapObjects { it.string("id").orEmpty() }.toSet()
        // The id is built from both endpoints, for example "idle_to_run"; uniqueId keeps it
        // distinct when that pair is already connected.
        val id = AnimationStateMachineAuthoring.uniqueId("${from}_to_$to", existing)
        transitions().add(AnimationStateMachineAuthoring.newTransition(id, from, to))
        selectedKind = SelectionKind.TRANSITION
        // The new transition is the last array element, so it becomes the selection.
        selectedTransitionIndex = transitions().size() - 1
        selectedStateId = from
        clearDrafts()
        markDirty()
        return true
    }

    internal fun copySelectedState() {
        val state = selectedState()
        // Copying only works while a state selection is active; a remembered state id behind a
        // transition selection is not enough.
        if (state == null || selectedKind != SelectionKind.STATE) {
            showMessage(smText("error.select_state"))
            return
        }
        // A deep copy is stored so later edits to the source state do not change what gets pasted.
        copiedState = state.deepCopy()
        showMessage(smText("status.state_copied"))
    }

    internal fun pasteCopiedStateAtCanvasCenter() {
        val canvas = editorLayout().canvas
        // The pasted state lands at the world point under the canvas center, rounded to whole
        // units.
        val (wx, wy) = screenToWorld(canvas.x + canvas.width / 2.0, canvas.y + canvas.height / 2.0)
        pasteCopiedState(wx.roundToInt(), wy.roundToInt())
    }

    private enum class NewStateKind { STATE, CONDUIT, RESULT }
}
