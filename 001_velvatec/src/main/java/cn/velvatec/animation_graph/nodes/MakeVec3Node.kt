/*
 * Packs three scalar inputs into one Vec3 output. Each component goes through inputDouble with no
 * explicit default.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext

import net.minecraft.world.phys.Vec3

/**
 * Builds a [Vec3] from scalar x/y/z inputs.
 */
class MakeVec3Node : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromVector3(
            Vec3(
                inputDouble("x", context),
                inputDouble("y", context),
                inputDouble("z", context)
            )
        )
    }
}
