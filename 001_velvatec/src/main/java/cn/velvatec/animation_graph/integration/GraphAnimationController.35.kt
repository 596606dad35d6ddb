package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.mesh_compensation.MeshCompensationCommand
import cn.velvatec.animation.mesh_compensation.MeshCompensationCommandHandler
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import cn.velvatec.animation_graph.data.RootMotionCommandData
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.sqrt

open class GraphAnimationController(
    private val animController: AnimationPlaybackController,
) {
    private val logger: Logger = LoggerFactory.getLogger("DBE/GraphAnimationController")

    private var phaseAlignSpeedEma: Double = 0.0

    private var phaseAlignActiveLastTick: Boolean = false

    private var predictIkTakeoverSource: PredictIkPathTakeoverSource? = null

    private var predictIkPreStartRootMotionLockState: PredictIkPreStartRootMotionLockState? = null

    private fun applyTypedRootMotionOverride(payload: RootMotionCommandData) {
        val typedPath = payload.path ?: return
        val pathPoints = typedPath.points.mapNotNull { point ->
            point.pointWorld.takeIf(::isFiniteVec3)
        }
        // A path needs at least two finite points; non-finite points are dropped before this
        // check, so a command that is all NaN is ignored and the current takeover stays.
        if (pathPoints.size < 2) return
        val metadata = typedPath.metadata
        val pathVersion = metadata["path_version"].toGraphCommandLongOrNull() ?: 0L
        val currentSource = predictIkTakeoverSource
        // The same path version means the running takeover already follows this path, so it is
        // kept rather than restarted; a missing version counts as 0.
        if (currentSource != null && currentSource.pathVersion == pathVersion) {
            return
        }
        // The old source is cleared before a new id is generated so only one takeover source is
        // ever registered at a time.
        clearPredictIkTakeoverSource("typed_command_replace")
        val referenceId = animController.rootMotionSources.generateId()
        val effectorId = metadata["effector_id"]?.toString()?.takeIf { it.isNotBlank() }
            ?: "stair"
        val totalDurationSeconds = metadata["duration_seconds"].toGraphCommandDoubleOrNull()
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?: 0.001
        val initialPlanarDistance = metadata["initial_planar_distance"].toGraphCommandDoubleOrNull()
            ?: 0.0
        val targetPlanarSpeed = metadata["target_planar_speed"].toGraphCommandDoubleOrNull()
            ?: 0.0
        val initialYawDeg = metadata["initial_yaw_deg"].toGraphCommandFloatOrNull()
        val descentPhaseDurationSeconds = metadata["descent_phase_duration_seconds"]
            .toGraphCommandDoubleOrNull()
        val source = PredictIkPathTakeoverSource(
            referenceId = referenceId,
            effectorId = effectorId,
            pathVersion = pathVersion,
            pathWorld = pathPoints,
            totalDurationSeconds = totalDurationSeconds,
            initialPlanarDistance = initialPlanarDistance,
            targetPlanarSpeed = targetPlanarSpeed,
            initialYawDeg = initialYawDeg,
            descentPhaseDurationSeconds = descentPhaseDurationSeconds,
            priority = payload.priority,
        )
        // The field is set before the source is applied so later reads of the active takeover see
        // this source.
        predictIkTakeoverSource = source
        animController.applyRootMotionSource(source)
    }

    private fun shouldSuppressGraphMeshCommandDuringGenericStairTakeover(
        sourceTag: String,
    ): Boolean {
        // Mesh commands tagged as coming from the takeover itself are never suppressed; all others
        // are muted while a generic stair takeover is live.
        if (sourceTag.equals("body_path_takeover_mesh", ignoreCase = true)) {
            return false
        }
        return hasLiveGenericStairTakeoverSource()
    }

    private fun logSuppressedGraphMeshCommandDuringTakeover(
        commandName: String,
        sourceTag: String,
        reason: String,
        active: Boolean? = null,
        offsetY: Double? = null,
    ) {
        // Building the trace arguments reads entity and takeover state, so it is skipped unless
        // both the mesh trace flag and info logging are on.
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) {
            return
        }
        val takeoverSource = activePredictIkTakeoverSource()
        val living = animatable.animatable as? LivingEntity
        // The descent phase is only meaningful for stair effectors; anything else, including no
        // takeover, logs "none".
        val descentPhase = if (takeoverSource?.effectorId.equals("stair", ignoreCase = true)) {
            takeoverSource?.genericStairDescentPhase(living?.position())?.phase ?: "none"
        } else {
            "none"
        }
        logger.info(
            "[MeshComp-CommandSuppress] side={} id={} tick={} frame={} command={} source={} " +
                "reason={} active={} offsetY={} takeoverPathVersion={} takeoverProgress={} " +
                "takeoverPlanarProgress={} descentPhase={}",
            living?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN",
            living?.id ?: -1,
            currentPredictIkGameTime(),
            animController.ikSamplingDebugFrameIndex,
            commandName,
            sourceTag,
            reason,
            active,
            formatDebugScalar(offsetY),
            takeoverSource?.pathVersion ?: Long.MIN_VALUE,
            formatDebugScalar(takeoverSource?.progress),
            formatDebugScalar(takeoverSource?.planarProgress),
            descentPhase,
        )
    }

    private fun applyMeshCompensationCommand(
        entity: LivingEntity?,
        command: MeshCompensationCommand,
        meshReqDy: Double = 0.0,
        meshTargetDy: Double = 0.0,
        meshAppliedDy: Double = 0.0,
    ) {
        meshCompensationCommandHandler.apply(
            command,
            MeshCompensationCommandHandler.DebugContext(
                entity = entity,
                gameTime = entity?.level()?.gameTime ?: -1L,
                frameIndex = animController.ikSamplingDebugFrameIndex,
                meshReqDy = meshReqDy,
                meshTargetDy = meshTargetDy,
                meshAppliedDy = meshAppliedDy,
            ),
        )
    }

    private fun updatePredictIkApproachPhaseAssist(graph: ParallelGraphInstance) {
        val detectDistance = graph.readGraphDouble(
            1.2,
            "predict_ik_path_detect_distance",
            "spark.predict_ik.path_detect_distance",
        ).coerceAtLeast(0.0)
        val pathStartDistance = graph.readGraphDouble(
            0.6,
            "predict_ik_path_start_distance",
            "spark.predict_ik.path_start_distance",
        ).coerceIn(0.0, detectDistance.coerceAtLeast(0.0))
        // The clamped values are written back so other graph consumers see the same distances used
        // here.
        writeSharedGraphParameter(
            "spark.predict_ik.path_detect_distance",
            detectDistance.toFloat(),
        )
        writeSharedGraphParameter(
            "spark.predict_ik.path_start_distance",
            pathStartDistance.toFloat(),
        )
        val legacyStepTargetEnabled = graph.readGraphBoolean(
            false,
            "step_target_align_enabled",
            "spark.step_target_align_enabled",
        )
        // When the step-target alignment is enabled it owns the root motion: the lock is dropped,
        // the scale reset to 1 and prealign reported inactive.
        if (legacyStepTargetEnabled) {
            predictIkPreStartRootMotionLockState = null
            applyStepTargetPhaseRootMotionScale(1.0f)
            publishPredictIkPrealignState(
                active = false,
                reason = "external_step_target",
            )
            updateStepTargetStrideWarpParam(graph)
            return
        }
        val context = resolvePredictIkPrealignContext(
            graph = graph,
            detectDistance = detectDistance,
            pathStartDistance = pathStartDistance,
        ) ?: return
        val preStartAlignTarget = resolvePredictIkPreStartAlignTarget(
            graph = graph,
            living = context.living,
            detectDistance = context.detectionDistance,
            pathStartDistance = context.pathStartDistance,
        )
        val lockState = resolvePredictIkPreStartLockState(
            context = context,
            targetCandidate = preStartAlignTarget,
        ) ?: return
        predictIkPreStartRootMotionLockState = lockState
        // The lock is held with no current target only while grace ticks remain.
        applyPredictIkPreStartLockState(
            context = context,
            lockState = lockState,
            locked = preStartAlignTarget == null,
        )
    }

    private fun resolvePredictIkPrealignContext(
        graph: ParallelGraphInstance,
        detectDistance: Double,
        pathStartDistance: Double,
    ): PredictIkPrealignContext? {
        val living = animatable.animatable as? LivingEntity
        if (living == null) {
            deactivatePredictIkPrealign(
                reason = "missing_living",
                logTag = "predict_ik_prealign_missing_living",
                debugDetail = "living=null",
            )
            return null
        }
        // Prealign never runs alongside an active takeover; the takeover owns root motion.
        if (hasActivePredictIkTakeover()) {
            deactivatePredictIkPrealign(
                reason = "takeover_active",
                logTag = "predict_ik_prealign_takeover_active",
                debugDetail = "reason=takeover_active detect=${formatDebugScalar(detectDistance)} " +
                    "start=${formatDebugScalar(pathStartDistance)}",
            )
            return null
        }
        val wantsMove = resolveWantsMove(graph, living)
        // Near-zero movement input counts as no input and ends the prealign.
        if (wantsMove < 0.001f) {
            deactivatePredictIkPrealign(
                reason = "no_move_input",
                logTag = "predict_ik_prealign_no_move",
                debugDetail = "reason=no_move_input wantsMove=${formatDebugScalar(wantsMove.toDouble())} " +
                    "detect=${formatDebugScalar(detectDistance)} start=${formatDebugScalar(pathStartDistance)}",
            )
            return null
        }
        val scaleMinRaw = graph.readGraphDouble(
            0.60f.toDouble(),
            "predict_ik_prealign_root_motion_scale_min",
            "spark.predict_ik.prealign_root_motion_scale_min",
        ).toFloat()
        val scaleMaxRaw = graph.readGraphDouble(
            (20.0f / 17.0f).toDouble(),
            "predict_ik_prealign_root_motion_scale_max",
            "spark.predict_ik.prealign_root_motion_scale_max",
        ).toFloat()
        val phaseMinSpeed = graph.readGraphDouble(
            0.20,
            "step_target_phase_min_speed",
            "spark.step_target_phase_min_speed",
        ).coerceAtLeast(1.0e-4)
        val phaseSpeedEmaAlpha = graph.readGraphDouble(
            0.30,
            "step_target_phase_speed_ema_alpha",
            "spark.step_target_phase_speed_ema_alpha",
        ).coerceIn(0.01, 1.0)
        val currentSpeed = resolvePhaseAlignSpeed(
            living = living,
            phaseMinSpeed = phaseMinSpeed,
            phaseSpeedEmaAlpha = phaseSpeedEmaAlpha,
        )
        val scaleDeadzone = graph.readGraphDouble(
            0.03f.toDouble(),
            "predict_ik_prealign_root_motion_scale_deadzone",
            "spark.predict_ik.prealign_root_motion_scale_deadzone",
        ).toFloat().coerceAtLeast(0.0f)
        val lockGraceTicks = graph.readGraphDouble(
            8.0,
            "predict_ik_prealign_root_motion_lock_grace_ticks",
            "spark.predict_ik.prealign_root_motion_lock_grace_ticks",
        ).toInt().coerceAtLeast(0)
        return PredictIkPrealignContext(
            graph = graph,
            living = living,
            detectionDistance = detectDistance,
            pathStartDistance = pathStartDistance,
            scaleMin = if (scaleMinRaw <= scaleMaxRaw) scaleMinRaw else scaleMaxRaw,
            scaleMax = if (scaleMaxRaw >= scaleMinRaw) scaleMaxRaw else scaleMinRaw,
            scaleDeadzone = scaleDeadzone,
            phaseMinSpeed = phaseMinSpeed,
            lockGraceTicks = lockGraceTicks,
            deltaTimeSec = 1.0 / 60.0,
            currentSpeed = currentSpeed,
            stableApproachSpeed = resolvePredictIkPrealignStableApproachSpeed(
                graph = graph,
                living = living,
                phaseMinSpeed = phaseMinSpeed,
                fallbackCurrentSpeed = currentSpeed,
            ),
        )
    }

    private fun resolvePhaseAlignSpeed(
        living: LivingEntity,
        phaseMinSpeed: Double,
        phaseSpeedEmaAlpha: Double,
    ): Double {
        val movement = living.deltaMovement
        // Blocks per tick to blocks per second.
        val horizontalSpeed = sqrt(movement.x * movement.x + movement.z * movement.z) * 20.0
        // The EMA only smooths while alignment was active last tick and has a usable prior value;
        // otherwise it restarts from the raw speed so a stale average never leaks into a new
        // approach.
        phaseAlignSpeedEma = if (phaseAlignActiveLastTick && phaseAlignSpeedEma > 1.0e-6) {
            // Standard EMA step: with alpha 0.3, prior 2.0 and sample 4.0 the result is 2.0 + 0.3
            // * 2.0 = 2.6.
            phaseAlignSpeedEma + phaseSpeedEmaAlpha * (horizontalSpeed - phaseAlignSpeedEma)
        } else {
            horizontalSpeed
        }
        // The floor keeps later phase math away from zero speeds.
        return phaseAlignSpeedEma.coerceAtLeast(phaseMinSpeed)
    }

    private fun resolvePredictIkPrealignStableApproachSpeed(
        graph: ParallelGraphInstance,
        living: LivingEntity,
        phaseMinSpeed: Double,
        fallbackCurrentSpeed: Double,
    ): Double {
        val speedHint = graph.readGraphDouble(
            Double.NaN,
            "spark.stair_path.speed_hint",
        ).takeIf { it.isFinite() && it > 1.0e-4 }
        // Movement speed attribute scaled to blocks per second.
        val attributeSpeedHint = living
            .getAttributeValue(Attributes.MOVEMENT_SPEED)
            .takeIf { it.isFinite() && it > 1.0e-4 }
            ?.times(4.317)
        val fallbackCurrentSpeedHint = fallbackCurrentSpeed
            .takeIf { it.isFinite() && it > 1.0e-4 }
        // Priority order is graph hint, then measured speed, then attribute speed, then the
        // minimum; phaseMinSpeed is never null so first() cannot throw.
        return listOfNotNull(
            speedHint,
            fallbackCurrentSpeedHint,
            attributeSpeedHint,
            phaseMinSpeed,
        ).first().coerceAtLeast(phaseMinSpeed)
    }

    private fun resolvePredictIkPreStartLockState(
        context: PredictIkPrealignContext,
        targetCandidate: PredictIkPreStartAlignTarget?,
    ): PredictIkPreStartRootMotionLockState? {
        var currentState = predictIkPreStartRootMotionLockState
        // A fresh target refreshes the existing lock in place and refills its grace budget, so the
        // chosen foot and other lock fields carry over instead of starting a new lock.
        if (targetCandidate != null && currentState != null) {
            currentState.targetGround = targetCandidate.targetGround
            currentState.startGround = targetCandidate.startGround
            currentState.heightDelta = targetCandidate.heightDelta
            currentState.lastKnownRemainingForwardDistance = targetCandidate.remainingForwardDistance
            currentState.graceTicksRemaining = context.lockGraceTicks
            currentState = refreshPredictIkPreStartLockState(
                context = context,
                targetCandidate = targetCandidate,
                currentState = currentState,
            )
        }
        // A new lock is only created when none exists; if creation fails the whole tick is
        // abandoned without deactivating.
        if (currentState == null && targetCandidate != null) {
            currentState = createPredictIkPreStartLockState(
                context = context,
                targetCandidate = targetCandidate,
            ) ?: return null
        }
        if (currentState == null) {
            deactivatePredictIkPrealign(
                reason = "no_raised_target",
                logTag = "predict_ik_prealign_inactive",
                debugDetail = "reason=no_raised_target current=${formatDebugVec3(context.living.position())} " +
                    "detect=${formatDebugScalar(context.detectionDistance)} " +
                    "start=${formatDebugScalar(context.pathStartDistance)}",
            )
            return null
        }
        if (targetCandidate == null) {
            // A lock only outlives a lost target for its grace ticks; each missed tick spends one,
            // and at zero the prealign is deactivated rather than held on stale ground data.
            if (currentState.graceTicksRemaining <= 0) {
                deactivatePredictIkPrealign(
                    reason = "no_raised_target",
                    logTag = "predict_ik_prealign_inactive",
                    debugDetail = "reason=no_raised_target current=${formatDebugVec3(context.living.position())} " +
                        "detect=${formatDebugScalar(context.detectionDistance)} " +
                        "start=${formatDebugScalar(context.pathStartDistance)} " +
                        "lockFoot=${currentState.chosenFoot}",
                )
                return null
            }
            currentState.graceTicksRemaining -= 1
            // While no target is seen, the remaining forward distance is dead-reckoned by speed
            // times the fixed 1/60 s step and never drops below the path start distance; at 3.0
            // blocks/s that is 0.05 per tick, so a 1.0 remaining distance with start 0.6 reaches
            // the floor after 8 ticks.
            currentState.lastKnownRemainingForwardDistance =
                (currentState.lastKnownRemainingForwardDistance - context.currentSpeed * context.deltaTimeSec)
                    .coerceAtLeast(context.pathStartDistance)
        }
        return currentState
    }
}
