/*
 * Maps a travelled distance onto an animation's time through that animation's distance curve and
 * derives a play-rate hint from how far the matched time moved since the previous update. The last
 * matched time is kept in the memory store, so the hint works without a "previous_time" input;
 * plain evaluation returns a result that only asks for an update.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.DistanceCurveType
import cn.velvatec.animation_graph.data.DistanceMatchResultData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import org.joml.Vector2f

class DistanceMatchTimeNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny(
            DistanceMatchResultData(
                reason = "update_required"
            )
        )

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // Each of these inputs accepts two spellings; the first name read wins, and the second is
        // only its fallback.
        val distanceTraveled = inputFloat("distance_traveled", context, inputFloat("distanceTraveled", context))
        val animationName = inputString("animationName", context, inputString("animation_name", context))
        val curveType = DistanceCurveType.fromString(inputString("curve_type", context, inputString("curveType", context, "LINEAR")))
        val playRateClamp = readVec2("play_rate_clamp", context, Vector2f(0.75f, 1.25f))
        // A negative or absent "previous_time" falls back to the stored matched time, then to 0.
        val previousMatchedTime = inputFloat("previous_time", context, -1.0f).takeIf { it >= 0.0f }
            ?: (updateContext.memoryStore.read<Float>(id, "matched_time") ?: 0.0f)

        val curve = context.getDistanceCurve(animationName, curveType)
        val result = if (curve == null) {
            DistanceMatchResultData(
                matchedTime = previousMatchedTime,
                playRateHint = 1.0f,
                remainingDistance = 0.0f,
                valid = false,
                reason = "missing_curve"
            )
        } else {
            val matchedTime = curve.getTimeAtDistance(distanceTraveled)
            DistanceMatchResultData(
                matchedTime = matchedTime,
                playRateHint = if (updateContext.deltaTime > 0.0f) {
                    ((matchedTime - previousMatchedTime) / updateContext.deltaTime).coerceIn(playRateClamp.x, playRateClamp.y)
                } else {
                    1.0f
                },
                remainingDistance = curve.getRemainingDistance(matchedTime),
                valid = true,
                reason = "matched"
            )
        }

        // Written even when the curve is missing, in which case the previous time is carried
        // forward.
        updateContext.memoryStore.write(id, "matched_time", result.matchedTime)
        return NodeOutput.fromAny(result)
    }

    /**
     * List values supply components by position; a missing or non-numeric element keeps that
     * component of the fallback.
     */
    private fun readVec2(name: String, context: GraphContext, fallback: Vector2f): Vector2f =
        when (val value = inputAny(name, context)) {
            is Vector2f -> value
            is List<*> -> Vector2f(
                (value.getOrNull(0) as? Number)?.toFloat() ?: fallback.x,
                (value.getOrNull(1) as? Number)?.toFloat() ?: fallback.y
            )
            else -> fallback
        }
}
