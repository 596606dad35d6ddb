/*
 * In the update pass, sets or clears a root-motion override by emitting a command on the command
 * sink, while plain evaluation always outputs false. A clear request takes priority over setting.
 * A ready-made RootMotionCommandData on "command" is used whole; otherwise one is assembled from
 * the separate inputs. Either way, the delta and source are normalized before emitting, and the
 * node outputs true only when a set command went out.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.RootMotionCommandData
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.phys.Vec3

class RootMotionOverrideOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        // A clear fires when the clear input is set, even if the node is enabled, or when the node
        // is disabled and clear-on-disable is set.
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearRootMotionOverride(source))
            return NodeOutput.fromBoolean(false)
        }
        // A disabled node without clear-on-disable emits no command at all.
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)

        val raw = inputAny("command", context)
        // A path with no points becomes null, and a missing or wrongly typed axis mask falls back
        // to a default-constructed RootMotionAxisMask.
        val command = (raw as? RootMotionCommandData) ?: RootMotionCommandData(
            delta = inputVec3("delta", context),
            path = inputPath("path", context).takeIf { it.points.isNotEmpty() },
            axisMask = inputAny("axis_mask", context) as? RootMotionAxisMask ?: RootMotionAxisMask(),
            verticalOwnership = inputString("vertical_ownership", context, "host"),
            sweepPolicy = inputString("sweep_policy", context, "host"),
            source = source,
            priority = inputInt("priority", context, 0),
            reason = inputString("reason", context),
        )
        // This normalization also applies to prebuilt commands: the delta passes through
        // finiteVec3Or with Vec3.ZERO as the fallback, and a blank source is replaced by this
        // node's source.
        val normalized = command.copy(
            delta = finiteVec3Or(Vec3.ZERO, command.delta),
            source = command.source.ifBlank { source },
        )
        updateContext.commandSink.emit(GraphCommand.SetRootMotionOverride(normalized))
        return NodeOutput.fromBoolean(true)
    }
}
