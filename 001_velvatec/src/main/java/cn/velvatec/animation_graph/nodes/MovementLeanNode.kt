/*
 * Rolls the body, head and leg bones so a character leans into turns. On each fresh update, the
 * change in body yaw is turned into a turn rate and scaled by horizontal speed to give a target
 * lean. The current lean then moves toward that target at a limited rate, and the stored lean is
 * applied to the input pose. The current lean and previous yaw are reset on initialize, activate,
 * deactivate and inactive post-update. REUSE updates and plain evaluation reapply the stored lean
 * without advancing it.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.util.Mth
import kotlin.math.abs
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData

class MovementLeanNode : NodeInstance() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * The current lean is the rate-limited lean that every evaluation applies.
     */
    @Volatile
    private var currentLeanDeg: Double = 0.0

    /**
     * null means no yaw sample is held yet, so the next fresh update targets zero lean.
     */
    private var previousBodyYawDeg: Float? = null

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        reset()
    }

    override fun onActivate() {
        super.onActivate()
        reset()
    }

    override fun onDeactivate() {
        reset()
    }

    override fun onPostUpdateInactive(context: UpdateContext) {
        reset()
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return applyLean(context, currentLeanDeg)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // REUSE leaves the previous yaw untouched, so the next fresh update measures the yaw
        // change across the reused frames.
        if (updateContext.updateMode == GraphUpdateMode.REUSE) {
            return applyLean(context, currentLeanDeg)
        }

        val bodyYawDeg = context.bodyYawDeg.takeIf(Float::isFinite)
        val previousYawDeg = previousBodyYawDeg
        // The baseline is stored before the zero-target checks, so teleporting or airborne updates
        // still refresh it. A non-finite yaw stores null.
        previousBodyYawDeg = bodyYawDeg

        val disableInAir = shouldDisableMovementLeanInAir(
            disableAirborne = getBooleanParameter("disable_airborne", true, context),
            onGround = context.entityOnGround,
        )

        // Teleporting, being airborne with the setting on, or lacking either yaw sample all give a
        // target of zero.
        val targetLeanDeg = if (updateContext.isTeleporting || disableInAir || bodyYawDeg == null || previousYawDeg == null) {
            0.0
        } else {
            // Wrapping keeps the delta within ±180, so going from 359 to 1 gives +2 rather than
            // -358.
            val bodyYawDeltaDeg = Mth.wrapDegrees(bodyYawDeg - previousYawDeg)
            resolveTurnLeanTargetDeg(
                bodyYawDeltaDeg = bodyYawDeltaDeg,
                deltaTime = updateContext.deltaTime,
                movementSpeedBlocksPerSecond = context.entityVelocity?.horizontalDistance()?.times(MINECRAFT_TICKS_PER_SECOND)?.toFloat() ?: 0f,
                maxLeanAngleDeg = parameter("max_lean_angle_deg", 12f, context),
                fullLeanTurnSpeedDegPerSecond = parameter("full_lean_turn_speed_deg_per_second", 180f, context),
                fullLeanMovementSpeedBlocksPerSecond = parameter("full_lean_movement_speed_blocks_per_second", 5.6f, context),
            )
        }

        // A teleport snaps the lean to zero. Otherwise, easing back to zero uses the return speed
        // (default 90°/s) and leaning out uses the lean speed (default 120°/s).
        currentLeanDeg = when {
            updateContext.isTeleporting -> 0.0
            else -> approachMovementLeanAngle(
                current = currentLeanDeg,
                target = targetLeanDeg,
                speedDegPerSecond = parameter(
                    if (abs(targetLeanDeg) <= ANGLE_EPSILON) "return_speed_deg_per_second" else "lean_speed_deg_per_second",
                    if (abs(targetLeanDeg) <= ANGLE_EPSILON) 90f else 120f,
                    context,
                ),
                deltaTime = updateContext.deltaTime,
            )
        }

        return applyLean(context, currentLeanDeg)
    }

    private fun applyLean(context: GraphContext, leanDeg: Double): NodeOutput {
        // A missing input or pose yields an empty pose with zero root motion.
        val input = getInputOrNull("inputPose") ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        val pose = input.pose ?: return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        // alpha is clamped to 0..1, and a non-finite alpha becomes 0. It scales only the applied
        // lean, never the stored one.
        val alpha = parameter("alpha", 1.0f, context).takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f
        val leanedPose = applyTurnLeanToPose(
            pose = pose,
            fullBodyBone = getStringParameter("full_body_bone", "body", context).trim(),
            bodyBone = getStringParameter("body_bone", "waist", context).trim(),
            headBone = getStringParameter("head_bone", "head", context).trim(),
            leftLegBone = getStringParameter("left_leg_bone", "leftLeg", context).trim(),
            rightLegBone = getStringParameter("right_leg_bone", "rightLeg", context).trim(),
            leanDeg = leanDeg * alpha,
            fullBodyWeight = parameter("full_body_weight", 0.3f, context),
            bodyWeight = parameter("body_weight", 0.7f, context),
            headWeight = parameter("head_weight", 0.2f, context),
            outsideLegWeight = parameter("outside_leg_weight", 0.2f, context),
            insideLegCounterWeight = parameter("inside_leg_counter_weight", 0.1f, context),
        )
        return NodeOutput.fromPoseWithRootMotionSource(leanedPose, input.rootMotion, input)
    }

    private fun parameter(name: String, defaultValue: Float, context: GraphContext): Float {
        return getFloatParameter(name, defaultValue, context)
    }

    private fun reset() {
        currentLeanDeg = 0.0
        previousBodyYawDeg = null
    }

    private companion object {
        private const val MINECRAFT_TICKS_PER_SECOND = 20.0

        private const val ANGLE_EPSILON = 1.0e-5
    }
}

/**
 * Example: a yaw delta of 3° over 0.05s gives 60°/s. Against 180°/s the turn scale is 1/3, and at
 * full movement speed the scale is 1. The target is then -(1/3)*12 = -4°. A full-speed parameter
 * of zero or less switches its scale to a plain step: 1 while moving, or the sign of the turn.
 */
internal fun resolveTurnLeanTargetDeg(
    bodyYawDeltaDeg: Float,
    deltaTime: Float,
    movementSpeedBlocksPerSecond: Float,
    maxLeanAngleDeg: Float,
    fullLeanTurnSpeedDegPerSecond: Float,
    fullLeanMovementSpeedBlocksPerSecond: Float
): Double {
    if (!deltaTime.isFinite() || deltaTime <= 0.0f) {
        return 0.0
    }

    if (!bodyYawDeltaDeg.isFinite()) {
        return 0.0
    }
    val turnSpeed = bodyYawDeltaDeg / deltaTime
    val safeSpeed = safeNonNegative(movementSpeedBlocksPerSecond)
    val fullSpeed = safeNonNegative(fullLeanMovementSpeedBlocksPerSecond)
    val movementScale = if (fullSpeed <= 0.0f) {
        if (safeSpeed > 0.0f) 1.0f else 0.0f
    } else {
        (safeSpeed / fullSpeed).coerceIn(0.0f, 1.0f)
    }
    val turnScale = run {
        val fullTurnSpeed = safeNonNegative(fullLeanTurnSpeedDegPerSecond)
        if (fullTurnSpeed <= 0.0f) {
            if (turnSpeed > 0.0f) 1.0f else if (turnSpeed < 0.0f) -1.0f else 0.0f
        } else {
            (turnSpeed / fullTurnSpeed).coerceIn(-1.0f, 1.0f)
        }
    }
    // The negation makes a positive yaw rate give a negative lean.
    val signedScale = -turnScale * movementScale

    return (signedScale * safeNonNegative(maxLeanAngleDeg)).toDouble()
}

/**
 * With a lean of 10° and default weights, the full body gets 3, the waist 7, the head 2, the
 * outside (right) leg 2 and the inside (left) leg -(3+1) = -4.
 */
internal fun applyTurnLeanToPose(
    pose: PoseData,
    fullBodyBone: String,
    bodyBone: String,
    headBone: String,
    leftLegBone: String,
    rightLegBone: String,
    leanDeg: Double,
    fullBodyWeight: Float,
    bodyWeight: Float,
    headWeight: Float,
    outsideLegWeight: Float,
    insideLegCounterWeight: Float
): PoseData {
    // A negligible or non-finite lean returns the same pose object unchanged.
    if (!leanDeg.isFinite() || abs(leanDeg) <= 1e-5) {
        return pose
    }

    val fullBodyAngleDeg = leanDeg * safeNonNegative(fullBodyWeight)
    val adjusted = pose
        .applyBoneRoll(fullBodyBone, fullBodyAngleDeg)
        .applyBoneRoll(bodyBone, leanDeg * safeNonNegative(bodyWeight))
        .applyBoneRoll(headBone, leanDeg * safeNonNegative(headWeight))

    // The outside leg follows the lean; the inside leg cancels the full-body roll plus a counter lean.
    val outsideLegBone = if (leanDeg > 0.0) rightLegBone else leftLegBone
    val insideLegBone = if (leanDeg > 0.0) leftLegBone else rightLegBone
    val insideLegAngleDeg = -(fullBodyAngleDeg + leanDeg * safeNonNegative(insideLegCounterWeight))
    return adjusted
        .applyBoneRoll(insideLegBone, insideLegAngleDeg)
        .applyBoneRoll(outsideLegBone, leanDeg * safeNonNegative(outsideLegWeight))
}

/**
 * Adds the roll, in radians, to the Z rotation. A blank bone name, such as an empty parameter,
 * skips that bone, and a bone absent from the pose starts from a default-constructed key.
 */
private fun PoseData.applyBoneRoll(bone: String, degrees: Double): PoseData {
    if (bone.isBlank() || !degrees.isFinite() || abs(degrees) <= 1e-5) {
        return this
    }

    val transform = getBoneTransform(bone) ?: AnimationPlaybackKeyData()
    return withBoneTransform(
        bone,
        transform.copy(rotation = transform.rotation.add(0.0, 0.0, Math.toRadians(degrees)))
    )
}

/**
 * Only an explicit false for onGround disables the lean. null (unknown) keeps it.
 */
internal fun shouldDisableMovementLeanInAir(disableAirborne: Boolean, onGround: Boolean?): Boolean {
    return disableAirborne && onGround == false
}

/**
 * Example: current 0, target 10, 120°/s and dt 0.05 give a step of 6, so the result is 6 and the
 * next update reaches 10. A zero rate snaps to the target, and an invalid dt holds the current
 * value.
 */
internal fun approachMovementLeanAngle(
    current: Double,
    target: Double,
    speedDegPerSecond: Float,
    deltaTime: Float
): Double {
    val safeCurrent = if (current.isFinite()) current else 0.0
    val safeTarget = if (target.isFinite()) target else 0.0
    if (!deltaTime.isFinite() || deltaTime <= 0.0f) {
        return safeCurrent
    }
    val maxRate = safeNonNegative(speedDegPerSecond)
    if (maxRate <= 0.0f) {
        return safeTarget
    }
    val maxStep = (maxRate * deltaTime).toDouble()
    val diff = safeTarget - safeCurrent
    return when {
        diff > maxStep -> safeCurrent + maxStep
        diff < -maxStep -> safeCurrent - maxStep
        else -> safeTarget
    }
}

/**
 * NaN, infinity and negative values all become 0f.
 */
private fun safeNonNegative(value: Float): Float {
    return if (value.isFinite()) value.coerceAtLeast(0.0f) else 0.0f
}
