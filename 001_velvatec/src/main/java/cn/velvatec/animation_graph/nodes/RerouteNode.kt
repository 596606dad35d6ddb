/*
 * Forwards its "in" input unchanged; with nothing connected it returns a neutral value matching
 * the type of its "out" port.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3

class RerouteNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput =
        getInputOrNull("in") ?: when (definition.outputPorts.find { it.name == "out" }?.dataType ?: GraphDataType.POSE) {
            GraphDataType.POSE -> NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
            GraphDataType.FLOAT -> NodeOutput.fromFloat(0f)
            GraphDataType.INT -> NodeOutput.fromInt(0)
            GraphDataType.VECTOR3 -> NodeOutput.fromVector3(Vec3.ZERO)
            GraphDataType.BOOLEAN -> NodeOutput.fromBoolean(false)
            GraphDataType.ANY -> NodeOutput.fromAny(emptyMap<String, Any?>())
            else -> NodeOutput.empty()
        }
}
