package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * True while "phase" (0..1, wrapped) lies in the window from "start" to "end"; a window whose start
 * is after its end runs across the wrap (0.9..0.1 holds at 0.95 and 0.05).
 */
class PhaseWindowNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val phase = wrapPhase(inputFloat("phase", context))
        val start = wrapPhase(inputFloat("start", context, 0f))
        val end = wrapPhase(inputFloat("end", context, 1f))
        // When start is past end, the window crosses the wrap and is the union of both ends.
        val inside = if (start <= end) phase in start..end else phase >= start || phase <= end
        return NodeOutput.fromBoolean(inside)
    }
}

/** [value] wrapped into 0..1 (1 itself stays 1); 0 for a non-finite value. */
internal fun wrapPhase(value: Float): Float {
    if (!value.isFinite()) return 0f
    // This keeps 1 as 1; 1 % 1 would turn it into 0.
    if (value in 0f..1f) return value
    val wrapped = value % 1f
    // Kotlin's % keeps the dividend's sign, so -0.25 gives -0.25 and becomes 0.75.
    return if (wrapped < 0f) wrapped + 1f else wrapped
}
