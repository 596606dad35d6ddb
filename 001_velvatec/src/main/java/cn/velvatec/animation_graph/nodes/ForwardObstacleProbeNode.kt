package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.RaycastRequest
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Casts a ray forward at "probe_height" above the origin; when it is blocked, a second ray down
 * from "max_step_height" just past the hit finds the obstacle's top. Outputs an obstacle map:
 * blocked, the hit point, normal and distance, and the top height, top surface and edge.
 */
class ForwardObstacleProbeNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(clear())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val service = updateContext.worldQueryService ?: return NodeOutput.fromAny(clear())
        val origin = coerceMotionProbeOrigin(inputAny("origin", context), context.entityPosition ?: Vec3.ZERO)
        val forward = coerceMotionProbeForward(inputAny("forward", context), context.entityLookDirection ?: Vec3(0.0, 0.0, 1.0))
        // Only the horizontal heading is used, so pitch doesn't tilt the probe. A straight
        // vertical forward gives no probe.
        val planar = normalizeSafe(Vec3(forward.x, 0.0, forward.z))
        if (planar.lengthSqr() < 1.0e-12) return NodeOutput.fromAny(clear())
        val entity = context.animatable.animatable as? LivingEntity
        val mask = inputInt("collision_mask", context, 1)
        val label = inputString("debug_label", context)
        val distance = nonNegativeDouble(inputDouble("distance", context, 0.8), 0.8)
        val probeHeight = nonNegativeDouble(inputDouble("probe_height", context, 0.1), 0.1)
        val maxStepHeight = nonNegativeDouble(inputDouble("max_step_height", context, 0.6), 0.6)
        // The forward ray runs "distance" long at probe_height above the origin.
        val start = origin.add(0.0, probeHeight, 0.0)
        val hit = service.raycast(RaycastRequest(entity, start, start.add(planar.scale(distance)), mask, label))
        if (!hit.blocked) return NodeOutput.fromAny(clear())
        // The top is searched a little past the hit, from the highest step the entity may take.
        val topStart = hit.position.add(planar.scale(0.05)).add(0.0, maxStepHeight - probeHeight + 0.01, 0.0)
        // The down ray ends 0.01 below the origin. Example: probe 0.1 and step 0.6 start it 0.61
        // above the origin on flat ground.
        val down = service.raycast(RaycastRequest(entity, topStart, Vec3(topStart.x, origin.y - 0.01, topStart.z), mask, label))
        // A top not above the origin's height is no step: top stays null, top_y is NaN and
        // step_height is 0.
        val top = if (down.blocked && down.position.y > origin.y + 1.0e-3) down.position else null
        // The edge takes the top's height when found, else the hit's height.
        return NodeOutput.fromAny(
            linkedMapOf(
                "blocked" to true,
                "hit_point" to hit.position,
                "normal" to hit.normal,
                "distance" to hit.distance,
                "top_y" to (top?.y ?: Double.NaN),
                "top_surface_world" to top,
                "edge_world" to Vec3(hit.position.x, top?.y ?: hit.position.y, hit.position.z),
                "edge_distance" to horizontalDistance(origin, hit.position),
                "step_height" to (top?.let { it.y - origin.y } ?: 0.0),
            )
        )
    }

    /**
     * NaN marks heights and distances as not measured, so they are never read as a real 0.
     */
    private fun clear(): Map<String, Any?> = linkedMapOf(
        "blocked" to false,
        "top_y" to Double.NaN,
        "edge_distance" to Double.NaN,
        "step_height" to 0.0,
    )
}
