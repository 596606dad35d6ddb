/*
 * Resolves which facing owner locomotion should use. During update evaluation it writes that owner
 * to the `spark.locomotion.facing_owner` parameter through the command sink. The raw `owner` input
 * passes through normalizeOwner, which folds many aliases onto four canonical strings. Plain
 * evaluation only reports the normalized owner and emits nothing. Both paths return a map of
 * active, owner and source.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * Locomotion facing owner node: routes movement facing to movement, view/camera,
 * aiming/lock, or automatic ownership.
 */
class LocomotionFacingOwnerNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    /**
     * Outside updates, active is always false, even when the owner is valid.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = output(false, normalizeOwner(inputAny("owner", context)), inputSource(context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        val clear = inputClear(context)
        val enabled = inputEnabled(context)
        val clearOnDisable = inputClearOnDisable(context)
        val owner = normalizeOwner(inputAny("owner", context))
        // Clearing takes precedence over everything else. An explicit clear, a disabled node with
        // clearOnDisable set, or an owner that normalizes to auto writes null to the parameter and
        // reports auto.
        if (clear || (!enabled && clearOnDisable) || owner == AUTO) {
            updateContext.commandSink.emit(GraphCommand.WriteParameter("spark.locomotion.facing_owner", null))
            return output(false, AUTO, source)
        }
        // A disabled node without clearOnDisable leaves the parameter unwritten but still reports
        // the requested owner, as inactive.
        if (!enabled) return output(false, owner, source)
        // Only this path writes a non-null owner and reports active as true.
        updateContext.commandSink.emit(GraphCommand.WriteParameter("spark.locomotion.facing_owner", owner))
        return output(true, owner, source)
    }

    /**
     * linkedMapOf keeps the output keys in the order active, owner, source.
     */
    private fun output(active: Boolean, owner: String, source: String): NodeOutput =
        NodeOutput.fromAny(linkedMapOf("active" to active, "owner" to owner, "source" to source))

    companion object {
        const val AUTO = "auto"

        const val MOVEMENT = "movement"

        const val VIEW = "view"

        const val AIMING = "aiming"

        /**
         * 规范化 map/string/camelCase facing owner 输入，未知值回退到可移植的自动归属。
         */
        fun normalizeOwner(raw: Any?): String {
            // For map input, the first non-null value among owner, mode, facing_owner and
            // facingOwner is used. For example, {mode: "Lock-On"} yields "Lock-On".
            val candidate = if (raw is Map<*, *>) raw["owner"] ?: raw["mode"] ?: raw["facing_owner"] ?: raw["facingOwner"] else raw
            // The candidate is trimmed, lowercased, and has dashes turned into underscores, so "
            // Lock-On " becomes lock_on and maps to AIMING. Null, including a map with none of the
            // keys, and unknown strings both become AUTO.
            return when (candidate?.toString()?.trim()?.lowercase()?.replace('-', '_')) {
                "auto", null -> AUTO
                "movement", "movement_direction", "move", "moving", "input", "input_direction", "velocity", "velocity_direction", "locomotion" -> MOVEMENT
                "view", "camera", "camera_direction", "view_direction", "look", "looking", "controller" -> VIEW
                "aiming", "aim", "lock", "locked", "lock_on", "lockon" -> AIMING
                else -> AUTO
            }
        }
    }
}
