/*
 * Converts the quat input to Euler angles through RotationMath and outputs them as a vector3.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.tools.util.math.RotationMath

class QuatToEulerNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromVector3(RotationMath.quaternionToEuler(inputQuat("quat", context)))
    }
}
