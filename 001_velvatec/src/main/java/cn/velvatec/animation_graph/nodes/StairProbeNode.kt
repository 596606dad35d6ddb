/*
 * Probes for a step ahead of the entity only during an update, through the world query service,
 * and answers with a map of the same seven keys whether or not a step was found. The direction
 * comes from a port or parameter, falls back to the look direction, and is flattened to the
 * horizontal plane before the request. A missing service, no usable direction, a zero probe length
 * or an empty reply each yield the not-detected map.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.StairProbeRequest
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Looks ahead along the move direction for a step (through the world query service) and reports
 * it as an obstacle map: whether stairs were found, the step height, the top height and surface,
 * the edge point and its distance.
 */
class StairProbeNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_WORLD_QUERY)

    /**
     * Outside an update no world query runs, so evaluation reports no stairs and a probe distance
     * of 0.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(notDetected(0f))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val service = updateContext.worldQueryService ?: return NodeOutput.fromAny(notDetected(0f))
        val rawDirection = inputAny("move_dir_world", context) ?: inputAny("motion", context)
        val direction = coerceMotionProbeForward(rawDirection, context.entityLookDirection ?: Vec3(0.0, 0.0, 1.0))
        // normalizeSafe falls back to zero here, so a straight-up or zero direction leaves a zero
        // vector that the next check rejects.
        val planar = normalizeSafe(Vec3(direction.x, 0.0, direction.z))
        // A non-finite forward_probe falls back to 0.6 and a negative one clamps to 0, which the
        // next check turns into a not-detected answer.
        val forwardProbe = nonNegativeDouble(inputDouble("forward_probe", context, 0.6), 0.6)
        if (planar.lengthSqr() < 1.0e-12 || forwardProbe <= 0.0) return NodeOutput.fromAny(notDetected(forwardProbe.toFloat()))
        val result = service.probeStair(
            StairProbeRequest(
                entity = context.animatable.animatable as? LivingEntity,
                moveDirWorld = planar,
                forwardProbe = forwardProbe,
                minStepHeight = nonNegativeDouble(inputDouble("min_step_height", context, 0.1), 0.1),
                maxStepHeight = nonNegativeDouble(inputDouble("max_step_height", context, 0.6), 0.6),
            )
        ) ?: return NodeOutput.fromAny(notDetected(forwardProbe.toFloat()))
        // A reply without a step still passes on the probe's distance and top height.
        val step = result.detectedStep ?: return NodeOutput.fromAny(notDetected(result.probeDistance, result.topHeightWorld))
        val origin = context.entityPosition
        return NodeOutput.fromAny(
            linkedMapOf(
                "stairs_detected" to true,
                "detected_step_height" to step.stepDeltaY.toDouble(),
                "top_y" to step.topHeightWorld,
                "top_surface_world" to step.topSurfaceWorld,
                "edge_world" to step.stairEdgeWorld,
                "edge_distance" to (step.stairEdgeWorld?.let { edge -> origin?.let { horizontalDistance(it, edge) } } ?: Double.NaN),
                "probe_distance" to result.probeDistance.toDouble(),
            )
        )
    }

    private fun notDetected(probeDistance: Float, topY: Double = Double.NaN): Map<String, Any?> = linkedMapOf(
        "stairs_detected" to false,
        "detected_step_height" to 0.0,
        "top_y" to topY,
        "top_surface_world" to null,
        "edge_world" to null,
        "edge_distance" to Double.NaN,
        "probe_distance" to probeDistance.toDouble(),
    )
}

/** Distance between [a] and [b] in the horizontal plane. */
internal fun horizontalDistance(a: Vec3, b: Vec3): Double {
    // Height is ignored: from (0,0,0) to (3,5,4) the result is 5.
    val dx = b.x - a.x
    val dz = b.z - a.z
    return kotlin.math.sqrt(dx * dx + dz * dz)
}
