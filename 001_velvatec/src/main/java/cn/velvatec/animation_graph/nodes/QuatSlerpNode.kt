/*
 * Spherically interpolates from quaternion a toward b, with alpha clamped to 0..1.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import org.joml.Quaternionf

class QuatSlerpNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Copies a first because JOML slerp writes its result into the receiver.
        val out = Quaternionf(inputQuat("a", context))
            .slerp(inputQuat("b", context), inputFloat("alpha", context, 0.0f).coerceIn(0.0f, 1.0f))
        return NodeOutput.fromAny(out)
    }
}
