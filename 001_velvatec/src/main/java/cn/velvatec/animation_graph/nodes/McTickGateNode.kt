package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * Observes a boolean trigger once per Minecraft tick.
 *
 * The node stores the most recent accepted tick in graph memory. A trigger is
 * accepted only when it is true and the current tick has not already been
 * consumed.
 */
class McTickGateNode : NodeInstance() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any?>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // The node id is in the key so that several gates in one graph keep separate tick records.
        val key = "mc_tick_gate:$id:last_tick"
        val trigger = UpdateNodeSupport.coerceBoolean(UpdateNodeSupport.readAny(getInputOrNull("trigger")) ?: getParameter("trigger", context))
        // A missing record reads as null, which never equals the current tick, so the first
        // trigger is always accepted.
        val lastTick = updateContext.memoryStore.read(id, key) as Long?
        val currentTick = updateContext.physicsTick
        val sameTick = lastTick == currentTick
        val accepted = trigger && !sameTick
        if (accepted) {
            // The tick is stored only on acceptance; a false trigger leaves the previous tick in
            // place.
            updateContext.memoryStore.write(id, key, updateContext.physicsTick)
        }
        // same_mc_tick and new_mc_tick are reported whether or not the trigger fired.
        return NodeOutput.fromAny(linkedMapOf(
            "accepted" to accepted,
            "same_mc_tick" to sameTick,
            "new_mc_tick" to !sameTick
        ))
    }

    companion object {
        val INPUT_PORTS: List<PortDefinition> = listOf(PortDefinition("trigger", GraphDataType.BOOLEAN, required = false))
        val OUTPUT_PORTS: List<PortDefinition> = listOf(PortDefinition("result", GraphDataType.ANY, required = false))
    }
}
