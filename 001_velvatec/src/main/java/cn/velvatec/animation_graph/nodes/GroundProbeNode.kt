/*
 * Asks the update context's world query service for a ground probe and outputs whatever result the
 * service returns. Plain evaluation outputs null, and so does the update pass when no service is
 * present. The request carries the animated object when it is a LivingEntity, and null otherwise.
 * It also carries an origin and distance, normal, mask and label values read from inputs.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GroundProbeRequest
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

class GroundProbeNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(null)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val service = updateContext.worldQueryService ?: return NodeOutput.fromAny(null)
        val rawOrigin = inputAny("origin", context)
        val entity = context.animatable.animatable as? LivingEntity
        // When the context has no entity position, Vec3.ZERO becomes the fallback passed with the
        // raw origin to coerceMotionProbeOrigin.
        val fallbackOrigin = context.entityPosition ?: Vec3.ZERO
        return NodeOutput.fromAny(
            service.groundProbe(
                GroundProbeRequest(
                    entity = entity,
                    origin = coerceMotionProbeOrigin(rawOrigin, fallbackOrigin),
                    upDistance = inputDouble("up_distance", context, 0.25),
                    downDistance = inputDouble("down_distance", context, 2.0),
                    walkableNormalY = inputDouble("walkable_normal_y", context, 0.7),
                    collisionMask = inputInt("collision_mask", context, 3),
                    debugLabel = inputString("debug_label", context)
                )
            )
        )
    }
}
