/*
 * Builds a walkable-surface probe request from node inputs and outputs whatever the update
 * context's world query service returns for it. Plain evaluation never reaches the service and
 * outputs an empty list. Update evaluation gives the same empty list when the update context has
 * no service. The node declares the UPDATE_WORLD_QUERY capability.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.execution.WalkableSurfaceProbeRequest
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Probes for walkable surfaces ahead of the entity through the update-time world query service.
 *
 * Outside of update evaluation, or without a query service, the node yields an empty list.
 */
class WalkableSurfaceProbeNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny(emptyList<Any>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Without a service this returns the same empty list as plain evaluation, so the output
        // keeps one shape in every path.
        val service = updateContext.worldQueryService ?: return NodeOutput.fromAny(emptyList<Any>())
        val rawOrigin = inputAny("origin", context)
        val rawForward = inputAny("forward", context)
        // The origin falls back to the entity position, or to zero when there is none, and forward
        // falls back to +Z. Other defaults are distance 1, 3 samples, 0.25 up, 2 down, normal Y
        // 0.7 and mask 0b11. The entity is null when the animatable is not a LivingEntity.
        return NodeOutput.fromAny(
            service.walkableSurfaceProbe(
                WalkableSurfaceProbeRequest(
                    entity = context.animatable.animatable as? LivingEntity,
                    origin = coerceMotionProbeOrigin(rawOrigin, context.entityPosition ?: Vec3.ZERO),
                    forwardDir = coerceMotionProbeForward(rawForward, Vec3(0.0, 0.0, 1.0)),
                    distance = inputDouble("distance", context, 1.0),
                    samples = inputInt("samples", context, 3),
                    upDistance = inputDouble("up_distance", context, 0.25),
                    downDistance = inputDouble("down_distance", context, 2.0),
                    walkableNormalY = inputDouble("walkable_normal_y", context, 0.7),
                    collisionMask = inputInt("collision_mask", context, 0b11),
                    debugLabel = inputString("debug_label", context)
                )
            )
        )
    }
}
