package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.npc.player.PlayerMovementSpeedTransitionControl
import net.minecraft.world.entity.player.Player

/**
 * Starts a movement speed transition on the player the graph drives: from "start_multiplier" to
 * "end_multiplier" over "duration_seconds", under "speed_id". It is started when the node becomes
 * enabled and again whenever one of those values changes, not on every update.
 */
class PlayerSpeedTransitionNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Only a Player is driven; any other animatable is treated like a disabled node.
        val player = context.animatable.animatable as? Player
        if (player == null || !inputEnabled(context)) {
            // Forgetting the signature makes the next enabled update start the transition again
            // even when its values are unchanged.
            updateContext.memoryStore.write(id, "signature", null)
            return NodeOutput.fromBoolean(false)
        }
        val speedId = inputString("speed_id", context)
        val start = inputDouble("start_multiplier", context, 1.0)
        val end = inputDouble("end_multiplier", context, 1.0)
        val duration = inputDouble("duration_seconds", context, 0.0)
        // Any change to one of the four values changes the joined text and starts a new
        // transition.
        val signature = listOf(speedId, start, end, duration).joinToString("|")
        // Unchanged values return false, so true marks only the update that started a transition.
        if (updateContext.memoryStore.read<String>(id, "signature") == signature) return NodeOutput.fromBoolean(false)
        // The signature is stored before the call, so a setTransition that returns false is not
        // retried until a value changes.
        updateContext.memoryStore.write(id, "signature", signature)
        return NodeOutput.fromBoolean(PlayerMovementSpeedTransitionControl.setTransition(player, speedId, start, end, duration))
    }
}
