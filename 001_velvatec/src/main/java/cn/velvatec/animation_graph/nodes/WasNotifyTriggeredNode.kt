/*
 * Outputs whether the animation controller reports the notify named by the "name" input as
 * triggered at the level's current game time; the tick passed is null when the animatable has no
 * level.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

/**
 * Was Notify Triggered Node
 *
 * 判断AnimNotify在当前tick是否被触发
 */
class WasNotifyTriggeredNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val name = inputString("name", context)
        val tick = context.animatable.animLevel?.gameTime
        return NodeOutput.fromBoolean(context.animController.wasNotifyTriggered(name, tick))
    }
}
