/*
 * Reports a path's total length. The path comes from the "path" input when readAny finds a value
 * there and otherwise from the "path" parameter. It is coerced with UpdateNodeSupport.coercePath
 * and measured by PredictIkPathSampler. The result map returns the coerced path alongside
 * "total_length", so downstream nodes get both from one output.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.foot_planning.path.PredictIkPathSampler
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * Measure the total length of one path.
 */
class PathLengthNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = UpdateNodeSupport.coercePath(
            UpdateNodeSupport.readAny(getInputOrNull("path")) ?: getParameter("path", context)
        )
        val totalLength = PredictIkPathSampler.measurePathLength(path)

        return NodeOutput.fromAny(
            linkedMapOf(
                "path" to path,
                "total_length" to totalLength
            )
        )
    }

    companion object {
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("path", GraphDataType.ANY, false)
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("result", GraphDataType.ANY, false)
        )
    }
}
