package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.playback.notify.AnimationNotifyPlayerRuntime
import cn.velvatec.animation.playback.notify.AnimationNotifyQueue
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation_graph.integration.AnimationParallelValidationDiagnostics
import cn.velvatec.animation_graph.integration.AnimationValidationRoute
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.integration.ServerGraphAnimationController
import cn.velvatec.animation_graph.scheduling.AnimationBatchAdmissionReason
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3

// This excerpt holds the cross-entity physics batch path of AnimationPlaybackController:
// admission checks, prepare, update, evaluate and commit, with the timing and mesh
// compensation state they touch. Used here, declared in other parts:
//   private fun recordRootMotionProducerFrame()
//   internal fun setMeshCompensationOffsetY(value: Double)
//   internal fun beginIkLockSignalsThisTick()
//   internal fun freezeIkLockSignalsSnapshotThisTick()
//   private fun maybeLogMeshCompPhase(stage: String)
//   private fun advanceMeshCompensation(deltaTimeSeconds: Double)
//   private fun resolveAnimationDeltaTimeSeconds(maxElapsedSteps: Int): AnimationDeltaSample
//   private fun autoDetectTeleport()
//   fun configureRootMotion(config: RootMotionConfig)
//   internal fun clearDeferredGraphNotifyTicks()
//   companion object Companion: logNpcGraphCadenceConfigOnce()
//   class CrossEntityPhysicsBatchTicket
//   class CrossEntityPhysicsBatchReadyTicket
//   class CrossEntityPhysicsBatchUpdatedTicket
//   class CrossEntityPhysicsBatchEvaluatedTicket
class AnimationPlaybackController(private val animatable: AnimationAnimatable<*>) {
    private var mode = AnimationPlaybackMode.PARALLEL_GRAPH
    private var graphAnimationController: GraphAnimationController? = null

    // Deferred graph parameters. Cleared by disableParallelGraph().
    private val deferredGraphParameters = LinkedHashMap<String, Any>()

    private var enableIkSnapshot = false

    @Volatile
    private var ikEnvironmentSnapshot: IkEnvironmentSnapshot? = null

    @Volatile
    private var meshTranslationOffset: Vec3 = Vec3.ZERO
    @Volatile
    private var meshCompensationActive = false
    @Volatile
    private var meshCompensationHoldTicks = 0
    @Volatile
    private var meshCompensationFollowSpeedOverride: Double? = null
    @Volatile
    private var meshCompensationTargetOffsetY = 0.0
    private var meshCompensationOffsetVelY = 0.0
    private var meshCompensationActiveElapsedSec = 0.0
    private var meshCompensationWasActiveLastTick = false
    private var meshCompensationRestoreDurationSec = 0.0
    private var meshCompensationRestoreElapsedSec = 0.0
    private var meshCompensationRestoreStartOffsetY = 0.0
    @Volatile
    private var meshCompensationAuthoritativeLock = false
    @Volatile
    private var meshCompensationRestoreMode: MeshCompensationRestoreMode = MeshCompensationRestoreMode.LINEAR_TO_ZERO
    private var meshCompensationLastRestoreMode: MeshCompensationRestoreMode = MeshCompensationRestoreMode.LINEAR_TO_ZERO
    @Volatile
    private var meshTranslationOffsetPrev: Vec3 = Vec3.ZERO
    @Volatile
    private var meshTranslationOffsetRenderCurrent: Vec3 = Vec3.ZERO
    @Volatile
    private var meshTranslationOffsetPrevGameTick: Long = Long.MIN_VALUE
    @Volatile
    private var visibleMeshWorldPositionPrev: Vec3 = Vec3.ZERO
    @Volatile
    private var visibleMeshWorldPositionRenderCurrent: Vec3 = Vec3.ZERO
    @Volatile
    private var visibleMeshWorldPositionPrevGameTick: Long = Long.MIN_VALUE
    @Volatile
    private var visibleMeshWorldPositionLastActiveGameTick: Long = Long.MIN_VALUE

    private var ikSamplingSourceThisTick: IkSamplingSource = IkSamplingSource.NONE
    private var ikSamplingSourceLastTick: IkSamplingSource = IkSamplingSource.NONE
    private var ikSamplingDebugFrameIndex: Long = 0L
    private var ikSamplingDebugLastGameTime: Long? = null

    private var lastIkSnapshot: IkEnvironmentSnapshot? = null

    private val animNotifyQueue: AnimationNotifyQueue
    private val serverNotifyRuntime: AnimationNotifyPlayerRuntime

    private var pendingTeleportReset = false

    private var speedChangeTime = 0
    private var overallSpeed = 1.0f

    // ==================== Timing State ====================

    /** Previous animation physics tick count. */
    private var lastAnimationPhysicsTickCount: Int? = null
    private var lastPlayerGraphExecutionGameTick: Long = Long.MIN_VALUE
    private var lastNpcGraphCadenceExecutionGameTick: Long = Long.MIN_VALUE
    private var lastNpcGraphCadenceTicks: Int = 1
    @Volatile
    private var mainThreadNpcGraphCadenceTicks: Int = 1
    private var lastPlayerGraphSkipLogGameTick: Long = Long.MIN_VALUE
    private val animationTimelineCadence = AnimationPlaybackTimelineCadenceCompensator()

    /**
     * Leaves mode at PARALLEL_GRAPH but with no graph controller, so batch admission reports
     * GRAPH_CONTROLLER_MISSING afterwards.
     */
    fun disableParallelGraph() {
        graphAnimationController?.cleanup()
        graphAnimationController = null
        deferredGraphParameters.clear()
        configureRootMotion(RootMotionConfig())
        serverNotifyRuntime.clearAll()
        clearDeferredGraphNotifyTicks()
        animNotifyQueue.clear()
        mode = AnimationPlaybackMode.PARALLEL_GRAPH
        resetAnimationTimingCadence()
        meshCompensationAuthoritativeLock = false
        meshCompensationFollowSpeedOverride = null
    }

    /**
     * Resets the animation timing cadence state.
     */
    private fun resetAnimationTimingCadence(suppressCatchUpGameTicks: Int = 0) {
        // A null tick count makes the next delta resolution treat the following tick as a fresh
        // start.
        lastAnimationPhysicsTickCount = null
        lastPlayerGraphExecutionGameTick = Long.MIN_VALUE
        lastNpcGraphCadenceExecutionGameTick = Long.MIN_VALUE
        lastNpcGraphCadenceTicks = 1
        mainThreadNpcGraphCadenceTicks = 1
        lastPlayerGraphSkipLogGameTick = Long.MIN_VALUE
        animationTimelineCadence.reset(suppressCatchUpGameTicks)
    }

    internal fun publishNpcGraphCadenceHint(cadenceTicks: Int) {
        // Clamped to 1..NPC_GRAPH_CADENCE_GAME_TICKS; with the configured cadence at 1, every hint
        // becomes 1.
        mainThreadNpcGraphCadenceTicks = cadenceTicks.coerceIn(1, NPC_GRAPH_CADENCE_GAME_TICKS)
    }

    /**
     * Resets mesh compensation state and the mesh translation offsets.
     */
    fun resetMeshCompensation() {
        meshCompensationActive = false
        meshCompensationHoldTicks = 0
        meshCompensationAuthoritativeLock = false
        meshCompensationFollowSpeedOverride = null
        meshCompensationTargetOffsetY = 0.0
        setMeshCompensationOffsetY(0.0)
        meshCompensationOffsetVelY = 0.0
        meshCompensationActiveElapsedSec = 0.0
        meshCompensationWasActiveLastTick = false
        meshCompensationRestoreDurationSec = 0.0
        meshCompensationRestoreElapsedSec = 0.0
        meshCompensationRestoreStartOffsetY = 0.0
        meshCompensationRestoreMode = MeshCompensationRestoreMode.LINEAR_TO_ZERO
        // Kept equal to the restore mode so a later mode change can be detected by comparison.
        meshCompensationLastRestoreMode = meshCompensationRestoreMode
        meshTranslationOffset = Vec3.ZERO
        meshTranslationOffsetPrev = Vec3.ZERO
        meshTranslationOffsetRenderCurrent = Vec3.ZERO
        meshTranslationOffsetPrevGameTick = Long.MIN_VALUE
        visibleMeshWorldPositionPrev = Vec3.ZERO
        visibleMeshWorldPositionRenderCurrent = Vec3.ZERO
        visibleMeshWorldPositionPrevGameTick = Long.MIN_VALUE
        visibleMeshWorldPositionLastActiveGameTick = Long.MIN_VALUE
    }

    fun changeSpeed(time: Int, speed: Float) {
        overallSpeed = speed
        speedChangeTime = time
    }

    /**
     * Checks run in a fixed order and return the first rejection reason, so players, non-entities
     * and controllers without a graph are reported before any cadence or snapshot condition.
     */
    internal fun crossEntityPhysicsBatchAdmissionReason(): AnimationBatchAdmissionReason {
        val entity = animatable.animatable as? Entity ?: return AnimationBatchAdmissionReason.NOT_ENTITY
        if (entity is Player) return AnimationBatchAdmissionReason.PLAYER
        if (mode != AnimationPlaybackMode.PARALLEL_GRAPH) return AnimationBatchAdmissionReason.WRONG_MODE
        val controller = graphAnimationController ?: return AnimationBatchAdmissionReason.GRAPH_CONTROLLER_MISSING
        if (enableIkSnapshot) return AnimationBatchAdmissionReason.IK_SNAPSHOT
        // Batching only happens with a fixed one-tick cadence; any adaptive or multi-tick cadence
        // falls back with ADAPTIVE_CADENCE.
        if (
            !NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED &&
            NPC_GRAPH_CADENCE_GAME_TICKS == 1
        ) {
            // A pending teleport reset must run on the serial path, so the entity is rejected
            // until it is cleared.
            if (pendingTeleportReset) return AnimationBatchAdmissionReason.TELEPORT_RESET
            controller.fiveStageSerialRejectionReason(requireBearingSnapshot = true)
                ?.let { return it }
            controller.crossEntityQuerySnapshotRejectionReason()?.let { return it }
        } else {
            return AnimationBatchAdmissionReason.ADAPTIVE_CADENCE
        }
        return AnimationBatchAdmissionReason.ELIGIBLE
    }

    internal fun supportsCrossEntityPhysicsBatch(): Boolean {
        return crossEntityPhysicsBatchAdmissionReason() ==
            AnimationBatchAdmissionReason.ELIGIBLE
    }

    /**
     * Runs on one NPC's controller at the start of a batched tick and fails fast unless every
     * admission check still passes. The ticket records the graph controller, so a later stage
     * fails its identity check if the graph was swapped or disabled meanwhile.
     */
    internal fun prepareCrossEntityPhysicsBatch(): CrossEntityPhysicsBatchTicket {
        check(supportsCrossEntityPhysicsBatch()) {
            "controller is not eligible for cross-entity animation batching"
        }
        val entity = animatable.animatable as? Entity
            ?: throw IllegalStateException("cross-entity animation batch requires an Entity animatable")
        val controller = graphAnimationController
            ?: throw IllegalStateException("cross-entity animation batch requires a GraphAnimationController")
        val startedNanos = System.nanoTime()
        val gameTick = entity.level().gameTime
        logNpcGraphCadenceConfigOnce()
        // Caps catch-up at one elapsed step, so a batched NPC never advances more than one physics
        // step per tick even after a stall.
        val animationDelta = resolveAnimationDeltaTimeSeconds(
            maxElapsedSteps = 1,
        )
        val deltaTimeSeconds = animationDelta.deltaTimeSeconds
        // Rotates the IK sampling source; the new tick starts at NONE until a pass claims it.
        ikSamplingSourceLastTick = ikSamplingSourceThisTick
        ikSamplingSourceThisTick = IkSamplingSource.NONE
        ikSamplingDebugFrameIndex++
        ikSamplingDebugLastGameTime = gameTick
        beginIkLockSignalsThisTick()
        autoDetectTeleport()
        // The batch path requires IK snapshots to be disabled, so any snapshot left from an
        // earlier serial tick is dropped rather than reused.
        ikEnvironmentSnapshot = null
        lastIkSnapshot = null
        maybeLogMeshCompPhase("before_pre_graph_advance")
        // Mesh compensation is advanced before the graph runs, so the graph sees this tick's
        // offset.
        advanceMeshCompensation(deltaTimeSeconds.toDouble())
        maybeLogMeshCompPhase("after_pre_graph_advance")
        maybeLogMeshCompPhase("before_graph")
        return CrossEntityPhysicsBatchTicket(
            graphController = controller,
            graphUpdateTicket = controller.prepareFiveStageUpdate(
                deltaTimeSeconds,
                animationDelta.timelineDeltaTimeSeconds,
                viewDistanceProvenRendered = true,
            ),
            startedNanos = startedNanos,
            gameTick = gameTick,
        )
    }

    internal fun updateCrossEntityPhysicsBatch(
        ticket: CrossEntityPhysicsBatchTicket,
    ): CrossEntityPhysicsBatchUpdatedTicket {
        // Reference identity, not equality: the ticket is only valid for the exact controller
        // instance that prepared it.
        check(graphAnimationController === ticket.graphController) {
            "graph controller changed during batch update"
        }
        return CrossEntityPhysicsBatchUpdatedTicket(
            prepared = ticket,
            graphUpdated = ticket.graphController.updateFiveStage(
                ticket.graphUpdateTicket,
            ),
        )
    }

    internal fun finishCrossEntityPhysicsBatchUpdate(
        updated: CrossEntityPhysicsBatchUpdatedTicket,
    ): CrossEntityPhysicsBatchReadyTicket {
        val ticket = updated.prepared
        check(graphAnimationController === ticket.graphController) {
            "graph controller changed before batch update finish"
        }
        return CrossEntityPhysicsBatchReadyTicket(
            prepared = ticket,
            graphTicket = ticket.graphController.finishFiveStageUpdate(
                updated.graphUpdated,
            ),
        )
    }

    /**
     * The only suspending stage; evaluation may run off-thread, while the other stages mutate
     * controller state and stay sequential.
     */
    internal suspend fun evaluateCrossEntityPhysicsBatch(
        ticket: CrossEntityPhysicsBatchReadyTicket,
    ): CrossEntityPhysicsBatchEvaluatedTicket {
        val prepared = ticket.prepared
        check(graphAnimationController === prepared.graphController) {
            "graph controller changed during batch evaluate"
        }
        return CrossEntityPhysicsBatchEvaluatedTicket(
            prepared = ticket,
            graphEvaluated = prepared.graphController.evaluateFiveStage(ticket.graphTicket),
        )
    }

    /**
     * Last stage of the batch. A commit exception is logged and swallowed, so the remaining tick
     * bookkeeping still runs even when the graph fails.
     */
    internal fun commitCrossEntityPhysicsBatch(
        evaluated: CrossEntityPhysicsBatchEvaluatedTicket,
    ) {
        val ticket = evaluated.prepared.prepared
        check(graphAnimationController === ticket.graphController) {
            "graph controller changed before batch commit"
        }

        var committed = false
        try {
            ticket.graphController.commitFiveStage(evaluated.graphEvaluated)
            committed = true
        } catch (e: Exception) {
            DbeCore.LOGGER.error("Graph execution failed during cross-entity animation batch commit", e)
        }

        // Timing and validation are recorded only for a successful commit; duration spans from
        // prepare to now, across all stages.
        if (committed && AnimationParallelValidationDiagnostics.enabled()) {
            AnimationParallelValidationDiagnostics.recordDuration(
                route = AnimationValidationRoute.PARALLEL,
                animatable = animatable.animatable as? Entity,
                graphId = ticket.graphController.graphInstance?.definition?.id?.toString(),
                durationNanos = System.nanoTime() - ticket.startedNanos,
            )
            ticket.graphController.recordLastValidationSemantic(
                AnimationValidationRoute.PARALLEL,
            )
        }
        // Root-motion producer frame is recorded whether or not commit succeeded, keeping its
        // frame count in step with ticks.
        recordRootMotionProducerFrame()

        val level = animatable.animLevel
        // Animation state is broadcast only on the server side, and only when the graph controller
        // is the server variant with a pending broadcast.
        if (level != null && !level.isClientSide) {
            (ticket.graphController as? ServerGraphAnimationController)
                ?.let { controller ->
                    controller.prepareAnimationStateBroadcast()?.let {
                        controller.commitAnimationStateBroadcast(it)
                    }
                }
        }
        maybeLogMeshCompPhase("after_graph")

        // speedChangeTime counts down one per committed tick; once it reaches zero, overallSpeed
        // reverts to 1. For example, changeSpeed(3, 0.5f) keeps 0.5 for three more ticks.
        if (speedChangeTime > 0) speedChangeTime-- else overallSpeed = 1f
        // Freezes IK lock signals last, after the graph and broadcast have produced them for this
        // tick.
        freezeIkLockSignalsSnapshotThisTick()
    }

    enum class IkSamplingSource {
        NONE,
        LEGACY,
        GRAPH_RIGPASS
    }

    enum class MeshCompensationRestoreMode {
        LINEAR_TO_ZERO,
        SPRING_TO_ZERO,
        MC_GRAVITY_FALL
    }

    companion object {
        private val NPC_GRAPH_CADENCE_GAME_TICKS: Int
        private val NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED: Boolean
    }
}
