/*
 * Turns a requested capsule height change into an EntityHeightCommandData. Growth is refused when
 * headroom is reported blocked, and the target height is derived from the input capsule.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.EntityHeightCommandData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

class CapsuleHeightPlanNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val capsule = inputCapsule("capsule", context)
        // Reads height_delta, falling back to the delta input and then to 0, and passes the result
        // through finiteOr with 0.0.
        val requestedDelta = finiteOr(0.0, inputDouble("height_delta", context, inputDouble("delta", context, 0.0)))
        val headroomClear = inputBool("headroom_clear", context, true)
        // Blocked headroom still allows shrinking: a request of 0.4 becomes 0.0, while -0.3 stays
        // -0.3.
        val delta = if (headroomClear) requestedDelta else requestedDelta.coerceAtMost(0.0)
        // targetHeight is null when there is no capsule or the capsule has no height.
        return NodeOutput.fromAny(
            EntityHeightCommandData(
                heightDelta = delta,
                targetHeight = capsule?.height?.plus(delta),
                keepTop = inputBool("keep_top", context, true),
                smoothSeconds = nonNegativeDouble(inputDouble("smooth_seconds", context, 0.0)),
                source = inputSource(context),
                priority = inputInt("priority", context, 0),
                reason = inputString("reason", context, if (headroomClear) "planned" else "headroom_blocked")
            )
        )
    }
}
