/*
 * Emits a debug-geometry command during update evaluation, taking either a ready DebugGeometryData
 * input or loose point, colour and lifetime inputs, and sanitising the payload first; the boolean
 * output says whether a command went out.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.DebugGeometryData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.phys.Vec3

class DebugDrawOutputNode : PrimitiveNode() {
    override val capabilities = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // A disabled node or a false "emit" input sends nothing; "emit" defaults to true.
        if (!inputEnabled(context) || !inputBool("emit", context, true)) {
            return NodeOutput.fromBoolean(false)
        }

        val source = inputSource(context)
        // Points that cannot be coerced to a Vec3 are dropped, the colour defaults to -1 and the
        // lifetime to 0.
        val rawPayload = inputAny("debug", context) as? DebugGeometryData
            ?: DebugGeometryData(
                points = inputAnyList("points", context).mapNotNull(::coerceVec3OrNull),
                colorArgb = inputInt("color", context, -1),
                lifetimeSeconds = nonNegativeFloat(inputFloat("lifetime_seconds", context, 0.0f)),
                source = source
            )
        // Replace non-finite points, clamp the lifetime and fall back to this node's source.
        val payload = rawPayload.copy(
            points = rawPayload.points.map { finiteVec3Or(Vec3.ZERO, it) },
            lifetimeSeconds = nonNegativeFloat(rawPayload.lifetimeSeconds),
            source = rawPayload.source.ifBlank { source }
        )
        // Plain evaluation never reaches this emit, so debug draws go out only through the update
        // path.
        updateContext.commandSink.emit(GraphCommand.EmitDebugDraw(payload))
        return NodeOutput.fromBoolean(true)
    }
}
