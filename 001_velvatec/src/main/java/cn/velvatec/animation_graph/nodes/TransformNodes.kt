package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.TransformData
import cn.velvatec.animation_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f

/** Builds a transform from "position", "rotation" (quaternion) and "scale", in "space". */
class TransformMakeNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(
        TransformData(
            position = inputVec3("position", context),
            rotation = inputQuat("rotation", context),
            scale = inputVec3("scale", context, Vec3(1.0, 1.0, 1.0)),
            space = inputString("space", context, "world").ifBlank { "world" }
        )
    )
}

/** Splits "transform" into its position, rotation, scale and space. */
class TransformBreakNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val transform = inputTransform("transform", context)
        return NodeOutput.fromAny(
            linkedMapOf(
                "position" to transform.position,
                "rotation" to transform.rotation,
                "scale" to transform.scale,
                "space" to transform.space,
            )
        )
    }
}

/** "point" taken from the local space of "transform" into the space the transform lives in. */
class TransformPointNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromVector3(transformPoint(inputTransform("transform", context), inputVec3("point", context)))
}

/** "point" taken into the local space of "transform"; the inverse of [TransformPointNode]. */
class InverseTransformPointNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput =
        NodeOutput.fromVector3(inverseTransformPoint(inputTransform("transform", context), inputVec3("point", context)))
}

/** "position" converted from space "from" to space "to" ("world" or "component"). */
class SpaceConvertPositionNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val position = inputVec3("position", context)
        val component = componentTransform(context)
        val from = inputString("from", context, "world").trim().lowercase()
        val to = inputString("to", context, "component").trim().lowercase()
        val converted = when {
            // Any pair without "world" on either side, other than identical spaces, passes through
            // unchanged.
            from == to -> position
            from == "world" -> inverseTransformPoint(component, position)
            to == "world" -> transformPoint(component, position)
            else -> position
        }
        return NodeOutput.fromVector3(converted)
    }
}

/** "rotation" converted from space "from" to space "to" ("world" or "component"). */
class SpaceConvertRotationNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val rotation = inputQuat("rotation", context)
        val componentRotation = componentTransform(context).rotation
        val from = inputString("from", context, "world").trim().lowercase()
        val to = inputString("to", context, "component").trim().lowercase()
        val converted = when {
            from == to -> rotation
            // The inverse of the component rotation, applied first, expresses the rotation
            // relative to the component.
            from == "world" -> Quaternionf(componentRotation).invert().mul(rotation)
            to == "world" -> Quaternionf(componentRotation).mul(rotation)
            else -> rotation
        }
        return NodeOutput.fromAny(converted)
    }
}

/** The component space in the world: the context's component rotation and translation (the entity position when unset). */
internal fun componentTransform(context: GraphContext): TransformData = TransformData(
    position = context.componentTranslation ?: context.entityPosition ?: Vec3.ZERO,
    rotation = context.componentRotation?.let(::Quaternionf) ?: Quaternionf(),
)

/** rotation × (point × scale) + position. */
internal fun transformPoint(transform: TransformData, point: Vec3): Vec3 {
    // Only the local point goes through float for the JOML rotation. The position is added in
    // double afterwards, so large world coordinates keep their precision.
    val scaled = Vector3f(
        (point.x * transform.scale.x).toFloat(),
        (point.y * transform.scale.y).toFloat(),
        (point.z * transform.scale.z).toFloat()
    )
    // JOML rotates the vector in place.
    transform.rotation.transform(scaled)
    return Vec3(scaled.x.toDouble(), scaled.y.toDouble(), scaled.z.toDouble()).add(transform.position)
}

/** The inverse of [transformPoint]; a zero scale axis maps to 0. */
internal fun inverseTransformPoint(transform: TransformData, point: Vec3): Vec3 {
    val relative = point.subtract(transform.position)
    val local = Vector3f(relative.x.toFloat(), relative.y.toFloat(), relative.z.toFloat())
    // The rotation is copied before inverting so the transform's own rotation is left unchanged.
    Quaternionf(transform.rotation).invert().transform(local)
    // A scale below 1e-9 in size gives 0 rather than infinity or NaN.
    fun unscale(value: Float, scale: Double): Double = if (kotlin.math.abs(scale) > 1.0e-9) value / scale else 0.0
    return Vec3(unscale(local.x, transform.scale.x), unscale(local.y, transform.scale.y), unscale(local.z, transform.scale.z))
}
