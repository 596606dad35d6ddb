package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import net.minecraft.world.phys.Vec3
import kotlin.math.atan2
import kotlin.math.sqrt

/** The signed yaw (radians, -π..π) that turns [from] onto [to] in the horizontal plane; 0 when either has no planar length. */
internal fun planarYawBetween(from: Vec3, to: Vec3): Double {
    // A planar length under 1e-6 has no usable heading, so there is no turn.
    if (from.horizontalDistanceSqr() < 1.0e-12 || to.horizontalDistanceSqr() < 1.0e-12) return 0.0
    // Cross and dot of the XZ projections give the signed angle through atan2. Example: from
    // (0,0,1) to (1,0,0) gives cross 1 and dot 0, so π/2.
    val cross = from.z * to.x - from.x * to.z
    val dot = from.x * to.x + from.z * to.z
    return atan2(cross, dot)
}

/** [pose] with [delta] (radians, x/y/z) added to [bone]'s rotation; unchanged when the bone is missing. */
internal fun rotateBone(pose: PoseData, bone: String, delta: Vec3): PoseData {
    val transform = pose.getBoneTransform(bone) ?: return pose
    return pose.withBoneTransform(bone, AnimationPlaybackKeyData(transform.position, transform.rotation.add(delta), transform.scale))
}

/**
 * Turns the legs toward the movement direction while the upper body keeps facing the look
 * direction: the yaw between "look_direction" and "move_direction" (or "warp_yaw" in degrees with
 * "direction_mode" "manual"), times "warp_intensity", eased at "rotation_interp_speed" and at most
 * "max_rotation_rate" degrees per second, is added to the first of "warp_bones" and taken back
 * from the spine bones (the rest of "warp_bones") in the shares of "spine_weights".
 */
class OrientationWarpNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * The eased yaw in radians, carried between updates. It is reset on activation so the node
     * starts with no warp.
     */
    private var currentYaw = 0.0

    override fun onActivate() {
        currentYaw = 0.0
    }

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val graphContext = context.graphContext
        val target = targetYaw(graphContext)
        // A teleport snaps to the target instead of easing across the jump.
        if (context.isTeleporting) {
            currentYaw = target
            return
        }
        val dt = context.deltaTime.coerceAtLeast(0f).toDouble()
        val interp = nonNegativeDouble(inputDouble("rotation_interp_speed", graphContext, 10.0))
        // interp·dt is the share of the remaining gap closed this update, capped at 1 so it never
        // overshoots; 0 snaps. Example: interp 10 and dt 0.05 close half the gap.
        var step = if (interp <= 0.0) target - currentYaw else (target - currentYaw) * (interp * dt).coerceIn(0.0, 1.0)
        val maxRate = Math.toRadians(inputDouble("max_rotation_rate", graphContext, 0.0))
        // The rate limit applies after easing, and 0 or less means no limit. Example: 90°/s at dt
        // 0.05 allows 4.5° (about 0.0785 rad) per update.
        if (maxRate > 0.0) step = step.coerceIn(-maxRate * dt, maxRate * dt)
        currentYaw += step
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = inputPoseOutput() ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        var pose = input.pose ?: return input
        // Blank entries are dropped. When none are left, the chain "root" then "body" is used.
        val bones = inputAnyList("warp_bones", context).mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotEmpty) }
            .ifEmpty { listOf("root", "body") }
        // A negligible warp returns the input untouched and skips all bone edits.
        if (kotlin.math.abs(currentYaw) < 1.0e-6) return input
        pose = rotateBone(pose, bones.first(), Vec3(0.0, currentYaw, 0.0))
        val spine = bones.drop(1)
        if (spine.isNotEmpty()) {
            val weights = inputAnyList("spine_weights", context).map { UpdateNodeSupport.coerceDouble(it, 0.0) }
            // Spine bones without a weight take an even 1/n share. With no weights at all, the
            // spine gives back exactly the yaw the first bone took. Example: two spine bones each
            // take back half.
            val shares = spine.indices.map { weights.getOrElse(it) { 1.0 / spine.size } }
            spine.forEachIndexed { index, bone -> pose = rotateBone(pose, bone, Vec3(0.0, -currentYaw * shares[index], 0.0)) }
        }
        return NodeOutput.fromPoseWithRootMotionSource(pose, input.rootMotion, input)
    }

    private fun targetYaw(context: GraphContext): Double {
        val intensity = unitFloat(inputFloat("warp_intensity", context, 1f), 1f).toDouble()
        if (inputString("direction_mode", context, "auto").trim().equals("manual", ignoreCase = true)) {
            return Math.toRadians(inputDouble("warp_yaw", context, 0.0)) * intensity
        }
        // Explicit inputs win over the entity's velocity and look. When either is missing, there
        // is no warp.
        val move = inputVec3OrNull("move_direction", context) ?: context.entityVelocity ?: return 0.0
        val look = inputVec3OrNull("look_direction", context) ?: context.entityLookDirection ?: return 0.0
        // Planar movement below the threshold gives no warp, so a near-still entity keeps its
        // pose.
        if (move.horizontalDistance() < inputDouble("direction_change_threshold", context, 1.0e-3)) return 0.0
        return planarYawBetween(look, move) * intensity
    }

    override fun getDebugCustomData(): Map<String, Any?> = mapOf("yawDeg" to Math.toDegrees(currentYaw))
}

/**
 * Turns "bone_name" toward "target" (a world position): the yaw and pitch from the entity's look
 * direction to the target, limited to "max_yaw_deg" and "max_pitch_deg", are added to the bone's
 * rotation, blended in by "alpha".
 */
class LookAtNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = inputPoseOutput() ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        val pose = input.pose ?: return input
        val bone = inputString("bone_name", context, "head").trim()
        val target = inputVec3OrNull("target", context) ?: return input
        // The eye point is the entity position raised by eye_height, 1.6 by default.
        val eye = (context.entityPosition ?: return input).add(0.0, inputDouble("eye_height", context, 1.6), 0.0)
        val look = context.entityLookDirection ?: return input
        val toTarget = target.subtract(eye)
        // A target at the eye point has no direction, so the pose is unchanged.
        if (toTarget.lengthSqr() < 1.0e-9) return input
        val alpha = unitFloat(inputFloat("alpha", context, 1f), 1f).toDouble()
        val maxYaw = Math.toRadians(nonNegativeDouble(inputDouble("max_yaw_deg", context, 70.0)))
        val maxPitch = Math.toRadians(nonNegativeDouble(inputDouble("max_pitch_deg", context, 45.0)))
        // Yaw and pitch are clamped separately before alpha scales them, so alpha 0.5 reaches at
        // most half of each limit.
        val yaw = planarYawBetween(look, toTarget).coerceIn(-maxYaw, maxYaw)
        val pitchOf = { v: Vec3 -> atan2(v.y, sqrt(v.x * v.x + v.z * v.z)) }
        // Pitch is relative: the target's elevation minus the look's own elevation, so looking
        // straight at the target gives 0.
        val pitch = (pitchOf(toTarget) - pitchOf(look)).coerceIn(-maxPitch, maxPitch)
        // Pitch goes on X and yaw on Y; Z is left alone.
        val turned = rotateBone(pose, bone, Vec3(pitch * alpha, yaw * alpha, 0.0))
        return NodeOutput.fromPoseWithRootMotionSource(turned, input.rootMotion, input)
    }
}
