package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * The play rate that lets a cycle at "phase" catch up with "target_phase" within "catch_up_time"
 * seconds: 1 plus the shorter phase gap (in seconds of a "cycle_duration" cycle) per catch-up
 * second, between "min_rate" and "max_rate".
 */
class PhasePlayRateNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val phase = wrapPhase(inputFloat("phase", context))
        val target = wrapPhase(inputFloat("target_phase", context))
        val cycleDuration = nonNegativeFloat(inputFloat("cycle_duration", context, 1f), 1f)
        // The floor keeps the division below from blowing up at zero.
        val catchUpTime = inputFloat("catch_up_time", context, 0.25f).coerceAtLeast(1.0e-3f)
        val minRate = nonNegativeFloat(inputFloat("min_rate", context, 0.5f), 0.5f)
        // Keeping max at or above min keeps the later coerceIn range valid.
        val maxRate = inputFloat("max_rate", context, 2f).coerceAtLeast(minRate)
        var gap = target - phase
        // Take the gap the short way round the cycle: phase 0.9 and target 0.1 give +0.2, not
        // -0.8.
        if (gap > 0.5f) gap -= 1f
        if (gap < -0.5f) gap += 1f
        // For example, a gap of 0.1 in a 1 s cycle caught up over 0.25 s gives a rate of 1 + 0.4 =
        // 1.4.
        val rate = 1f + gap * cycleDuration / catchUpTime
        return NodeOutput.fromFloat(finiteOr(1f, rate).coerceIn(minRate, maxRate))
    }
}
