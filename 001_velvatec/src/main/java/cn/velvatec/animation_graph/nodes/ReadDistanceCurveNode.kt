package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.DistanceCurveType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * Read a distance-domain animation curve from GraphContext.
 *
 * Inputs:
 * - `animationName`/`animation_name` (string): animation key
 * - `curve_type`/`curveType` (string, default `LINEAR`): distance curve type
 *
 * Output: the curve data stored in GraphContext for the animation and type.
 */
class ReadDistanceCurveNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // animationName takes precedence over animation_name.
        val animationName = inputString("animationName", context, inputString("animation_name", context))
        // curve_type takes precedence over curveType, and LINEAR is used when both are absent. The
        // parsing of an unknown name is left to DistanceCurveType.fromString.
        val curveTypeName = inputString("curve_type", context, inputString("curveType", context, "LINEAR"))
        val curveType = DistanceCurveType.fromString(curveTypeName)
        return NodeOutput.fromAny(context.getDistanceCurve(animationName, curveType))
    }
}
