/*
 * Outputs whether the world query service's headroom test passes for the animated LivingEntity.
 * The test runs only in the update pass; plain evaluation, or an update with no service, outputs
 * false. The request is built from the capsule input, the extra height (fallback 0.0), the
 * collision mask (fallback 3) and the debug label.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.HeadroomTestRequest
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity

class HeadroomTestNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val service = updateContext.worldQueryService ?: return NodeOutput.fromBoolean(false)
        // A non-living animatable is still tested, with a null entity in the request.
        val entity = context.animatable.animatable as? LivingEntity
        return NodeOutput.fromBoolean(
            service.headroomTest(
                HeadroomTestRequest(
                    entity = entity,
                    capsule = inputCapsule("capsule", context),
                    extraHeight = inputDouble("extra_height", context, 0.0),
                    collisionMask = inputInt("collision_mask", context, 3),
                    debugLabel = inputString("debug_label", context)
                )
            )
        )
    }
}
