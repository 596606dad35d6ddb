package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerMath
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerPosition
import cn.velvatec.animation_graph.data.DistanceCurveType
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.util.DistanceCurveProvider
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import kotlin.math.sqrt

class GraphAnimationController {

    private val animController: AnimationPlaybackController
    private var phaseAlignSpeedEma = 0.0
    private var phaseAlignActiveLastTick = false
    private var distanceCurveProvider: DistanceCurveProvider? = null

    // 根据步进目标位置调整步态相位播放速率与步幅缩放
    private fun updateStepTargetStrideWarpParam(graph: ParallelGraphInstance) {
        val enabled = readGraphBoolean(
            graph,
            false,
            "step_target_align_enabled",
            "spark.step_target_align_enabled"
        )
        val living = getAnimatable().animatable as? LivingEntity
        val target = readGraphVec3(
            graph,
            "step_target_position",
            "spark.step_target_position"
        )
        if (!enabled || living == null || target == null) {
            val reason = when {
                !enabled -> "disabled"
                living == null -> "missing_living_entity"
                else -> "missing_target_position"
            }
            // Every early exit clears this flag so the next active tick reseeds the speed EMA from
            // the current speed instead of blending with an old value.
            phaseAlignActiveLastTick = false
            val details = "enabled=$enabled current=${formatDebugVec3(living?.position())} target=${formatDebugVec3(target)}"
            applyStepTargetPhasePlayRate(1.0f, reason, details)
            applyStepTargetStrideDecision(inactiveStepTargetDecision(reason), true, details)
            return
        }

        val requireMoveInput = readGraphBoolean(
            graph,
            true,
            "step_target_require_move_input",
            "spark.step_target_require_move_input"
        )
        val wantsMoveScalar = resolveWantsMove(graph, living)
        // With move input required, near-zero intent (below 0.001) turns alignment off even if a
        // target is set.
        if (requireMoveInput && wantsMoveScalar < 0.001f) {
            phaseAlignActiveLastTick = false
            val details =
                "wantsMove=${formatDebugScalar(wantsMoveScalar.toDouble())} current=${formatDebugVec3(living.position())} target=${formatDebugVec3(target)}"
            applyStepTargetPhasePlayRate(1.0f, "requires_move_input", details)
            applyStepTargetStrideDecision(
                inactiveStepTargetDecision("requires_move_input"),
                true,
                details
            )
            return
        }

        val current = living.position()
        // Y is dropped so only horizontal distance drives both alignment decisions.
        val toTarget = Vec3(target.x - current.x, 0.0, target.z - current.z)
        val remainingDistance = sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z)
        // A zero or non-finite distance would divide by zero in the direction normalisation below,
        // so alignment is turned off and the play rate reset to 1.
        if (!remainingDistance.isFinite() || remainingDistance <= 1.0e-6) {
            phaseAlignActiveLastTick = false
            val details = "current=${formatDebugVec3(current)} target=${formatDebugVec3(target)} remaining=${formatDebugScalar(remainingDistance)}"
            applyStepTargetPhasePlayRate(1.0f, "target_reached_or_invalid_distance", details)
            applyStepTargetStrideDecision(
                inactiveStepTargetDecision("target_reached_or_invalid_distance"),
                true,
                details
            )
            return
        }
        val moveDirPlanar = Vec3(
            toTarget.x / remainingDistance,
            0.0,
            toTarget.z / remainingDistance
        )

        val syncGroupName = readGraphString(
            graph,
            "locomotion",
            "step_target_sync_group",
            "spark.step_target_sync_group"
        )
        val phase = animController.getSyncGroupPhase(syncGroupName)
        val markerPosition = phase?.markerPosition
        val previousMarker = markerPosition?.previousMarkerName
        val nextMarker = markerPosition?.nextMarkerName
        // The front foot is inferred from the marker pair around the current phase. Between
        // LeftFootDown and RightFootDown the left foot is ahead, and the reverse pair means the
        // right foot is ahead. Any other or missing pair defaults to left.
        val frontIsLeft = when {
            previousMarker.equals("LeftFootDown", ignoreCase = true) &&
                nextMarker.equals("RightFootDown", ignoreCase = true) -> true

            previousMarker.equals("RightFootDown", ignoreCase = true) &&
                nextMarker.equals("LeftFootDown", ignoreCase = true) -> false

            else -> true
        }

        val explicitAnimationName = readGraphString(
            graph,
            "",
            "step_target_animation_name",
            "spark.step_target_animation_name"
        ).ifBlank { null }
        val animationName = explicitAnimationName
            ?: phase?.leader?.animIndex?.name
            ?: "steve.walk"

        val curve = distanceCurveProvider?.getCurve(animationName, DistanceCurveType.LINEAR_TRANSLATION)
        val sampled = graph.getLastEvaluatedCurves()
        val nextStepLeft = (sampled["spark_next_step_time_left"] ?: 0.0f).coerceAtLeast(0.0f)
        val nextStepRight = (sampled["spark_next_step_time_right"] ?: 0.0f).coerceAtLeast(0.0f)
        // The time to the next step is read from the rear foot's curve, since that is the foot
        // about to land next. Negative curve samples are clamped to zero.
        val nextStepTime = if (frontIsLeft) nextStepRight else nextStepLeft
        // Only strictly positive landing times count, so a foot whose landing time is zero does
        // not count as the nearest landing. The result is null when neither foot has one.
        val nearestFootLandingTime = sequenceOf(nextStepLeft, nextStepRight)
            .filter { it > 1.0e-4f }
            .minOrNull()
            ?.toDouble()

        val animatedSpeed = if (curve != null) {
            curve.averageSpeed.coerceAtLeast(1.0e-4)
        } else {
            readGraphDouble(
                graph,
                1.0,
                "step_target_animated_speed",
                "spark.step_target_animated_speed"
            ).coerceAtLeast(1.0e-4)
        }
        val fallbackNextStepDistance = (animatedSpeed * nextStepTime).coerceAtLeast(0.0)
        // The distance curve combined with marker times is preferred. Without a curve or a full
        // marker pair, the estimate is animatedSpeed × nextStepTime.
        val nextStepDistance = if (curve != null && !previousMarker.isNullOrBlank() && !nextMarker.isNullOrBlank()) {
            // Markers come from the sync group leader's clip first, then from the named animation
            // in the origin set.
            val markers = phase?.leader?.origin?.getSyncMarkers()
                ?: animController.originAnimations.getAnimation(animationName)?.getSyncMarkers()
            val markerFraction = markerPosition?.positionBetweenMarkers?.coerceIn(0f, 1f) ?: 0f
            if (markers.isNullOrEmpty()) {
                fallbackNextStepDistance
            } else {
                val duration = phase?.leader?.maxLength ?: curve.animationLength
                val loop = phase?.leader?.effectiveLoop ?: AnimationLoop.TRUE
                // Without a sync phase, every marker name in the clip is treated as valid.
                val validMarkers = phase?.validMarkers ?: markers.asSequence().map { it.name }.toSet()
                val position = AnimationSyncMarkerPosition(previousMarker, nextMarker, markerFraction)
                val currentTime = AnimationSyncMarkerMath.computeTimeFromMarkerPosition(
                    markers,
                    validMarkers,
                    position,
                    duration,
                    loop
                )
                val nextTime = currentTime?.let { resolveNextMarkerTime(markers, nextMarker, it, loop) }
                if (currentTime == null || nextTime == null) {
                    fallbackNextStepDistance
                } else {
                    val distanceNow = curve.getDistanceAtTime(
                        currentTime.coerceIn(
                            0f,
                            curve.animationLength
                        )
                    )
                    val distanceNext = curve.getDistanceAtTime(
                        nextTime.coerceIn(
                            0f,
                            curve.animationLength
                        )
                    )
                    val totalDistance = curve.totalDistance.coerceAtLeast(0f)
                    // When the next marker lies earlier in the clip than the current time, the
                    // step wraps past the loop end: distance = (total - now) + next. E.g. total
                    // 2.0, now 1.8, next 0.3 gives 0.2 + 0.3 = 0.5.
                    val markerBasedDistance = if (nextTime >= currentTime) {
                        distanceNext - distanceNow
                    } else {
                        (totalDistance - distanceNow) + distanceNext
                    }.toDouble()
                    // A non-finite or near-zero marker distance (for example, curve time ranges
                    // that collapse) falls back to average speed times the time to the next step,
                    // so the stride window never becomes empty.
                    if (markerBasedDistance.isFinite() && markerBasedDistance > 1.0e-5) {
                        markerBasedDistance
                    } else {
                        fallbackNextStepDistance
                    }
                }
            }
        } else {
            fallbackNextStepDistance
        }

        val phaseAlignEnabled = readGraphBoolean(
            graph,
            true,
            "step_target_phase_align_enabled",
            "spark.step_target_phase_align_enabled"
        )
        val playRateMin = readGraphDouble(
            graph,
            0.85,
            "step_target_phase_play_rate_min",
            "spark.step_target_phase_play_rate_min"
        ).toFloat()
        val playRateMax = readGraphDouble(
            graph,
            1.20,
            "step_target_phase_play_rate_max",
            "spark.step_target_phase_play_rate_max"
        ).toFloat()
        // Min and max are swapped if configured backwards, so the later clamp always has a valid
        // range.
        val safeMin = if (playRateMin <= playRateMax) playRateMin else playRateMax
        val safeMax = if (playRateMax >= playRateMin) playRateMax else playRateMin
        val deadZone = readGraphDouble(
            graph,
            0.03,
            "step_target_phase_play_rate_deadzone",
            "spark.step_target_phase_play_rate_deadzone"
        ).toFloat().coerceAtLeast(0f)
        val minSpeed = readGraphDouble(
            graph,
            0.2,
            "step_target_phase_min_speed",
            "spark.step_target_phase_min_speed"
        ).coerceAtLeast(1.0e-4)

        var phaseDebugCurrentSpeed: Double? = null
        var phaseDebugCurrentPhase: Double? = null
        var phaseDebugCycleDuration: Double? = null
        val (warpPlayRate, warpReason) = if (!phaseAlignEnabled) {
            phaseAlignActiveLastTick = false
            1.0f to "phase_align_disabled"
        } else {
            val vel = living.deltaMovement
            // 水平速度（每 tick 位移换算为每秒）
            val velX = vel.x
            val velZ = vel.z
            // deltaMovement is per tick, and 20 ticks make one second, so this is horizontal
            // blocks per second. E.g. 0.1 per tick becomes 2.0.
            val currentSpeed = sqrt(velX * velX + velZ * velZ) * 20.0
            val speedEmaAlphaRaw = readGraphDouble(
                graph,
                0.3,
                "step_target_phase_speed_ema_alpha",
                "spark.step_target_phase_speed_ema_alpha"
            )
            val speedEmaAlpha = speedEmaAlphaRaw.coerceIn(0.01, 1.0)
            // The EMA only carries over when alignment also ran on the previous tick and holds a
            // non-zero value. Otherwise it restarts from the raw speed, so a stale speed from an
            // earlier run never drags the new rate.
            phaseAlignSpeedEma = if (phaseAlignActiveLastTick && phaseAlignSpeedEma > 1.0e-6) {
                phaseAlignSpeedEma + speedEmaAlpha * (currentSpeed - phaseAlignSpeedEma)
            } else {
                currentSpeed
            }
            // The speed is floored at minSpeed so a near-stationary entity still gives a usable
            // speed to the play-rate computation.
            val smoothedSpeed = phaseAlignSpeedEma.coerceAtLeast(minSpeed)
            phaseDebugCurrentSpeed = smoothedSpeed
            // When no marker position is available, the phase is taken as mid-step (0.5).
            val currentPhase = (markerPosition?.positionBetweenMarkers?.toDouble() ?: 0.5)
                .coerceIn(0.0, 1.0)
            phaseDebugCurrentPhase = currentPhase

            // 用最近落脚时间和剩余相位推断步态周期时长
            val predictedCycleDuration: Double = if (nearestFootLandingTime != null && nearestFootLandingTime > 0.0001) {
                val denominator = (1.0 - currentPhase).coerceAtLeast(0.1)
                (nearestFootLandingTime / denominator).coerceIn(0.2, 3.0)
            } else {
                // With no positive landing time in the sampled curves, a fixed 0.6 s cycle is
                // assumed.
                0.6
            }
            phaseDebugCycleDuration = predictedCycleDuration
            val phaseKpRaw = readGraphDouble(
                graph,
                2.0,
                "step_target_phase_kp",
                "spark.step_target_phase_kp"
            )
            val phaseKp = phaseKpRaw.coerceIn(0.1, 10.0)

            val result = computePhaseAlignPlayRate(
                PhaseAlignInput(
                    currentPhase,
                    predictedCycleDuration,
                    remainingDistance,
                    smoothedSpeed,
                    phaseKp,
                    safeMin,
                    safeMax,
                    deadZone,
                    minSpeed
                )
            )
            phaseAlignActiveLastTick = true
            result.playRate to result.reason
        }

        val phaseDetails =
            "current=${formatDebugVec3(current)} target=${formatDebugVec3(target)} remaining=${formatDebugScalar(remainingDistance)} " +
                "nextStep=${formatDebugScalar(nextStepDistance)} nearestLanding=${formatDebugScalar(nearestFootLandingTime)} " +
                "currentPhase=${formatDebugScalar(phaseDebugCurrentPhase)} cycle=${formatDebugScalar(phaseDebugCycleDuration)} " +
                "speed=${formatDebugScalar(phaseDebugCurrentSpeed)} " +
                "front=${if (frontIsLeft) "L" else "R"} markers=${previousMarker ?: "null"}->${nextMarker ?: "null"}"
        applyStepTargetPhasePlayRate(warpPlayRate, warpReason, phaseDetails)
        val requireFrontFootWindow = readGraphBoolean(
            graph,
            true,
            "step_target_require_front_foot_window",
            "spark.step_target_require_front_foot_window"
        )
        val requireFrontFootGrounded = readGraphBoolean(
            graph,
            true,
            "step_target_require_front_foot_grounded",
            "spark.step_target_require_front_foot_grounded"
        )
        val frontFootWindowScale = readGraphDouble(
            graph,
            1.0,
            "step_target_front_foot_window_scale",
            "spark.step_target_front_foot_window_scale"
        ).coerceAtLeast(0.0)
        val frontFootHitInfo = if (frontIsLeft) {
            animController.ikEnvironmentSnapshot?.leftFoot
        } else {
            animController.ikEnvironmentSnapshot?.rightFoot
        }
        // The probed ground hit point is preferred over the IK target position for the front foot.
        val frontFootPos = frontFootHitInfo?.worldHitPoint ?: frontFootHitInfo?.targetWorldPosition
        var frontRemainingDistance: Double? = null
        var frontWindowDistance: Double? = null
        var frontFootInWindow = false
        var frontFootGrounded = false
        if (frontFootPos != null) {
            val toTargetFromFrontFoot = Vec3(
                target.x - frontFootPos.x,
                0.0,
                target.z - frontFootPos.z
            )
            // This is the front foot's remaining distance projected onto the body-to-target
            // direction. A negative value means the foot is already past the target.
            val projectedFrontDistance =
                toTargetFromFrontFoot.x * moveDirPlanar.x + toTargetFromFrontFoot.z * moveDirPlanar.z
            val frontWindowDistanceCurrent = nextStepDistance * frontFootWindowScale
            frontRemainingDistance = projectedFrontDistance
            frontWindowDistance = frontWindowDistanceCurrent
            val frontGroundedOk = !requireFrontFootGrounded || (frontFootHitInfo?.isGrounded == true)
            frontFootGrounded = frontFootHitInfo?.isGrounded == true
            // The foot is inside the window when it sits between the target (with 1e-4 tolerance)
            // and one scaled next step short of it. When groundedness is required, an airborne
            // foot is never in the window.
            frontFootInWindow = frontGroundedOk &&
                projectedFrontDistance >= -1.0e-4 &&
                projectedFrontDistance <= (frontWindowDistanceCurrent + 1.0e-4)
        }

        val stopDistance = readGraphDouble(
            graph,
            0.05,
            "step_target_stop_distance",
            "spark.step_target_stop_distance"
        ).coerceAtLeast(0.0)
        val detectionScale = readGraphDouble(
            graph,
            1.0,
            "step_target_detection_scale",
            "spark.step_target_detection_scale"
        ).coerceAtLeast(0.0)
        val onlyShorten = readGraphBoolean(
            graph,
            true,
            "step_target_only_shorten",
            "spark.step_target_only_shorten"
        )
        val scaleMinRaw = readGraphDouble(
            graph,
            0.5,
            "step_target_scale_min",
            "spark.step_target_scale_min"
        ).toFloat()
        val scaleMaxRaw = readGraphDouble(
            graph,
            1.0,
            "step_target_scale_max",
            "spark.step_target_scale_max"
        ).toFloat()
        // Min and max are reordered the same way as the play-rate bounds.
        val scaleMin = if (scaleMinRaw <= scaleMaxRaw) scaleMinRaw else scaleMaxRaw
        val scaleMax = if (scaleMaxRaw >= scaleMinRaw) scaleMaxRaw else scaleMinRaw

        // The first argument is passed as true here because every disabled case has already
        // returned with an inactive decision.
        val strideDecision = computeTargetStrideAlignDecision(
            true,
            remainingDistance,
            nextStepDistance,
            stopDistance,
            detectionScale,
            frontFootInWindow,
            requireFrontFootWindow,
            onlyShorten,
            scaleMin,
            scaleMax
        )

        val strideDetails =
            "current=${formatDebugVec3(current)} target=${formatDebugVec3(target)} front=${if (frontIsLeft) "L" else "R"} " +
                "frontPos=${formatDebugVec3(frontFootPos)} frontRemaining=${formatDebugScalar(frontRemainingDistance)} " +
                "frontWindow=${formatDebugScalar(frontWindowDistance)} frontGrounded=${frontFootGrounded} " +
                "remaining=${formatDebugScalar(remainingDistance)} nextStep=${formatDebugScalar(nextStepDistance)} " +
                "stop=${formatDebugScalar(stopDistance)} detectScale=${formatDebugScalar(detectionScale)} " +
                "window=${formatDebugScalar(strideDecision.detectionWindow.toDouble())} shorten=${formatDebugScalar(strideDecision.shortenProgress.toDouble())} " +
                "rawScale=${formatDebugScalar(strideDecision.rawScale.toDouble())}"
        applyStepTargetStrideDecision(
            strideDecision,
            frontIsLeft,
            strideDetails
        )
    }

}
