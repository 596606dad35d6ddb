package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger

class GraphAnimationController(
    private val entity: LivingEntity,
    private val animController: AnimationPlaybackController
) {

    private val logger: Logger = entity.modular.getMainLogger()
    private var genericStairProtocolDefinitionCache: ParallelGraphDefinition? = null
    private var genericStairProtocolPresentCache: Boolean = false
    private var predictIkTakeoverSource: PredictIkPathTakeoverSource? = null
    private var predictIkTakeoverStickyPublish: PredictIkTakeoverPublishedState? = null
    private var predictIkTakeoverStickyPublishGameTime: Long = Long.MIN_VALUE
    @Volatile
    private var meshCompRecoveryHoldResumePathVersion: Long = Long.MIN_VALUE
    @Volatile
    private var meshCompRecoveryHoldResumePendingCommit: Boolean = false
    @Volatile
    private var meshRecoveryForwardPushAppliedPathVersion: Long = Long.MIN_VALUE

    private fun logMeshRecoveryForwardPushSkip(
        reason: String,
        entity: LivingEntity?,
        pathVersion: Long? = null,
        startGround: Vec3? = null,
        endGround: Vec3? = null
    ) {
        // The side, tick and other fields below are only gathered when DEBUG is enabled, so a
        // skipped log costs nothing.
        if (!logger.isDebugEnabled) return
        val side = entity?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN"
        logger.debug(
            "[MeshRecoveryForwardPushSkip] side={} id={} tick={} frame={} reason={} pathVersion={} appliedPathVersion={} startGround={} endGround={}",
            side,
            entity?.id ?: -1,
            entity?.level()?.gameTime ?: currentPredictIkGameTime(),
            animController.getIkSamplingDebugFrameIndex(),
            reason,
            pathVersion ?: Long.MIN_VALUE,
            meshRecoveryForwardPushAppliedPathVersion,
            startGround,
            endGround
        )
    }

    private fun syncPredictIkTakeover(graph: ParallelGraphInstance) {
        val currentGameTime = currentPredictIkGameTime()
        // A sticky published state only outlives its source until the next game tick.
        if (predictIkTakeoverSource == null && predictIkTakeoverStickyPublish != null && currentGameTime > predictIkTakeoverStickyPublishGameTime) {
            predictIkTakeoverStickyPublish = null
            predictIkTakeoverStickyPublishGameTime = Long.MIN_VALUE
        }

        var activeSource = activePredictIkTakeoverSource()
        // A held source that activePredictIkTakeoverSource no longer reports has finished or been
        // marked; it is cleared and the lookup is redone so later steps see the new state.
        if (activeSource == null && predictIkTakeoverSource != null) {
            clearPredictIkTakeoverSource("finished_or_marked")
            activeSource = activePredictIkTakeoverSource()
        }
        if (syncGenericStairTakeoverInputBoundary(activeSource)) {
            clearPredictIkTakeoverSource("finished_or_marked")
            activeSource = activePredictIkTakeoverSource()
        }
        val activeGenericStairSource = activeSource?.takeIf { it.effectorId.equals("stair", ignoreCase = true) }
        // If the graph lost the generic stair protocol while a stair source runs, the source is
        // handled there, and resolving a new candidate this tick is skipped.
        if (clearGenericStairTakeoverForMissingProtocol(graph, activeGenericStairSource)) {
            publishPredictIkTakeoverState()
            return
        }
        // The candidate resolution is timed only so the probe log can report slow passes.
        val candidateStartNanos = System.nanoTime()
        val candidate = resolvePredictIkTakeoverCandidate(graph, activeSource)
        val candidateNanos = System.nanoTime() - candidateStartNanos
        logPredictIkTakeoverProbe(graph, activeSource, candidate, candidateNanos)
        if (candidate == null) {
            // A stair source is kept when no candidate shows up, so a gap in stair path resolution
            // does not cut the takeover short; a foot source is cleared instead.
            if (activeGenericStairSource != null) {
                tracePredictIkRelease(
                    "controller_takeover_sync",
                    "action=keep_generic_stair_source" +
                        " activeSource=${activeGenericStairSource.effectorId}" +
                        " activePathVersion=${activeGenericStairSource.pathVersion}" +
                        " releaseBoundary=${activeGenericStairSource.isGenericStairReleaseBoundaryActive()}" +
                        " progress=${formatDebugScalar(activeGenericStairSource.progress.toDouble())}"
                )
                publishPredictIkTakeoverState()
                return
            }
            tracePredictIkRelease(
                "controller_takeover_sync",
                "action=no_candidate" +
                    " activeSource=${activeSource?.effectorId ?: "null"}" +
                    " activePathVersion=${activeSource?.pathVersion ?: -1L}"
            )
            clearPredictIkTakeoverSource("no_candidate")
            publishPredictIkTakeoverState()
            return
        }

        // Reuse keeps the source's progress and traveled distance; any mismatch builds a fresh
        // source, and the old one is cleared first so two takeover sources are never applied
        // together.
        val reusableSource = activeSource?.takeIf { shouldReusePredictIkTakeoverSource(it, candidate) }
        if (reusableSource == null) {
            clearPredictIkTakeoverSource("replace_source")
            val source = PredictIkPathTakeoverSource(
                ownerTag = animController.rootMotionSources.generateId(),
                effectorId = candidate.effectorId,
                pathVersion = candidate.pathVersion,
                trackPoints = candidate.trackPoints,
                initialRemainingSec = candidate.remainingSwingSec,
                initialPlanarDistance = candidate.initialPlanarDistance,
                targetPlanarSpeed = candidate.targetPlanarSpeed,
                inputYawDeg = candidate.inputYawDeg,
                genericStairDescentPhaseDurationSec = candidate.genericStairDescentPhaseDurationSec
            )
            if (candidate.effectorId.equals("stair", ignoreCase = true)) {
                source.updateGenericStairForwardInput(isForwardHeldForGenericStairTakeover())
                // A pending recovery hold-resume is moved onto the new path version, so the resume
                // commits against the stair path that is running now rather than an older one.
                if ((isGenericStairHoldLatched() || meshCompRecoveryHoldResumePendingCommit) && isMeshRecoveryVisible()) {
                    meshCompRecoveryHoldResumePathVersion = candidate.pathVersion
                    meshCompRecoveryHoldResumePendingCommit = true
                }
            }
            // predictIkTakeoverSource is set only after the source is applied, and the rear-foot
            // lock is captured afterwards from the same candidate.
            animController.applyRootMotionSource(source)
            predictIkTakeoverSource = source
            captureStairRearFootLockAtTakeoverStart(candidate)
            tracePredictIkRelease(
                "controller_takeover_sync",
                "action=create" +
                    " effector=${candidate.effectorId}" +
                    " pathVersion=${candidate.pathVersion}" +
                    " trackPoints=${candidate.trackPoints.size}" +
                    " totalPlanar=${formatDebugScalar(candidate.totalPlanarDistance)}" +
                    " remainingSwing=${formatDebugScalar(candidate.remainingSwingSec)}" +
                    " initialPlanar=${formatDebugScalar(candidate.initialPlanarDistance)}" +
                    " speed=${formatDebugScalar(candidate.targetPlanarSpeed)}" +
                    " yaw=${formatDebugScalar(candidate.inputYawDeg?.toDouble())}"
            )
        } else {
            // A reused source only gets the new remaining swing time and input yaw; its track
            // points and path version stay as they were.
            reusableSource.syncRemainingSwing(
                remainingSwingSec = candidate.remainingSwingSec,
                inputYawDeg = candidate.inputYawDeg
            )
            // Feeding the new input can put a reused stair source on its release boundary; it is
            // then cleared at once instead of being synced and traced.
            if (candidate.effectorId.equals("stair", ignoreCase = true) &&
                syncGenericStairTakeoverInputBoundary(reusableSource)
            ) {
                clearPredictIkTakeoverSource("finished_or_marked")
                publishPredictIkTakeoverState()
                return
            }
            tracePredictIkRelease(
                "controller_takeover_sync",
                "action=sync" +
                    " effector=${candidate.effectorId}" +
                    " pathVersion=${candidate.pathVersion}" +
                    " trackPoints=${candidate.trackPoints.size}" +
                    " totalPlanar=${formatDebugScalar(candidate.totalPlanarDistance)}" +
                    " remainingSwing=${formatDebugScalar(candidate.remainingSwingSec)}" +
                    " initialPlanar=${formatDebugScalar(candidate.initialPlanarDistance)}" +
                    " speed=${formatDebugScalar(candidate.targetPlanarSpeed)}" +
                    " progress=${formatDebugScalar(reusableSource.progress.toDouble())}" +
                    " traveledPlanar=${formatDebugScalar(reusableSource.traveledPlanarDistance)}" +
                    " speed=${formatDebugScalar(reusableSource.currentPlanarSpeed)}" +
                    " yaw=${formatDebugScalar(candidate.inputYawDeg?.toDouble())}"
            )
        }
        // State is published on every exit path, so consumers always see the outcome of this tick.
        publishPredictIkTakeoverState()
    }

    private fun logPredictIkTakeoverProbe(
        graph: ParallelGraphInstance,
        activeSource: PredictIkPathTakeoverSource?,
        candidate: PredictIkTakeoverCandidate?,
        durationNanos: Long
    ) {
        // The probe is gated twice: the mesh recovery trace flag must be on and the logger must
        // accept INFO.
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) {
            return
        }
        // Only log when a candidate exists or the resolution took at least 50 ms.
        val shouldLog = candidate != null || durationNanos >= 50_000_000L
        // Passes with no candidate are logged only when they are slow, at 50 ms or more, so quiet
        // ticks don't flood the log.
        if (!shouldLog) {
            return
        }

        val animatable = getAnimatable().animatable
        val player = animatable as? Player
        // Any entity that is not a Player, or has no client-side level, is reported as SERVER.
        val side = if (player?.level()?.isClientSide == true) "CLIENT" else "SERVER"
        val genericProtocolPresent = hasGenericStairTakeoverProtocol(graph)
        val footFallbackSuppressed = shouldSuppressClientPlayerPredictIkFootTakeoverFallback(genericProtocolPresent)
        logger.info(
            "[PredictIkTakeoverProbe] side={} entity={} graph={} duration={}ms rigPass={} rigGraph={} genericProtocol={} footFallbackSuppressed={} activeSource={} candidate={} pathVersion={} trackPoints={} remaining={} totalPlanar={} frame={} gameTick={}",
            side,
            player?.let { "${it.type.descriptionId}#${it.id}" } ?: "unknown",
            graph.definition.id,
            durationNanos / 1_000_000L,
            graph.definition.rigPassEnabled,
            graph.definition.rigPassGraphId?.toString().orEmpty(),
            genericProtocolPresent,
            footFallbackSuppressed,
            activeSource?.effectorId ?: "null",
            candidate?.effectorId ?: "null",
            candidate?.pathVersion ?: -1L,
            candidate?.trackPoints?.size ?: 0,
            formatDebugScalar(candidate?.remainingSwingSec?.toDouble()),
            formatDebugScalar(candidate?.totalPlanarDistance),
            animController.getIkSamplingDebugFrameIndex(),
            player?.level()?.gameTime ?: currentPredictIkGameTime()
        )
    }

    private fun resolvePredictIkTakeoverCandidate(
        graph: ParallelGraphInstance,
        activeSource: PredictIkPathTakeoverSource?
    ): PredictIkTakeoverCandidate? {
        val genericProtocolPresent = hasGenericStairTakeoverProtocol(graph)
        val hasActiveGenericSource = activeSource?.effectorId.equals("stair", ignoreCase = true)
        // With the generic stair protocol present, only the stair path is considered and the
        // per-foot candidates are never tried, even when the stair result is null.
        if (genericProtocolPresent) {
            val genericCandidate = resolveGenericStairTakeoverCandidate(graph, activeSource)
            tracePredictIkRelease(
                "controller_takeover_candidate_pick",
                "selected=${genericCandidate?.effectorId ?: "null"}" +
                    " activeSource=${activeSource?.effectorId ?: "null"}" +
                    " mode=generic_stair_path" +
                    " genericProtocolPresent=$genericProtocolPresent" +
                    " hasActiveGenericSource=$hasActiveGenericSource" +
                    " selectedPathVersion=${genericCandidate?.pathVersion ?: -1L}" +
                    " selectedRemaining=${formatDebugScalar(genericCandidate?.remainingSwingSec?.toDouble())}"
            )
            return genericCandidate
        }
        // A stair source whose protocol has disappeared gets no candidate, so it is never swapped
        // for a foot takeover in the same pass.
        if (hasActiveGenericSource) {
            tracePredictIkRelease(
                "controller_takeover_candidate_pick",
                "selected=null" +
                    " activeSource=${activeSource?.effectorId ?: "null"}" +
                    " mode=generic_stair_protocol_missing" +
                    " genericProtocolPresent=false" +
                    " hasActiveGenericSource=true" +
                    " selectedPathVersion=-1" +
                    " selectedRemaining=null"
            )
            return null
        }
        val footFallbackSuppressed = shouldSuppressClientPlayerPredictIkFootTakeoverFallback(genericProtocolPresent)
        if (footFallbackSuppressed) {
            tracePredictIkRelease(
                "controller_takeover_candidate_pick",
                "selected=null" +
                    " activeSource=${activeSource?.effectorId ?: "null"}" +
                    " mode=client_player_no_foot_fallback" +
                    " genericProtocolPresent=$genericProtocolPresent" +
                    " footFallbackSuppressed=$footFallbackSuppressed" +
                    " selectedPathVersion=-1" +
                    " selectedRemaining=null"
            )
            return null
        }
        // Each side may yield no candidate; an empty list means nothing to take over this tick.
        val nextStepTimes = resolveCurveNextStepTimes(graph)
        val candidates = listOfNotNull(
            resolvePredictIkTakeoverCandidateForSide(graph, "left", nextStepTimes.left, activeSource),
            resolvePredictIkTakeoverCandidateForSide(graph, "right", nextStepTimes.right, activeSource)
        )
        if (candidates.isEmpty()) {
            tracePredictIkRelease(
                "controller_takeover_candidate_pick",
                "selected=null" +
                    " activeSource=${activeSource?.effectorId ?: "null"}" +
                    " genericProtocolPresent=$genericProtocolPresent" +
                    " footFallbackSuppressed=$footFallbackSuppressed" +
                    " leftNext=${formatDebugScalar(nextStepTimes.left.toDouble())}" +
                    " rightNext=${formatDebugScalar(nextStepTimes.right.toDouble())}"
            )
            return null
        }

        // Prefer the candidate on the same effector as the active source.
        val selected = activeSource?.let { source ->
            candidates.firstOrNull { it.effectorId.equals(source.effectorId, ignoreCase = true) }
                ?: selectPredictIkTakeoverCandidate(candidates)
        } ?: selectPredictIkTakeoverCandidate(candidates)

        tracePredictIkRelease(
            "controller_takeover_candidate_pick",
            "selected=${selected?.effectorId ?: "null"}" +
                " activeSource=${activeSource?.effectorId ?: "null"}" +
                " genericProtocolPresent=$genericProtocolPresent" +
                " footFallbackSuppressed=$footFallbackSuppressed" +
                " leftNext=${formatDebugScalar(nextStepTimes.left.toDouble())}" +
                " rightNext=${formatDebugScalar(nextStepTimes.right.toDouble())}" +
                " selectedPathVersion=${selected?.pathVersion ?: -1L}" +
                " selectedRemaining=${formatDebugScalar(selected?.remainingSwingSec?.toDouble())}"
        )
        return selected
    }

    private fun shouldReusePredictIkTakeoverSource(
        activeSource: PredictIkPathTakeoverSource,
        candidate: PredictIkTakeoverCandidate
    ): Boolean {
        // A different effector always means a new source.
        if (!activeSource.effectorId.equals(candidate.effectorId, ignoreCase = true)) {
            return false
        }
        if (!candidate.effectorId.equals("stair", ignoreCase = true)) {
            // Foot sources are reused only for the exact same path version; stair sources also
            // compare path and target signatures taken from the active source's track points.
            return activeSource.pathVersion == candidate.pathVersion
        }
        val activeTrackPoints = activeSource.trackPointsCopy()
        return shouldReuseGenericStairTakeoverSource(
            candidatePathVersion = candidate.pathVersion,
            candidatePathSignature = candidate.pathSignature,
            candidateTargetSignature = candidate.targetSignature,
            activePathVersion = activeSource.pathVersion,
            activePathSignature = computeStairTakeoverPathSignature(activeTrackPoints),
            activeTargetSignature = computeStairTakeoverTargetSignature(activeTrackPoints)
        )
    }

    private fun selectPredictIkTakeoverCandidate(
        candidates: List<PredictIkTakeoverCandidate>
    ): PredictIkTakeoverCandidate? {
        // The winner is the candidate with the longest estimated travel time, totalPlanarDistance
        // divided by targetPlanarSpeed; speed is floored at 1.0e-6 so a zero or negative speed
        // cannot divide by zero, and a non-finite result counts as 0. For example, 2.0 blocks at
        // 4.0 per second scores 0.5, ahead of 1.0 block at 4.0 per second, which scores 0.25.
        return candidates.maxWithOrNull(
            compareBy<PredictIkTakeoverCandidate> { candidate ->
                (candidate.totalPlanarDistance / candidate.targetPlanarSpeed.coerceAtLeast(1.0e-6)).finiteOrZero()
            }
                .thenBy { candidate -> predictIkTakeoverTieBreakPriority(candidate.effectorId) }
        )
    }

    private fun predictIkTakeoverTieBreakPriority(effectorId: String): Int {
        return if (effectorId.equals("right", ignoreCase = true)) {
            1
        } else {
            if (effectorId.equals("left", ignoreCase = true)) 0 else -1
        }
    }

    // The protocol check is cached per graph definition instance.
    private fun hasGenericStairTakeoverProtocol(graph: ParallelGraphInstance): Boolean {
        val definition = graph.definition
        // The check uses reference identity, so swapping in a new definition object re-runs the
        // protocol scan even if its contents are equal, while a definition that is changed in
        // place keeps the old cached answer.
        if (genericStairProtocolDefinitionCache !== definition) {
            genericStairProtocolDefinitionCache = definition
            genericStairProtocolPresentCache = graphDefinitionHasGenericStairTakeoverProtocol(definition)
        }
        return genericStairProtocolPresentCache
    }

}
