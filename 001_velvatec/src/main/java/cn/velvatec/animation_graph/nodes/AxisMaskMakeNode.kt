/*
 * Builds a RootMotionAxisMask from four boolean inputs.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class AxisMaskMakeNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The defaults (x, z and yaw true, y false) match those AxisMaskApplyNode uses when
        // decoding a map mask.
        return NodeOutput.fromAny(
            RootMotionAxisMask(
                x = inputBool("x", context, true),
                y = inputBool("y", context, false),
                z = inputBool("z", context, true),
                yaw = inputBool("yaw", context, true),
            ),
        )
    }
}
