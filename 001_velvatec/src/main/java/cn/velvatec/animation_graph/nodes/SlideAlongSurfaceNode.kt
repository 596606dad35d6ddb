/*
 * Passes a displacement and a surface normal to RootMotionSweepSolver.slideAlongNormal and outputs
 * the resulting vector.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.root_motion.collision.RootMotionSweepSolver
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * 沿碰撞面把位移投影为切向位移的节点。
 *
 * 输入优先读取碰撞结果对象中的 `normal`，缺失时读取 `normal` 输入。
 */
class SlideAlongSurfaceNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val delta = inputVec3("delta", context)
        val collision = inputCollision("hit", context)
        // The hit's normal takes precedence. A missing hit or a null normal falls back to the
        // normal input.
        val normal = collision?.normal ?: inputVec3("normal", context)
        val slidDelta = RootMotionSweepSolver.slideAlongNormal(delta, normal)
        return NodeOutput.fromVector3(slidDelta)
    }
}
