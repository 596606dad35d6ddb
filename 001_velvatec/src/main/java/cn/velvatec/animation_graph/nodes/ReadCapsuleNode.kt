package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity

/**
 * Read a capsule snapshot of the owner entity.
 *
 * Inputs: none.
 *
 * Output: `CapsuleSnapshot` from the world query service, or null without a service.
 */
class ReadCapsuleNode : PrimitiveNode() {
    /**
     * Declares the world-query capability so the update pass supplies a query service.
     */
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    /**
     * Outside the update pass the output is an empty map, not null.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any?>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // A null service gives null. A non-living animatable is passed to readCapsule as null.
        val snapshot = updateContext.worldQueryService?.let {
            it.readCapsule(context.animatable.animatable as? LivingEntity)
        }
        return NodeOutput.fromAny(snapshot)
    }
}
