/*
 * Computes a downward vertical offset for the body mesh while a body-path takeover is active. The
 * takeover flag and its progress are read from graph parameters, each under two alternative keys.
 * The path is sampled for its height at that progress, and the start ground height is subtracted.
 * The positive rise, capped by max_step_height, is negated into offset_y. Every other case yields
 * buffer_active false with a zero offset, using the same two keys that MeshCompOutputNode reads.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.foot_planning.model.PredictIkFootPathPoint
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

import kotlin.math.abs
import kotlin.math.min

/**
 * Produces a body-mesh compensation envelope.
 *
 * The mesh offset follows how far the body has risen above the start ground,
 * capped at the maximum step height.
 */
class MeshBufferEnvelopeNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val state = UpdateNodeSupport.asMap(getInputOrNull("state"))
        // The value is clamped to be at least 0, so a zero or negative step height disables the
        // buffer on the next line.
        val maxOffset = UpdateNodeSupport.coerceFloat(getParameter("max_step_height", context), 0.6f).toDouble().coerceAtLeast(0.0)
        if (maxOffset <= 1.0E-4) {
            return NodeOutput.fromAny(mapOf("buffer_active" to false, "offset_y" to 0.0))
        }
        // The first key that is set decides the result, even if a later key holds a different
        // value.
        val takeoverActive = readBooleanParam(
            context,
            arrayOf("spark.locomotion.body_path.takeover_active", "spark.stair_path.takeover.active"),
            false
        )
        if (!takeoverActive) {
            return NodeOutput.fromAny(mapOf("buffer_active" to false, "offset_y" to 0.0))
        }

        // A missing or non-finite progress counts as 0, which is the start of the path.
        val progress = readDoubleParam(
            context,
            arrayOf("spark.locomotion.body_path.progress", "spark.stair_path.takeover.progress"),
            Double.NaN
        ).takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0
        // The path and start_ground from the state input take priority over the graph parameters.
        val path = UpdateNodeSupport.coercePath(state["path"] ?: context.getGraphParameter("spark.locomotion.body_path.path") ?: context.getGraphParameter("spark.stair_path.path"))
        val startGround = UpdateNodeSupport.coerceVec3OrNull(
            state["start_ground"]
                ?: context.getGraphParameter("spark.locomotion.body_path.start_ground")
                ?: context.getGraphParameter("spark.stair_path.start_ground")
        )
        val bodyY = samplePathY(path, progress)
        // Without a start ground, the height of the first path point stands in for the tread.
        val treadY = startGround?.y ?: path.firstOrNull()?.pointWorld?.y

        if (bodyY == null || treadY == null) {
            return NodeOutput.fromAny(mapOf("buffer_active" to false, "offset_y" to 0.0))
        }

        // Example: body at y 65.4, tread at 65.0 and a cap of 0.6 give a rise of 0.4 and an offset
        // of -0.4. At y 65.9 the cap limits the offset to -0.6. A body below the tread gives 0, so
        // no buffer.
        val rawExtra = (bodyY - treadY).coerceAtLeast(0.0)
        val bufferedExtra = min(rawExtra, maxOffset)
        if (bufferedExtra <= 1.0E-4) {
            return NodeOutput.fromAny(mapOf("buffer_active" to false, "offset_y" to 0.0))
        }

        val offset = -bufferedExtra
        return NodeOutput.fromAny(linkedMapOf(
            "buffer_active" to true,
            "offset_y" to offset
        ))
    }

    /**
     * Finds the first segment whose end parameter reaches progress, allowing 1e-4 of slack, and
     * interpolates y along it linearly. The walk expects points ordered by t. When progress passes
     * every t, the last point's y is returned.
     */
    private fun samplePathY(path: List<PredictIkFootPathPoint>, progress: Double): Double? {
        if (path.isEmpty()) {
            return null
        }
        if (path.size == 1) {
            return path.first().pointWorld.y
        }

        val clampedProgress = progress.coerceIn(0.0, 1.0).toFloat()
        var previous = path.first()
        for (index in 1 until path.size) {
            val current = path[index]
            if (clampedProgress <= current.t + 1.0e-4f) {
                // When the segment's parameters coincide, a denominator of 1 avoids dividing by
                // zero, and the clamp keeps alpha in [0, 1]. Example: t 0 at y 64 and t 1 at y 65
                // give 64.25 at progress 0.25.
                val alphaDenominator = (current.t - previous.t).takeIf { abs(it) > 1.0e-6f } ?: 1f
                val alpha = ((clampedProgress - previous.t) / alphaDenominator).coerceIn(0f, 1f)
                return previous.pointWorld.y + (current.pointWorld.y - previous.pointWorld.y) * alpha
            }
            previous = current
        }
        return path.last().pointWorld.y
    }

    /** The first of [keys] that is set as a graph parameter, read as a boolean; [default] when none is. */
    private fun readBooleanParam(context: GraphContext, keys: Array<String>, default: Boolean): Boolean =
        keys.firstNotNullOfOrNull { context.getGraphParameter(it) }?.let { UpdateNodeSupport.coerceBoolean(it, default) } ?: default

    /** The first of [keys] that is set as a graph parameter, read as a number; [default] when none is. */
    private fun readDoubleParam(context: GraphContext, keys: Array<String>, default: Double): Double =
        keys.firstNotNullOfOrNull { context.getGraphParameter(it) }?.let { UpdateNodeSupport.coerceDouble(it, default) } ?: default

    companion object {
        val INPUT_PORTS: List<PortDefinition> = listOf(PortDefinition("state", GraphDataType.ANY, required = false))
        val OUTPUT_PORTS: List<PortDefinition> = listOf(PortDefinition("envelope", GraphDataType.ANY, required = false))
    }
}
