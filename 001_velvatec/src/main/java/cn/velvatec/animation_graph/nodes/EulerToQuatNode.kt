/*
 * Converts the euler input vector into a quaternion through RotationMath and outputs it as an
 * untyped value.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.tools.util.math.RotationMath

class EulerToQuatNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromAny(RotationMath.eulerToQuaternion(inputVec3("euler", context)))
}
