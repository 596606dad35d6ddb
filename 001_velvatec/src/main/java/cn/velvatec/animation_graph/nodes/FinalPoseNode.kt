/*
 * Passes the inputPose pose through as the graph's output, together with its root motion,
 * authorization, config, head look control and playback data. It throws IllegalStateException when
 * no pose arrives. Debug data flags it as the output node.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

class FinalPoseNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInput("inputPose")
        val outputPose = input.pose ?: throw IllegalStateException("inputPose is null")

        return NodeOutput.fromPose(
            outputPose,
            input.rootMotion,
            input.rootMotionAuthorized,
            input.rootMotionConfig,
            input.headLookControl,
        ).withPlaybackFrom(input)
    }

    override fun getDebugCustomData(): Map<String, Any> {
        return mapOf("isOutputNode" to true)
    }
}
