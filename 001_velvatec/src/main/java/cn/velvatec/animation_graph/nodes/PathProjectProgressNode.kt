/*
 * Projects a point onto a path and outputs, as a float, the progress that
 * PredictIkPathSampler.projectProgress returns. The path and the point each come from their input
 * port when readAny yields a value, otherwise from the parameter with the same name. Both are
 * coerced by UpdateNodeSupport before use.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.foot_planning.path.PredictIkPathSampler
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * Project a target point onto one path and output its progress along it.
 */
class PathProjectProgressNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val path = UpdateNodeSupport.coercePath(
            UpdateNodeSupport.readAny(getInputOrNull("path")) ?: getParameter("path", context)
        )
        val point = UpdateNodeSupport.coerceVec3(
            UpdateNodeSupport.readAny(getInputOrNull("point")) ?: getParameter("point", context)
        )
        // Unlike PathLengthNode, this node emits a bare float, matching its single FLOAT
        // "progress" output port.
        return NodeOutput.fromFloat(PredictIkPathSampler.projectProgress(path, point))
    }

    companion object {
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("path", GraphDataType.ANY, false),
            PortDefinition("point", GraphDataType.ANY, false)
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("progress", GraphDataType.FLOAT, false)
        )
    }
}
