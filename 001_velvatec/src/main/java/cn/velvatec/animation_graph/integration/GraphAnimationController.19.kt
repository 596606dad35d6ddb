package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.playback.controller.meshRecoveryForwardPushSmoothPhysicsTicks
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.LivingEntity
import org.slf4j.Logger
import java.util.Locale

open class GraphAnimationController(
        private val animController: AnimationPlaybackController,
        private val logger: Logger
) {
    @Volatile
    private var genericStairMeshRecoveryTimelinePathVersion: Long = Long.MIN_VALUE
    @Volatile
    private var genericStairMeshRecoveryTimelineElapsedFrames: Int = 0
    @Volatile
    private var genericStairMeshRecoveryTimelineLastFrame: Long = Long.MIN_VALUE
    @Volatile
    private var meshRecoveryForwardPushAppliedPathVersion: Long = Long.MIN_VALUE
    @Volatile
    private var meshRecoveryForwardPushHorizontalBypassTicksRemaining: Int = 0
    @Volatile
    private var lastMeshRecoveryForwardPushDecisionLogKey: String? = null

    /**
     * This key is not volatile, unlike the forward-push decision key, and is written only from the
     * gate logger.
     */
    private var lastStairChainRecoveryGateLogKey: String? = null

    /**
     * Mesh 恢复过渡时钟：按 IK 采样帧推进同一 pathVersion 的已用帧数，返回 0..1 的进度。
     */
    private fun updateGenericStairMeshRecoveryTimeline(
            active: Boolean,
            pathVersion: Long,
            retainWhenInactive: Boolean
    ): Float? {
        // While inactive, the last frame is dropped so a later reactivation cannot count the
        // frames that passed meanwhile as progress. With retainWhenInactive the elapsed count and
        // version stay, so progress holds its value.
        if (!active) {
            genericStairMeshRecoveryTimelineLastFrame = Long.MIN_VALUE
            if (!retainWhenInactive) {
                clearGenericStairMeshRecoveryTimeline()
                return null
            }
            return resolveGenericStairMeshRecoveryTimelineProgress()
        }
        // Long.MIN_VALUE is the "no version" marker. Without a real version the latched one is
        // used, or 0L, so the timeline still keys on a single value.
        val effectivePathVersion =
                when {
                    pathVersion != Long.MIN_VALUE -> pathVersion
                    else -> meshRecoveryLatchedPathVersionOrNull() ?: 0L
                }
        val frameIndex = animController.ikSamplingDebugFrameIndex
        // The timeline belongs to the same path only if it has started: the version matches and
        // either frames have elapsed or a last frame is recorded. Otherwise a version left over
        // after an inactive reset would count as a live timeline.
        val timelineMatchesPath =
                genericStairMeshRecoveryTimelinePathVersion == effectivePathVersion &&
                        (genericStairMeshRecoveryTimelineElapsedFrames > 0 ||
                                genericStairMeshRecoveryTimelineLastFrame != Long.MIN_VALUE)
        // A new or unstarted path restarts at zero elapsed frames with the current frame as its
        // base, so the first active call always returns 0.
        if (!timelineMatchesPath) {
            genericStairMeshRecoveryTimelinePathVersion = effectivePathVersion
            genericStairMeshRecoveryTimelineElapsedFrames = 0
            genericStairMeshRecoveryTimelineLastFrame = frameIndex
            return 0f
        }
        val previousFrame = genericStairMeshRecoveryTimelineLastFrame
        // Frames only count when the sampling index moves forward; a repeated or earlier index
        // adds nothing. A jump of N frames adds N, at least 1, capped to Int before adding.
        if (previousFrame != Long.MIN_VALUE && frameIndex > previousFrame) {
            val deltaFrames =
                    (frameIndex - previousFrame).coerceAtMost(Int.MAX_VALUE.toLong()).toInt().coerceAtLeast(1)
            // Elapsed frames are clamped to the smooth-physics tick count, so progress stops at 1.
            // Example: 10 ticks and a jump from frame 100 to 104 moves 3 elapsed frames to 7,
            // giving 0.7.
            genericStairMeshRecoveryTimelineElapsedFrames =
                    (genericStairMeshRecoveryTimelineElapsedFrames + deltaFrames)
                            .coerceAtMost(meshRecoveryForwardPushSmoothPhysicsTicks())
        }
        genericStairMeshRecoveryTimelineLastFrame = frameIndex
        return resolveGenericStairMeshRecoveryTimelineProgress()
    }

    /**
     * Returns null only when no timeline is recorded. The divisor is at least 1, so a zero tick
     * setting cannot divide by zero.
     */
    private fun resolveGenericStairMeshRecoveryTimelineProgress(): Float? {
        if (genericStairMeshRecoveryTimelinePathVersion == Long.MIN_VALUE) return null
        val totalFrames = meshRecoveryForwardPushSmoothPhysicsTicks().coerceAtLeast(1)
        return (genericStairMeshRecoveryTimelineElapsedFrames.toFloat() / totalFrames.toFloat()).coerceIn(0f, 1f)
    }

    private fun clearGenericStairMeshRecoveryTimeline() {
        genericStairMeshRecoveryTimelinePathVersion = Long.MIN_VALUE
        genericStairMeshRecoveryTimelineElapsedFrames = 0
        genericStairMeshRecoveryTimelineLastFrame = Long.MIN_VALUE
    }
    /**
     * A published stair takeover state wins. After it come the takeover graph parameter, the plain
     * path parameter, then the latch. Long.MIN_VALUE means none was found.
     */
    private fun resolveGenericStairMeshRecoveryPathVersion(
            publishedState: PredictIkTakeoverPublishedState?
    ): Long {
        return when {
            publishedState != null && publishedState.effectorId.equals("stair", ignoreCase = true) ->
                    publishedState.pathVersion
            else ->
                    readLongValue(getGraphParameter("spark.stair_path.takeover.path_version"))
                            ?: readLongValue(getGraphParameter("spark.stair_path.path_version"))
                            ?: meshRecoveryLatchedPathVersionOrNull()
                            ?: Long.MIN_VALUE
        }
    }

    /**
     * Mesh 恢复完成后，每个 pathVersion 至多向 [AnimationPlaybackController] 排入一次水平补推位移。
     */
    private fun maybeQueueGenericStairMeshRecoveryForwardPush(
            entity: LivingEntity?,
            publishedState: PredictIkTakeoverPublishedState?,
            shouldQueueForwardPush: Boolean
    ) {
        // Without an entity there is no bounding box to size the push, so the decision is logged
        // and skipped.
        val resolvedEntity = entity ?: return run { logMeshRecoveryForwardPushSkip("missing_entity", null) }
        if (!shouldQueueForwardPush) return
        val pathVersion =
                when {
                    publishedState != null && publishedState.effectorId.equals("stair", ignoreCase = true) ->
                            publishedState.pathVersion
                    else ->
                            readLongValue(getGraphParameter("spark.stair_path.takeover.path_version"))
                                    ?: readLongValue(getGraphParameter("spark.stair_path.path_version"))
                                    ?: meshRecoveryLatchedPathVersionOrNull()
                                    ?: return run { logMeshRecoveryForwardPushSkip("missing_path_version", resolvedEntity) }
                }
        // One push per path version: a version already pushed, or the "none" marker, is skipped.
        // This keeps repeated calls within one recovery from stacking translations.
        if (pathVersion == Long.MIN_VALUE || pathVersion == meshRecoveryForwardPushAppliedPathVersion) {
            logMeshRecoveryForwardPushSkip("already_applied_or_invalid_path_version", resolvedEntity, pathVersion)
            return
        }
        val stairPath = readGenericStairRecoveryPathPoints()
        val authoredDescent = hasGenericStairAuthoredDescentGeometry(stairPath)
        // Authored lift or descent geometry carries its own planar tail. Recording the version
        // here stops later calls from retrying the push for this path.
        if (
                hasGenericStairAuthoredLiftGeometry(stairPath) ||
                        authoredDescent
        ) {
            // authored 路径自行负责平面尾段：记为已处理，不再补推。
            meshRecoveryForwardPushAppliedPathVersion = pathVersion
            logMeshRecoveryForwardPushSkip(
                    if (authoredDescent) "authored_descent_path_owns_planar_tail" else "authored_path_owns_planar_tail",
                    resolvedEntity,
                    pathVersion
            )
            return
        }

        // Start and end ground fall back from stair-path to body-path parameters, then to latched
        // values. Either may still be null, and the delta resolver then returns null.
        val startGround =
                readVec3Value(getGraphParameter("spark.stair_path.start_ground"))
                        ?: readVec3Value(getGraphParameter("spark.locomotion.body_path.start_ground"))
                        ?: meshRecoveryLatchedStartGroundOrNull()
        val endGround =
                readVec3Value(getGraphParameter("spark.stair_path.end_ground"))
                        ?: readVec3Value(getGraphParameter("spark.locomotion.body_path.end_ground"))
                        ?: meshRecoveryLatchedEndGroundOrNull()
        val box = resolvedEntity.boundingBox
        // The box's X and Z sizes go to the resolver together with the ground points, so entity
        // width feeds into the horizontal push.
        val delta = resolveStairMeshRecoveryForwardPushDelta(
                startGround,
                endGround,
                box.xsize,
                box.zsize
        )
        // The version is not recorded here, so a later call with usable ground points can still
        // queue the push.
        if (delta == null) {
            logMeshRecoveryForwardPushSkip(
                    "missing_or_degenerate_body_direction",
                    resolvedEntity,
                    pathVersion,
                    startGround,
                    endGround
            )
            return
        }
        animController.enqueueMeshRecoveryForwardPushTranslation(delta)
        // The version is recorded only after the enqueue, and the horizontal-bypass window is
        // reset to 6 at the same moment.
        meshRecoveryForwardPushAppliedPathVersion = pathVersion
        meshRecoveryForwardPushHorizontalBypassTicksRemaining = 6
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                    "[MeshRecoveryForwardPush] side={} id={} tick={} frame={} pathVersion={} delta={} startGround={} endGround={} boxX={} boxZ={}",
                    if (resolvedEntity.level().isClientSide) "CLIENT" else "SERVER",
                    resolvedEntity.id,
                    resolvedEntity.level().gameTime,
                    animController.ikSamplingDebugFrameIndex,
                    pathVersion,
                    formatDebugVec3(delta),
                    startGround,
                    endGround,
                    String.format(Locale.ROOT, "%.4f", box.xsize),
                    String.format(Locale.ROOT, "%.4f", box.zsize),
            )
        }
    }

    private fun logMeshRecoveryForwardPushDecision(
            entity: LivingEntity?,
            queueRecoveryForwardPush: Boolean,
            playRecoveryPose: Boolean = queueRecoveryForwardPush,
            previousRecoveryPause: Boolean,
            holdRecoveryForInput: Boolean,
            freezeAfterHoldResume: Boolean,
            resumeGranted: Boolean,
            meshRecoveryVisible: Boolean,
            forwardAxis: Float,
            leftAxis: Float,
            forwardHeld: Boolean,
            moveOverrideIntent: Boolean,
            forwardHeldGameTicks: Long,
            resumeTrigger: String?,
            pauseRecoveryForFreshPress: Boolean,
            justExitedGenericStairTakeover: Boolean,
            recoveryProgress: Float? = null,
            holdRecoveryForFootSupport: Boolean = false,
            leftFootGrounded: Boolean = true,
            rightFootGrounded: Boolean = true
    ) {
        if (!DbeRuntimeDiagnostics.animationRequestTraceEnabled() || !logger.isDebugEnabled) {
            return
        }
        // With no entity the side is "UNKNOWN" and the id is -1, so the log key stays well formed.
        val side = entity?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN"
        val pathVersion =
                readLongValue(getGraphParameter("spark.stair_path.takeover.path_version"))
                        ?: readLongValue(getGraphParameter("spark.stair_path.path_version"))
                        ?: meshRecoveryLatchedPathVersionOrNull()
                        ?: Long.MIN_VALUE
        // The dedupe key leaves out forwardAxis and rounds leftAxis and progress to thousandths,
        // so small float jitter does not produce new log lines.
        val logKey =
                listOf(
                        side,
                        entity?.id ?: -1,
                        pathVersion,
                        queueRecoveryForwardPush,
                        playRecoveryPose,
                        previousRecoveryPause,
                        holdRecoveryForInput,
                        freezeAfterHoldResume,
                        resumeGranted,
                        meshRecoveryVisible,
                        forwardHeld,
                        (leftAxis * 1000f).toInt(),
                        moveOverrideIntent,
                        forwardHeldGameTicks,
                        resumeTrigger ?: "none",
                        pauseRecoveryForFreshPress,
                        justExitedGenericStairTakeover,
                        recoveryProgress?.let { (it * 1000f).toInt() } ?: -1,
                        holdRecoveryForFootSupport,
                        leftFootGrounded,
                        rightFootGrounded
                )
                        .joinToString("|")
        // Repeated identical decisions are suppressed unless a push is being queued; queue
        // decisions always log.
        if (logKey == lastMeshRecoveryForwardPushDecisionLogKey && !queueRecoveryForwardPush) {
            return
        }
        lastMeshRecoveryForwardPushDecisionLogKey = logKey
        logger.debug(
                "[MeshRecoveryForwardPushDecision] side={} id={} tick={} frame={} pathVersion={} queue={} playPose={} previousPause={} hold={} footSupportHold={} leftGrounded={} rightGrounded={} freezeAfterHoldResume={} resumeGranted={} visible={} forwardAxis={} leftAxis={} forwardHeld={} moveOverride={} forwardHeldGameTicks={} resumeConfirmTicks={} resumeTrigger={} pauseForFreshPress={} justExitedTakeover={} recoveryProgress={} appliedPathVersion={}",
                side,
                entity?.id ?: -1,
                entity?.level()?.gameTime ?: currentPredictIkGameTime(),
                animController.ikSamplingDebugFrameIndex,
                pathVersion,
                queueRecoveryForwardPush,
                playRecoveryPose,
                previousRecoveryPause,
                holdRecoveryForInput,
                holdRecoveryForFootSupport,
                leftFootGrounded,
                rightFootGrounded,
                freezeAfterHoldResume,
                resumeGranted,
                meshRecoveryVisible,
                formatDebugScalar(forwardAxis.toDouble()),
                formatDebugScalar(leftAxis.toDouble()),
                forwardHeld,
                moveOverrideIntent,
                forwardHeldGameTicks,
                2L,
                resumeTrigger ?: "none",
                pauseRecoveryForFreshPress,
                justExitedGenericStairTakeover,
                formatDebugScalar(recoveryProgress?.toDouble()),
                meshRecoveryForwardPushAppliedPathVersion,
        )
    }

    private fun logStairChainRecoveryGate(
            entity: LivingEntity?,
            carry: Boolean,
            probeGrace: Boolean,
            probeGraceTicks: Int,
            nextAscentCandidate: Boolean,
            justExitedGenericStairTakeover: Boolean,
            forwardHeld: Boolean,
            moveOverrideIntent: Boolean,
            meshRecoveryVisible: Boolean,
            recoveryProgress: Float?,
            publishedState: PredictIkTakeoverPublishedState?
    ) {
        if (!DbeRuntimeDiagnostics.animationRequestTraceEnabled() || !logger.isDebugEnabled) {
            return
        }
        val side = entity?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN"
        // The order differs from the forward-push lookup: the plain path parameter comes before
        // the published state, and the takeover parameter is not consulted.
        val pathVersion =
                readLongValue(getGraphParameter("spark.stair_path.path_version"))
                        ?: publishedState?.pathVersion
                        ?: meshRecoveryLatchedPathVersionOrNull()
                        ?: Long.MIN_VALUE
        val logKey =
                listOf(
                        side,
                        entity?.id ?: -1,
                        pathVersion,
                        carry,
                        probeGrace,
                        probeGraceTicks,
                        nextAscentCandidate,
                        justExitedGenericStairTakeover,
                        forwardHeld,
                        moveOverrideIntent,
                        meshRecoveryVisible,
                        recoveryProgress?.let { (it * 1000f).toInt() } ?: -1
                )
                        .joinToString("|")
        // Identical gate states are suppressed only when neither carry nor probe grace is set;
        // active gates log every call.
        if (logKey == lastStairChainRecoveryGateLogKey && !carry && !probeGrace) {
            return
        }
        lastStairChainRecoveryGateLogKey = logKey
        logger.debug(
                "[StairChainRecoveryGate] side={} id={} tick={} frame={} carry={} probeGrace={} probeGraceTicks={} nextAscent={} justExited={} forwardHeld={} moveOverride={} meshVisible={} recoveryProgress={} pathVersion={} publishedPathVersion={} offsetY={} targetY={} meshActive={} holdTicks={}",
                side,
                entity?.id ?: -1,
                entity?.level()?.gameTime ?: currentPredictIkGameTime(),
                animController.ikSamplingDebugFrameIndex,
                carry,
                probeGrace,
                probeGraceTicks,
                nextAscentCandidate,
                justExitedGenericStairTakeover,
                forwardHeld,
                moveOverrideIntent,
                meshRecoveryVisible,
                formatDebugScalar(recoveryProgress?.toDouble()),
                pathVersion,
                publishedState?.pathVersion ?: Long.MIN_VALUE,
                formatDebugScalar(animController.meshCompensationOffsetY),
                formatDebugScalar(animController.meshCompensationTargetOffsetY),
                animController.meshCompensationActive,
                animController.meshCompensationHoldTicks,
        )
    }

}
