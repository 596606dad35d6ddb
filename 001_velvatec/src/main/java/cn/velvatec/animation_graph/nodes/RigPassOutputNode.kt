/*
 * Reads the ikEnv input, falling back to the ik_env spelling, and wraps its snapshot with
 * NodeOutput.fromIkEnv. A missing input or a missing snapshot both yield NodeOutput.empty().
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * RigPass Output — forwards the incoming ikEnv snapshot, or an empty output when there is none.
 */
class RigPassOutputNode : NodeInstance() {
    companion object {
        const val IMPL_ID = "sparkcore:rigpass_output"
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The fallback happens only when no "ikEnv" input exists. An "ikEnv" input that carries a
        // null snapshot gives empty output even if "ik_env" has one.
        val inputData = getInputOrNull("ikEnv") ?: getInputOrNull("ik_env")
        val finalSnapshot: IkEnvironmentSnapshot? = inputData?.ikEnv
        return if (finalSnapshot != null) {
            NodeOutput.fromIkEnv(finalSnapshot)
        } else {
            NodeOutput.empty()
        }
    }
}
