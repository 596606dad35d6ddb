/*
 * Answers a clearance query as a Boolean. Plain evaluation always yields false; only the update
 * pass asks the world query service, packing capsule, center, extents, mask and label into a
 * ClearanceTestRequest.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.ClearanceTestRequest
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

class ClearanceTestNode : PrimitiveNode() {
    /**
     * Declares the world-query capability this node needs during update.
     */
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Without a world query service the test reports false. The center defaults to the entity
        // position, or to the origin when that is unknown, and the collision mask defaults to 3.
        val service = updateContext.worldQueryService ?: return NodeOutput.fromBoolean(false)
        return NodeOutput.fromBoolean(
            service.clearanceTest(
                ClearanceTestRequest(
                    entity = context.animatable.animatable as? LivingEntity,
                    capsule = inputCapsule("capsule", context),
                    center = inputVec3("center", context, context.entityPosition ?: Vec3.ZERO),
                    halfExtents = inputVec3OrNull("half_extents", context),
                    collisionMask = inputInt("collision_mask", context, 3),
                    debugLabel = inputString("debug_label", context)
                )
            )
        )
    }
}
