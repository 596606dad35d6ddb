/*
 * Reports sync marker phase values read from float graph parameters named under a prefix, which
 * defaults to "sync".
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class ReadSyncMarkerPhaseNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val prefix = inputString("prefix", context, "sync")
        // With prefix "sync" the keys read are "sync.phase", "sync.next_marker_time" and so on.
        // Only phase falls back to the phase input, and the others fall back to 0.
        return NodeOutput.fromAny(
            linkedMapOf(
                "phase" to context.getFloatParameter("$prefix.phase", inputFloat("phase", context, 0f)),
                "next_marker_time" to context.getFloatParameter("$prefix.next_marker_time", 0f),
                "lead_foot_phase" to context.getFloatParameter("$prefix.lead_foot_phase", 0f),
                "trail_foot_phase" to context.getFloatParameter("$prefix.trail_foot_phase", 0f),
            ),
        )
    }
}
