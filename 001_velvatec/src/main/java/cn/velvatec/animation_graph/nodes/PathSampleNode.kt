/*
 * Samples one point and surface normal from a path at a progress value and returns them with the
 * progress as a map. Each connected input port overrides the parameter of the same name. The
 * "use_bezier" parameter picks the sampler in PredictIkMath, and only the Bezier one uses the
 * swing height.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.foot_planning.path.PredictIkMath
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance

class PathSampleNode : NodeInstance() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // A connected "path" input wins; only when it is absent or reads as null does the "path"
        // parameter go to coercePath.
        val path = UpdateNodeSupport.coercePath(UpdateNodeSupport.readAny(getInputOrNull("path")) ?: getParameter("path", context))
        val progress = getInputOrNull("progress")?.floatValue ?: getFloatParameter("progress", 0.0f, context)
        val swingHeight = getInputOrNull("swing_height")?.floatValue ?: getFloatParameter("swing_height", 0.0f, context)
        val useBezier = getBooleanParameter("use_bezier", true, context)
        // "use_bezier" defaults to true, so swing_height is ignored only when that parameter is
        // set to false.
        val sample = if (useBezier) {
            PredictIkMath.samplePathWithBezier(path, progress, swingHeight)
        } else {
            PredictIkMath.samplePath(path, progress)
        }
        // sample is nullable, so both world entries can be null. Progress is clamped only here:
        // 1.4 goes to the sampler as 1.4 but is reported as 1.0.
        return NodeOutput.fromAny(
            linkedMapOf(
                "point_world" to sample?.first,
                "normal_world" to sample?.second,
                "progress" to progress.coerceIn(0.0f, 1.0f)
            )
        )
    }

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("path", GraphDataType.ANY, false),
            PortDefinition("progress", GraphDataType.FLOAT, false),
            PortDefinition("swing_height", GraphDataType.FLOAT, false)
        )
        val OUTPUT_PORTS = listOf(PortDefinition("sample", GraphDataType.ANY, false))
    }
}
