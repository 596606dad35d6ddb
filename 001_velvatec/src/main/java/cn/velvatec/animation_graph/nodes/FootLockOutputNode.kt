/*
 * Sends foot lock commands to the update command sink. In update, a clear request, or a disabled
 * node with clear-on-disable set, sends a clear for the side. Otherwise, an enabled node sends a
 * set command, taken from "command" or built from the separate inputs. The boolean output is true
 * only when a set command was sent.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.FootLockData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.TransformData
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/** Emits the foot lock command of one side during update; plain evaluation never emits. */
class FootLockOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        // The side is trimmed and lower-cased, and a blank side becomes "default", so " Left " and
        // "left" name the same foot.
        val side = inputString("side", context, "default").trim().lowercase().ifBlank { "default" }
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearFootLock(side = side, source = source))
            return NodeOutput.fromBoolean(false)
        }
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)

        val command = (inputAny("command", context) as? FootLockData) ?: FootLockData(
            side = side,
            target = inputTransform("target", context, TransformData(position = inputVec3("position", context))),
            alpha = inputFloat("alpha", context, 1f),
            source = source,
            priority = inputInt("priority", context, 0),
            reason = inputString("reason", context),
        )
        // A supplied command keeps its own fields, but a blank side or source is replaced with
        // this node's. Its alpha goes through unitFloat, the same as for a built command.
        updateContext.commandSink.emit(
            GraphCommand.SetFootLock(
                command.copy(
                    side = command.side.ifBlank { side },
                    alpha = unitFloat(command.alpha, 1f),
                    source = command.source.ifBlank { source },
                )
            )
        )
        return NodeOutput.fromBoolean(true)
    }
}
