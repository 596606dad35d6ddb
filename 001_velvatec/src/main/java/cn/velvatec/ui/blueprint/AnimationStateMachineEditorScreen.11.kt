package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationStateMachineAuthoring
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.abs
import kotlin.math.min
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceLocation

class AnimationStateMachineEditorScreen(private val parentGraphId: String?) : Screen(null) {
    private lateinit var machine: JsonObject

    private enum class NodePortKind {
        INPUT,
        OUTPUT,
    }

    private enum class SelectionKind {
        STATE,
        TRANSITION,
    }

    private var selectedKind: SelectionKind? = null
    private var selectedStateId: String? = null
    private var selectedTransitionIndex = -1

    private var viewZoom = 1.0
    private var copiedState: JsonObject? = null
    private val fieldDrafts = linkedMapOf<String, String>()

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
        val existing = states().mapObjects { it.string("id") }.toSet()
        // The "_copy" suffix is passed to uniqueId together with every current state id, so
        // pasting the same state twice still gives distinct ids.
        val newId = AnimationStateMachineAuthoring.uniqueId("${sourceId}_copy", existing)
        val sourceGraphId = AnimationStateMachineAuthoring.statePoseGraph(source)

        source.addProperty("id", newId)
        source.addProperty("display_name", copiedStateDisplayName(source, newId))
        // The copy is never an entry state. The key is removed and then re added as false, so the
        // output always carries an explicit false.
        source.remove("is_entry")
        source.addProperty("is_entry", false)
        source.remove("_copied_from_graph")
        source.remove("_copied_from_graphs")

        // Both branches drop every pose graph key spelling so the copy never shares the source's
        // graph. Only non conduit, non result states then get a fresh graph from
        // ensureStatePoseGraph.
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
            // The source graph id is kept as _copied_from_graph only when a new, different graph
            // was made, so the copy can trace its origin. A blank or unchanged id leaves the key
            // out.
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
    private fun copiedStateDisplayName(state: JsonObject, fallbackId: String): String {
        val base = state.string("display_name").orEmpty().ifBlank { fallbackId }
        // The suffix is not stacked: copying "walk_copy" keeps "walk_copy" and does not become
        // "walk_copy_copy".
        return if (base.endsWith("_copy")) base else "${base}_copy"
    }

    private fun deleteSelectedState() {
        val id = selectedStateId ?: return
        // The pose graph reference is read before deleteState runs, because the state is gone
        // afterwards.
        recordDeletedGraphRef(stateById(id)?.let { AnimationStateMachineAuthoring.statePoseGraph(it) })
        selectedStateId = AnimationStateMachineAuthoring.deleteState(machine, id)
        selectedKind = if (selectedStateId != null) SelectionKind.STATE else null
        // The machine always keeps at least one state. Deleting the last one creates a fresh state
        // at world position (180, 120).
        if (states().size() == 0) {
            createStateAt(180, 120)
        }
        selectedTransitionIndex = -1
        clearDrafts()
        markDirty()
    }

    private fun deleteSelectedTransition() {
        if (selectedTransitionIndex !in 0 until transitions().size()) {
            return
        }
        transitions().remove(selectedTransitionIndex)
        if (transitions().size() == 0) {
            selectedTransitionIndex = -1
            selectedKind = if (selectedStateId != null) SelectionKind.STATE else null
        } else {
            // After a removal the index is clamped to the new last item. For example, deleting
            // index 4 of 5 leaves 4 items, so the selection moves to index 3.
            selectedTransitionIndex = selectedTransitionIndex.coerceIn(0, transitions().size() - 1)
        }
        clearDrafts()
        markDirty()
    }

    private fun recordDeletedGraphRef(graphId: String?) {
        val clean = graphId?.trim()?.takeIf { it.isNotBlank() } ?: return
        // Only ids that parse as a ResourceLocation are recorded. The list is kept free of
        // duplicates by the scan below.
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

    private fun toggleStateFlag(name: String) {
        val state = selectedState() ?: return
        val next = state.bool(name) != true
        state.addProperty(name, next)
        // is_conduit and is_result are mutually exclusive. Setting one clears the other, while
        // clearing one leaves the other untouched.
        if (next && name == "is_conduit") {
            state.remove("is_result")
        }
        if (next && name == "is_result") {
            state.remove("is_conduit")
        }
        markDirty()
    }

    private fun cycleTransitionValue(name: String, values: List<String>) {
        val transition = selectedTransition() ?: return
        val current = transition.string(name) ?: values.first()
        // An unknown current value counts as index 0, so the cycle moves on to the second value.
        val index = values.indexOf(current).takeIf { it >= 0 } ?: 0
        transition.addProperty(name, values[(index + 1) % values.size])
        markDirty()
    }

    private fun transitionSwitchMode(transition: JsonObject?): String {
        val raw = transition?.string("switch_mode")?.trim()?.lowercase().orEmpty()
        return when (raw) {
            "wait_animation_end" -> "wait_animation_end"
            "wait_play_time" -> "wait_play_time"
            else -> "natural"
        }
    }

    private fun transitionSwitchModeLabel(mode: String): String {
        return when (mode) {
            "wait_animation_end" -> smText("switch.wait_end")
            "wait_play_time" -> smText("switch.wait_time")
            else -> smText("switch.natural")
        }
    }

    private fun cycleTransitionSwitchMode() {
        val transition = selectedTransition() ?: return
        val values = listOf("natural", "wait_animation_end", "wait_play_time")
        val current = transitionSwitchMode(transition)
        val index = values.indexOf(current).takeIf { it >= 0 } ?: 0
        val next = values[(index + 1) % values.size]
        // "natural" is stored by removing the key rather than writing it. switch_at_time and its
        // draft only survive under wait_play_time.
        if (next == "natural") {
            transition.remove("switch_mode")
            transition.remove("switch_at_time")
            fieldDrafts.remove("transition:switchAtTime")
        } else {
            transition.addProperty("switch_mode", next)
            if (next == "wait_play_time") {
                // An existing switch_at_time is kept when the mode cycles back to wait_play_time.
                // Otherwise it starts at 0.
                if (!transition.has("switch_at_time")) {
                    transition.addProperty("switch_at_time", 0.0f)
                }
            } else {
                transition.remove("switch_at_time")
                fieldDrafts.remove("transition:switchAtTime")
            }
        }
        markDirty()
    }

    private fun hitState(mouseX: Double, mouseY: Double): String? {
        // States are scanned from last to first so the node drawn on top wins when nodes overlap.
        for (index in states().size() - 1 downTo 0) {
            val state = states().getObjectOrNull(index) ?: continue
            val id = state.string("id") ?: continue
            if (stateScreenRect(id).contains(mouseX, mouseY)) {
                return id
            }
        }
        return null
    }

    private fun transitionAtScreen(mouseX: Double, mouseY: Double): String? {
        var bestId: String? = null
        // The 1000 starting value only seeds the search. A transition must come within 13 screen
        // pixels of its line or label, and the closest one is chosen.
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

    private fun portAtScreen(mouseX: Double, mouseY: Double): PortHit? {
        for (index in states().size() - 1 downTo 0) {
            val state = states().getObjectOrNull(index) ?: continue
            val id = state.string("id") ?: continue
            val rect = stateScreenRect(id)
            val portY = rect.y + rect.h / 2.0
            // The port hit box scales with zoom but stays between 5 and 10 pixels. At zoom 2.0, 6
            // * 2 = 12 is clamped to 10.
            val hitRadiusX = (6.0 * viewZoom).coerceIn(5.0, 10.0)

            if (abs(mouseX - rect.x) <= hitRadiusX && abs(mouseY - portY) <= hitRadiusX) {
                return PortHit(id, NodePortKind.INPUT)
            }
            // Result states have no output port, so they cannot start a transition.
            if (
                state.bool("is_result") != true &&
                abs(mouseX - (rect.x + rect.w)) <= hitRadiusX &&
                abs(mouseY - portY) <= hitRadiusX
            ) {
                return PortHit(id, NodePortKind.OUTPUT)
            }
            // A click inside a node body that missed its ports ends the search, so ports of nodes
            // hidden underneath cannot be hit through it.
            if (rect.contains(mouseX, mouseY)) {
                return null
            }
        }
        return null
    }

    private fun stateScreenRect(stateId: String): ScreenRect {
        val state = stateById(stateId)
        val world = AnimationStateMachineAuthoring.position(machine, stateId)
        val screen = worldToScreen(world.first.toDouble(), world.second.toDouble())
        val conduit = state?.bool("is_conduit") == true
        // Minimum sizes are in screen pixels and are applied after zooming, so text still fits
        // when zoomed far out.
        val minWidth = if (conduit) font.lineHeight + 22 else 48
        val minHeight = if (conduit) font.lineHeight + 22 else font.lineHeight + 16
        return ScreenRect(
            screen.first,
            screen.second,
            (visualNodeWidth(state) * viewZoom).coerceAtLeast(minWidth.toDouble()),
            (visualNodeHeight(state) * viewZoom).coerceAtLeast(minHeight.toDouble()),
        )
    }

    private fun transitionGeometry(transition: JsonObject): TransitionGeometry? {
        val source = transition.string("from_state_id")?.let { stateById(it) } ?: return null
        val target = transition.string("to_state_id")?.let { stateById(it) } ?: return null
        val sourceCenter = nodeCenter(source)
        val targetCenter = nodeCenter(target)
        val dx = targetCenter.first - sourceCenter.first
        val dy = targetCenter.second - sourceCenter.second
        val length = Math.hypot(dx, dy)
        // If both centers coincide there is no direction to draw, which also rules out dividing by
        // zero below.
        if (length < 0.001) {
            return null
        }
        // The unit normal shifts the line sideways by the lane offset, so transitions between the
        // same pair of states, such as A to B and B to A, do not overlap.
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
        // The endpoints are where the offset line crosses each node's outline, so arrows meet the
        // node edge instead of its center.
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

}
