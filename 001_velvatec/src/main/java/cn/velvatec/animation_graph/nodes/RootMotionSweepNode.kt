/*
 * In the update pass, asks the world query service for a root-motion sweep from an optional start
 * along a delta, and outputs the result; plain evaluation outputs null. When there is no service,
 * or the sweep returns null, the output is a collisionMiss built from the same start, delta and
 * debug label, with a reason string telling the two cases apart.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.RootMotionSweepRequest
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

class RootMotionSweepNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(null)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val start = inputVec3OrNull("start", context)
        val delta = inputVec3("delta", context)
        val debugLabel = inputString("debug_label", context)
        // Without a query service, the node reports a miss tagged "no_world_query_service", using
        // the zero vector when no start was given.
        val query = updateContext.worldQueryService ?: return NodeOutput.fromAny(
            collisionMiss(start ?: Vec3.ZERO, delta, debugLabel, "no_world_query_service")
        )
        val entity = context.animatable.animatable
        val request = RootMotionSweepRequest(
            entity = entity as? LivingEntity,
            start = start,
            delta = delta,
            collisionMask = inputInt("collision_mask", context, 0b11),
            debugLabel = debugLabel,
        )
        // A null sweep result is reported as a miss tagged "miss", so the output is never null
        // during the update pass.
        val result = query.rootMotionSweep(request) ?: collisionMiss(start ?: Vec3.ZERO, delta, debugLabel, "miss")
        return NodeOutput.fromAny(result)
    }
}
