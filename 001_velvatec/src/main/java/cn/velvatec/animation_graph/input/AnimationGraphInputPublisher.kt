/*
 * Copies one AnimationLocomotionSample into a GraphAnimationController's named graph parameters.
 * It can also rotate the published velocity axes into a lagging leg frame. publish writes booleans
 * as 1/0 floats, and writes enums either by name or as their numeric code. Most nullable fields
 * are written only when present, so the controller keeps the previous value otherwise.
 * publishLegDirectionLag reads back the locomotion_velocity_forward/left values that publish
 * stores and overwrites them rotated, so a second call without a fresh publish rotates them again.
 */
package cn.velvatec.animation_graph.input

import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.integration.GraphLegDirectionLagConfig
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * 将窄动画输入层的标准化样本填入 AnimationGraph 参数集合。
 */
object AnimationGraphInputPublisher {
    /**
     * Publishes the leg bone's yaw lag and, when lag is enabled, re-expresses the stored velocity
     * axes relative to the leg instead of the body.
     */
    internal fun publishLegDirectionLag(
        controller: GraphAnimationController,
        state: AlsLegDirectionLagState,
        bodyYawDeg: Float,
        velocityReferenceYawDeg: Float = bodyYawDeg,
    ) {
        val config: GraphLegDirectionLagConfig = controller.legDirectionLagConfig()
        // The lag state is advanced on every call, even when the config disables lag, using the
        // controller's enabled flag and followRatio.
        val legFacingYawDeg = state.update(bodyYawDeg, config.enabled, config.followRatio)
        // When lag is disabled the rotation is published as zero, so no earlier lag stays on the
        // bone.
        val legDirectionLagYawDeg = if (config.enabled) {
            resolveLegDirectionLagBoneYawDeg(legFacingYawDeg, bodyYawDeg)
        } else {
            0.0f
        }
        // Only the Y component carries the yaw; pitch and roll are always zero.
        controller.setGraphParameter(
            "locomotion_leg_direction_lag_rotation",
            Vec3(0.0, legDirectionLagYawDeg.toDouble(), 0.0),
        )
        if (!config.enabled) {
            return
        }

        // If either axis parameter is absent or not a Number, the axes are left as they are and
        // only the bone rotation has been published.
        val forward = (controller.getGraphParameter("locomotion_velocity_forward") as? Number)?.toFloat()
        val left = (controller.getGraphParameter("locomotion_velocity_left") as? Number)?.toFloat()
        if (forward == null || left == null) {
            return
        }
        // This yaw is measured against velocityReferenceYawDeg, which equals bodyYawDeg unless the
        // caller passes a different reference. The bone rotation above always uses the body yaw.
        val legLocalYawDeg = resolveLegDirectionLagBoneYawDeg(legFacingYawDeg, velocityReferenceYawDeg)
        val rebased = rebaseVelocityAxesToLegDirection(
            forward,
            left,
            legLocalYawDeg,
        )
        // The same two parameters that were read are overwritten, so repeated calls compound the
        // rotation.
        controller.setGraphParameter("locomotion_velocity_forward", rebased.forward)
        controller.setGraphParameter("locomotion_velocity_left", rebased.left)
    }

    fun publish(
        controller: GraphAnimationController,
        sample: AnimationLocomotionSample,
    ) {
        controller.setGraphParameter("speed", sample.speed)
        controller.setGraphParameter("inputMagnitude", sample.inputMagnitude)
        controller.setGraphParameter("inputYaw", sample.inputYawDeg)
        controller.setGraphParameter("locomotion_blend_forward", sample.blendForward)
        controller.setGraphParameter("locomotion_blend_left", sample.blendLeft)
        controller.setGraphParameter("aimYaw", sample.aimYawDeg)
        controller.setGraphParameter("aimPitch", sample.aimPitchDeg)
        // A missing target height publishes pitch 0 together with an active flag of 0, letting the
        // graph tell "no target" apart from a real zero pitch.
        controller.setGraphParameter("targetHeightPitch", sample.targetHeightPitchDeg ?: 0.0f)
        controller.setGraphParameter(
            "targetHeightAlignActive",
            (sample.targetHeightPitchDeg != null).toFloatFlag(),
        )
        // 缺失身体 yaw 时回退到 aimYaw
        controller.setGraphParameter(
            "root_motion_body_yaw",
            sample.rootMotionBodyYawDeg ?: sample.aimYawDeg,
        )
        controller.setGraphParameter("verticalMovement", sample.verticalMovement)
        controller.setGraphParameter("isOnGround", sample.onGround.toFloatFlag())
        controller.setGraphParameter("isSprinting", sample.sprinting.toFloatFlag())
        controller.setGraphParameter("isCrouching", sample.crouching.toFloatFlag())
        controller.setGraphParameter("isFalling", sample.falling.toFloatFlag())
        controller.setGraphParameter("onDamaged", sample.damaged.toFloatFlag())
        controller.setGraphParameter("jumpInputActive", sample.jumpInputActive.toFloatFlag())
        // From here on, each nullable field is written only when present; a null leaves whatever
        // value the controller already holds.
        sample.locomotionIntentActive?.let {
            controller.setGraphParameter("locomotion_intent_active", it.toFloatFlag())
        }
        sample.locomotionRecentlyMoving?.let {
            controller.setGraphParameter("locomotion_recently_moving", it.toFloatFlag())
        }
        sample.locomotionDesiredYawDeg?.let {
            controller.setGraphParameter("locomotion_desired_yaw", it)
        }
        sample.locomotionShouldUseMovingRotation?.let {
            controller.setGraphParameter("locomotion_should_use_moving_rotation", it.toFloatFlag())
        }
        sample.locomotionReleaseTicks?.let {
            controller.setGraphParameter("locomotion_release_ticks", it)
        }
        sample.locomotionIntentMagnitude?.let {
            controller.setGraphParameter("locomotion_intent_magnitude", it)
        }
        sample.locomotionStopActive?.let {
            controller.setGraphParameter("locomotion_stop_active", it.toFloatFlag())
        }
        sample.locomotionStopElapsedTicks?.let {
            controller.setGraphParameter("locomotion_stop_elapsed_ticks", it)
        }
        sample.locomotionLastMovementDirection?.let {
            controller.setGraphParameter("locomotion_last_movement_direction", it.name)
        }
        sample.locomotionLastHipsDirection?.let {
            controller.setGraphParameter("locomotion_last_hips_direction", it.name)
        }
        sample.locomotionLastRotationYawOffset?.let {
            controller.setGraphParameter("locomotion_last_rotation_yaw_offset", it)
        }
        sample.locomotionIdleFacingYawDeg?.let {
            controller.setGraphParameter("locomotion_idle_facing_yaw", it)
        }
        sample.locomotionIdleFacingForward?.let {
            controller.setGraphParameter("locomotion_idle_facing_forward", it)
        }
        sample.locomotionIdleFacingLeft?.let {
            controller.setGraphParameter("locomotion_idle_facing_left", it)
        }
        sample.locomotionIdleFacingLocalYaw?.let {
            controller.setGraphParameter("locomotion_idle_facing_local_yaw", it)
        }
        sample.locomotionBackwardLateralBlend?.let {
            controller.setGraphParameter("locomotion_backward_lateral_blend", it)
        }
        sample.locomotionWalkBackPoseAlpha?.let {
            controller.setGraphParameter("locomotion_walk_back_pose_alpha", it)
        }
        // Unlike the other optional fields, a null target speed clears the parameter, so no stale
        // target survives.
        val locomotionTargetSpeedPerTick = sample.locomotionTargetSpeedPerTick
        if (locomotionTargetSpeedPerTick != null) {
            controller.setGraphParameter("locomotion_target_speed_per_tick", locomotionTargetSpeedPerTick)
        } else {
            controller.clearGraphParameter("locomotion_target_speed_per_tick")
        }
        sample.hasInput?.let {
            controller.setGraphParameter("locomotion_has_input", it.toFloatFlag())
        }
        sample.hasVelocity?.let {
            controller.setGraphParameter("locomotion_has_velocity", it.toFloatFlag())
        }
        sample.moving?.let {
            controller.setGraphParameter("locomotion_moving", it.toFloatFlag())
        }
        sample.shouldMove?.let {
            controller.setGraphParameter("locomotion_should_move", it.toFloatFlag())
        }
        sample.accelerationForward?.let {
            controller.setGraphParameter("locomotion_acceleration_forward", it)
        }
        sample.accelerationLeft?.let {
            controller.setGraphParameter("locomotion_acceleration_left", it)
        }
        sample.velocityBlendForward?.let {
            controller.setGraphParameter("locomotion_velocity_blend_forward", it)
        }
        sample.velocityBlendBackward?.let {
            controller.setGraphParameter("locomotion_velocity_blend_backward", it)
        }
        sample.velocityBlendLeft?.let {
            controller.setGraphParameter("locomotion_velocity_blend_left", it)
        }
        sample.velocityBlendRight?.let {
            controller.setGraphParameter("locomotion_velocity_blend_right", it)
        }
        // 非有限值回退为 0，其余夹到 [0, 1]
        controller.setGraphParameter(
            "locomotion_actual_horizontal_speed_ratio",
            sample.actualHorizontalSpeedRatio.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0f,
        )
        // Published unconditionally, so these axes are always refreshed by publish before
        // publishLegDirectionLag reads them.
        val actualVelocityAxes = sample.actualVelocityAxes()
        controller.setGraphParameter(
            "locomotion_velocity_forward",
            actualVelocityAxes.forward,
        )
        controller.setGraphParameter(
            "locomotion_velocity_left",
            actualVelocityAxes.left,
        )
        sample.viewRelativeVelocityYawDeg?.let {
            controller.setGraphParameter("locomotion_view_relative_velocity_yaw", it)
        }
        sample.movementDirection?.let {
            controller.setGraphParameter("locomotion_movement_direction", it.name)
        }
        sample.hipsDirection?.let {
            controller.setGraphParameter("locomotion_hips_direction", it.name)
        }
        sample.rotationYawOffsetForward?.let {
            controller.setGraphParameter("spark_rotation_yaw_offset_forward", it)
        }
        sample.rotationYawOffsetBackward?.let {
            controller.setGraphParameter("spark_rotation_yaw_offset_backward", it)
        }
        sample.rotationYawOffsetLeft?.let {
            controller.setGraphParameter("spark_rotation_yaw_offset_left", it)
        }
        sample.rotationYawOffsetRight?.let {
            controller.setGraphParameter("spark_rotation_yaw_offset_right", it)
        }
        sample.rotationYawOffset?.let {
            controller.setGraphParameter("spark_rotation_yaw_offset", it)
            // The same offset is published under two parameter names.
            controller.setGraphParameter("RotationYawOffset", it)
        }
        sample.desiredGait?.let {
            // Gaits are stored as the float of their code, so graph comparisons work on numbers.
            controller.setGraphParameter("desired_gait", it.code.toFloat())
        }
        sample.allowedGait?.let {
            controller.setGraphParameter("allowed_gait", it.code.toFloat())
        }
        sample.actualGait?.let {
            controller.setGraphParameter("actual_gait", it.code.toFloat())
        }
        sample.gaitAmount?.let {
            controller.setGraphParameter("gait_amount", it)
        }
        // All five transition parameters are written together, so they always describe the same
        // transition.
        sample.locomotionTransition?.let { transition ->
            controller.setGraphParameter("locomotion_transition_active", transition.active.toFloatFlag())
            controller.setGraphParameter("locomotion_transition_type", transition.type.code.toFloat())
            controller.setGraphParameter("locomotion_transition_direction_yaw", transition.directionYawDeg)
            controller.setGraphParameter("locomotion_transition_play_rate", transition.playRate)
            controller.setGraphParameter("locomotion_transition_age", transition.ageSeconds)
        }
        // Mode identifiers and tags are passed through unchanged.
        sample.animationMode?.let { mode ->
            controller.setGraphParameter("rotation_mode", mode.rotationMode)
            controller.setGraphParameter("overlay_mode_id", mode.overlayModeId)
            controller.setGraphParameter("overlay_mode_tag", mode.overlayModeTag)
            controller.setGraphParameter("locomotion_action_id", mode.locomotionActionId)
            controller.setGraphParameter("locomotion_action_tag", mode.locomotionActionTag)
        }
    }

    /**
     * Maps true to 1.0 and false to 0.0, the representation every flag parameter above uses.
     */
    private fun Boolean.toFloatFlag(): Float = if (this) 1.0f else 0.0f
}

/**
 * Combines the directional velocity blend weights into signed forward/left axes,
 * normalized so the larger axis equals the clamped horizontal speed ratio.
 */
fun AnimationLocomotionSample.actualVelocityAxes(): LocalLocomotionAxes {
    // Missing blend weights count as 0. For example, forward 0.6, backward 0.2, left 0.1 and right
    // 0.3 give forward 0.4 and left -0.2.
    val forward = (velocityBlendForward ?: 0.0f) - (velocityBlendBackward ?: 0.0f)
    val left = (velocityBlendLeft ?: 0.0f) - (velocityBlendRight ?: 0.0f)
    val largestAxis = max(abs(forward), abs(left))
    // Near-zero blends return zero axes whatever the speed ratio, avoiding division by a tiny
    // largest axis.
    if (largestAxis <= 0.0001f) {
        return LocalLocomotionAxes(0.0f, 0.0f)
    }
    val speedRatio = actualHorizontalSpeedRatio.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0f
    // Continuing the example with ratio 0.5: the largest axis is 0.4, so forward becomes
    // 0.4/0.4*0.5 = 0.5 and left becomes -0.2/0.4*0.5 = -0.25.
    return LocalLocomotionAxes(
        forward = forward / largestAxis * speedRatio,
        left = left / largestAxis * speedRatio,
    )
}

/**
 * Rotates body-relative locomotion axes by the body-to-leg yaw into the leg-relative frame,
 * scaling the result down so that neither axis exceeds 1.
 */
fun rebaseVelocityAxesToLegDirection(
    forward: Float,
    left: Float,
    bodyToLegYawDeg: Float,
): LocalLocomotionAxes {
    // A non-finite yaw is treated as 0, which leaves the axes unrotated apart from the clamp
    // below.
    val yawRad = Math.toRadians(if (bodyToLegYawDeg.isFinite()) bodyToLegYawDeg.toDouble() else 0.0)
    val yawCos = cos(yawRad).toFloat()
    val yawSin = sin(yawRad).toFloat()

    // Non-finite inputs are zeroed so that NaN or infinity cannot spread into both rotated axes.
    val safeForward = if (forward.isFinite()) forward else 0.0f
    val safeLeft = if (left.isFinite()) left else 0.0f

    // This is a 2D rotation by the yaw. For example, at 90 degrees, forward 1 and left 0 become
    // legForward 0 and legLeft -1.
    val legForward = safeForward * yawCos + safeLeft * yawSin
    val legLeft = safeLeft * yawCos - safeForward * yawSin

    val magnitude = max(abs(legForward), abs(legLeft))
    // Only results outside the unit square are scaled. For example, forward 1 and left 1 at 45
    // degrees give about (1.414, 0), which is scaled to (1, 0); forward 1 and left 0 at 45 degrees
    // give (0.707, -0.707), which is kept as is.
    val normalize = if (magnitude > 1.0f) 1.0f / magnitude else 1.0f
    return LocalLocomotionAxes(
        forward = legForward * normalize,
        left = legLeft * normalize,
    )
}
