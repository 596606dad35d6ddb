package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.RaycastRequest
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity

/**
 * Raycast between two world points.
 *
 * Inputs:
 * - `start` (vector3): ray start.
 * - `end` (vector3): ray end.
 * - `collision_mask` (int, default `3`): collision layer mask.
 * - `debug_label` (string): optional runtime debug tag.
 *
 * Output: `CollisionHitData`. On miss, returns a non-blocked result positioned at `end`.
 */
class RaycastNode : PrimitiveNode() {
    /**
     * Declares the world-query capability so the update pass supplies a query service.
     */
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    /**
     * Evaluation outside the update pass has no world access and yields null.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(null)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val start = inputVec3("start", context)
        val end = inputVec3("end", context)
        val debugLabel = inputString("debug_label", context)
        // The full start-to-end delta is used so that miss results land at `end`.
        val fallbackDelta = end.subtract(start)
        // Without a query service, a miss tagged "no_world_query_service" is returned, keeping the
        // output type consistent.
        val queryService = updateContext.worldQueryService
            ?: return NodeOutput.fromAny(collisionMiss(start, fallbackDelta, debugLabel, "no_world_query_service"))
        val hit = queryService.raycast(
            RaycastRequest(
                entity = context.animatable.animatable as? LivingEntity,
                start = start,
                end = end,
                collisionMask = inputInt("collision_mask", context, 3),
                debugLabel = debugLabel,
            )
        ) ?: collisionMiss(start, fallbackDelta, debugLabel, "miss")
        return NodeOutput.fromAny(hit)
    }
}
