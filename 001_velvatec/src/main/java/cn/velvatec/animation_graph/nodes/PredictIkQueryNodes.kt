package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.PredictIkStepPathRequest
import cn.velvatec.animation_graph.execution.PredictIkSupportProfileRequest
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/** The planar forward of "forward_dir" (else the motion's, else the look direction). */
private fun PrimitiveNode.predictIkForward(context: GraphContext, readAny: (String) -> Any?): Vec3 {
    // "forward_dir" takes precedence over "motion"; the look direction, or +Z when the entity has
    // none, is only the fallback handed to the coercion.
    val raw = readAny("forward_dir") ?: readAny("motion")
    val forward = coerceMotionProbeForward(raw, context.entityLookDirection ?: Vec3(0.0, 0.0, 1.0))
    // Y is dropped so the forward stays horizontal; a vertical or zero forward has no planar
    // length left and becomes +Z.
    return normalizeSafe(Vec3(forward.x, 0.0, forward.z), Vec3(0.0, 0.0, 1.0))
}

/**
 * Asks the world query service for the support segments ahead of "anchor_ground" (default: the
 * entity's position) along the forward direction; outputs the support profile, or null.
 */
class PredictIkSupportProfileNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    /**
     * The query service is only reachable through the update context, so plain evaluation always
     * outputs null.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(null)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Without a service, or without any anchor (no input and no entity position), the node
        // outputs null instead of querying from the origin.
        val service = updateContext.worldQueryService ?: return NodeOutput.fromAny(null)
        val anchor = inputVec3OrNull("anchor_ground", context) ?: context.entityPosition ?: return NodeOutput.fromAny(null)
        val result = service.buildPredictIkSupportProfile(
            PredictIkSupportProfileRequest(
                entity = context.animatable.animatable as? LivingEntity,
                anchorGround = anchor,
                forwardDirWorld = predictIkForward(context) { inputAny(it, context) },
            )
        )
        return NodeOutput.fromAny(result)
    }
}

/**
 * Asks the world query service for a foot path from "launch_world" (default: the anchor) over the
 * ground ahead, towards "target_ground" when given; outputs the step path, or null.
 */
class PredictIkStepPathNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(null)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val service = updateContext.worldQueryService ?: return NodeOutput.fromAny(null)
        val anchor = inputVec3OrNull("anchor_ground", context) ?: context.entityPosition ?: return NodeOutput.fromAny(null)
        val result = service.buildPredictIkStepPath(
            PredictIkStepPathRequest(
                entity = context.animatable.animatable as? LivingEntity,
                anchorGround = anchor,
                launchWorld = inputVec3OrNull("launch_world", context) ?: anchor,
                forwardDirWorld = predictIkForward(context) { inputAny(it, context) },
                targetGround = inputVec3OrNull("target_ground", context),
            )
        )
        return NodeOutput.fromAny(result)
    }
}

/**
 * The planner profile the predict-IK support selection reads: the "planner_key" (default
 * "predict_ik.default"), the anchor ground ("anchor_ground", else the entity's position), the
 * support ground anchor ("support_ground_anchor", else the anchor) and the planar forward.
 */
class PredictIkPlannerProfileNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Unlike the query nodes, a missing anchor does not stop this node; the profile then
        // carries null anchors.
        val anchor = inputVec3OrNull("anchor_ground", context) ?: context.entityPosition
        return NodeOutput.fromAny(
            linkedMapOf(
                "planner_key" to inputString("planner_key", context, "predict_ik.default").ifBlank { "predict_ik.default" },
                "anchor_ground" to anchor,
                "support_ground_anchor" to (inputVec3OrNull("support_ground_anchor", context) ?: anchor),
                "forward_dir_world" to predictIkForward(context) { inputAny(it, context) },
            )
        )
    }
}
