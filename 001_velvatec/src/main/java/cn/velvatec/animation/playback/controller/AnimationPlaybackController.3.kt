package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation.root_motion.runtime.RootMotionSourceGroup
import cn.velvatec.animation_graph.integration.GraphAnimationController
import net.minecraft.world.phys.Vec3

class AnimationPlaybackController {


    // ---- state fields ----

    private var rootMotionConfig: RootMotionConfig
    private var lastRootMotionDeltaWorld: Vec3 = Vec3.ZERO
    private val pendingRootMotionTranslationLock: Any = Any()
    @Volatile private var pendingRootMotionTranslationWorld: Vec3 = Vec3.ZERO
    private var pendingRootMotionOverwriteFrameIndex: Long = 0L
    private var pendingRootMotionOverwriteDeltaWorld: Vec3 = Vec3.ZERO
    private var pendingRootMotionProducerFrames: Int = 0
    private var pendingMeshRecoveryForwardPushWorld: Vec3 = Vec3.ZERO
    private var pendingMeshRecoveryForwardPushTicksRemaining: Int = 0
    private var meshRecoveryForwardPushQueuedTotalWorld: Vec3 = Vec3.ZERO
    private var meshRecoveryForwardPushConsumedTotalWorld: Vec3 = Vec3.ZERO
    val rootMotionSources: RootMotionSourceGroup = RootMotionSourceGroup()
    @Volatile var rootMotionSweepEnabled: Boolean = false
    var enableIkSnapshot: Boolean = false
    @Volatile var physicsSubstepIndexForDiagnostics: Int = 0
        private set
    @Volatile var physicsSubstepCountForDiagnostics: Int = 0
        private set
    @Volatile var ikEnvironmentSnapshot: IkEnvironmentSnapshot? = null
    var leftFootBoneNameForIk: String
    var rightFootBoneNameForIk: String
    @Volatile var meshTranslationOffset: Vec3 = Vec3.ZERO
        private set
    @Volatile internal var meshCompensationActive: Boolean = false
    @Volatile internal var meshCompensationHoldTicks: Int = 0
    @Volatile internal var meshCompensationRestoreSpeed: Double = 0.0
    @Volatile internal var meshCompensationMaxOffset: Double = 0.0
    @Volatile internal var meshCompensationFollowSpeed: Double = 0.0
    @Volatile internal var meshCompensationFollowSpeedOverride: Double? = null
    @Volatile internal var meshCompensationSpringFreqHz: Double = 0.0
    @Volatile internal var meshCompensationSpringDamping: Double = 0.0
    @Volatile internal var meshCompensationTargetOffsetY: Double = 0.0
    @Volatile internal var meshCompensationOffsetY: Double = 0.0
        set(value) {
            // Sanitized before it is both stored and pushed into meshTranslationOffset, so both
            // always hold the same finite value.
            val sanitizedValue = if (value.isFinite()) value else 0.0  // 非有限值（NaN / 无穷）归零
            field = sanitizedValue
            syncMeshTranslationOffsetFromCompensation(sanitizedValue)
        }
    @Volatile private var meshCompensationAuthoritativeLock: Boolean = false
    private var graphAnimationController: GraphAnimationController? = null

    // ---- 根运动 ----

    /**
     * 消费本 Minecraft tick 累积的根运动增量（世界空间），并重置。
     *
     * @param mcTps 当前 Minecraft 游戏 TPS（默认 20）。增量按 60 / mcTps 缩放。
     */
    @JvmOverloads
    fun getRootMotionDeltaForMinecraftTick(mcTps: Double = 20.0): Vec3 {
        // Read-and-clear: a second call in the same tick returns zero.
        val d = lastRootMotionDeltaWorld
        lastRootMotionDeltaWorld = Vec3.ZERO
        // Deltas shorter than 1e-4 are treated as zero so tiny residue never moves the entity.
        if (d.lengthSqr() < 1e-4 * 1e-4) {
            return Vec3.ZERO
        }

        // Example: at the default 20 TPS the factor is 3, so (0.01,0,0) becomes (0.03,0,0). mcTps
        // of 0 gives an infinite factor.
        val factor = 60 / mcTps
        return Vec3(d.x * factor, d.y * factor, d.z * factor)
    }

    internal fun enqueueRootMotionTranslation(
        deltaWorld: Vec3,
        overwriteDuplicateFrame: Boolean = false,
        frameIndex: Long = Long.MIN_VALUE,
    ) {
        // Near-zero deltas (length at most 1e-6) are dropped before taking the lock, so they never
        // register as an overwrite frame.
        if (deltaWorld.lengthSqr() <= 1.0e-12) {
            return
        }
        synchronized(pendingRootMotionTranslationLock) {
            // Plain accumulation when overwrite is off or no frame index was passed;
            // Long.MIN_VALUE is the "no frame" sentinel, so overwrite bookkeeping is left
            // untouched.
            if (!overwriteDuplicateFrame || frameIndex == Long.MIN_VALUE) {
                pendingRootMotionTranslationWorld = pendingRootMotionTranslationWorld.add(deltaWorld)
                return
            }
            // Same frame index as the last overwrite-mode call: back out that call's delta and
            // apply the new one, so a re-produced frame replaces its earlier contribution instead
            // of doubling it. Example: pending (1,0,0) holding frame 7's (0.5,0,0); frame 7 again
            // with (0.2,0,0) gives (0.7,0,0).
            pendingRootMotionTranslationWorld = if (pendingRootMotionOverwriteFrameIndex == frameIndex) {
                pendingRootMotionTranslationWorld
                    .subtract(pendingRootMotionOverwriteDeltaWorld)
                    .add(deltaWorld)
            } else {
                pendingRootMotionTranslationWorld.add(deltaWorld)
            }
            pendingRootMotionOverwriteFrameIndex = frameIndex
            pendingRootMotionOverwriteDeltaWorld = deltaWorld
        }
    }

    internal fun consumeRootMotionTranslation(): Vec3 {
        return consumeRootMotionTranslationWithDiagnostics().deltaWorld
    }

    /**
     * Takes and resets the pending translation, the overwrite bookkeeping and the producer count
     * together under one lock, so an enqueue cannot land between the read and the reset.
     * appliedDeltaWorld always equals deltaWorld and retentionMultiplier is always 1.0 here.
     */
    internal fun consumeRootMotionTranslationWithDiagnostics(): RootMotionTranslationConsume {
        synchronized(pendingRootMotionTranslationLock) {
            val consumed = pendingRootMotionTranslationWorld
            val producerFrames = pendingRootMotionProducerFrames
            val overwriteFrameIndex = pendingRootMotionOverwriteFrameIndex
            val overwriteDeltaWorld = pendingRootMotionOverwriteDeltaWorld
            pendingRootMotionTranslationWorld = Vec3.ZERO
            // Resetting to the Long.MIN_VALUE sentinel means the first overwrite-mode enqueue
            // after a consume never matches and only adds, never subtracting a delta already
            // handed out.
            pendingRootMotionOverwriteFrameIndex = Long.MIN_VALUE
            pendingRootMotionOverwriteDeltaWorld = Vec3.ZERO
            pendingRootMotionProducerFrames = 0
            return RootMotionTranslationConsume(
                deltaWorld = consumed,
                appliedDeltaWorld = consumed,
                producerFrames = producerFrames,
                retentionMultiplier = 1.0,
            )
        }
    }

    private fun recordRootMotionProducerFrame() {
        // Frames are counted only while the runtime policy applies root motion.
        if (!rootMotionConfig.runtimePolicy.appliesRootMotion) {
            return
        }
        synchronized(pendingRootMotionTranslationLock) {
            // Capped at 60 so the count stays bounded if nobody consumes for a long time.
            pendingRootMotionProducerFrames =
                (pendingRootMotionProducerFrames + 1).coerceAtMost(60)
        }
    }

    internal fun enqueueMeshRecoveryForwardPushTranslation(deltaWorld: Vec3) {
        if (deltaWorld.lengthSqr() <= 1.0e-12) {
            return
        }
        synchronized(pendingRootMotionTranslationLock) {
            // A new push after the previous one fully drained (no delta and no ticks left) starts
            // fresh totals; pushes added while one is still draining add to the running totals.
            if (pendingMeshRecoveryForwardPushWorld.lengthSqr() <= 1.0e-12 &&
                pendingMeshRecoveryForwardPushTicksRemaining <= 0
            ) {
                meshRecoveryForwardPushQueuedTotalWorld = Vec3.ZERO
                meshRecoveryForwardPushConsumedTotalWorld = Vec3.ZERO
            }
            pendingMeshRecoveryForwardPushWorld =
                pendingMeshRecoveryForwardPushWorld.add(deltaWorld)
            meshRecoveryForwardPushQueuedTotalWorld =
                meshRecoveryForwardPushQueuedTotalWorld.add(deltaWorld)
            // smoothing 窗口至少保留 6 个 tick
            pendingMeshRecoveryForwardPushTicksRemaining =
                pendingMeshRecoveryForwardPushTicksRemaining.coerceAtLeast(6)
        }
    }

    internal fun consumeMeshRecoveryForwardPushTranslation(): Vec3 {
        return consumeMeshRecoveryForwardPushDebugSnapshot().consumedDeltaWorld
    }

    internal fun consumeMeshRecoveryForwardPushDebugSnapshot(): MeshRecoveryForwardPushDebugSnapshot {
        synchronized(pendingRootMotionTranslationLock) {
            // The smoothing step decides how much of the pending push to release this tick; the
            // remainder and tick count it returns replace the pending state.
            val consumed = consumeSmoothedMeshRecoveryForwardPush(
                pendingDeltaWorld = pendingMeshRecoveryForwardPushWorld,
                pendingTicksRemaining = pendingMeshRecoveryForwardPushTicksRemaining,
            )
            pendingMeshRecoveryForwardPushWorld = consumed.remainingDeltaWorld
            pendingMeshRecoveryForwardPushTicksRemaining = consumed.remainingTicks
            meshRecoveryForwardPushConsumedTotalWorld =
                meshRecoveryForwardPushConsumedTotalWorld.add(consumed.consumedDeltaWorld)
            return MeshRecoveryForwardPushDebugSnapshot(
                consumedDeltaWorld = consumed.consumedDeltaWorld,
                pendingDeltaWorld = consumed.remainingDeltaWorld,
                pendingTicksRemaining = consumed.remainingTicks,
                queuedTotalWorld = meshRecoveryForwardPushQueuedTotalWorld,
                consumedTotalWorld = meshRecoveryForwardPushConsumedTotalWorld,
            )
        }
    }

    internal fun clearBufferedRootMotionTranslation(): BufferedRootMotionDebugSnapshot {
        synchronized(pendingRootMotionTranslationLock) {
            // The snapshot is taken before anything is cleared, so callers see what was discarded.
            val snapshot = BufferedRootMotionDebugSnapshot(
                pendingDeltaWorld = pendingRootMotionTranslationWorld,
                lastInstantDeltaWorld = lastRootMotionDeltaWorld,
                pendingForwardPushDeltaWorld = pendingMeshRecoveryForwardPushWorld,
                forwardPushQueuedTotalWorld = meshRecoveryForwardPushQueuedTotalWorld,
                forwardPushConsumedTotalWorld = meshRecoveryForwardPushConsumedTotalWorld,
            )
            pendingRootMotionTranslationWorld = Vec3.ZERO
            pendingRootMotionOverwriteFrameIndex = Long.MIN_VALUE
            pendingRootMotionOverwriteDeltaWorld = Vec3.ZERO
            pendingRootMotionProducerFrames = 0
            pendingMeshRecoveryForwardPushWorld = Vec3.ZERO
            pendingMeshRecoveryForwardPushTicksRemaining = 0
            meshRecoveryForwardPushQueuedTotalWorld = Vec3.ZERO
            meshRecoveryForwardPushConsumedTotalWorld = Vec3.ZERO
            // lastRootMotionDeltaWorld is also cleared here, although
            // getRootMotionDeltaForMinecraftTick reads and resets it without this lock.
            lastRootMotionDeltaWorld = Vec3.ZERO
            return snapshot
        }
    }

    /**
     * 返回当前是否应该抑制 Minecraft vanilla 的 step-up（台阶上升）碰撞调整，
     * 由 graph 动画控制器决定；没有控制器时返回 false。
     */
    fun shouldSuppressVanillaStepUp(): Boolean =
        graphAnimationController?.shouldSuppressVanillaStepUp() ?: false

    fun shouldOverrideBufferedRootMotionVertical(): Boolean =
        graphAnimationController?.shouldOverridePredictIkTakeoverVerticalMotion() ?: false

    fun shouldUseCustomRootMotionSweep(): Boolean =
        graphAnimationController?.shouldUsePredictIkTakeoverCustomSweep() ?: false

    fun shouldFreezeHorizontalMotionForMeshRecoveryWait(): Boolean =
        graphAnimationController?.shouldFreezeHorizontalMotionForMeshRecoveryWait() ?: false

    /**
     * "none" is returned when no graph controller is attached.
     */
    fun meshRecoveryHorizontalFreezeReason(): String =
        graphAnimationController?.meshRecoveryHorizontalFreezeReason() ?: "none"

    fun isMeshRecoveryForwardPushSmoothingActive(): Boolean =
        graphAnimationController?.isMeshRecoveryForwardPushSmoothingActive() ?: false

    fun shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush(): Boolean =
        graphAnimationController?.shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush() ?: false

    fun shouldSuppressOtherHorizontalMotionForPredictIkTakeover(): Boolean =
        graphAnimationController?.shouldSuppressOtherHorizontalMotionForPredictIkTakeover() ?: false

    fun consumeMeshRecoveryForwardPushHorizontalBypass(): Boolean =
        graphAnimationController?.consumeMeshRecoveryForwardPushHorizontalBypass() ?: false

    fun shouldFreezeVerticalMotionForMeshRecoveryWait(): Boolean =
        graphAnimationController?.shouldFreezeVerticalMotionForMeshRecoveryWait() ?: false

    /**
     * Null when no graph controller is attached or the controller gives no anchor.
     */
    fun meshRecoveryVerticalFreezeAnchorY(): Double? =
        graphAnimationController?.meshRecoveryVerticalFreezeAnchorY()

    fun shouldPauseLocomotionForMeshRecoveryWait(): Boolean =
        graphAnimationController?.shouldPauseLocomotionForMeshRecoveryWait() ?: false

    fun shouldPauseMeshCompensationRestoreForInputWait(): Boolean =
        meshCompensationAuthoritativeLock || graphAnimationController?.shouldPauseMeshCompensationRestoreForInputWait() ?: false

}
