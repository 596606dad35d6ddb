/*
 * Supplies foot placement data to the graph. The lock and planted nodes keep state between updates
 * in the update memory store, keyed by node id. A surface sample is turned into an IK target, and
 * support geometry is published as a graph parameter through the command sink. The stateful and
 * command nodes act only in update evaluation; their plain evaluation gives null or false.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.FootLockData
import cn.velvatec.animation_graph.data.IkTargetData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.SupportGeometryData
import cn.velvatec.animation_graph.data.TransformData
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.phys.Vec3

/**
 * Holds a foot where it was when "lock" turned on: outputs the foot lock of "side" at that place,
 * its alpha rising to 1 while locked and falling over "blend_out_time" seconds after release.
 * The foot's current place is the "foot_position" input.
 */
class FootLockNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(null)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val store = updateContext.memoryStore
        val side = inputString("side", context, "default").trim().lowercase().ifBlank { "default" }
        val foot = inputVec3OrNull("foot_position", context)
        // A teleport counts as unlocked for that update, so any existing anchor starts blending
        // out instead of holding the foot across the jump.
        val lock = inputBool("lock", context, false) && !updateContext.isTeleporting
        var anchor = store.read<Vec3>(id, "anchor")
        var alpha = store.read<Float>(id, "alpha") ?: 0f
        val wasLocked = store.read<Boolean>(id, "locked") ?: false
        if (lock) {
            // The anchor is taken only when the lock begins or when there is none, so
            // foot_position is ignored while the lock holds. A null foot leaves no anchor, and the
            // node then outputs null.
            if (anchor == null || !wasLocked) anchor = foot
            alpha = 1f
        } else {
            val blendOut = nonNegativeFloat(inputFloat("blend_out_time", context, 0.15f))
            // Alpha falls in a straight line. With blend_out_time 0.15 and deltaTime 0.05 it goes
            // from 1 to about 0.67, then 0.33, then 0, and the anchor is dropped once alpha
            // reaches 0.
            alpha = if (blendOut <= 0f) 0f else (alpha - updateContext.deltaTime.coerceAtLeast(0f) / blendOut).coerceAtLeast(0f)
            if (alpha <= 0f) anchor = null
        }
        store.write(id, "anchor", anchor)
        store.write(id, "alpha", alpha)
        // The lock state is stored so the next update can tell a new lock from one that continues.
        store.write(id, "locked", lock)
        val target = anchor ?: return NodeOutput.fromAny(null)
        return NodeOutput.fromAny(
            FootLockData(
                side = side,
                target = TransformData(position = target),
                alpha = alpha,
                source = inputSource(context),
                priority = inputInt("priority", context, 0),
                reason = if (lock) "locked" else "releasing",
            )
        )
    }
}

/**
 * An IK target for "side" on a surface: the surface point raised "foot_offset" along its normal,
 * turned to lie on the surface facing "forward".
 */
class IkTargetFromSurfaceNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val surface = inputSurface("surface", context) ?: return NodeOutput.fromAny(null)
        // The frame's normal, not the raw surface normal, sets both the offset and the rotation,
        // so the position and orientation agree.
        val frame = buildSurfaceFrame(surface.normal, inputVec3("forward", context, Vec3(0.0, 0.0, 1.0)))
        val normal = frame["normal"] as Vec3
        val position = surface.position.add(normal.scale(inputDouble("foot_offset", context, 0.0)))
        return NodeOutput.fromAny(
            IkTargetData(
                side = inputString("side", context, "default").trim().lowercase().ifBlank { "default" },
                target = TransformData(
                    position = position,
                    rotation = quatFromAxes(frame["tangent"] as Vec3, normal, frame["binormal"] as Vec3),
                ),
                alpha = unitFloat(inputFloat("alpha", context, 1f), 1f),
                source = inputSource(context),
                priority = inputInt("priority", context, 0),
                reason = if (surface.walkable) "surface" else "surface_unwalkable",
            )
        )
    }
}

/**
 * Whether a foot is planted: it is within "height_threshold" of the ground height and moved less
 * than "speed_threshold" blocks per second since the previous update.
 */
class FootPlantedDetectorNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val foot = inputVec3OrNull("foot_position", context) ?: return NodeOutput.fromBoolean(false)
        val previous = updateContext.memoryStore.read<Vec3>(id, "previous")
        updateContext.memoryStore.write(id, "previous", foot)
        val dt = updateContext.deltaTime
        // Speed is the distance from the stored foot position divided by deltaTime. For example,
        // 0.02 blocks in 0.05 s gives 0.4, which is under the 0.5 default. The first update, a
        // non-positive deltaTime or a teleport gives 0.
        val speed = if (previous == null || dt <= 0f || updateContext.isTeleporting) 0.0 else foot.distanceTo(previous) / dt
        // Without "ground_height", the entity's y is used, or else the foot's own y. In that last
        // case the difference is 0, so any non-negative threshold passes.
        val groundY = inputDouble("ground_height", context, context.entityPosition?.y ?: foot.y)
        // Only height above the ground is limited; a foot below the ground height gives a negative
        // difference and passes.
        val planted = foot.y - groundY <= inputDouble("height_threshold", context, 0.05) &&
            speed <= inputDouble("speed_threshold", context, 0.5)
        return NodeOutput.fromBoolean(planted)
    }
}

/**
 * Publishes the support geometry ("geometry", a support geometry or its map form) as the
 * locomotion support geometry graph parameter during update.
 */
class SupportGeometryOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.WriteParameter(SUPPORT_GEOMETRY_PARAMETER, null))
            return NodeOutput.fromBoolean(false)
        }
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)
        val geometry = inputAny("geometry", context)
        // Any other value sends nothing, so the parameter keeps its earlier value.
        if (geometry !is SupportGeometryData && geometry !is Map<*, *>) return NodeOutput.fromBoolean(false)
        updateContext.commandSink.emit(GraphCommand.WriteParameter(SUPPORT_GEOMETRY_PARAMETER, geometry))
        return NodeOutput.fromBoolean(true)
    }

    private companion object {
        const val SUPPORT_GEOMETRY_PARAMETER = "spark.locomotion.support_geometry"
    }
}
