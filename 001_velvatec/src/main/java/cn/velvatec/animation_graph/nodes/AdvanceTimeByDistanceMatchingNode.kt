/*
 * Maps the distance traveled to a time in the animation's distance curve and derives a play rate
 * from how far that time moved in this frame's deltaTime. The play rate, matched time and
 * remaining distance are written as graph parameters under "dm.<id>", and the node output is
 * always empty. lastMatchedTime and initialized carry state between evaluations. They are reset on
 * initialize, activate and deactivate, so the first evaluation after a reset reports a play rate
 * of 1.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.DistanceCurveType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import org.joml.Vector2f
import org.slf4j.LoggerFactory

/**
 * Distance Matching 节点。
 */
class AdvanceTimeByDistanceMatchingNode : NodeInstance() {

    companion object {
        const val IMPL_ID = "sparkcore:advance_time_by_distance"
        const val OUTPUT_PREFIX = "dm"
        private val logger = LoggerFactory.getLogger(AdvanceTimeByDistanceMatchingNode::class.java)
    }

    /**
     * This holds the matched time from the previous evaluation; it is used only once initialized
     * is true.
     */
    private var lastMatchedTime: Float = 0f
    private var initialized = false

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        initialized = false
        lastMatchedTime = 0f
    }

    override fun onActivate() {
        super.onActivate()
        initialized = false
        lastMatchedTime = 0f
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val distanceTraveled = getFloatParameter("distanceTraveled", 0f, context)
        val animationName = getStringParameter("animationName", "", context)
            .ifBlank { getStringParameter("animation_name", "", context) }
        val curveTypeStr = getStringParameter("curveType", "LINEAR", context)
        // The default clamp keeps the play rate within 0.75..1.25.
        val playRateClampVec = getVec2ParameterLocal("playRateClamp", Vector2f(0.75f, 1.25f), context)
        val previousTimeParam = getFloatParameter("previousTime", -1f, context)

        val curveType = DistanceCurveType.fromString(curveTypeStr)
        // A non-negative "previousTime" parameter overrides the stored time. Without one, an
        // uninitialized node starts from 0.
        val previousTime = when {
            previousTimeParam >= 0f -> previousTimeParam
            initialized -> lastMatchedTime
            else -> 0f
        }

        val curve = context.getDistanceCurve(animationName, curveType)
        // With no curve, the output is rate 1, the time unchanged and remaining distance 0. The
        // stored state is left untouched.
        if (curve == null) {
            writeOutputParams(
                playRate = 1f,
                matchedTime = previousTime,
                remainingDistance = 0f
            )
            return NodeOutput.empty()
        }

        val matchedTime = curve.getTimeAtDistance(distanceTraveled)
        val remainingDistance = curve.getRemainingDistance(matchedTime)

        val dt = context.deltaTime
        val idealAdvance = matchedTime - previousTime
        // Example: previous 0.5, matched 0.55 and dt 0.05 give 1.0, which lies within the clamp. A
        // matched time of 0.6 gives 2.0, clamped to 1.25. The first evaluation after a reset gives
        // 1 even when previousTime is supplied.
        val matchedPlayRate = if (dt > 0f && initialized) {
            (idealAdvance / dt).coerceIn(playRateClampVec.x, playRateClampVec.y)
        } else {
            1f
        }

        lastMatchedTime = matchedTime
        initialized = true

        writeOutputParams(
            playRate = matchedPlayRate,
            matchedTime = matchedTime,
            remainingDistance = remainingDistance
        )

        return NodeOutput.empty()
    }

    override fun onDeactivate() {
        super.onDeactivate()
        initialized = false
        lastMatchedTime = 0f
    }

    /**
     * Accepts a Vector2f as-is, or a list or array whose missing or non-numeric elements fall back
     * per component. Any exception returns the fallback.
     */
    private fun getVec2ParameterLocal(name: String, fallback: Vector2f, context: GraphContext): Vector2f {
        return try {
            when (val raw = getParameter(name, context)) {
                is Vector2f -> raw
                is List<*> -> Vector2f(
                    (raw.getOrNull(0) as? Number)?.toFloat() ?: fallback.x,
                    (raw.getOrNull(1) as? Number)?.toFloat() ?: fallback.y
                )
                is Array<*> -> Vector2f(
                    (raw.getOrNull(0) as? Number)?.toFloat() ?: fallback.x,
                    (raw.getOrNull(1) as? Number)?.toFloat() ?: fallback.y
                )
                else -> fallback
            }
        } catch (_: Exception) {
            fallback
        }
    }

    private fun writeOutputParams(
        playRate: Float,
        matchedTime: Float,
        remainingDistance: Float
    ) {
        // Keys take the form "dm.<id>.matchedPlayRate", so each node instance writes its own
        // parameters.
        val prefix = "$OUTPUT_PREFIX.$id"
        try {
            graphInstance.setParameter("$prefix.matchedPlayRate", playRate)
            graphInstance.setParameter("$prefix.matchedTime", matchedTime)
            graphInstance.setParameter("$prefix.remainingDistance", remainingDistance)
        } catch (e: Exception) {
            // Write failures are logged and swallowed, so evaluation still returns.
            logger.warn("写入 Distance Matching 输出参数失败: $prefix", e)
        }
    }

    override fun getDebugCustomData(): Map<String, Any?> {
        // Reads back the same keys that writeOutputParams sets.
        val prefix = "$OUTPUT_PREFIX.$id"
        return try {
            mapOf(
                "matchedPlayRate" to graphInstance.getParameter("$prefix.matchedPlayRate"),
                "matchedTime" to graphInstance.getParameter("$prefix.matchedTime"),
                "remainingDistance" to graphInstance.getParameter("$prefix.remainingDistance")
            )
        } catch (_: Exception) {
            mapOf("error" to "无法读取输出参数")
        }
    }
}
