package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.debug.RootMotionDiagnostics
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.ik.runtime.IkFootHitInfo
import cn.velvatec.animation.ik.runtime.IkFootPair
import cn.velvatec.animation.mesh_compensation.MeshCompensationSpring
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchContext
import cn.velvatec.animation.playback.data.AnimationPlaybackEvent
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchEvent
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchSource
import cn.velvatec.animation.playback.notify.AnimationNotifyEventBus
import cn.velvatec.animation.playback.notify.AnimationNotifyPhase
import cn.velvatec.animation.playback.notify.AnimationNotifyPlayerRuntime
import cn.velvatec.animation.playback.notify.AnimationNotifyPlayerSnapshot
import cn.velvatec.animation.playback.notify.AnimationNotifyQueue
import cn.velvatec.animation.playback.notify.AnimationNotifyQueueEnqueueResult
import cn.velvatec.animation.playback.notify.ServerAnimationNotifyEmission
import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic
import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic.AlignResult
import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic.SyncMember
import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic.SyncMode
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerMath
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerPosition
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickContext
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickRecord
import cn.velvatec.animation.playback.sync.AnimationSyncPassedMarker
import cn.velvatec.animation.root_motion.policy.RootMotionRuntimePolicy
import cn.velvatec.animation.root_motion.policy.RootMotionYawBasis
import cn.velvatec.animation.root_motion.runtime.RootMotionAccumulator
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation.root_motion.runtime.RootMotionSourceGroup
import cn.velvatec.animation.root_motion.sampling.RootMotionDeltaCalculator
import cn.velvatec.animation.root_motion.source.RootMotionAccumulateMode
import cn.velvatec.animation.root_motion.source.RootMotionAnimationSource
import cn.velvatec.animation.root_motion.source.RootMotionConstantForceSource
import cn.velvatec.animation.root_motion.source.RootMotionContext
import cn.velvatec.animation.root_motion.source.RootMotionSettings
import cn.velvatec.animation.root_motion.source.RootMotionSource
import cn.velvatec.animation.root_motion.warp.MotionWarpDebugInfo
import cn.velvatec.animation.root_motion.warp.MotionWarpTarget
import cn.velvatec.animation.root_motion.warp.RootMotionModifierState
import cn.velvatec.animation.rotation.RotationBodyYawWriter
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.integration.AnimationParallelValidationDiagnostics
import cn.velvatec.animation_graph.integration.AnimationPlaybackConfig
import cn.velvatec.animation_graph.integration.ParentOffsetProvider
import cn.velvatec.animation_graph.integration.HitboxTimelineSetResult
import cn.velvatec.animation_graph.integration.HitboxWindowTimeline
import cn.velvatec.animation_graph.integration.AnimationValidationRoute
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.integration.ServerGraphAnimationController
import cn.velvatec.animation_graph.scheduling.AnimationBatchAdmissionReason
import cn.velvatec.animation_graph.scheduling.AnimationBatchStage
import cn.velvatec.animation_graph.scheduling.AnimationBatchStageDiagnostics
import cn.velvatec.animation_graph.scheduling.AnimationBatchStageOrder
import cn.velvatec.animation_graph.scheduling.AnimationBatchStageTiming
import cn.velvatec.animation_graph.scheduling.npcGraphCadenceStableHash
import cn.velvatec.animation_graph.scheduling.resolveNpcGraphCatchUpCadenceTicks
import cn.velvatec.animation_graph.scheduling.shouldEvaluateNpcGraphAtGameTick
import cn.velvatec.animation_graph.scheduling.supportsNpcGraphCadence
import cn.velvatec.animation_graph.scheduling.supportsSerialAnimationBatch
import cn.velvatec.effect.DbeEffects
import cn.velvatec.entity.EntityLastPositionPatch
import cn.velvatec.model.ModelInstance
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.pose.ModelPose
import cn.velvatec.physics.PhysicsHost
import cn.velvatec.physics.toBVector3f
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import cn.velvatec.tools.util.ServerThreading
import cn.velvatec.tools.util.math.SpaceConversion
import cn.velvatec.tools.util.math.toVec3
import com.jme3.bullet.collision.PhysicsRayTestResult
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlinx.coroutines.runBlocking
import net.minecraft.resources.ResourceKey
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Public copy of the literal six that enqueueMeshRecoveryForwardPushTranslation uses as its
 * minimum smoothing window; the two are separate values, so changing one leaves the other as it
 * is.
 */
const val MESH_RECOVERY_FORWARD_PUSH_SMOOTH_TICKS = 6
private const val MESH_RECOVERY_MINECRAFT_TICKS_PER_SECOND = 20.0
/**
 * Sync-group passes that take longer than this (50 ms, expressed in nanoseconds) are reported by
 * logSlowSyncGroupDiag when performance tracing is on.
 */
private const val SYNC_GROUP_DIAG_SLOW_NANOS = 50_000_000L

/** Squared distance (1e-4 blocks) below which the visible mesh position counts as unchanged. */
private const val VISIBLE_MESH_WORLD_HOLD_EPSILON_SQR = 1.0E-8

/** Game ticks the visible mesh keeps following after the IK restriction was last active. */
private const val VISIBLE_MESH_FOLLOW_ACTIVE_TIMEOUT_TICKS = 3L

/** Mesh compensation offsets within this distance of zero snap to zero. */
private const val MESH_COMP_ZERO_SNAP_EPSILON = 1.0E-4

// ==================== Mesh Compensation Actual Drop Recovery ====================

fun resolveMeshCompensationActualDropRestore(
    currentOffsetY: Double,
    targetOffsetY: Double,
    actualDropY: Double,
    maxOffsetY: Double,
): MeshCompensationActualDropRestoreResult {
    // Sanitizes all four inputs. A negative or non-finite maximum becomes 0. Current and target
    // offsets are clamped to [-max, 0] because compensation only pushes the mesh down. A drop
    // counts only when it is finite and above 1e-6, and it is capped at the maximum.
    val safeMax = if (maxOffsetY.isFinite()) maxOffsetY.coerceAtLeast(0.0) else 0.0
    val safeCurrent = if (currentOffsetY.isFinite()) currentOffsetY.coerceIn(-safeMax, 0.0) else 0.0
    val safeTarget = if (targetOffsetY.isFinite()) targetOffsetY.coerceIn(-safeMax, 0.0) else 0.0
    val safeActualDrop = if (actualDropY.isFinite() && actualDropY > 1.0E-6) actualDropY.coerceAtMost(safeMax) else 0.0
    // There is nothing to restore when there is no range, no real drop, or the mesh is already
    // back at zero; the result then echoes the sanitized values with zero restore.
    if (safeMax <= 1.0E-6 || safeActualDrop <= 1.0E-6 || safeCurrent >= -1.0E-6) {
        return MeshCompensationActualDropRestoreResult(
            beforeOffsetY = safeCurrent,
            afterOffsetY = safeCurrent,
            beforeTargetOffsetY = safeTarget,
            afterTargetOffsetY = safeTarget,
            appliedRestoreY = 0.0,
        )
    }
    // The drop lifts the offset toward zero without passing it. Example with max 0.5: current
    // -0.3, target -0.4 and drop 0.1 give offset -0.2, target max(-0.4, -0.2) = -0.2 and restore
    // 0.1. A drop of 0.5 instead gives offset 0 and restore 0.3.
    val afterOffset = (safeCurrent + safeActualDrop).coerceAtMost(0.0)
    // The target is never left deeper than the new offset, so the physics hold on the next tick
    // does not pull the mesh back down below what the drop already recovered.
    val afterTarget = max(safeTarget, afterOffset)
    // Offsets and targets within 1e-4 of zero snap to exactly zero, and the applied restore is
    // measured against the snapped offset, so it never comes out negative.
    val snappedAfterOffset = if (kotlin.math.abs(afterOffset) <= 1.0E-4) 0.0 else afterOffset
    return MeshCompensationActualDropRestoreResult(
        beforeOffsetY = safeCurrent,
        afterOffsetY = snappedAfterOffset,
        beforeTargetOffsetY = safeTarget,
        afterTargetOffsetY = if (kotlin.math.abs(afterTarget) <= 1.0E-4) 0.0 else afterTarget,
        appliedRestoreY = (snappedAfterOffset - safeCurrent).coerceAtLeast(0.0),
    )
}

// ==================== Root Motion ====================

fun shouldSyncGraphRootMotionBodyYaw(
    rootMotionPolicy: RootMotionRuntimePolicy,
    isPlayer: Boolean,
    isClientSide: Boolean,
    yawBasisFromGraph: Boolean,
): Boolean {
    // Only a non-player entity on the client whose yaw basis came from the graph is eligible; in
    // that case the runtime policy decides, through ownsYawRotation, whether root motion owns the
    // yaw.
    if (isPlayer || !isClientSide || !yawBasisFromGraph) return false
    return rootMotionPolicy.ownsYawRotation
}

// ==================== Mesh Recovery Forward Push Smoothing ====================

internal fun meshRecoveryForwardPushSmoothDurationSec(): Double = 0.30

/**
 * Converts the 0.30 s smoothing window into 60-per-second physics steps with a floor of one:
 * ceil(0.30 × 60) = 18 steps.
 */
internal fun meshRecoveryForwardPushSmoothPhysicsTicks(): Int =
    kotlin.math.ceil(meshRecoveryForwardPushSmoothDurationSec() * 60.0).toInt().coerceAtLeast(1)

/**
 * Releases a pending world delta in equal parts: each call hands out pending divided by the ticks
 * left. Example: pending (0.6, 0, 0) over 3 ticks yields 0.2 with 0.4 and 2 ticks left, then 0.2
 * with 0.2 and 1 tick left; the last call releases the remaining 0.2 whole and reports 0 ticks.
 */
internal fun consumeSmoothedMeshRecoveryForwardPush(
    pendingDeltaWorld: Vec3,
    remainingTicks: Int,
): SmoothedMeshRecoveryForwardPushStep {
    // A pending delta shorter than 1e-6 counts as finished; the step then also zeroes the tick
    // count, so the caller's window is closed.
    if (pendingDeltaWorld.lengthSqr() <= 1.0E-12) {
        return SmoothedMeshRecoveryForwardPushStep(
            consumedDeltaWorld = Vec3.ZERO,
            remainingDeltaWorld = Vec3.ZERO,
            remainingTicks = 0,
        )
    }
    // Zero or negative tick counts are treated as one, so the whole remainder is released at once
    // and there is never a division by zero.
    val safeRemainingTicks = remainingTicks.coerceAtLeast(1)
    if (safeRemainingTicks <= 1) {
        return SmoothedMeshRecoveryForwardPushStep(
            consumedDeltaWorld = pendingDeltaWorld,
            remainingDeltaWorld = Vec3.ZERO,
            remainingTicks = 0,
        )
    }
    val consumed = Vec3(
        pendingDeltaWorld.x / safeRemainingTicks,
        pendingDeltaWorld.y / safeRemainingTicks,
        pendingDeltaWorld.z / safeRemainingTicks,
    )
    val remaining = pendingDeltaWorld.subtract(consumed)
    // When rounding leaves almost nothing behind, the window ends early with zero ticks instead of
    // spending further ticks on a negligible remainder.
    return if (remaining.lengthSqr() <= 1.0E-12) {
        SmoothedMeshRecoveryForwardPushStep(
            consumedDeltaWorld = consumed,
            remainingDeltaWorld = Vec3.ZERO,
            remainingTicks = 0,
        )
    } else {
        SmoothedMeshRecoveryForwardPushStep(
            consumedDeltaWorld = consumed,
            remainingDeltaWorld = remaining,
            remainingTicks = safeRemainingTicks - 1,
        )
    }
}

/**
 * Fixed NPC graph cadence in game ticks, read once from the dbe.animation_npc_graph_cadence_ticks
 * property. An absent property gives 1 and other values are clamped to 1..3, so 5 becomes 3 and 0
 * becomes 1. It is also the upper bound for adaptive hints.
 */
private val NPC_GRAPH_CADENCE_GAME_TICKS =
    Integer.getInteger("dbe.animation_npc_graph_cadence_ticks", 1).coerceIn(1, 3)

/**
 * True only when the dbe.animation_npc_graph_adaptive_cadence property equals "true", ignoring
 * case (Boolean.getBoolean). physTick then uses the hint published by publishNpcGraphCadenceHint
 * instead of the fixed cadence.
 */
private val NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED =
    java.lang.Boolean.getBoolean("dbe.animation_npc_graph_adaptive_cadence")

/**
 * Flipped once per class load, so logNpcGraphCadenceConfigOnce writes the cadence settings a
 * single time for all controllers together.
 */
private val NPC_GRAPH_CADENCE_LOGGED = AtomicBoolean(false)

/**
 * Enables the serial five-stage graph path when the dbe.animation_five_stage_serial property is
 * "true"; supportsSerialAnimationBatch still decides per entity and per tick whether it is used.
 */
private val FIVE_STAGE_SERIAL_ENABLED =
    java.lang.Boolean.getBoolean("dbe.animation_five_stage_serial")

/**
 * One physics step at 60 steps per second.
 */
private const val DEFAULT_ANIMATION_DELTA_SECONDS = 1.0f / 60.0f

/**
 * Upper bound on animation physics steps integrated per update.
 */
private const val MAX_ANIMATION_PHYSICS_STEPS_PER_UPDATE = 1

private const val PLAYER_GRAPH_COALESCED_MAX_PHYSICS_STEPS = 3
private const val STARTUP_ANIMATION_CATCH_UP_SUPPRESSION_GAME_TICKS = 20

private const val PLAYER_ANIM_DIAG_SLOW_NANOS = 50_000_000L

private const val ROOT_MOTION_CONTROLLER_DIAG_SLOW_NANOS = 50_000_000L

/** Lower bound for mesh compensation phase durations. */
private const val MESH_COMPENSATION_MIN_PHASE_DURATION_SEC = 1.0 / 20.0

/**
 * Reason codes stored in SyncGroupRuntimeState.lastReasonCode and reported by the query and debug
 * methods. Several methods write the same strings as literals, so renaming a code means changing
 * both the constant and those literals.
 */
private const val SYNC_REASON_NOT_EVALUATED = "not_evaluated"
private const val SYNC_REASON_SYNCED_MARKER = "synced_marker"
private const val SYNC_REASON_SYNCED_LENGTH = "synced_length"
private const val SYNC_REASON_LENGTH_FALLBACK_NO_COMMON_MARKERS = "length_fallback_no_common_markers"
private const val SYNC_REASON_SINGLE_MEMBER = "single_member"
private const val SYNC_REASON_SINGLE_MEMBER_INHERITED = "single_member_inherited"
private const val SYNC_REASON_TRANSITION_ROLE_GATED = "transition_role_gated"
private const val SYNC_REASON_NO_ELIGIBLE_MEMBERS = "no_eligible_members"
private const val SYNC_REASON_ALIGN_FAILED = "align_failed"

class AnimationPlaybackController(val animatable: AnimationAnimatable<*>) {
    /**
     * Records what sampled the IK environment in the current physics step: NONE at the start,
     * LEGACY when sampleIkEnvironment runs, GRAPH_RIGPASS when the graph reports it. GRAPH_RIGPASS
     * is never downgraded within a step, and each value is counted once per step.
     */
    enum class IkSamplingSource {
        NONE,
        LEGACY,
        GRAPH_RIGPASS,
    }


    /**
     * Selects how advanceMeshCompensation brings the offset back once compensation is no longer
     * active and no hold or input pause applies. The first two modes return to zero;
     * MC_GRAVITY_FALL moves toward the target offset.
     */
    enum class MeshCompensationRestoreMode {
        LINEAR_TO_ZERO,
        SPRING_TO_ZERO,
        MC_GRAVITY_FALL
    }

    /**
     * An empty clip set when the model or its index is missing, through
     * AnimationClipSet.getOrEmpty.
     */
    val originAnimations: AnimationClipSet
        get() = AnimationClipSet.getOrEmpty(animatable.modelController.model?.index)



    private val rootMotionLogger: Logger = LoggerFactory.getLogger(AnimationPlaybackController::class.java)



    private val meshCompLogger: Logger = LoggerFactory.getLogger(AnimationPlaybackController::class.java)

    /**
     * Transforms graph root-motion deltas into world-space motion. It is reset on structural
     * config changes, on teleport, and whenever root-motion extraction is switched off.
     */
    private val rootMotionAccumulator: RootMotionAccumulator = RootMotionAccumulator()

	// Root motion config.
	@get:JvmName("rootMotionConfig") var rootMotionConfig = RootMotionConfig()
		private set
	/**
	 * The property getter is renamed to rootMotionConfig() on the JVM, which frees this name for
	 * an explicit method without a signature clash.
	 */
	fun getRootMotionConfig(): RootMotionConfig = rootMotionConfig

	// 运行时 MotionWarp 控制
	@JvmField var rootMotionTargetYaw: Double? = null
	fun getRootMotionTargetYaw(): Double? = rootMotionTargetYaw

	/**
	 * Insertion-ordered map of warp targets; cleared on teleport together with
	 * rootMotionTargetYaw.
	 */
	@JvmField val warpTargets: MutableMap<String, MotionWarpTarget> = linkedMapOf()
	fun getWarpTargets(): MutableMap<String, MotionWarpTarget> = warpTargets

	@Volatile
	var motionWarpDebugInfo: MotionWarpDebugInfo? = null

	/**
	 * Turns successive key-data samples into per-frame deltas in processRootMotionSample. It is
	 * reset when the host is not a LivingEntity, when extraction is off, on structural config
	 * changes and on teleport.
	 */
	private val legacyDeltaCalculator = RootMotionDeltaCalculator()

	/**
	 * Last final world delta from handleRootMotionDeltaFromGraph, written on the server side only.
	 * getRootMotionDeltaForMinecraftTick reads and zeroes it, and
	 * clearBufferedRootMotionTranslation zeroes it.
	 */
	private var lastRootMotionDeltaWorld: Vec3 = Vec3.ZERO

	/**
	 * Guards the pending translation, its overwrite bookkeeping, the producer-frame count and the
	 * mesh-recovery forward-push fields. Enqueue, consume and clear therefore see a consistent set
	 * of values and cannot interleave.
	 */
	private val pendingRootMotionTranslationLock = Any()

    /**
     * Sum of queued translations not yet consumed; in this class it is written only while
     * pendingRootMotionTranslationLock is held.
     */
    @Volatile
    private var pendingRootMotionTranslationWorld: Vec3 = Vec3.ZERO

	/**
	 * Frame index of the last enqueue that asked to overwrite duplicates; Long.MIN_VALUE means
	 * none since the last consume or clear.
	 */
	private var pendingRootMotionOverwriteFrameIndex: Long = Long.MIN_VALUE

	/**
	 * Delta that frame contributed; it is subtracted again if the same frame enqueues once more,
	 * so the frame counts only once.
	 */
	private var pendingRootMotionOverwriteDeltaWorld: Vec3 = Vec3.ZERO

	/**
	 * Graph runs counted by recordRootMotionProducerFrame since the last consume, capped at 60;
	 * consume and clear reset it to zero.
	 */
	private var pendingRootMotionProducerFrames: Int = 0

	// Forward push queued after mesh-offset recovery.
	private var pendingMeshRecoveryForwardPushWorld: Vec3 = Vec3.ZERO

	/**
	 * Ticks over which the pending forward push is still spread; 0 once the push has been fully
	 * released.
	 */
	private var pendingMeshRecoveryForwardPushTicksRemaining: Int = 0

	// Cumulative accounting for queued/consumed forward push on recovery.
	private var meshRecoveryForwardPushQueuedTotalWorld: Vec3 = Vec3.ZERO

	/**
	 * Running debug sums of queued and consumed push. Both restart at zero when a push is queued
	 * after the previous one has been fully released, so they describe one recovery at a time.
	 */
	private var meshRecoveryForwardPushConsumedTotalWorld: Vec3 = Vec3.ZERO

	// Throttle rootMotion diagnostics by game time.
	private var lastRootMotionYLogGameTime: Long = -1L	// 仅用于控制日志频率

	/**
	 * Last logged config-change signature; an identical change is not logged twice in a row.
	 */
	private var lastRootMotionConfigTraceSignature: String = ""

	// Last root-motion source and its owner.
	private var lastRootMotionSource: Any? = null

	/**
	 * Instance whose root motion was processed last; resolveRootMotionBoneNameForCurrentOwner
	 * checks its clip for root-motion tracks.
	 */
	private var lastRootMotionOwner: AnimationPlaybackInstance? = null

	// Root-motion sources.
	@JvmField val rootMotionSources: RootMotionSourceGroup = RootMotionSourceGroup()
	fun getRootMotionSources(): RootMotionSourceGroup = rootMotionSources

	// anim 根运动源
	private var animRootMotionSource: RootMotionAnimationSource? = null

	// sweep 默认开
	@Volatile
	var rootMotionSweepEnabled: Boolean = true



    /** 开启后记录每帧 IK 取样完成信息并输出调试日志（默认不输出）。 */
    var enableIkSnapshot: Boolean = false

	// Physics substep index/count, for diagnostics only.
	@JvmField @Volatile var physicsSubstepIndexForDiagnostics: Int = 0
	fun getPhysicsSubstepIndexForDiagnostics(): Int = physicsSubstepIndexForDiagnostics

	@JvmField @Volatile var physicsSubstepCountForDiagnostics: Int = 1
	fun getPhysicsSubstepCountForDiagnostics(): Int = physicsSubstepCountForDiagnostics

	/**
	 * Ground-ray results for IK. It is null when sampling is off, the host is not a PhysicsHost
	 * entity with a model, no foot produced a sample, or a teleport or batch prepare cleared it.
	 */
	@Volatile
	@JvmField var ikEnvironmentSnapshot: IkEnvironmentSnapshot? = null
	fun getIkEnvironmentSnapshot(): IkEnvironmentSnapshot? = ikEnvironmentSnapshot

	// 腿部骨骼名配置
	@JvmField var leftFootBoneNameForIk: String = "leftFoot"
	/**
	 * Default-group foot bone names (this one and the right one below). They are used when foot IK
	 * bones are off, and also when foot IK bones are on but no bone matched the default group on
	 * that side.
	 */
	fun getLeftFootBoneNameForIk(): String = leftFootBoneNameForIk

	@JvmField var rightFootBoneNameForIk: String = "rightFoot"
	fun getRightFootBoneNameForIk(): String = rightFootBoneNameForIk

	// External mesh-origin vertical compensation.
	// 网格平移偏移
	@Volatile
	@JvmField var meshTranslationOffset: Vec3 = Vec3.ZERO
	fun getMeshTranslationOffset(): Vec3 = meshTranslationOffset

	/**
	 * While true, advanceMeshCompensation moves the offset toward meshCompensationTargetOffsetY.
	 * When it turns false, the next advance starts a timed restore round from the offset reached.
	 */
	@Volatile
	var meshCompensationActive = false

    /** 回落阶段保持 pivot 压制的剩余 tick。 */
    @Volatile
    var meshCompensationHoldTicks = 0

    /**
     * Per-second rate for the linear restore when no timed restore round is running; a non-finite
     * or negative rate means the offset does not move.
     */
    @Volatile
    private var meshCompensationRestoreSpeed: Double = 0.0

    /** 当前激活补偿使用的上限偏移（便于查询与调试）。 */
    @Volatile
    var meshCompensationMaxOffset = 0.0

    /**
     * Per-second follow rate, multiplied by the step to form a lerp factor clamped to [0, 1];
     * meshCompensationFollowSpeedOverride takes precedence while it is set.
     */
    @Volatile
    private var meshCompensationFollowSpeed: Double = 0.0

    /**
     * Replaces meshCompensationFollowSpeed while non-null; disableParallelGraph,
     * resetMeshCompensation and teleport reset it to null.
     */
    @Volatile
    var meshCompensationFollowSpeedOverride: Double? = null

    /**
     * Frequency handed to MeshCompensationSpring.step in SPRING_TO_ZERO mode.
     */
    @Volatile
    private var meshCompensationSpringFreqHz: Double = 0.0

	/**
	 * Damping handed with the frequency to MeshCompensationSpring.step.
	 */
	@Volatile
	private var meshCompensationSpringDamping: Double = 1.0

	// --- Spring dynamics state ---

    /** 当前补偿目标偏移（已裁剪后的目标高度）。 */
    @Volatile
    @JvmField var meshCompensationTargetOffsetY = 0.0
    fun getMeshCompensationTargetOffsetY(): Double = meshCompensationTargetOffsetY

    /**
     * Every write passes through this setter, so meshTranslationOffset mirrors the value as (0, y,
     * 0), or as zero below 1e-6. Writing meshTranslationOffset directly does not update this
     * field.
     */
    @Volatile internal var meshCompensationOffsetY: Double = 0.0
        set(value) {
            val sanitizedValue = if (value.isFinite()) value else 0.0  // 非有限值（NaN / 无穷）归零
            field = sanitizedValue
            syncMeshTranslationOffsetFromCompensation(sanitizedValue)
        }

	/**
	 * Only SPRING_TO_ZERO and MC_GRAVITY_FALL carry this velocity from step to step; every other
	 * path in advanceMeshCompensation sets it to zero.
	 */
	var meshCompensationOffsetVelY: Double = 0.0

	// --- Restore lifecycle ---
	private var meshCompensationActiveElapsedSec: Double = 0.0

	/**
	 * Edge detector for the active flag. A false-to-true change resets the active and restore
	 * timers, and a true-to-false change starts a timed restore round.
	 */
	private var meshCompensationWasActiveLastTick = false

    /** 当前回正轮次总时长（秒）。 */
    internal var meshCompensationRestoreDurationSec = 0.0

    /** 当前回正轮次已推进时长（秒）。 */
    internal var meshCompensationRestoreElapsedSec = 0.0

    /** 当前回正轮次起点偏移（用于时间油门回放）。 */
    internal var meshCompensationRestoreStartOffsetY = 0.0

    /**
     * When true, shouldPauseMeshCompensationRestoreForInputWait answers true without asking the
     * graph, which freezes the restore at the current offset.
     */
    @Volatile
    internal var meshCompensationAuthoritativeLock: Boolean = false

	// Restore mode selection.
	@Volatile
	var meshCompensationRestoreMode: MeshCompensationRestoreMode = MeshCompensationRestoreMode.LINEAR_TO_ZERO

	/**
	 * Copy of the restore mode kept beside it; both are reset to LINEAR_TO_ZERO together.
	 */
	var meshCompensationLastRestoreMode: MeshCompensationRestoreMode = meshCompensationRestoreMode

    /** 上一 tick 的网格位移偏移快照（用于渲染插值）。 */
    @Volatile
    private var meshTranslationOffsetPrev: Vec3 = Vec3.ZERO

    /** 当前渲染使用的网格位移偏移快照（tick 快照，不直接随连续 offset 写入）。 */
    @Volatile
    private var meshTranslationOffsetRenderCurrent: Vec3 = Vec3.ZERO

	/**
	 * Game tick of the last offset snapshot. Long.MIN_VALUE means no snapshot yet, so the next
	 * capture seeds both snapshots with the live offset.
	 */
	@Volatile
	private var meshTranslationOffsetPrevGameTick: Long = Long.MIN_VALUE

    // ========== 可视位置插值状态 ==========
    // 记录 mesh 的可视世界位置（prev / current），供渲染时插值。
    @Volatile
    private var visibleMeshWorldPositionPrev: Vec3 = Vec3.ZERO

    /** 当前渲染使用的网格世界坐标快照（tick 快照，不直接随连续位置写入）。 */
    @Volatile
    private var visibleMeshWorldPositionRenderCurrent: Vec3 = Vec3.ZERO

    /** 网格世界坐标快照最近一次刷新 tick。 */
    @Volatile
    private var visibleMeshWorldPositionPrevGameTick = Long.MIN_VALUE

    /**
     * 最近一次“当前链路可参与跟随”时间戳（游戏 tick）。
     *
     * @apiNote
     * - 用于覆盖 detached -> attached 过渡瞬间（整根控制条暂时消失但回正插值仍未结束）；
     * - 该窗口必须很短（见 [VISIBLE_MESH_FOLLOW_ACTIVE_TIMEOUT_TICKS]），避免非活跃状态长期卡住玩家。
     */
    @Volatile
    private var visibleMeshWorldPositionLastActiveGameTick = Long.MIN_VALUE

	// 每帧只打一次物理日志
	@Volatile
	private var lastMeshCompPhysLogFrame: Long = Long.MIN_VALUE

	// mesh comp smoothing 每个游戏刻只推进一次
	@Volatile
	private var lastMeshCompRenderRefreshTick: Long = Long.MIN_VALUE

    /**
     * Ticks of the last render-interpolation log lines (this one and the next), so each of those
     * logs writes at most one line per game tick.
     */
    @Volatile
    private var lastMeshCompRenderInterpTick: Long = Long.MIN_VALUE

	@Volatile
	private var lastVisibleMeshWorldRenderInterpTick: Long = Long.MIN_VALUE

	// IK sampling source (grouped by tick).
	var ikSamplingSourceThisTick: IkSamplingSource = IkSamplingSource.NONE

    /** 上一个 physTick 的 IK 采样语义。 */
    private var ikSamplingSourceLastTick: IkSamplingSource = IkSamplingSource.NONE

    /**
     * Incremented once per executed physTick or batch prepare. Log throttles and IK snapshots use
     * it as the frame number.
     */
    @JvmField var ikSamplingDebugFrameIndex: Long = 0L

	/**
	 * Counts the steps in which legacy sampling ran, at most once per step.
	 */
	private var ikSamplingDebugLegacyCalls: Long = 0L

	/**
	 * Counts the steps in which the graph rig pass reported IK sampling, at most once per step.
	 */
	private var ikSamplingDebugGraphRigPassTicks: Long = 0L

	/**
	 * Counts the steps that skipped legacy sampling because the rig pass had already sampled.
	 */
	private var ikSamplingDebugLegacySkippedByGraphRigPass: Long = 0L

	/**
	 * Game time of the last physTick or batch prepare; null before the first one, and also after a
	 * physTick whose host is not an entity.
	 */
	@JvmField var ikSamplingDebugLastGameTime: Long? = null

	// IK lock signals.
	// Snapshot is published to other threads.
	@Volatile
	var ikLockSignalsSnapshot: Map<String, Float> = emptyMap()

    /**
     * Per-bone maximum lock amount gathered during the step and published by
     * freezeIkLockSignalsSnapshotThisTick.
     */
    private val ikLockSignalsMutable: MutableMap<String, Float> = HashMap()

	/**
	 * Set once the snapshot is published, so later signals in the same step are ignored.
	 */
	private var ikLockSignalsFrozenThisTick: Boolean = false

    /**
     * 是否使用模型中的脚部 IK 目标骨骼。
     */
    var useFootIkBones: Boolean = false

    /**
     * 左右脚 IK 目标骨骼名前缀。
     */
    var ikFootTargetPrefixLeft: String = "ik_target_left_"

	/**
	 * Right-side counterpart of ikFootTargetPrefixLeft for extractIkGroup; it is private, so
	 * nothing outside this class changes it.
	 */
	private var ikFootTargetPrefixRight: String = "ik_foot_right"

    /** 脚部地面探测向上/向下范围。 */
    var ikTraceUp: Float = 0.5f

	/**
	 * Reach of each foot ray below the foot pivot in world units; ikTraceUp is the start height
	 * above the pivot.
	 */
	var ikTraceDown: Float = 1.5f

    /**
     * Trace values saved before a debug override; restored by [clearIkTraceDebugOverride].
     */
    @Volatile private var ikTraceDebugOriginal: Pair<Float, Float>? = null

	/**
	 * Steepest walkable slope: a hit normal whose y is below cos(45°) ≈ 0.707 is reported as not
	 * grounded.
	 */
	private var ikWalkableAngleDeg: Float = 45.0f

	/**
	 * Foot thickness used to lift the solved foot on a slope by h / normal.y − h.
	 */
	private var ikFootHeight: Float = 0.1f

	// IK snapshot reuse cache
	private var lastIkSnapshot: IkEnvironmentSnapshot? = null

	/**
	 * Squared distance, so the default feet may move up to 0.001 units before a fresh ray sample
	 * is taken.
	 */
	private val ikReusePivotThresholdSq = 1e-6

	/**
	 * Ray budget per sample. The default pair is sampled first, so when both default feet are
	 * found at most two rays remain for the other groups.
	 */
	private val ikMaxRays = 4

	// Teleport/Dimension/Big-jump detection
	private var lastTeleportPos: Vec3? = null

    /**
     * 上一次记录位置所在维度的 key。
     *
     * 维度发生变化时，无论位置距离多少都视为一次传送。
     */
    private var lastTeleportLevelKey: ResourceKey<net.minecraft.world.level.Level>? = null

    /** 传送检测标记：onTeleport() 里置 true */
    private var pendingTeleportCheck: Boolean = false

	/**
	 * A horizontal move above 2 units between checks (squared 4.0) counts as a teleport.
	 */
	private val teleportHorizontalThresholdSq: Double = 4.0	// (2 blocks)^2

	/**
	 * A vertical move above 1.25 units between checks counts as a teleport.
	 */
	private val teleportVerticalThreshold = 1.25

	// --- IK debug overrides ---

    /** Interactive IK debug overrides: nodeId -> custom target position (component space). Null when no override active. */
    private val ikDebugOverrides: ConcurrentHashMap<String, Vec3> = ConcurrentHashMap()

    /** Interactive IK pole-target overrides: nodeId -> custom pole position (component space). Null when no override active. */
    private val ikPoleTargetOverrides: ConcurrentHashMap<String, Vec3> = ConcurrentHashMap()

	// --- Sync Group ---
	/**
	 * 同步组开关
	 */
	private var enableSyncGroup: Boolean = true

	/**
	 * Set by onTeleport; the next runSyncGroups clears all group state instead of solving, then
	 * resets this flag.
	 */
	private var skipNextSyncGroup: Boolean = false

    /** 各同步组的运行时状态（按组名索引）。 */
    private val syncGroupStates = mutableMapOf<String, SyncGroupRuntimeState>()


    /**
     * Last logged signature per trace key (this map and the three below); a trace line is written
     * only when the signature for its key changes.
     */
    private val lastSyncGroupRetimingTrace = LinkedHashMap<String, String>()

    private val lastSyncGroupFinalTrace = LinkedHashMap<String, String>()

    private val lastSyncGroupMemberTrace: LinkedHashMap<String, String> = LinkedHashMap()

    private val lastSyncGroupBindingTrace = LinkedHashMap<String, String>()

	/**
	 * Per player, group and animation: the last time seen and how many calls in a row it stayed
	 * unchanged.
	 */
	private val syncGroupTimeHoldTrace = linkedMapOf<String, SyncGroupTimeHoldState>()

    /**
     * Compares by reference, so two distinct instances are both kept even when they are equal by
     * equals.
     */
    private val externalSyncGroupInstances: MutableSet<AnimationPlaybackInstance> =
        Collections.newSetFromMap(IdentityHashMap())

	// --- Animation notify / events ---
	private val deferredGraphNotifyTicks = mutableListOf<() -> Unit>()


    private val animNotifyLogger: Logger = LoggerFactory.getLogger("${DbeCore.MOD_ID}/AnimNotifyDebug")

	/**
	 * AnimationNotifyQueue 诊断日志开关（默认关闭）。
	 * 启用：JVM 参数 -Ddbe.animNotify.queueTrace=true
	 */
	private val traceAnimationNotifyQueue: Boolean = java.lang.Boolean.getBoolean("dbe.animNotify.queueTrace")

	/**
	 * Notify events collected during an update frame and drained by postUpdateAnimationNotifies.
	 */
	private val animNotifyQueue = AnimationNotifyQueue()

    /**
     * Server-side notify runtime: publish hands it player snapshots, and update returns the
     * emissions for one game tick.
     */
    private val serverNotifyRuntime = AnimationNotifyPlayerRuntime()

    /**
     * Game tick whose notifies the two collections below hold; a call for a different tick clears
     * them first.
     */
    private var notifyFrameTick = Long.MIN_VALUE

    private val frameTriggeredNotifyNames = LinkedHashSet<String>()

    /**
     * Payloads per notify name for the current tick, in trigger order.
     */
    private val frameTriggeredNotifyPayloads = LinkedHashMap<String, MutableList<Map<String, Any?>>>()

    /**
     * Payload of each notify that has seen BEGIN or TICK but not yet END.
     */
    private val activeNotifyPayloads = LinkedHashMap<String, Map<String, Any?>>()

	/**
	 * 同步组权重阈值
	 */
	private val syncGroupWeightThreshold: Float = 0.001f

	// --- Other Stuff ---
	/**
	 * 标记是否需要传送重置
	 */
	private var pendingTeleportReset: Boolean = false

    /**
     * 动画播放总速度指定的变化时间<br>
     * 从0开始逐渐变化至指定值
     */
    var speedChangeTime: Int = 0
        private set

    /**
     * Speed factor passed to slot instances each logic tick. physTick and batch commit reset it to
     * 1 once speedChangeTime has counted down to zero.
     */
    var overallSpeed = 1.0f

    // ==================== Timing State ====================

    /** Previous animation physics tick count. */
    private var lastAnimationPhysicsTickCount: Int? = null

	// Player graph throttle: last game tick the player graph executed.
	private var lastPlayerGraphExecutionGameTick: Long = Long.MIN_VALUE

	// NPC graph cadence state.
	private var lastNpcGraphCadenceExecutionGameTick: Long = Long.MIN_VALUE

	/**
	 * Cadence used by the previous physTick; resolveNpcGraphCatchUpCadenceTicks compares it with
	 * the new one.
	 */
	private var lastNpcGraphCadenceTicks: Int = 1

	/**
	 * 主线程写入的 NPC graph cadence tick 数。
	 */
	@Volatile
	private var mainThreadNpcGraphCadenceTicks: Int = 1

	/**
	 * Game tick of the last coalescing log line.
	 */
	private var lastPlayerGraphSkipLogGameTick: Long = Long.MIN_VALUE

	/**
	 * 动画时间轴 cadence 补偿。
	 */
	private val animationTimelineCadence = AnimationPlaybackTimelineCadenceCompensator()


    /**
     * Both enableParallelGraph and disableParallelGraph set PARALLEL_GRAPH;
     * crossEntityPhysicsBatchAdmissionReason rejects any other value.
     */
    var mode: AnimationPlaybackMode = AnimationPlaybackMode.PARALLEL_GRAPH

    /**
     * Null until enableParallelGraph. Most delegates below fall back to a neutral answer (false,
     * "none" or null) while it is null.
     */
    var graphAnimationController: GraphAnimationController? = null

    // ---- 根运动 ----

    // Graph parameters set before a graph controller exists; applied in enableParallelGraph.
    private val deferredGraphParameters: LinkedHashMap<String, Any> = LinkedHashMap()

    /**
     * 消费本 Minecraft tick 累积的根运动增量（世界空间），并重置。
     *
     * @param mcTps 当前 Minecraft 游戏 TPS（默认 20）。增量按 60 / mcTps 缩放。
     */
    @JvmOverloads
    fun getRootMotionDeltaForMinecraftTick(mcTps: Double = 20.0): Vec3 {
        // Read and zeroed in one step, so a second call in the same tick returns zero.
        val d = lastRootMotionDeltaWorld
        lastRootMotionDeltaWorld = Vec3.ZERO
        // Deltas shorter than 1e-4 units are dropped.
        if (d.lengthSqr() < 1e-4 * 1e-4) {
            return Vec3.ZERO
        }

        // The stored delta covers one 60 Hz step; the factor 60 / mcTps scales it to a game tick.
        // At 20 TPS the factor is 3, so 0.01 becomes 0.03.
        val factor = 60 / mcTps
        return Vec3(d.x * factor, d.y * factor, d.z * factor)
    }

    /**
     * Adds a world delta to the buffer. With overwriteDuplicateFrame and a real frame index, a
     * repeated enqueue for the same frame replaces that frame's earlier contribution instead of
     * adding to it.
     */
    internal fun enqueueRootMotionTranslation(
        deltaWorld: Vec3,
        overwriteDuplicateFrame: Boolean = false,
        frameIndex: Long = Long.MIN_VALUE,
    ) {
        // Negligible deltas (length ≤ 1e-6) are ignored and leave the overwrite bookkeeping
        // untouched.
        if (deltaWorld.lengthSqr() <= 1.0e-12) {
            return
        }
        synchronized(pendingRootMotionTranslationLock) {
            // Plain accumulation when no overwrite is requested or the frame is unknown.
            if (!overwriteDuplicateFrame || frameIndex == Long.MIN_VALUE) {
                pendingRootMotionTranslationWorld = pendingRootMotionTranslationWorld.add(deltaWorld)
                return
            }
            // Example: frame 7 adds (0.1, 0, 0); frame 7 again with (0.15, 0, 0) leaves 0.1 − 0.1
            // + 0.15 = 0.15; frame 8 with (0.2, 0, 0) then gives 0.35. Only the most recent
            // overwrite frame can be replaced.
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

    /**
     * Returns the translation alone, without the diagnostic fields.
     */
    internal fun consumeRootMotionTranslation(): Vec3 {
        return consumeRootMotionTranslationWithDiagnostics().deltaWorld
    }

    /**
     * Takes and resets the pending translation, the overwrite bookkeeping and the producer count
     * together under one lock, so an enqueue cannot land between the read and the reset.
     * unscaledDeltaWorld always equals deltaWorld and cadenceScale is always 1.0 here.
     */
    internal fun consumeRootMotionTranslationWithDiagnostics(): RootMotionTranslationConsume {
        synchronized(pendingRootMotionTranslationLock) {
            val consumed = pendingRootMotionTranslationWorld
            val producerFrames = pendingRootMotionProducerFrames
            val overwriteFrameIndex = pendingRootMotionOverwriteFrameIndex
            val overwriteDeltaWorld = pendingRootMotionOverwriteDeltaWorld
            pendingRootMotionTranslationWorld = Vec3.ZERO
            pendingRootMotionOverwriteFrameIndex = Long.MIN_VALUE
            pendingRootMotionOverwriteDeltaWorld = Vec3.ZERO
            pendingRootMotionProducerFrames = 0
            return RootMotionTranslationConsume(
                deltaWorld = consumed,
                unscaledDeltaWorld = consumed,
                producerFrames = producerFrames,
                cadenceScale = 1.0,
            )
        }
    }

    /**
     * Counts one producing graph run when the policy applies root motion; the cap of 60 keeps the
     * count bounded when nothing consumes it.
     */
    private fun recordRootMotionProducerFrame() {
        if (!rootMotionConfig.runtimePolicy.appliesRootMotion) {
            return
        }
        synchronized(pendingRootMotionTranslationLock) {
            pendingRootMotionProducerFrames =
                (pendingRootMotionProducerFrames + 1).coerceAtMost(60)
        }
    }

    /**
     * Queues extra forward motion after mesh recovery; consumeMeshRecoveryForwardPushDebugSnapshot
     * releases it step by step over the smoothing window.
     */
    internal fun enqueueMeshRecoveryForwardPushTranslation(deltaWorld: Vec3) {
        if (deltaWorld.lengthSqr() <= 1.0e-12) {
            return
        }
        synchronized(pendingRootMotionTranslationLock) {
            // A push arriving after the previous one has fully drained restarts the debug totals.
            if (pendingMeshRecoveryForwardPushWorld.lengthSqr() <= 1.0e-12 &&
                pendingMeshRecoveryForwardPushTicksRemaining <= 0
            ) {
                meshRecoveryForwardPushQueuedTotalWorld = Vec3.ZERO
                meshRecoveryForwardPushConsumedTotalWorld = Vec3.ZERO
            }
            // Added to whatever is still pending, so a push arriving mid-window is spread over the
            // ticks that remain, never fewer than six.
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

    /**
     * Releases one step of the pending push and updates the running totals, under the same lock as
     * enqueue.
     */
    internal fun consumeMeshRecoveryForwardPushDebugSnapshot(): MeshRecoveryForwardPushDebugSnapshot {
        synchronized(pendingRootMotionTranslationLock) {
            val consumed = consumeSmoothedMeshRecoveryForwardPush(
                pendingDeltaWorld = pendingMeshRecoveryForwardPushWorld,
                remainingTicks = pendingMeshRecoveryForwardPushTicksRemaining,
            )
            pendingMeshRecoveryForwardPushWorld = consumed.remainingDeltaWorld
            pendingMeshRecoveryForwardPushTicksRemaining = consumed.remainingTicks
            meshRecoveryForwardPushConsumedTotalWorld =
                meshRecoveryForwardPushConsumedTotalWorld.add(consumed.consumedDeltaWorld)
            return MeshRecoveryForwardPushDebugSnapshot(
                consumedDeltaWorld = consumed.consumedDeltaWorld,
                remainingDeltaWorld = consumed.remainingDeltaWorld,
                remainingTicks = consumed.remainingTicks,
                queuedTotalWorld = meshRecoveryForwardPushQueuedTotalWorld,
                consumedTotalWorld = meshRecoveryForwardPushConsumedTotalWorld,
            )
        }
    }

    /**
     * Returns what was buffered, then drops every pending root-motion and forward-push value,
     * including the last server frame delta, so no old motion is applied afterwards.
     */
    internal fun clearBufferedRootMotionTranslation(): BufferedRootMotionDebugSnapshot {
        synchronized(pendingRootMotionTranslationLock) {
            val snapshot = BufferedRootMotionDebugSnapshot(
                pendingDeltaWorld = pendingRootMotionTranslationWorld,
                lastFrameDeltaWorld = lastRootMotionDeltaWorld,
                meshRecoveryForwardPushPendingDeltaWorld = pendingMeshRecoveryForwardPushWorld,
                meshRecoveryForwardPushQueuedTotalWorld = meshRecoveryForwardPushQueuedTotalWorld,
                meshRecoveryForwardPushConsumedTotalWorld = meshRecoveryForwardPushConsumedTotalWorld,
            )
            pendingRootMotionTranslationWorld = Vec3.ZERO
            pendingRootMotionOverwriteFrameIndex = Long.MIN_VALUE
            pendingRootMotionOverwriteDeltaWorld = Vec3.ZERO
            pendingRootMotionProducerFrames = 0
            pendingMeshRecoveryForwardPushWorld = Vec3.ZERO
            pendingMeshRecoveryForwardPushTicksRemaining = 0
            meshRecoveryForwardPushQueuedTotalWorld = Vec3.ZERO
            meshRecoveryForwardPushConsumedTotalWorld = Vec3.ZERO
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

    /**
     * Like the neighbouring delegates, this answers false (or "none" or null) when no graph
     * controller is set.
     */
    fun shouldOverrideBufferedRootMotionVertical(): Boolean =
        graphAnimationController?.shouldOverridePredictIkTakeoverVerticalMotion() ?: false

    fun shouldUseCustomRootMotionSweep(): Boolean =
        graphAnimationController?.shouldUsePredictIkTakeoverCustomSweep() ?: false

    fun shouldFreezeHorizontalMotionForMeshRecoveryWait(): Boolean =
        graphAnimationController?.shouldFreezeHorizontalMotionForMeshRecoveryWait() ?: false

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

    fun meshRecoveryVerticalFreezeAnchorY(): Double? =
        graphAnimationController?.meshRecoveryVerticalFreezeAnchorY()

    fun shouldPauseLocomotionForMeshRecoveryWait(): Boolean =
        graphAnimationController?.shouldPauseLocomotionForMeshRecoveryWait() ?: false

    /**
     * The authoritative lock alone is enough to pause the restore; the graph is only asked when
     * the lock is off.
     */
    fun shouldPauseMeshCompensationRestoreForInputWait(): Boolean =
        meshCompensationAuthoritativeLock || graphAnimationController?.shouldPauseMeshCompensationRestoreForInputWait() ?: false

    /**
     * Seeds the offset snapshots and the visible-position snapshots the first time they are
     * needed. Each pair is seeded independently, and the visible pair only when the host is an
     * Entity.
     */
    internal fun preEntityTickForRenderInterpolation(nowGameTime: Long) {
        if (meshTranslationOffsetPrevGameTick == Long.MIN_VALUE) {
            meshTranslationOffsetPrev = meshTranslationOffset
            meshTranslationOffsetRenderCurrent = meshTranslationOffset
            meshTranslationOffsetPrevGameTick = nowGameTime
        }
        if (visibleMeshWorldPositionPrevGameTick == Long.MIN_VALUE) {
            val visiblePosition = resolveLiveVisibleMeshWorldPosition() ?: return
            visibleMeshWorldPositionPrev = visiblePosition
            visibleMeshWorldPositionRenderCurrent = visiblePosition
            visibleMeshWorldPositionPrevGameTick = nowGameTime
        }
    }

    /**
     * Called from tick() once per game tick; takes both render snapshots for the same game time.
     */
    internal fun commitMeshTranslationOffsetForRenderInterpolation(nowGameTime: Long) {
        captureMeshTranslationRenderSnapshot(nowGameTime)
        captureVisibleMeshWorldPositionRenderSnapshot(nowGameTime)
    }

    internal fun meshTranslationOffsetRenderPrevForDebug(): Vec3 = meshTranslationOffsetPrev

    internal fun meshTranslationOffsetRenderCurrentForDebug(): Vec3 = meshTranslationOffsetRenderCurrent

    /**
     * On the client it lerps from the previous-tick snapshot to the current-tick snapshot.
     * Elsewhere both snapshots are set to the live offset, so the live value comes back. Example:
     * prev y -0.2, current y -0.1 and partial 0.5 give -0.15.
     */
    public fun getMeshTranslationOffsetInterpolated(partialTicks: Float): Vec3 {
        val level = animatable.animLevel
        if (level != null && level.isClientSide) {
            preEntityTickForRenderInterpolation(level.gameTime)
        } else {
            meshTranslationOffsetPrev = meshTranslationOffset
            meshTranslationOffsetRenderCurrent = meshTranslationOffset
        }
        // Partial ticks outside [0, 1] are clamped.
        val t = partialTicks.coerceIn(0f, 1f).toDouble()
        val prev = meshTranslationOffsetPrev
        val cur = meshTranslationOffsetRenderCurrent
        val lx = Mth.lerp(t, prev.x, cur.x)
        val ly = Mth.lerp(t, prev.y, cur.y)
        val lz = Mth.lerp(t, prev.z, cur.z)
        if (level != null && level.isClientSide) {
            maybeLogMeshCompRenderInterpolation(level.gameTime, t, prev, cur, ly)
        }
        // A result within 1e-6 of zero is returned as Vec3.ZERO.
        return if (lx * lx + ly * ly + lz * lz <= 1e-12) Vec3.ZERO else Vec3(lx, ly, lz)
    }

    /**
     * On the server or without a level it returns base plus live offset. On the client it lerps
     * the captured world positions and ignores fallbackBasePosition. When no snapshot exists or
     * sampling is not needed, it adds the interpolated offset to the base instead.
     */
    public fun getVisibleMeshWorldPositionInterpolated(
        partialTicks: Float,
        fallbackBasePosition: Vec3,
    ): Vec3 {
        val level = animatable.animLevel
        if (level == null || !level.isClientSide) {
            return fallbackBasePosition.add(meshTranslationOffset)
        }
        preEntityTickForRenderInterpolation(level.gameTime)
        if (
            visibleMeshWorldPositionPrevGameTick == Long.MIN_VALUE ||
            !shouldUseVisibleMeshWorldPositionSample(level.gameTime)
        ) {
            val offset = getMeshTranslationOffsetInterpolated(partialTicks)
            return if (offset.lengthSqr() > 1e-12) fallbackBasePosition.add(offset) else fallbackBasePosition
        }

        val t = partialTicks.coerceIn(0f, 1f).toDouble()
        val prev = visibleMeshWorldPositionPrev
        val cur = visibleMeshWorldPositionRenderCurrent
        val result = Vec3(
            Mth.lerp(t, prev.x, cur.x),
            Mth.lerp(t, prev.y, cur.y),
            Mth.lerp(t, prev.z, cur.z)
        )
        maybeLogVisibleMeshWorldPositionInterpolation(
            nowGameTime = level.gameTime,
            partialTicks = t,
            fallbackBasePosition = fallbackBasePosition,
            prev = prev,
            cur = cur,
            interpolated = result
        )
        return result
    }

    /**
     * Renamed on the JVM because the public var already generates getIkSamplingSourceThisTick.
     */
    @JvmName("readIkSamplingSourceThisTick")
    public fun getIkSamplingSourceThisTick(): IkSamplingSource = ikSamplingSourceThisTick

    public fun getIkSamplingSourceLastTick(): IkSamplingSource = ikSamplingSourceLastTick

    fun getIkSamplingDebugFrameIndex(): Long = ikSamplingDebugFrameIndex

    fun getIkSamplingDebugLegacyCalls(): Long = ikSamplingDebugLegacyCalls

    fun getIkSamplingDebugGraphRigPassTicks(): Long = ikSamplingDebugGraphRigPassTicks

    fun getIkSamplingDebugLegacySkippedByGraphRigPass(): Long = ikSamplingDebugLegacySkippedByGraphRigPass

    fun getIkSamplingDebugLastGameTime(): Long? = ikSamplingDebugLastGameTime

    /**
     * Counts each step once; further calls in the same step change nothing.
     */
    internal fun markIkSamplingFromGraphRigPassThisTick() {
        if (ikSamplingSourceThisTick == IkSamplingSource.GRAPH_RIGPASS) return
        ikSamplingSourceThisTick = IkSamplingSource.GRAPH_RIGPASS
        ikSamplingDebugGraphRigPassTicks++
    }

    /**
     * Never replaces GRAPH_RIGPASS, and counts each step at most once.
     */
    private fun markIkSamplingFromLegacyThisTick() {
        if (ikSamplingSourceThisTick == IkSamplingSource.GRAPH_RIGPASS) return
        if (ikSamplingSourceThisTick == IkSamplingSource.LEGACY) return
        ikSamplingSourceThisTick = IkSamplingSource.LEGACY
        ikSamplingDebugLegacyCalls++
    }

    /**
     * Renamed on the JVM for the same reason: the public var already has a
     * getIkLockSignalsSnapshot getter.
     */
    @JvmName("readIkLockSignalsSnapshot")
    fun getIkLockSignalsSnapshot(): Map<String, Float> = ikLockSignalsSnapshot

    /**
     * Called at the start of each physTick or batch prepare, before the graph records signals.
     */
    internal fun beginIkLockSignalsThisTick() {
        ikLockSignalsMutable.clear()
        ikLockSignalsSnapshot = emptyMap()
        ikLockSignalsFrozenThisTick = false
    }

    /**
     * Keeps the largest clamped amount per bone. Example: 0.4, then 1.3 (stored as 1.0), then 0.7
     * leaves 1.0. Signals arriving after the freeze are dropped.
     */
    internal fun recordIkLockSignal(boneName: String, amount: Float) {
        if (ikLockSignalsFrozenThisTick) return
        val a = amount.coerceIn(0f, 1f)
        val prev = ikLockSignalsMutable[boneName]
        if (prev == null || a > prev) {
            ikLockSignalsMutable[boneName] = a
        }
    }

    /**
     * Publishes a copy once per step; a second call in the same step does nothing, and the working
     * map is cleared for the next step.
     */
    internal fun freezeIkLockSignalsSnapshotThisTick() {
        if (ikLockSignalsFrozenThisTick) return
        ikLockSignalsSnapshot = if (ikLockSignalsMutable.isEmpty()) emptyMap() else HashMap(ikLockSignalsMutable)
        ikLockSignalsFrozenThisTick = true
        ikLockSignalsMutable.clear()
    }

    /**
     * The original values are saved only on the first override, so stacked overrides still restore
     * the real trace range. Negative values become 0.
     */
    fun setIkTraceDebugOverride(traceUp: Float, traceDown: Float) {
        if (ikTraceDebugOriginal == null) {
            ikTraceDebugOriginal = ikTraceUp to ikTraceDown
        }
        ikTraceUp = traceUp.coerceAtLeast(0f)
        ikTraceDown = traceDown.coerceAtLeast(0f)
    }

    /**
     * Does nothing when no override is active.
     */
    fun clearIkTraceDebugOverride() {
        val original = ikTraceDebugOriginal ?: return
        ikTraceUp = original.first
        ikTraceDown = original.second
        ikTraceDebugOriginal = null
    }

    fun hasIkTraceDebugOverride(): Boolean = ikTraceDebugOriginal != null

    /** 设置 IK Debug 覆盖 target。键=node.id，值=component 坐标。 */
    fun setIKDebugOverride(nodeId: String, componentPosition: Vec3) {
        ikDebugOverrides[nodeId] = componentPosition
    }

    /** 设置 IK Debug 覆盖 pole target。键=node.id，值=component 坐标。 */
    fun setIKPoleTargetDebugOverride(nodeId: String, componentPosition: Vec3) {
        ikPoleTargetOverrides[nodeId] = componentPosition
    }

    /** 读当前覆盖（null=无覆盖）。 */
    fun getIKDebugOverride(nodeId: String): Vec3? = ikDebugOverrides[nodeId]

    /** 读 pole target 覆盖。 */
    fun getIKPoleTargetDebugOverride(nodeId: String): Vec3? = ikPoleTargetOverrides[nodeId]

    /** 清除指定 nodeId 的 Debug 覆盖（恢复自动）。 */
    fun clearIKDebugOverride(nodeId: String) {
        ikDebugOverrides.remove(nodeId)
    }

    /** 清除 pole target override。 */
    fun clearIKPoleTargetDebugOverride(nodeId: String) {
        ikPoleTargetOverrides.remove(nodeId)
    }

    /** 清除全部 target 覆盖。 */
    fun clearAllIKDebugOverrides() {
        ikDebugOverrides.clear()
    }

    /** 是否有任何活动的 target Debug 覆盖。 */
    fun hasAnyIKDebugOverride(): Boolean = ikDebugOverrides.isNotEmpty()

    companion object {
        // Process-wide cadence settings read from system properties, exposed to other code in the
        // module.
        internal fun npcGraphAdaptiveCadenceEnabled(): Boolean {
            return NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED
        }

        internal fun npcGraphMaxCadenceTicks(): Int {
            return NPC_GRAPH_CADENCE_GAME_TICKS
        }

        // Logs the cadence settings once per class load; compareAndSet lets only the first caller
        // through.
        private fun logNpcGraphCadenceConfigOnce() {
            if (!NPC_GRAPH_CADENCE_LOGGED.compareAndSet(false, true)) return
            DbeCore.LOGGER.info(
                "[NpcGraphCadence] adaptive={} maxCadenceTicks={} rootMotionPolicy=high_frequency",
                NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED,
                NPC_GRAPH_CADENCE_GAME_TICKS
            )
        }
    }

    /**
     * 输出指定采样组的相位查询诊断信息。
     *
     * @apiNote 报告可说明是组名不匹配、同步方式不匹配、权重过滤还是状态过滤导致查询失败。
     */
    internal fun describeSyncGroupPhaseQuery(groupName: String): String {
        // Group names are trimmed before matching; blank input returns a fixed report.
        val normalizedGroup = groupName.trim()
        if (normalizedGroup.isEmpty()) {
            return "queryGroup= reason=blank_group external=0"
        }

        // Only externally registered instances are examined.
        val all = buildSet {
            addAll(externalSyncGroupInstances)
        }.toList()

        // Each filter narrows the previous one, using the same criteria as a sync pass: exact
        // group name, SYNC_GROUP method, weight above the threshold, then ENTER or WORK state.
        val groupMatched = all.filter { inst -> inst.syncGroupName == normalizedGroup }
        val methodMatched = groupMatched.filter { inst ->
            inst.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP
        }
        val weightMatched = methodMatched.filter { inst -> inst.currentWeight > syncGroupWeightThreshold }
        val stateMatched = weightMatched.filter { inst ->
            inst.state == AnimationPlaybackState.ENTER ||
                inst.state == AnimationPlaybackState.WORK
        }

        // The reason names the first stage that emptied the list. Example: 3 instances, 2 in the
        // group, none using SYNC_GROUP gives no_sync_group_method. If every stage keeps members,
        // the report says phase_query_failed_after_filters.
        val reason = when {
            all.isEmpty() -> "no_external_instances"
            groupMatched.isEmpty() -> "no_group_match"
            methodMatched.isEmpty() -> "no_sync_group_method"
            weightMatched.isEmpty() -> "all_weight_below_threshold"
            stateMatched.isEmpty() -> "state_not_active"
            else -> "phase_query_failed_after_filters"
        }

        // Counts instances per group name, sorted by name, e.g. "idle:1|locomotion:2"; a null
        // group name prints as "null".
        val groupStats = all
            .groupingBy { inst -> inst.syncGroupName }
            .eachCount()
            .entries
            .sortedBy { entry -> entry.key }
            .joinToString("|") { entry -> "${entry.key}:${entry.value}" }
            .ifBlank { "none" }

        // Runtime state left by the last runSyncGroups for this group, if any.
        val state = syncGroupStates[normalizedGroup]
        val markerPosition = state?.lastMarkerPosition

        // 同组实例优先，其次按权重从高到低
        val samples = all
            .asSequence()
            .sortedWith(
                compareByDescending<AnimationPlaybackInstance> { inst ->
                    inst.syncGroupName == normalizedGroup
                }
                    .thenByDescending { inst -> inst.currentWeight }
                    .thenBy { inst -> inst.syncGroupName }
            )
            .take(8)
            .joinToString("|") { inst ->
                "method=${inst.syncMethod},group=${inst.syncGroupName},state=${inst.state},weight=${fmt(inst.currentWeight.toDouble())}"
            }
            .ifBlank { "none" }

        return "queryGroup=$normalizedGroup reason=$reason external=${all.size} " +
            "groups=$groupStats groupMatches=${groupMatched.size} methodMatches=${methodMatched.size} " +
            "weightMatches=${weightMatched.size} activeMatches=${stateMatched.size} " +
            "threshold=${fmt(syncGroupWeightThreshold.toDouble())} " +
            "runtimeLeader=${state?.lastLeader?.animIndex?.name ?: "null"} " +
            "runtimeMode=${state?.lastSyncMode?.name ?: "null"} " +
            "runtimeReason=${state?.lastReasonCode ?: "null"} " +
            "runtimeValidMarkers=${state?.lastValidMarkers?.sorted()?.joinToString("+") ?: "none"} " +
            "runtimeMarkerPrev=${markerPosition?.previousMarkerName ?: "null"} " +
            "runtimeMarkerNext=${markerPosition?.nextMarkerName ?: "null"} " +
            "runtimeMarkerValid=${markerPosition?.isValid ?: false} " +
            "samples=$samples"
    }

    /**
     * True whenever a graph instance exists; isCustomPoseActive uses the same test.
     */
    fun isPlayingAnim(): Boolean =
        graphAnimationController?.graphInstance != null

    fun isCustomPoseActive(): Boolean =
        graphAnimationController?.graphInstance != null

    /**
     * Takes the per-tick render snapshot of the mesh offset. The renderer lerps from
     * meshTranslationOffsetPrev to meshTranslationOffsetRenderCurrent, so both must only move at
     * tick boundaries.
     */
    private fun captureMeshTranslationRenderSnapshot(nowGameTime: Long, forceSameTickRefresh: Boolean = false) {
        val liveOffset = meshTranslationOffset
        // A repeated call in the same tick only refreshes the current snapshot, and skips even
        // that while the IK restriction is active unless forced; prev and the tick stamp stay as
        // they are.
        if (nowGameTime == meshTranslationOffsetPrevGameTick) {
            if (forceSameTickRefresh || !shouldFreezeMeshCompRenderRefreshWithinTick()) {
                val dx = liveOffset.x - meshTranslationOffsetRenderCurrent.x
                val dy = liveOffset.y - meshTranslationOffsetRenderCurrent.y
                val dz = liveOffset.z - meshTranslationOffsetRenderCurrent.z
                if (dx * dx + dy * dy + dz * dz > 1.0e-12) {
                    maybeLogMeshCompRenderRefresh(nowGameTime, meshTranslationOffsetRenderCurrent, liveOffset)
                    meshTranslationOffsetRenderCurrent = liveOffset
                }
            }
            // 同一 tick 重复调用：不推进 prev 快照与 tick 记录。
            return
        }

        // On the first snapshot or after a gap of more than one tick, both snapshots take the live
        // value, so nothing interpolates across the gap. Example: snapshots at tick 100 and then
        // 103 give prev = current = live.
        if (
            meshTranslationOffsetPrevGameTick == Long.MIN_VALUE ||
            nowGameTime - meshTranslationOffsetPrevGameTick > 1L
        ) {
            meshTranslationOffsetPrev = liveOffset
            meshTranslationOffsetRenderCurrent = liveOffset
        } else {
            // 在 tick 边界推进 render-current，让渲染链路只看到“整 tick 更新一次”的补偿位移。
            meshTranslationOffsetPrev = meshTranslationOffsetRenderCurrent
            meshTranslationOffsetRenderCurrent = liveOffset
        }
        meshTranslationOffsetPrevGameTick = nowGameTime
    }

    /**
     * Null when the host is not an Entity; otherwise the entity position plus the live mesh
     * offset.
     */
    private fun resolveLiveVisibleMeshWorldPosition(): Vec3? {
        val host = animatable.animatable as? Entity ?: return null
        return host.position().add(meshTranslationOffset)
    }

    /**
     * Applies the same tick and gap rules as the offset snapshot, for the world position. It also
     * stamps the last tick in which the IK restriction was active.
     */
    private fun captureVisibleMeshWorldPositionRenderSnapshot(
        nowGameTime: Long,
        forceSameTickRefresh: Boolean = false
    ) {
        val livePosition = resolveLiveVisibleMeshWorldPosition() ?: return
        if (isMeshCompensationIkRestrictionActive()) {
            visibleMeshWorldPositionLastActiveGameTick = nowGameTime
        }

        if (nowGameTime == visibleMeshWorldPositionPrevGameTick) {
            if (forceSameTickRefresh || !shouldFreezeMeshCompRenderRefreshWithinTick()) {
                // Within a tick, moves below the hold epsilon do not refresh the current snapshot.
                if (livePosition.distanceToSqr(visibleMeshWorldPositionRenderCurrent) > VISIBLE_MESH_WORLD_HOLD_EPSILON_SQR) {
                    visibleMeshWorldPositionRenderCurrent = livePosition
                }
            }
            return
        }

        if (
            visibleMeshWorldPositionPrevGameTick == Long.MIN_VALUE ||
            nowGameTime - visibleMeshWorldPositionPrevGameTick > 1L
        ) {
            visibleMeshWorldPositionPrev = livePosition
            visibleMeshWorldPositionRenderCurrent = livePosition
        } else {
            visibleMeshWorldPositionPrev = visibleMeshWorldPositionRenderCurrent
            visibleMeshWorldPositionRenderCurrent = livePosition
        }
        visibleMeshWorldPositionPrevGameTick = nowGameTime
    }

    /**
     * 判定“是否应采样 detached 下的网格世界坐标快照”。
     *
     * @apiNote
     * 该函数不直接依赖 detached 时钟，由动画 IK 限制条件、残留网格位移与最近活跃时间驱动。
     */
    private fun shouldUseVisibleMeshWorldPositionSample(nowGameTime: Long): Boolean {
        // Has a side effect: while the restriction is active it also refreshes the last-active
        // tick.
        if (isMeshCompensationIkRestrictionActive()) {
            visibleMeshWorldPositionLastActiveGameTick = nowGameTime
            return true
        }
        // A residual offset in either offset snapshot keeps world-position sampling on.
        if (meshTranslationOffsetPrev.lengthSqr() > VISIBLE_MESH_WORLD_HOLD_EPSILON_SQR) {
            return true
        }
        if (meshTranslationOffsetRenderCurrent.lengthSqr() > VISIBLE_MESH_WORLD_HOLD_EPSILON_SQR) {
            return true
        }

        val lastActive = visibleMeshWorldPositionLastActiveGameTick
        if (lastActive != Long.MIN_VALUE) {
            val gapTicks = nowGameTime - lastActive
            // Grace window of [0, 3) ticks: last active at 50 keeps sampling at 52 but not at 53,
            // and a negative gap fails.
            if (gapTicks in 0..<VISIBLE_MESH_FOLLOW_ACTIVE_TIMEOUT_TICKS) {
                return true
            }
        }
        return false
    }

    /**
     * 判定“是否处在动画 IK 限制中”。
     *
     * @apiNote
     * 该函数是 detached 纯跟随语义收口入口：任何阶段出现非稳态补偿都必须返回 `true`，
     * 不依赖 detached 时钟或是否启用相机解耦来定义 IK 行为。
     */
    internal fun isMeshCompensationIkRestrictionActive(): Boolean {
        // Any one signal is enough: active compensation, pending hold ticks, or an offset beyond
        // 1e-4 in either the compensation value or the mirrored translation.
        if (meshCompensationActive) {
            return true
        }
        if (meshCompensationHoldTicks > 0) {
            return true
        }
        if (kotlin.math.abs(meshCompensationOffsetY) > MESH_COMP_ZERO_SNAP_EPSILON) {
            return true
        }
        if (kotlin.math.abs(meshTranslationOffset.y) > MESH_COMP_ZERO_SNAP_EPSILON) {
            return true
        }
        return false
    }

    /**
     * 供渲染层判定“是否抑制主相机对网格位移 Y 的跟随”。
     *
     * @apiNote
     * 该入口只看 IK 限制状态，不看 detached/camera 开关；
     * 实际世界坐标重采样由 [shouldUseVisibleMeshWorldPositionSample] 在渲染路径统一决策。
     */
    fun shouldSuppressMeshTranslationOffsetYForDetachedCamera(): Boolean =
        isMeshCompensationIkRestrictionActive()

    /**
     * Same-tick snapshot refreshes are skipped whenever the IK restriction is active.
     */
    private fun shouldFreezeMeshCompRenderRefreshWithinTick(): Boolean =
        isMeshCompensationIkRestrictionActive()

    /**
     * 在 IK 限制阶段，允许“目标偏移比当前更深”的下潜主导目标在同 tick 追平；
     * 但回落（目标更浅）仍由常规积分推进，不会被瞬间 snap 上去。
     */
    internal fun catchUpActiveMeshCompensationDownPressToTarget() {
        // Acts only while compensation is active; a non-finite maximum or target leaves the offset
        // unchanged.
        if (!meshCompensationActive) {
            return
        }
        val maxOffset = meshCompensationMaxOffset
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(0.0) ?: return
        val targetOffset = meshCompensationTargetOffsetY
            .takeIf { it.isFinite() }
            ?.coerceIn(-maxOffset, 0.0) ?: return
        // Only snaps downward: current -0.1 with target -0.3 jumps to -0.3, but target -0.05 is
        // left to normal integration. The velocity is zeroed.
        if (targetOffset < meshCompensationOffsetY - 1e-6) {
            meshCompensationOffsetY = targetOffset
            meshCompensationOffsetVelY = 0.0
            maybeLogMeshCompPhysicsSample()
        }
    }

    /**
     * Unlike the down-press catch-up, this snaps in both directions when the gap exceeds 1e-6, and
     * a target near zero snaps to exactly 0.
     */
    internal fun syncActiveMeshCompensationCurrentToTarget() {
        if (!meshCompensationActive) {
            return
        }
        val maxOffset = meshCompensationMaxOffset.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: return
        val targetOffset = meshCompensationTargetOffsetY
            .takeIf { it.isFinite() }
            ?.coerceIn(-maxOffset, 0.0)
            ?: return
        if (kotlin.math.abs(targetOffset - meshCompensationOffsetY) <= 1e-6) {
            return
        }
        meshCompensationOffsetY = if (kotlin.math.abs(targetOffset) <= MESH_COMP_ZERO_SNAP_EPSILON) 0.0 else targetOffset
        meshCompensationOffsetVelY = 0.0
        maybeLogMeshCompPhysicsSample()
    }

    /**
     * 按实际下落距离对“回落中的补偿”进行推进。
     * - afterOffsetY 用于渲染推挤
     * - afterTargetOffsetY 才是下一 tick 的物理 hold 目标
     */
    internal fun restoreActiveMeshCompensationByActualDrop(
        actualDropY: Double
    ): MeshCompensationActualDropRestoreResult {
        // The plan is computed from sanitized values; see
        // resolveMeshCompensationActualDropRestore.
        val plan = resolveMeshCompensationActualDropRestore(
            currentOffsetY = meshCompensationOffsetY,
            targetOffsetY = meshCompensationTargetOffsetY,
            actualDropY = actualDropY,
            maxOffsetY = meshCompensationMaxOffset
        )
        // An unchanged plan leaves all state alone.
        if (!plan.changed) {
            return plan
        }
        meshCompensationOffsetY = plan.afterOffsetY
        meshCompensationTargetOffsetY = plan.afterTargetOffsetY
        meshCompensationOffsetVelY = 0.0
        // Reaching zero ends the timed restore round, so the next advance does not replay it from
        // its old start offset.
        if (plan.afterOffsetY == 0.0) {
            meshCompensationRestoreDurationSec = 0.0
            meshCompensationRestoreElapsedSec = 0.0
            meshCompensationRestoreStartOffsetY = 0.0
        }
        maybeLogMeshCompPhysicsSample()
        return plan
    }

    // Logged at most once every two frames while compensation is active or has a visible offset.
    private fun maybeLogMeshCompPhysicsSample() {
        // Logs only when info logging is on and compensation is active or some value is non-zero.
        if (!meshCompLogger.isInfoEnabled) return
        val target = meshCompensationTargetOffsetY
        val current = meshCompensationOffsetY
        val activeOrVisible =
            meshCompensationActive ||
                abs(target) > 1.0e-4 ||
                abs(current) > 1.0e-4
        if (!activeOrVisible) return
        val frameIndex = ikSamplingDebugFrameIndex
        if (lastMeshCompPhysLogFrame != Long.MIN_VALUE &&
            frameIndex - lastMeshCompPhysLogFrame < 2L
        ) return
        lastMeshCompPhysLogFrame = frameIndex
        val entity = animatable.animatable as? Entity
        val tick = entity?.level()?.gameTime ?: -1L
        meshCompLogger.info(
            "[MeshComp-Phys] tick={} frame={} active={} hold={} lock={} followOverride={} target={} current={} error={} renderPrev={} renderCur={}",
            tick,
            frameIndex,
            meshCompensationActive,
            meshCompensationHoldTicks,
            meshCompensationAuthoritativeLock,
            meshCompensationFollowSpeedOverride?.let { String.format(Locale.ROOT, "%.4f", it) } ?: "null",
            String.format(Locale.ROOT, "%.4f", target),
            String.format(Locale.ROOT, "%.4f", current),
            String.format(Locale.ROOT, "%.4f", target - current),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffsetPrev.y),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffsetRenderCurrent.y)
        )
    }

    /**
     * Logged at every stage call while the IK restriction is active, without throttling.
     */
    private fun maybeLogMeshCompPhase(stage: String) {
        if (!meshCompLogger.isInfoEnabled) return
        if (!isMeshCompensationIkRestrictionActive()) return
        val entity = animatable.animatable as? Entity
        val tick = entity?.level()?.gameTime ?: -1L
        meshCompLogger.info(
            "[MeshComp-Phase] tick={} frame={} stage={} mode={} active={} hold={} lock={} followOverride={} target={} current={} liveY={} renderPrev={} renderCur={}",
            tick,
            ikSamplingDebugFrameIndex,
            stage,
            mode,
            meshCompensationActive,
            meshCompensationHoldTicks,
            meshCompensationAuthoritativeLock,
            meshCompensationFollowSpeedOverride?.let { String.format(Locale.ROOT, "%.4f", it) } ?: "null",
            String.format(Locale.ROOT, "%.4f", meshCompensationTargetOffsetY),
            String.format(Locale.ROOT, "%.4f", meshCompensationOffsetY),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffset.y),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffsetPrev.y),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffsetRenderCurrent.y)
        )
    }

    private fun maybeLogMeshCompRenderRefresh(
        nowGameTime: Long,
        previousCurrent: Vec3,
        liveOffset: Vec3
    ) {
        // At most one line per game tick.
        if (!meshCompLogger.isInfoEnabled) return
        if (lastMeshCompRenderRefreshTick == nowGameTime) return
        lastMeshCompRenderRefreshTick = nowGameTime
        meshCompLogger.info(
            "[MeshComp-RenderRefresh] tick={} active={} target={} current={} prevRender={} liveRender={}",
            nowGameTime,
            meshCompensationActive,
            String.format(Locale.ROOT, "%.4f", meshCompensationTargetOffsetY),
            String.format(Locale.ROOT, "%.4f", meshCompensationOffsetY),
            String.format(Locale.ROOT, "%.4f", previousCurrent.y),
            String.format(Locale.ROOT, "%.4f", liveOffset.y)
        )
    }

    private fun maybeLogMeshCompRenderInterpolation(
        nowGameTime: Long,
        partialTicks: Double,
        prev: Vec3,
        cur: Vec3,
        interpolatedY: Double
    ) {
        // Logged only when compensation is active, a value exceeds 1e-4, or the two snapshots
        // differ; at most once per game tick.
        if (!meshCompLogger.isInfoEnabled) return
        val activeOrVisible =
            meshCompensationActive ||
                abs(meshCompensationTargetOffsetY) > 1.0e-4 ||
                abs(meshCompensationOffsetY) > 1.0e-4 ||
                abs(cur.y - prev.y) > 1.0e-4
        if (!activeOrVisible) return
        if (lastMeshCompRenderInterpTick == nowGameTime) return
        lastMeshCompRenderInterpTick = nowGameTime
        meshCompLogger.info(
            "[MeshComp-RenderInterp] tick={} partial={} prevY={} curY={} interpY={} active={} target={} current={}",
            nowGameTime,
            String.format(Locale.ROOT, "%.3f", partialTicks),
            String.format(Locale.ROOT, "%.4f", prev.y),
            String.format(Locale.ROOT, "%.4f", cur.y),
            String.format(Locale.ROOT, "%.4f", interpolatedY),
            meshCompensationActive,
            String.format(Locale.ROOT, "%.4f", meshCompensationTargetOffsetY),
            String.format(Locale.ROOT, "%.4f", meshCompensationOffsetY)
        )
    }

    private fun maybeLogVisibleMeshWorldPositionInterpolation(
        nowGameTime: Long,
        partialTicks: Double,
        fallbackBasePosition: Vec3,
        prev: Vec3,
        cur: Vec3,
        interpolated: Vec3
    ) {
        if (!meshCompLogger.isInfoEnabled) {
            return
        }

        // Log only while compensation is in effect or was active within the last few ticks.
        val activeOrVisible = meshCompensationActive ||
            abs(meshCompensationTargetOffsetY) > 0.0001 ||
            abs(meshCompensationOffsetY) > 0.0001 ||
            abs(cur.y - prev.y) > 0.0001 ||
            (visibleMeshWorldPositionLastActiveGameTick != Long.MIN_VALUE &&
                nowGameTime - visibleMeshWorldPositionLastActiveGameTick in 0L..2L)
        if (!activeOrVisible) {
            return
        }

        // At most one line per game tick.
        if (lastVisibleMeshWorldRenderInterpTick == nowGameTime) {
            return
        }
        lastVisibleMeshWorldRenderInterpTick = nowGameTime
        meshCompLogger.info(
            "[VisibleMesh-RenderInterp] tick={} partial={} baseY={} prevY={} curY={} interpY={} offsetPrevY={} offsetCurY={} active={} target={} current={}",
            nowGameTime,
            String.format(Locale.ROOT, "%.3f", partialTicks),
            String.format(Locale.ROOT, "%.4f", fallbackBasePosition.y),
            String.format(Locale.ROOT, "%.4f", prev.y),
            String.format(Locale.ROOT, "%.4f", cur.y),
            String.format(Locale.ROOT, "%.4f", interpolated.y),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffsetPrev.y),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffsetRenderCurrent.y),
            meshCompensationActive,
            String.format(Locale.ROOT, "%.4f", meshCompensationTargetOffsetY),
            String.format(Locale.ROOT, "%.4f", meshCompensationOffsetY)
        )
    }

    /**
     * Mirrors the compensation offset into the mesh translation offset, snapping tiny values to zero.
     */
    private fun syncMeshTranslationOffsetFromCompensation(offsetY: Double) {
        // Snaps at 1e-6 here, finer than the 1e-4 snap used for the compensation value itself.
        meshTranslationOffset = if (abs(offsetY) <= 1.0e-6) {
            Vec3.ZERO
        } else {
            Vec3(0.0, offsetY, 0.0)
        }
    }

    /**
     * One step of mesh compensation; the order of the branches matters. No range resets; active
     * follows the target; a falling edge starts a timed restore; hold ticks freeze; an input pause
     * freezes; an offset at rest stops; otherwise it moves by the chosen mode. Each freeze pins
     * the target to the current offset.
     */
    private fun advanceMeshCompensation(deltaTimeSeconds: Double) {
        // Zero, negative or non-finite steps leave all state unchanged.
        if (!deltaTimeSeconds.isFinite() || deltaTimeSeconds <= 0.0) {
            return
        }

        val dt = deltaTimeSeconds
        val maxOffset = meshCompensationMaxOffset.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        // With no usable range the velocity is dropped; offset and target are zeroed only once
        // nothing is active or held.
        if (maxOffset <= 1.0e-6) {
            meshCompensationOffsetVelY = 0.0
            if (!meshCompensationActive && meshCompensationHoldTicks <= 0) {
                meshCompensationTargetOffsetY = 0.0
                meshCompensationOffsetY = 0.0
            }
            return
        }

        if (meshCompensationActive) {
            // Rising edge: restart the active timer and forget any previous restore round.
            if (!meshCompensationWasActiveLastTick) {
                meshCompensationActiveElapsedSec = 0.0
                meshCompensationRestoreElapsedSec = 0.0
                meshCompensationRestoreStartOffsetY = 0.0
            }
            meshCompensationWasActiveLastTick = true
            meshCompensationActiveElapsedSec += dt
            val targetOffset = meshCompensationTargetOffsetY
                .takeIf { it.isFinite() }
                ?.coerceIn(-maxOffset, 0.0)
                ?: 0.0
            val followSpeed =
                meshCompensationFollowSpeedOverride ?: meshCompensationFollowSpeed
            // Factor = speed × step, clamped to [0, 1]; a non-finite speed snaps straight to the
            // target. Example: 10 per second at 1/60 s gives 0.1667, so an offset of 0 with target
            // -0.3 moves to -0.05.
            val followAlpha = (followSpeed.takeIf { it.isFinite() }?.coerceAtLeast(0.0)?.times(dt) ?: 1.0)
                .coerceIn(0.0, 1.0)
            val smoothed = Mth.lerp(followAlpha, meshCompensationOffsetY, targetOffset)
            meshCompensationOffsetY = (
                if (abs(smoothed) <= 0.0001) 0.0 else smoothed
            )
            meshCompensationOffsetVelY = 0.0
            maybeLogMeshCompPhysicsSample()
            return
        } else if (meshCompensationWasActiveLastTick) {
            // Falling edge: start a timed restore round of 0.30 s from the offset reached.
            meshCompensationWasActiveLastTick = false
            meshCompensationRestoreDurationSec = meshRecoveryForwardPushSmoothDurationSec().coerceAtLeast(0.05)
            meshCompensationRestoreElapsedSec = 0.0
            meshCompensationRestoreStartOffsetY = meshCompensationOffsetY
            meshCompensationActiveElapsedSec = 0.0
        }

        // Each hold tick counts down by one and pins the target to the current offset, so nothing
        // moves.
        if (meshCompensationHoldTicks > 0) {
            meshCompensationHoldTicks = (meshCompensationHoldTicks - 1).coerceAtLeast(0)
            meshCompensationTargetOffsetY = meshCompensationOffsetY
            meshCompensationOffsetY = meshCompensationOffsetY.coerceIn(-maxOffset, 0.0)
            meshCompensationOffsetVelY = 0.0
            maybeLogMeshCompPhysicsSample()
            return
        }

        // Paused for an input wait (lock or graph): the same freeze as a hold, without counting
        // anything down.
        if (shouldPauseMeshCompensationRestoreForInputWait()) {
            meshCompensationTargetOffsetY = meshCompensationOffsetY
            meshCompensationOffsetY = meshCompensationOffsetY.coerceIn(-maxOffset, 0.0)
            meshCompensationOffsetVelY = 0.0
            maybeLogMeshCompPhysicsSample()
            return
        }

        val currentOffset = meshCompensationOffsetY
        // Already at rest: settle at exactly zero and stop.
        if (abs(currentOffset) <= 1.0e-6 &&
            abs(meshCompensationOffsetVelY) <= 1.0e-6
        ) {
            meshCompensationOffsetY = 0.0
            meshCompensationOffsetVelY = 0.0
            return
        }

        when (meshCompensationRestoreMode) {
            MeshCompensationRestoreMode.LINEAR_TO_ZERO -> {
                // A timed round exists only between a falling edge and its completion.
                val restoreDuration = meshCompensationRestoreDurationSec
                    .takeIf { it.isFinite() && it > 1.0e-6 }
                // Steps left in the round, at least 1, passed to the foot-lock constraint; at the
                // start of a 0.30 s round with 1/60 s steps it is 18.
                val syncRestoreTicksRemaining = restoreDuration?.let { duration ->
                    ceil((duration - meshCompensationRestoreElapsedSec).coerceAtLeast(0.0) / dt)
                        .toInt()
                        .coerceAtLeast(1)
                }
                // Timed restore: lerp from the round's start offset to zero by elapsed / duration.
                // Example: start -0.3, duration 0.3 and step 1/60 give -0.2833 after one step and
                // 0 after 18.
                val restored = if (restoreDuration != null &&
                    abs(meshCompensationRestoreStartOffsetY) > 1.0e-6
                ) {
                    meshCompensationRestoreElapsedSec =
                        (meshCompensationRestoreElapsedSec + dt).coerceAtMost(restoreDuration)
                    val alpha = (meshCompensationRestoreElapsedSec / restoreDuration).coerceIn(0.0, 1.0)
                    Mth.lerp(alpha, meshCompensationRestoreStartOffsetY, 0.0)
                } else {
                    // Without a round: move toward zero at meshCompensationRestoreSpeed per
                    // second, never past 0.
                    val restorePerTick = meshCompensationRestoreSpeed
                        .takeIf { it.isFinite() }
                        ?.coerceAtLeast(0.0)
                        ?.times(dt)
                        ?: 0.0
                    if (restorePerTick <= 1.0e-9) {
                        currentOffset
                    } else {
                        (currentOffset + restorePerTick).coerceAtMost(0.0)
                    }
                }
                // The graph may hold the mesh back to keep the feet locked; without a controller
                // the restored value stands.
                val constrained =
                    graphAnimationController?.constrainMeshCompensationRestoreOffsetForFootLock(
                        currentOffset,
                        restored,
                        dt,
                        syncRestoreTicksRemaining
                    ) ?: restored
                // Values at or above -1e-4 snap to 0, which also ends the round below.
                meshCompensationOffsetY = (
                    if (constrained >= -0.0001) 0.0 else constrained
                )
                meshCompensationOffsetVelY = 0.0
                if (meshCompensationOffsetY == 0.0) {
                    meshCompensationRestoreDurationSec = 0.0
                    meshCompensationRestoreElapsedSec = 0.0
                    meshCompensationRestoreStartOffsetY = 0.0
                }
            }
            // Spring step from the current offset and velocity, bounded by the maximum; see
            // MeshCompensationSpring.
            MeshCompensationRestoreMode.SPRING_TO_ZERO -> {
                val output = MeshCompensationSpring.step(
                    currentOffset,
                    meshCompensationOffsetVelY,
                    meshCompensationSpringFreqHz,
                    meshCompensationSpringDamping,
                    dt,
                    maxOffset
                )
                val constrained =
                    graphAnimationController?.constrainMeshCompensationRestoreOffsetForFootLock(
                        currentOffset,
                        output.offsetY,
                        dt
                    ) ?: output.offsetY
                meshCompensationOffsetY = (
                    if (abs(constrained) <= 0.0001) 0.0 else constrained
                )
                // The velocity is dropped when the foot-lock constraint changed the result or when
                // it is below 1e-4.
                meshCompensationOffsetVelY = if (abs(constrained - output.offsetY) > 1.0e-9) {
                    0.0
                } else if (abs(output.velY) <= 0.0001) {
                    0.0
                } else {
                    output.velY
                }
            }
            // Accelerates toward the target offset rather than toward zero.
            MeshCompensationRestoreMode.MC_GRAVITY_FALL -> {
                val targetOffset = meshCompensationTargetOffsetY
                    .takeIf { it.isFinite() }
                    ?.coerceIn(-maxOffset, 0.0)
                    ?: 0.0
                val targetDelta = targetOffset - currentOffset
                // Already at the target and still: snap and stop.
                if (abs(targetDelta) <= 1.0e-6 &&
                    abs(meshCompensationOffsetVelY) <= 1.0e-6
                ) {
                    meshCompensationOffsetY = (
                        if (abs(targetOffset) <= 0.0001) 0.0 else targetOffset
                    )
                    meshCompensationOffsetVelY = 0.0
                    maybeLogMeshCompPhysicsSample()
                    return
                }

                // Accelerates at 9.81 units/s² toward the target. Example: current -0.3, target 0,
                // velocity 0 and step 1/60 give velocity 0.1635 and offset -0.297275.
                val acceleration = if (targetDelta < 0.0) {
                    -9.81
                } else {
                    9.81
                }
                val nextVel = meshCompensationOffsetVelY + acceleration * dt
                val rawNextOffset = currentOffset + nextVel * dt
                // Clamped so a step never passes the target.
                val nextOffset = if (targetDelta < 0.0) {
                    rawNextOffset.coerceAtLeast(targetOffset)
                } else {
                    rawNextOffset.coerceAtMost(targetOffset)
                }
                val constrained =
                    graphAnimationController?.constrainMeshCompensationRestoreOffsetForFootLock(
                        currentOffset,
                        nextOffset,
                        dt
                    ) ?: nextOffset
                // Within 1e-4 of the target counts as arrival, and the velocity stops.
                if (abs(constrained - targetOffset) <= 0.0001) {
                    meshCompensationOffsetY = (
                        if (abs(targetOffset) <= 0.0001) 0.0 else targetOffset
                    )
                    meshCompensationOffsetVelY = 0.0
                } else {
                    // Otherwise the offset stays inside [-max, 0], and the velocity survives only
                    // when the constraint did not alter the step.
                    meshCompensationOffsetY = constrained.coerceIn(-maxOffset, 0.0)
                    meshCompensationOffsetVelY = if (abs(constrained - nextOffset) > 1.0e-9) {
                        0.0
                    } else {
                        nextVel
                    }
                }
            }
        }
        maybeLogMeshCompPhysicsSample()
    }

    /**
     * Gets the current graph instance, or null when no graph controller is set.
     */
    @get:JvmName("graphInstance")
    val graphInstance: ParallelGraphInstance? get() = graphAnimationController?.graphInstance
    /**
     * Explicit method next to the renamed property getter.
     */
    fun getGraphInstance(): ParallelGraphInstance? = graphInstance

    /**
     * Applies the value now when a controller exists and returns true. Otherwise it stores the
     * value under the trimmed name, the latest value winning, and returns false. Blank names are
     * rejected.
     */
    fun setGraphParameterOrDefer(name: String, value: Any): Boolean {
        val normalizedName = name.trim()
        if (normalizedName.isEmpty()) {
            return false
        }

        val controller = graphAnimationController
        if (controller != null) {
            controller.setGraphParameter(normalizedName, value)
            return true
        }

        deferredGraphParameters[normalizedName] = value
        return false
    }

    /**
     * Switches to the parallel graph animation mode, applying any deferred graph parameters.
     */
    fun enableParallelGraph(controller: GraphAnimationController) {
        // Resets timing with a 20 game tick catch-up suppression before the new controller starts.
        resetAnimationTimingCadence(20)
        graphAnimationController = controller
        // Deferred parameters are replayed in the order they were first set, then forgotten.
        if (deferredGraphParameters.isNotEmpty()) {
            deferredGraphParameters.forEach { (name, value) ->
                controller.setGraphParameter(name, value)
            }
            deferredGraphParameters.clear()
        }
        mode = AnimationPlaybackMode.PARALLEL_GRAPH
    }

    fun disableParallelGraph() {
        // The controller is cleaned up first. The default root-motion config that follows goes
        // through configureRootMotion, which resets root-motion runtime only on a structural
        // difference.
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
        // Null makes the next delta sample report first_sample and use one step.
        lastAnimationPhysicsTickCount = null
        lastPlayerGraphExecutionGameTick = Long.MIN_VALUE
        lastNpcGraphCadenceExecutionGameTick = Long.MIN_VALUE
        lastNpcGraphCadenceTicks = 1
        mainThreadNpcGraphCadenceTicks = 1
        lastPlayerGraphSkipLogGameTick = Long.MIN_VALUE
        animationTimelineCadence.reset(suppressCatchUpGameTicks)
    }

    internal fun publishNpcGraphCadenceHint(cadenceTicks: Int) {
        // Clamped to 1..fixed cadence; physTick reads it only when adaptive cadence is enabled.
        // Example: with a fixed cadence of 3, a hint of 5 stores 3.
        mainThreadNpcGraphCadenceTicks = cadenceTicks.coerceIn(1, NPC_GRAPH_CADENCE_GAME_TICKS)
    }

    /**
     * Resets mesh compensation state and the mesh translation offsets.
     */
    fun resetMeshCompensation() {
        // Clears compensation and both render snapshot chains; the snapshot ticks go back to
        // Long.MIN_VALUE, so the next capture seeds from the live value.
        meshCompensationActive = false
        meshCompensationHoldTicks = 0
        meshCompensationAuthoritativeLock = false
        meshCompensationFollowSpeedOverride = null
        meshCompensationTargetOffsetY = 0.0
        meshCompensationOffsetY = 0.0
        meshCompensationOffsetVelY = 0.0
        meshCompensationActiveElapsedSec = 0.0
        meshCompensationWasActiveLastTick = false
        meshCompensationRestoreDurationSec = 0.0
        meshCompensationRestoreElapsedSec = 0.0
        meshCompensationRestoreStartOffsetY = 0.0
        meshCompensationRestoreMode = MeshCompensationRestoreMode.LINEAR_TO_ZERO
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

    /**
     * overallSpeed holds for the given number of physTicks or batch commits, then returns to 1.
     * Example: changeSpeed(3, 0.5f) keeps 0.5 for three steps and resets on the fourth.
     */
    fun changeSpeed(time: Int, speed: Float) {
        overallSpeed = speed
        speedChangeTime = time
    }

    internal fun crossEntityPhysicsBatchAdmissionReason(): AnimationBatchAdmissionReason {
        // Checks run in order and the first failure is reported: not an entity, a player, wrong
        // mode, no graph controller, IK sampling on.
        val entity = animatable.animatable as? Entity ?: return AnimationBatchAdmissionReason.NOT_ENTITY
        if (entity is Player) return AnimationBatchAdmissionReason.PLAYER
        if (mode != AnimationPlaybackMode.PARALLEL_GRAPH) return AnimationBatchAdmissionReason.WRONG_MODE
        val controller = graphAnimationController ?: return AnimationBatchAdmissionReason.GRAPH_CONTROLLER_MISSING
        if (enableIkSnapshot) return AnimationBatchAdmissionReason.IK_SNAPSHOT
        // Batching is considered only with a fixed cadence of one; adaptive cadence and a fixed
        // cadence above one both report ADAPTIVE_CADENCE.
        if (
            !NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED &&
            NPC_GRAPH_CADENCE_GAME_TICKS == 1
        ) {
            // With cadence one: a pending teleport reset rejects first, then the graph's own
            // serial check and query-snapshot check.
            if (pendingTeleportReset) return AnimationBatchAdmissionReason.TELEPORT_RESET
            controller.fiveStageSerialRejectionReason(allowSnapshotWorldQuery = true)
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
     * First batch stage; it repeats physTick's pre-graph work for one entity. The ticket must pass
     * through update, finish, evaluate and commit in that order, and each later stage checks that
     * the graph controller has not changed.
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
        // Capped at one physics step: if the physics level advanced three steps, the delta is
        // still 1/60 s.
        val animationDelta = resolveAnimationDeltaTimeSeconds(
            maxElapsedSteps = 1,
        )
        val deltaTimeSeconds = animationDelta.deltaTimeSeconds
        ikSamplingSourceLastTick = ikSamplingSourceThisTick
        ikSamplingSourceThisTick = IkSamplingSource.NONE
        ikSamplingDebugFrameIndex++
        ikSamplingDebugLastGameTime = gameTick
        beginIkLockSignalsThisTick()
        autoDetectTeleport()
        ikEnvironmentSnapshot = null
        lastIkSnapshot = null
        maybeLogMeshCompPhase("before_pre_graph_advance")
        // Mesh compensation advances before the graph stage is prepared, as in physTick.
        advanceMeshCompensation(deltaTimeSeconds.toDouble())
        maybeLogMeshCompPhase("after_pre_graph_advance")
        maybeLogMeshCompPhase("before_graph")
        // The graph stage is prepared with requireCapturedQuerySnapshot set.
        return CrossEntityPhysicsBatchTicket(
            graphController = controller,
            graphUpdateTicket = controller.prepareFiveStageUpdate(
                deltaTimeSeconds,
                animationDelta.timelineDeltaTimeSeconds,
                requireCapturedQuerySnapshot = true,
            ),
            startedNanos = startedNanos,
            gameTick = gameTick,
        )
    }

    /**
     * Second stage: runs the graph update for the prepared ticket.
     */
    internal fun updateCrossEntityPhysicsBatch(
        ticket: CrossEntityPhysicsBatchTicket,
    ): CrossEntityPhysicsBatchUpdatedTicket {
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

    /**
     * Third stage: finishes the update and yields the ticket that evaluation needs.
     */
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
     * Fourth stage; suspends while the graph evaluates.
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
     * Last stage; it also does the per-step bookkeeping that physTick does after its graph run.
     */
    internal fun commitCrossEntityPhysicsBatch(
        evaluated: CrossEntityPhysicsBatchEvaluatedTicket,
    ) {
        val ticket = evaluated.prepared.prepared
        check(graphAnimationController === ticket.graphController) {
            "graph controller changed before batch commit"
        }

        var committed = false
        // A failed commit is logged and not rethrown, so the steps after it (producer count,
        // broadcast, speed countdown, lock-signal freeze) still run.
        try {
            ticket.graphController.commitFiveStage(evaluated.graphEvaluated)
            committed = true
        } catch (e: Exception) {
            DbeCore.LOGGER.error("Graph execution failed during cross-entity animation batch commit", e)
        }

        // Validation timing spans prepare to commit and is recorded only for a successful commit.
        if (committed && AnimationParallelValidationDiagnostics.enabled()) {
            AnimationParallelValidationDiagnostics.recordDuration(
                route = AnimationValidationRoute.PARALLEL,
                entity = animatable.animatable as? Entity,
                graphId = ticket.graphController.graphInstance?.definition?.id?.toString(),
                durationNanos = System.nanoTime() - ticket.startedNanos,
            )
            ticket.graphController.recordLastValidationSemantic(
                AnimationValidationRoute.PARALLEL,
            )
        }
        recordRootMotionProducerFrame()

        val level = animatable.animLevel
        // On the server the state broadcast is prepared and then committed; nothing is sent when
        // preparation returns null.
        if (level != null && !level.isClientSide) {
            (ticket.graphController as? ServerGraphAnimationController)
                ?.let { controller ->
                    controller.prepareAnimationStateBroadcast()?.let {
                        controller.commitAnimationStateBroadcast(it)
                    }
                }
        }
        maybeLogMeshCompPhase("after_graph")

        // Same speed countdown as in physTick.
        if (speedChangeTime > 0) speedChangeTime-- else overallSpeed = 1f
        freezeIkLockSignalsSnapshotThisTick()
    }

    /**
     * Runs the five graph stages back to back on the calling thread, blocking on evaluation with
     * runBlocking. When stage diagnostics are on, each stage is timed and entered into an
     * AnimationBatchStageOrder before the timings are recorded.
     */
    private fun runFiveStageSerial(
        controller: GraphAnimationController,
        graphDeltaTimeSeconds: Float,
        animationDeltaTimeSeconds: Float,
    ) {
        val diagnosticsEnabled = AnimationBatchStageDiagnostics.isEnabled()
        val oracle = if (diagnosticsEnabled) AnimationBatchStageOrder() else null

        var stageStart = if (diagnosticsEnabled) System.nanoTime() else 0L
        oracle?.enter(AnimationBatchStage.CAPTURE)
        val prepared = controller.prepareFiveStageUpdate(graphDeltaTimeSeconds, animationDeltaTimeSeconds)
        val captureNanos = if (diagnosticsEnabled) System.nanoTime() - stageStart else 0L

        oracle?.enter(AnimationBatchStage.UPDATE)
        stageStart = if (diagnosticsEnabled) System.nanoTime() else 0L
        val updated = controller.updateFiveStage(prepared)
        val updateNanos = if (diagnosticsEnabled) System.nanoTime() - stageStart else 0L

        oracle?.enter(AnimationBatchStage.FINISH_UPDATE)
        stageStart = if (diagnosticsEnabled) System.nanoTime() else 0L
        val ready = controller.finishFiveStageUpdate(updated)
        val finishUpdateNanos = if (diagnosticsEnabled) System.nanoTime() - stageStart else 0L

        oracle?.enter(AnimationBatchStage.EVALUATE)
        stageStart = if (diagnosticsEnabled) System.nanoTime() else 0L
        val evaluated = runBlocking { controller.evaluateFiveStage(ready) }
        val evaluateNanos = if (diagnosticsEnabled) System.nanoTime() - stageStart else 0L

        oracle?.enter(AnimationBatchStage.COMMIT)
        stageStart = if (diagnosticsEnabled) System.nanoTime() else 0L
        controller.commitFiveStage(evaluated)
        val commitNanos = if (diagnosticsEnabled) System.nanoTime() - stageStart else 0L

        if (diagnosticsEnabled) {
            oracle?.complete()
            AnimationBatchStageDiagnostics.record(
                AnimationBatchStageTiming(
                    captureNanos = captureNanos,
                    updateNanos = updateNanos,
                    finishUpdateNanos = finishUpdateNanos,
                    evaluateNanos = evaluateNanos,
                    commitNanos = commitNanos,
                ),
            )
        }
    }

    /**
     * One physics step for this entity. In order: decide whether the step runs at all (NPC
     * cadence, player coalescing), take a delta, start the IK frame, detect teleports, advance
     * mesh compensation, run the graph (serial five-stage or plain physTick), broadcast on the
     * server, cast IK rays, count down the speed change, freeze lock signals, and log when slow.
     */
    fun physTick() {
        val diagStart = System.nanoTime()
        var deltaNanos = 0L
        var preGraphNanos = 0L
        var graphNanos = 0L
        var broadcastNanos = 0L
        var ikSampleNanos = 0L
        var ikFrameSetupNanos = 0L
        var teleportNanos = 0L
        var meshCompNanos = 0L
        var lockFreezeNanos = 0L
        val entityForDiag = animatable.animatable as? Player
        val entity = animatable.animatable as? Entity
        val gameTick = entity?.level()?.gameTime ?: Long.MIN_VALUE
        val controller = graphAnimationController
        logNpcGraphCadenceConfigOnce()
        // With adaptive cadence the hint from publishNpcGraphCadenceHint is used; otherwise the
        // fixed property value.
        val requestedNpcGraphCadenceTicks =
            if (NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED) {
                mainThreadNpcGraphCadenceTicks
            } else {
                NPC_GRAPH_CADENCE_GAME_TICKS
            }
        // Staggering needs an entity and a controller, and supportsNpcGraphCadence must agree
        // given player status, IK, rig pass, root motion and a pending teleport reset.
        val supportsNpcGraphStaggering =
            entity != null &&
                controller != null &&
                supportsNpcGraphCadence(
                    isPlayer = entity is Player,
                    hasGraphController = controller.graphInstance != null,
                    ikEnabled = enableIkSnapshot,
                    rigPassEnabled = controller.graphInstance?.definition?.rigPassEnabled == true,
                    r63RootIntegrated = rootMotionConfig.runtimePolicy.appliesRootMotion,
                    pendingTeleportReset = pendingTeleportReset,
                )
        val npcGraphCadenceTicks =
            if (supportsNpcGraphStaggering) requestedNpcGraphCadenceTicks else 1
        // Catch-up is derived from the previous and the current cadence, and the current cadence
        // is stored for the next call.
        val catchUpCadenceTicks =
            resolveNpcGraphCatchUpCadenceTicks(lastNpcGraphCadenceTicks, npcGraphCadenceTicks)
        lastNpcGraphCadenceTicks = npcGraphCadenceTicks
        val canStaggerNpcGraph = npcGraphCadenceTicks > 1
        // When it is not this entity's turn, the whole step is skipped, including IK setup and
        // mesh compensation; a stable hash of the entity UUID is passed to the turn check.
        if (
            canStaggerNpcGraph &&
            !shouldEvaluateNpcGraphAtGameTick(
                gameTime = gameTick,
                cadenceTicks = npcGraphCadenceTicks,
                entityHash = npcGraphCadenceStableHash(checkNotNull(entity).uuid),
                hasPreviousTimeline = lastAnimationPhysicsTickCount != null,
                lastExecutionGameTick = lastNpcGraphCadenceExecutionGameTick,
            )
        ) {
            return
        }
        // A player runs its graph at most once per game tick unless IK sampling is on; later steps
        // in the same tick only log and return.
        val canCoalescePlayerGraph = entityForDiag != null && controller != null && !enableIkSnapshot
        if (
            entityForDiag != null &&
            canCoalescePlayerGraph &&
            gameTick == lastPlayerGraphExecutionGameTick
        ) {
            logPlayerGraphPhysicsCoalesced(entityForDiag, gameTick)
            return
        }

        val deltaStart = System.nanoTime()
        // Step cap: NPC catch-up allows cadence × 3 steps (a catch-up of 2 allows 6, i.e. 0.1 s),
        // coalesced players 3, everything else 1.
        val animationDelta = resolveAnimationDeltaTimeSeconds(
            maxElapsedSteps =
                when {
                    supportsNpcGraphStaggering && catchUpCadenceTicks > 1 -> catchUpCadenceTicks * 3
                    canCoalescePlayerGraph -> 3
                    else -> 1
                },
        )
        val graphDeltaTimeSeconds = animationDelta.deltaTimeSeconds
        val meshDeltaTimeSeconds = graphDeltaTimeSeconds.toDouble()
        deltaNanos = System.nanoTime() - deltaStart
        val preGraphStart = System.nanoTime()
        // IK frame setup for this tick
        val ikFrameSetupStart = System.nanoTime()
        // Shifts the sampling source and starts a new IK frame, as prepareCrossEntityPhysicsBatch
        // does.
        ikSamplingSourceLastTick = ikSamplingSourceThisTick
        ikSamplingSourceThisTick = IkSamplingSource.NONE
        ikSamplingDebugFrameIndex += 1L
        ikSamplingDebugLastGameTime = (animatable.animatable as? Entity)?.level()?.gameTime
        beginIkLockSignalsThisTick()
        ikFrameSetupNanos = System.nanoTime() - ikFrameSetupStart

        val teleportStart = System.nanoTime()
        autoDetectTeleport()
        teleportNanos = System.nanoTime() - teleportStart

        // With IK sampling off, any previous snapshot is discarded.
        val shouldSampleIk = this.enableIkSnapshot
        if (!shouldSampleIk) {
            this.ikEnvironmentSnapshot = null
            this.lastIkSnapshot = null
        }

        val meshCompStart = System.nanoTime()
        maybeLogMeshCompPhase("before_pre_graph_advance")
        // Compensation advances with the same delta as the graph, before the graph runs.
        advanceMeshCompensation(meshDeltaTimeSeconds)
        maybeLogMeshCompPhase("after_pre_graph_advance")
        maybeLogMeshCompPhase("before_graph")
        meshCompNanos = System.nanoTime() - meshCompStart
        preGraphNanos = System.nanoTime() - preGraphStart

        // 动画图执行（如果存在）
        controller?.also {
            val graphStart = System.nanoTime()
            // The five-stage path also needs the property and the controller's own support.
            val graphSafeForFiveStage =
                FIVE_STAGE_SERIAL_ENABLED && controller.supportsFiveStageSerial()
            val useSerialBatchStages =
                supportsSerialAnimationBatch(
                    enabled = FIVE_STAGE_SERIAL_ENABLED,
                    isPlayer = entity is Player,
                    graphAvailable = controller.graphInstance != null,
                    ikSnapshotEnabled = enableIkSnapshot,
                    rigPassEnabled = controller.graphInstance?.definition?.rigPassEnabled == true,
                    rootMotionActive = rootMotionConfig.runtimePolicy.appliesRootMotion,
                    pendingTeleportReset = pendingTeleportReset,
                    graphSafe = graphSafeForFiveStage,
                )
            // Otherwise the controller's plain physTick runs with the graph and timeline deltas.
            if (useSerialBatchStages) {
                runFiveStageSerial(
                    controller = controller,
                    graphDeltaTimeSeconds = graphDeltaTimeSeconds,
                    animationDeltaTimeSeconds = animationDelta.timelineDeltaTimeSeconds,
                )
            } else {
                it.physTick(graphDeltaTimeSeconds, animationDelta.timelineDeltaTimeSeconds)
            }
            graphNanos = System.nanoTime() - graphStart
            if (AnimationParallelValidationDiagnostics.enabled()) {
                AnimationParallelValidationDiagnostics.recordDuration(
                    route = AnimationValidationRoute.SERIAL,
                    entity = entity,
                    graphId = controller.graphInstance?.definition?.id?.toString(),
                    durationNanos = graphNanos,
                )
                controller.recordLastValidationSemantic(AnimationValidationRoute.SERIAL)
            }
            // Execution ticks are stamped only after the graph ran, so coalescing and staggering
            // count real runs.
            if (canCoalescePlayerGraph) {
                lastPlayerGraphExecutionGameTick = gameTick
            }
            if (canStaggerNpcGraph) {
                lastNpcGraphCadenceExecutionGameTick = gameTick
            }
            recordRootMotionProducerFrame()

            // 服务端发包：将动画状态同步给客户端
            val level = animatable.animLevel
            // Server only: push the animation state to clients.
            if (level != null && !level.isClientSide) {
                val broadcastStart = System.nanoTime()
                (it as? ServerGraphAnimationController)?.broadcastAnimationState()
                broadcastNanos = System.nanoTime() - broadcastStart
            }
        }
        maybeLogMeshCompPhase("after_graph")

        // IK 环境快照采样：在 physTick 末尾采集
        if (shouldSampleIk) {
            // Legacy ray sampling is skipped when the rig pass is enabled and has already sampled
            // in this step.
            val ikStart = System.nanoTime()
            val graph = graphAnimationController?.graphInstance?.definition
            val rigPassActive = graph?.rigPassEnabled == true
            if (!(rigPassActive && ikSamplingSourceThisTick == IkSamplingSource.GRAPH_RIGPASS)) {
                sampleIkEnvironment()
            } else {
                ikSamplingDebugLegacySkippedByGraphRigPass += 1L
            }
            ikSampleNanos = System.nanoTime() - ikStart
        }

        // Count down the speed change, then reset overall speed
        if (speedChangeTime > 0) {
            // Counts down the speed change; at zero, overallSpeed returns to 1.
            speedChangeTime--
        } else {
            overallSpeed = 1f
        }

        val lockFreezeStart = System.nanoTime()
        // Published after graph and IK, so readers see the locks of the whole step.
        freezeIkLockSignalsSnapshotThisTick()
        lockFreezeNanos = System.nanoTime() - lockFreezeStart

        val totalNanos = System.nanoTime() - diagStart
        // Logged only for players with performance tracing on and a step of at least 50 ms.
        if (
            entityForDiag != null &&
            DbeRuntimeDiagnostics.performanceTraceEnabled() &&
            totalNanos >= 50_000_000L
        ) {
            DbeCore.LOGGER.info(
                "[PlayerAnimationControllerDiag] side={} entity={} substep={}/{} total={}ms delta={}ms preGraph={}ms ikFrameSetup={}ms teleport={}ms meshComp={}ms graph={}ms broadcast={}ms ikSample={}ms lockFreeze={}ms shouldSampleIk={} graphPresent={} gameTick={} frame={} timelineReason={} catchUpFrames={}",
                if (entityForDiag.level().isClientSide) "CLIENT" else "SERVER",
                "${entityForDiag.type.descriptionId}#${entityForDiag.id}",
                physicsSubstepIndexForDiagnostics + 1,
                physicsSubstepCountForDiagnostics,
                totalNanos / 1_000_000L,
                deltaNanos / 1_000_000L,
                preGraphNanos / 1_000_000L,
                ikFrameSetupNanos / 1_000_000L,
                teleportNanos / 1_000_000L,
                meshCompNanos / 1_000_000L,
                graphNanos / 1_000_000L,
                broadcastNanos / 1_000_000L,
                ikSampleNanos / 1_000_000L,
                lockFreezeNanos / 1_000_000L,
                shouldSampleIk,
                controller != null,
                entityForDiag.level().gameTime,
                ikSamplingDebugFrameIndex,
                animationDelta.timelineReason,
                animationDelta.timelineCatchUpFrames,
            )
        }
    }

    /**
     * Diagnostic only: the index is clamped to ≥ 0 and the count to ≥ 1, and the log prints index
     * + 1.
     */
    fun markPhysicsSubstepForDiagnostics(index: Int, count: Int) {
        physicsSubstepIndexForDiagnostics = index.coerceAtLeast(0)
        physicsSubstepCountForDiagnostics = count.coerceAtLeast(1)
    }

    /**
     * Logs a skipped player step, throttled through lastPlayerGraphSkipLogGameTick.
     */
    private fun logPlayerGraphPhysicsCoalesced(player: Player, gameTick: Long) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) return
        if (gameTick - lastPlayerGraphSkipLogGameTick < 20L) return
        lastPlayerGraphSkipLogGameTick = gameTick
        if (!DbeCore.LOGGER.isInfoEnabled) return
        DbeCore.LOGGER.info(
            "[PlayerAnimPhysicsCoalesce] side={} entity={} gameTick={} frame={} reason=same_game_tick_graph_already_executed ikSnapshot={} rootMotionApplies={} graphPresent={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            "${player.type.descriptionId}#${player.id}",
            gameTick,
            ikSamplingDebugFrameIndex,
            enableIkSnapshot,
            rootMotionConfig.runtimePolicy.appliesRootMotion,
            graphAnimationController != null,
        )
    }

    /**
     * Seconds since the last sample, from the physics level's tick count at 60 steps per second. A
     * missing level or physics level falls back to one step with reason missing_physics_level.
     */
    private fun resolveAnimationDeltaTimeSeconds(
        maxElapsedSteps: Int,
    ): AnimationDeltaSample {
        val level = animatable.animLevel ?: run {
            return buildAnimationDeltaSample(
                1.0f / 60.0f,
                null,
                null,
                null,
                null,
                "missing_physics_level",
            )
        }
        val physicsLevel = level.physicsLevel ?: run {
            return buildAnimationDeltaSample(
                1.0f / 60.0f,
                null,
                null,
                null,
                null,
                "missing_physics_level",
            )
        }
        val currentTick = physicsLevel.tickCount
        val previousTick = lastAnimationPhysicsTickCount
        lastAnimationPhysicsTickCount = currentTick
        // A first sample, or a counter that did not move forward, counts as one step.
        if (previousTick == null || currentTick <= previousTick) {
            return buildAnimationDeltaSample(
                deltaTimeSeconds = 1.0f / 60.0f,
                currentPhysicsTick = currentTick,
                previousPhysicsTick = previousTick,
                rawElapsedSteps = previousTick?.let { currentTick - it },
                elapsedSteps = null,
                reason = if (previousTick == null) "first_sample" else "non_advancing_physics_tick",
            )
        }
        val rawElapsedSteps = currentTick - previousTick
        // Capped: 5 elapsed steps with a cap of 3 give 0.05 s and reason
        // clamped_physics_tick_delta.
        val elapsedSteps = rawElapsedSteps.coerceIn(1, maxElapsedSteps.coerceAtLeast(1))
        return buildAnimationDeltaSample(
            deltaTimeSeconds = elapsedSteps / 60.0f,
            currentPhysicsTick = currentTick,
            previousPhysicsTick = previousTick,
            rawElapsedSteps = rawElapsedSteps,
            elapsedSteps = elapsedSteps,
            reason =
                when {
                    rawElapsedSteps == elapsedSteps -> "physics_tick_delta"
                    else -> "clamped_physics_tick_delta"
                },
        )
    }

    /**
     * Pairs the graph delta with a timeline delta from the cadence compensator; a missing step
     * count uses 1.
     */
    private fun buildAnimationDeltaSample(
        deltaTimeSeconds: Float,
        currentPhysicsTick: Int?,
        previousPhysicsTick: Int?,
        rawElapsedSteps: Int?,
        elapsedSteps: Int?,
        reason: String
    ): AnimationDeltaSample {
        val frameSteps = elapsedSteps ?: 1
        val timelineSample = resolveTimelineDeltaSample(frameSteps)
        return AnimationDeltaSample(
            deltaTimeSeconds,
            timelineSample.deltaTimeSeconds,
            currentPhysicsTick,
            previousPhysicsTick,
            rawElapsedSteps,
            elapsedSteps,
            reason,
            timelineSample.currentGameTick,
            timelineSample.previousGameTick,
            timelineSample.rawElapsedGameTicks,
            timelineSample.frameSteps,
            timelineSample.catchUpFrames,
            timelineSample.reason
        )
    }

    /**
     * Game time from the entity's level, else from the animatable's level; null when neither
     * exists.
     */
    private fun resolveTimelineDeltaSample(physicsFrameSteps: Int): AnimationTimelineDeltaSample {
        val animatableInstance = animatable.animatable
        val entity = animatableInstance as? Entity
        val currentGameTick = (entity?.level() ?: animatable.animLevel)?.gameTime
        return animationTimelineCadence.resolve(currentGameTick, physicsFrameSteps)
    }

    /**
     * Returns the cached snapshot unless sampling is enabled or forced.
     */
    internal fun sampleIkEnvironmentNow(force: Boolean = false): IkEnvironmentSnapshot? {
        if (!force && !enableIkSnapshot) {
            return ikEnvironmentSnapshot
        }
        sampleIkEnvironment()
        return ikEnvironmentSnapshot
    }

    /**
     * 采样脚底到地面的射线并写入 [ikEnvironmentSnapshot]。仅在动画对象为实体且实现 [PhysicsHost] 时执行；
     * 默认组脚部支点的移动不超过阈值时复用上一次的快照。
     */
    private fun sampleIkEnvironment() {
        // Marked as legacy even when the function returns early below.
        markIkSamplingFromLegacyThisTick()

        val animatableInstance = animatable.animatable
        val entity = animatableInstance as? Entity
        // A non-entity host, a host without physics or a missing model clears both snapshots.
        if (entity == null) {
            ikEnvironmentSnapshot = null
            lastIkSnapshot = null
            return
        }

        val physicsHost = entity as? PhysicsHost
        if (physicsHost == null) {
            ikEnvironmentSnapshot = null
            lastIkSnapshot = null
            return
        }

        val model = animatable.modelController.model
        if (model == null) {
            ikEnvironmentSnapshot = null
            lastIkSnapshot = null
            return
        }

        val pose = model.pose
        val prevSnapshot = lastIkSnapshot
        // The same group map serves the reuse test and the sampling below.
        val groupedTargetsForReuse = resolveIkTargetGroups(model)
        val defaultTargetsForReuse = groupedTargetsForReuse["default"]
        val defaultLeftNameForReuse = defaultTargetsForReuse?.first ?: leftFootBoneNameForIk
        val defaultRightNameForReuse = defaultTargetsForReuse?.second ?: rightFootBoneNameForIk
        // Reuse: when both default feet are within 0.001 of the last snapshot's
        // targetWorldPosition, the old snapshot is kept and no rays are cast.
        if (prevSnapshot != null) {
            val prevLeftPivot = prevSnapshot.resolveFoot("default", true)?.targetWorldPosition
            val prevRightPivot = prevSnapshot.resolveFoot("default", false)?.targetWorldPosition
            val leftOrigin = sampleIkEnvironmentWorldPivot(pose, defaultLeftNameForReuse)
            val rightOrigin = sampleIkEnvironmentWorldPivot(pose, defaultRightNameForReuse)
            if (prevLeftPivot != null && prevRightPivot != null && leftOrigin != null && rightOrigin != null) {
                val leftDeltaSq = leftOrigin.distanceToSqr(prevLeftPivot)
                val rightDeltaSq = rightOrigin.distanceToSqr(prevRightPivot)
                if (leftDeltaSq <= ikReusePivotThresholdSq && rightDeltaSq <= ikReusePivotThresholdSq) {
                    ikEnvironmentSnapshot = prevSnapshot
                    if (enableIkSnapshot && DbeCore.LOGGER.isDebugEnabled) {
                        DbeCore.LOGGER.debug(
                            "[IK Ray] reuse snapshot: leftBone={} rightBone={} leftDeltaSq={} rightDeltaSq={} thresholdSq={}",
                            defaultLeftNameForReuse, defaultRightNameForReuse,
                            "%.6g".format(leftDeltaSq), "%.6g".format(rightDeltaSq),
                            "%.6g".format(ikReusePivotThresholdSq)
                        )
                    }
                    return
                }
            }
        }

        // 本次采样中已发射的射线数，由各次采样共享
        val raysUsed = Ref.IntRef()
        val groupedTargets = groupedTargetsForReuse
            val defaultTargets = groupedTargets["default"]
            val defaultLeftName = defaultTargets?.first ?: leftFootBoneNameForIk
            val defaultRightName = defaultTargets?.second ?: rightFootBoneNameForIk
        // The default feet are sampled first and take from the budget first; the other groups
        // follow in alphabetical order with what is left.
        val left = sampleIkEnvironmentBudgetedSample(raysUsed, this, pose, physicsHost, defaultLeftName)
        val right = sampleIkEnvironmentBudgetedSample(raysUsed, this, pose, physicsHost, defaultRightName)
        if (enableIkSnapshot && DbeCore.LOGGER.isDebugEnabled) {
            DbeCore.LOGGER.debug(
                "[IK Ray] default group: leftBone={} rightBone={} leftPivot={} rightPivot={} leftHit={} rightHit={}",
                defaultLeftName, defaultRightName,
                left?.targetWorldPosition, right?.targetWorldPosition,
                left?.worldHitPoint, right?.worldHitPoint
            )
        }

        val groupedSamples = linkedMapOf<String, IkFootPair>()
        // The default entry exists only when at least one default foot produced a sample.
        if (left != null || right != null) {
            groupedSamples["default"] = IkFootPair(left, right)
        }
        groupedTargets.keys.filter { it != "default" }.sorted().forEach { group ->
            val pair = groupedTargets[group] ?: return@forEach
            val leftPivotSample = pair.first?.let { sampleIkEnvironmentBudgetedSample(raysUsed, this, pose, physicsHost, it) }
            val rightPivotSample = pair.second?.let { sampleIkEnvironmentBudgetedSample(raysUsed, this, pose, physicsHost, it) }
            if (leftPivotSample == null && rightPivotSample == null) {
                return@forEach
            }
            groupedSamples[group] = IkFootPair(leftPivotSample, rightPivotSample)
        }
        // A null snapshot when nothing at all was sampled.
        val hasAny = left != null || right != null || groupedSamples.isNotEmpty()
        ikEnvironmentSnapshot = if (!hasAny) {
            null
        } else {
            // Records the mesh offset and frame at sampling time together with the feet.
            IkEnvironmentSnapshot(
                leftFoot = left,
                rightFoot = right,
                groupedFeet = groupedSamples,
                hipHeightAdjustment = computeHipOffset(left, right),
                meshOffsetYAtSample = meshTranslationOffset.y.toFloat(),
                snapshotTick = entity.level().gameTime,
                snapshotFrame = ikSamplingDebugFrameIndex,
                snapshotSource = "legacy",
            )
        }
        lastIkSnapshot = ikEnvironmentSnapshot
    }

    /**
     * Without foot IK bones: a single default group of the configured bone names. With them, every
     * bone is matched against both prefixes; each group keeps its alphabetically first left and
     * right bone, and "default" is always present, possibly with nulls.
     */
    internal fun resolveIkTargetGroups(model: ModelInstance): Map<String, Pair<String?, String?>> {
        if (!useFootIkBones) {
            return mapOf("default" to Pair(leftFootBoneNameForIk, rightFootBoneNameForIk))
        }
        val left = linkedMapOf<String, MutableList<String>>()
        val right = linkedMapOf<String, MutableList<String>>()
        model.origin.bones.keys.forEach { name ->
            val leftGroup = extractIkGroup(name, ikFootTargetPrefixLeft)
            if (leftGroup != null) left.getOrPut(leftGroup) { mutableListOf() }.add(name)
            val rightGroup = extractIkGroup(name, ikFootTargetPrefixRight)
            if (rightGroup != null) right.getOrPut(rightGroup) { mutableListOf() }.add(name)
        }
        val groups = linkedSetOf<String>()
        groups += left.keys
        groups += right.keys
        groups += "default"
        return groups.associateWith { group ->
            val leftNames = left[group]?.sorted().orEmpty()
            val rightNames = right[group]?.sorted().orEmpty()
            leftNames.firstOrNull() to rightNames.firstOrNull()
        }
    }

    /**
     * The prefix match ignores case; the rest must be "_" plus one name without further
     * underscores. Example with prefix "foot": "foot" gives default, "Foot_front" gives front,
     * "foot_front_l" and "footx" give null.
     */
    internal fun extractIkGroup(name: String, prefix: String): String? {
        if (prefix.isBlank()) return null
        if (!name.startsWith(prefix, ignoreCase = true)) return null
        if (name.length == prefix.length) return "default"
        val rest = name.substring(prefix.length)
        if (!rest.startsWith("_")) return null
        val group = rest.substring(1)
        if (group.isEmpty() || group.contains('_')) return null
        return group
    }

    /** 取着地脚高度差的平均值作为髋部垂直偏移，没有着地脚时为 0。 */
    private fun computeHipOffset(leftFoot: IkFootHitInfo?, rightFoot: IkFootHitInfo?): Float {
        val grounded = listOfNotNull(leftFoot, rightFoot).filter { it.isGrounded }
        if (grounded.isEmpty()) return 0.0f
        return grounded.map { it.heightDelta }.average().toFloat()
    }

    /**
     * Runs a sync pass; deferred graph notifies are flushed only on success and dropped when the
     * pass throws.
     */
    internal fun runSyncGroups(isTeleporting: Boolean = false) {
        var updateCompleted = false
        try {
            runSyncGroupsInternal(isTeleporting)
            updateCompleted = true
        } catch (e: Throwable) {
            // 更新失败时丢弃延迟的图通知，成功后才统一派发
            clearDeferredGraphNotifyTicks()
            throw e
        }
        // The flush can itself throw: every action still runs, and the first exception is rethrown
        // with later ones suppressed.
        flushDeferredGraphNotifyTicks()
    }

    // Groups the registered sync-group members by group name, picks the eligible candidates,
    // aligns them or handles a lone member, and updates the per-group runtime state.
    private fun runSyncGroupsInternal(isTeleporting: Boolean) {
        val diagSyncGroup = DbeRuntimeDiagnostics.performanceTraceEnabled()
        val syncGroupStart = if (diagSyncGroup) System.nanoTime() else 0L
        val groupDurationsDiag = if (diagSyncGroup) mutableListOf<String>() else null
        var syncGroupCountDiag = 0
        var syncGroupMemberCountDiag = 0
        // Disabled: clear all marker tick state and all group state.
        if (!enableSyncGroup) {
            externalSyncGroupInstances.forEach { it.clearMarkerTickState() }
            syncGroupStates.clear()
            return
        }
        // A teleport, or the flag set by onTeleport, skips one pass and clears state so that
        // groups restart.
        if (skipNextSyncGroup || isTeleporting) {
            externalSyncGroupInstances.forEach { it.clearMarkerTickState() }
            syncGroupStates.clear()
            skipNextSyncGroup = false
            return
        }

        // Works on a copy of the registrations.
        val registeredSync = linkedSetOf<AnimationPlaybackInstance>()
            .apply {
                addAll(externalSyncGroupInstances)
            }
        // Candidates need a group name, the SYNC_GROUP method, weight above 0.001 and ENTER or
        // WORK state; they are grouped by the raw, untrimmed name.
        val activeByGroup = registeredSync
            .asSequence()
            .filter { shouldSolveSyncGroupInstance(this, it) }
            .groupBy { it.syncGroupName!! }
        if (activeByGroup.isEmpty()) {
            registeredSync.forEach { it.clearMarkerTickState() }
            syncGroupStates.clear()
            return
        }
        // Groups not active in this pass lose their state, so a group that comes back starts
        // without a previous leader.
        syncGroupStates.keys
            .filter { it !in activeByGroup.keys }
            .forEach(syncGroupStates::remove)
        val notifyExclusiveLeaders = linkedSetOf<AnimationPlaybackInstance>()
        val notifyFollowers = linkedSetOf<AnimationPlaybackInstance>()
        syncGroupCountDiag = activeByGroup.size
        syncGroupMemberCountDiag = activeByGroup.values.sumOf { it.size }
        traceSyncGroupMembers(activeByGroup, registeredCount = registeredSync.size)
        activeByGroup.forEach { (syncName, memberInstances) ->
            val groupStart = if (diagSyncGroup) System.nanoTime() else 0L
            val runtimeState = syncGroupStates.getOrPut(syncName, ::SyncGroupRuntimeState)
            val candidates = memberInstances.map(::buildSyncMember)
            val eligibleMembers = candidates.filter { !it.shouldExcludeFromGroup() }
            // No eligible member: clear marker state and record whether role gating or nothing at
            // all was the cause.
            if (eligibleMembers.isEmpty()) {
                candidates.forEach { it.ref.clearMarkerTickState() }
                clearSyncGroupRuntimeState(runtimeState, reasonCode = syncReasonForNoEligibleMembers(candidates))
                if (diagSyncGroup) {
                    groupDurationsDiag?.add(
                        "$syncName=${(System.nanoTime() - groupStart) / 1_000_000L}ms members=${memberInstances.size} eligible=0 reason=no_eligible",
                    )
                }
                return@forEach
            }
            val markerMembers = eligibleMembers.filter { it.uniqueMarkerNames.isNotEmpty() }
            // Mixed groups align only their marker members. Example: with 3 eligible and 2 having
            // markers, those 2 align and the third has its marker state cleared; when none or all
            // have markers, all align.
            val members = when {
                markerMembers.isEmpty() -> eligibleMembers
                markerMembers.size < eligibleMembers.size -> markerMembers
                else -> eligibleMembers
            }
            val excludedMembers = eligibleMembers.filterNot { member -> members.any { it.id == member.id } }
            excludedMembers.forEach { it.ref.clearMarkerTickState() }
            // A single member has nothing to align with, but it may inherit the previous source's
            // marker phase.
            if (members.size < 2) {
                val soleInstance = members.first()
                val sourceId = runtimeState.lastSourceId
                val lastMarkerPosition = runtimeState.lastMarkerPosition
                val alignedTime = resolveSingleMemberInheritedSyncTime(
                    source = soleInstance,
                    previousSourceId = sourceId,
                    previousMarkerPosition = lastMarkerPosition,
                    previousValidMarkers = runtimeState.lastValidMarkers,
                    previousSyncMode = runtimeState.lastSyncMode,
                )
                // The inherited time is applied and the member rebuilt, so its marker position
                // reflects the new time.
                val resolvedMember = if (alignedTime != null) {
                    soleInstance.ref.time = alignedTime
                    soleInstance.ref.recordSyncGroupRetimedCurrentTime(alignedTime)
                    buildSyncMember(soleInstance.ref)
                } else soleInstance
                val markerPos = resolvedMember.computeMarkerPosition(resolvedMember.uniqueMarkerNames)
                recordSyncGroupRuntimeState(
                    state = runtimeState,
                    leader = resolvedMember.ref,
                    leaderMemberId = resolvedMember.id,
                    source = resolvedMember.ref,
                    sourceNormalizedTime = normalizedTimeOf(resolvedMember.ref),
                    resolvedMode = if (markerPos?.isValid == true) {
                        AnimationSyncGroupLogic.SyncMode.MARKER
                    } else {
                        AnimationSyncGroupLogic.SyncMode.LENGTH
                    },
                    validMarkers = resolvedMember.uniqueMarkerNames,
                    markerPosition = markerPos,
                    reasonCode = if (alignedTime != null) "single_member_inherited" else "single_member",
                )
                // A lone member becomes an exclusive notify leader and is removed from the
                // followers even if an earlier group added it.
                runtimeState.lastNotifyFollowers = emptySet()
                runtimeState.lastExcludedExclusiveLeaders = emptySet()
                recordSingleMemberMarkerTickState(resolvedMember.ref, markerPos, resolvedMember.uniqueMarkerNames)
                notifyExclusiveLeaders += resolvedMember.ref
                notifyFollowers -= resolvedMember.ref
                if (diagSyncGroup) {
                    groupDurationsDiag?.add(
                        "$syncName=${(System.nanoTime() - groupStart) / 1_000_000L}ms members=${memberInstances.size} eligible=${eligibleMembers.size} align=${members.size} reason=single",
                    )
                }
                return@forEach
            }
            // Two or more members go through AnimationSyncGroupLogic.alignGroup.
            alignMultipleSyncGroupMembers(
                groupName = syncName,
                queue = memberInstances,
                candidates = eligibleMembers,
                alignCandidates = members,
                runtimeState = runtimeState,
                traceEnabled = diagSyncGroup,
                groupStartNs = groupStart,
                slowGroupLog = groupDurationsDiag,
                groupNotifyLeaders = notifyExclusiveLeaders,
                groupNotifyFollowers = notifyFollowers,
            )
        }
        // Roles are sent once, after every group has been solved.
        applySyncGroupNotifyRoles(notifyExclusiveLeaders, notifyFollowers)
        if (groupDurationsDiag != null) {
            logSlowSyncGroupDiag(syncGroupStart, syncGroupCountDiag, syncGroupMemberCountDiag, groupDurationsDiag)
        }
    }

    /**
     * Aligns two or more members, records the result as the group's state, retimes the followers
     * and decides the notify roles.
     */
    private fun alignMultipleSyncGroupMembers(
        groupName: String,
        queue: List<AnimationPlaybackInstance>,
        candidates: List<AnimationSyncGroupLogic.SyncMember>,
        alignCandidates: List<AnimationSyncGroupLogic.SyncMember>,
        runtimeState: SyncGroupRuntimeState,
        traceEnabled: Boolean,
        groupStartNs: Long,
        slowGroupLog: MutableList<String>?,
        groupNotifyLeaders: MutableSet<AnimationPlaybackInstance>,
        groupNotifyFollowers: MutableSet<AnimationPlaybackInstance>
    ) {
        val alignStartNs = if (traceEnabled) System.nanoTime() else 0L
        // The previous leader, source and marker data are passed so that alignment can continue
        // from the last pass.
        val result = AnimationSyncGroupLogic.alignGroup(
            previousLeaderId = runtimeState.lastLeader?.let(::buildSyncMemberId),
            members = alignCandidates,
            previousSyncSourceId = runtimeState.lastSourceId,
            previousSyncSourceTime = runtimeState.lastSourceTime,
            previousMarkerPosition = runtimeState.lastMarkerPosition,
            previousValidMarkers = runtimeState.lastValidMarkers
        )
        // No result: member times are left untouched and the group state is cleared with
        // align_failed.
        if (result == null) {
            clearSyncGroupRuntimeState(runtimeState, reasonCode = "align_failed")
            slowGroupLog?.add(
                "$groupName=${(System.nanoTime() - groupStartNs) / 1_000_000L}ms "
                    + "align=${(System.nanoTime() - alignStartNs) / 1_000_000L}ms "
                    + "members=${queue.size} eligible=${candidates.size} reason=align_failed"
            )
            return
        }
        val alignElapsedNs = if (traceEnabled) System.nanoTime() - alignStartNs else 0L
        val alignedLeader = result.leaderRef
        val alignedSourceId = result.syncSourceId
        val alignedSourceRef = result.syncSourceRef
        val alignedTime = result.normalizedTime
        val alignedMode = result.syncMode
        val alignedMarkers = result.validMarkers
        val alignedMarkerPosition = result.markerPosition
        val alignedMarkerTickContext = result.markerTickContext
        // A skip reason from the alignment takes precedence over the code derived from the mode.
        val alignedReason = result.alignmentSkippedReason
            ?: syncReasonForResult(result.syncMode, result.validMarkers)
        recordSyncGroupRuntimeState(
            runtimeState,
            alignedLeader,
            alignedSourceId,
            alignedSourceRef,
            alignedTime,
            alignedMode,
            alignedMarkers,
            alignedMarkerPosition,
            alignedMarkerTickContext,
            alignedReason
        )
        val excludedLeaders = result.excludedExclusiveLeaders.toSet()
        runtimeState.lastExcludedExclusiveLeaders = excludedLeaders
        // Excluded exclusive leaders keep their own time and get no notify role.
        val memberRefs = alignCandidates
            .map { it.ref }
            .filterNot { it in excludedLeaders }
        val followerRefs = memberRefs
            .filter { it != result.leaderRef }
            .toSet()
        // Notify roles are assigned only when the alignment actually ran; a skipped alignment
        // leaves the group without followers.
        if (result.alignmentSkippedReason == null) {
            runtimeState.lastNotifyFollowers = followerRefs
            groupNotifyLeaders.add(result.leaderRef)
            groupNotifyFollowers.addAll(followerRefs)
            // An instance that leads any group is never also counted as a follower.
            groupNotifyFollowers.removeAll(groupNotifyLeaders)
        } else {
            runtimeState.lastNotifyFollowers = emptySet()
        }
        traceSyncGroupRetiming(groupName, result, alignCandidates, excludedLeaders)
        // Followers take the new time and record it as retimed; excluded leaders are skipped.
        result.followerTimes.forEach { (follower, newTime) ->
            if (follower !in excludedLeaders) {
                follower.time = newTime
                follower.recordSyncGroupRetimedCurrentTime(newTime)
            }
        }
        traceSyncGroupFinalTimes(groupName, result, alignCandidates, excludedLeaders)
        recordPerAssetMarkerTickStates(result, alignCandidates, excludedLeaders)
        slowGroupLog?.add(
            "$groupName=${(System.nanoTime() - groupStartNs) / 1_000_000L}ms "
                + "align=${alignElapsedNs / 1_000_000L}ms members=${queue.size} "
                + "eligible=${candidates.size} alignMembers=${alignCandidates.size} "
                + "mode=${result.syncMode} markers=${result.validMarkers.size}"
        )
    }

    /**
     * Player-only diagnostic for locomotion groups or groups with sprint or run clips; written
     * only when the signature differs from the last one for that player and group.
     */
    private fun traceSyncGroupRetiming(
        groupName: String,
        result: AnimationSyncGroupLogic.AlignResult,
        candidates: List<AnimationSyncGroupLogic.SyncMember>,
        excludedLeaders: Set<AnimationPlaybackInstance>
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled()) return
        val player = animatable.animatable as? Player ?: return
        // Only trace locomotion groups or groups containing sprint/run animations.
        if (!groupName.contains("locomotion", ignoreCase = true) &&
            candidates.none { it.ref.animIndex.name.contains("sprint", ignoreCase = true) || it.ref.animIndex.name.contains("run", ignoreCase = true) }
        ) {
            return
        }
        val followerTrace = result.followerTimes
            .filterKeys { it !in excludedLeaders }
            .entries
            .joinToString(";") { (instance, time) ->
                "${instance.animIndex.name}->${fmt(time.toDouble())}"
            }
            .ifBlank { "-" }
        val memberTrace = candidates.joinToString(";") { member ->
            "${member.ref.animIndex.name}|${member.state}|transition=${member.isInTransition}|" +
                "fullWeight=${member.hasBeenFullWeight}|role=${member.role}|" +
                "weight=${fmt(member.currentWeight.toDouble())}"
        }
        val signature = listOf(
            groupName,
            result.leaderRef.animIndex.name,
            result.syncSourceRef.animIndex.name,
            result.syncMode.name,
            fmt(result.normalizedTime.toDouble()),
            result.alignmentSkippedReason ?: "-",
            followerTrace,
            memberTrace
        ).joinToString("|")
        val key = "${player.id}|$groupName"
        // Skip logging when nothing changed since the last trace for this player and group.
        if (lastSyncGroupRetimingTrace[key] == signature) return
        lastSyncGroupRetimingTrace[key] = signature
        DbeCore.LOGGER.info(
            "[SyncGroupRetimingTrace] side={} id={} tick={} group={} mode={} leader={} source={} normalized={} skipReason={} markers={} followers={} members={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            player.id,
            player.level().gameTime,
            groupName,
            result.syncMode,
            result.leaderRef.animIndex.name,
            result.syncSourceRef.animIndex.name,
            fmt(result.normalizedTime.toDouble()),
            result.alignmentSkippedReason ?: "-",
            result.validMarkers.joinToString(",").ifBlank { "-" },
            followerTrace,
            memberTrace
        )
    }

    /**
     * Logs the times after retiming: "before" is the member snapshot taken before alignment and
     * "after" is the instance's live time.
     */
    private fun traceSyncGroupFinalTimes(
        groupName: String,
        result: AnimationSyncGroupLogic.AlignResult,
        candidates: List<AnimationSyncGroupLogic.SyncMember>,
        excludedLeaders: Set<AnimationPlaybackInstance>
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled()) return
        val player = animatable.animatable as? Player ?: return
        // Only trace locomotion groups or groups containing sprint/run animations.
        if (!groupName.contains("locomotion", ignoreCase = true) &&
            candidates.none { it.ref.animIndex.name.contains("sprint", ignoreCase = true) || it.ref.animIndex.name.contains("run", ignoreCase = true) }
        ) {
            return
        }
        val finalTrace = candidates
            .filter { it.ref !in excludedLeaders }
            .joinToString(";") { member ->
                val role = if (member.ref == result.leaderRef) "leader" else "follower"
                "${member.ref.animIndex.name}|$role|before=${fmt(member.typedTime.toDouble())}|after=${fmt(member.ref.typedTime.toDouble())}|" +
                    "state=${member.ref.state}|loop=${member.loop}"
            }
        val signature = listOf(
            groupName,
            result.leaderRef.animIndex.name,
            result.syncMode.name,
            fmt(result.normalizedTime.toDouble()),
            result.alignmentSkippedReason ?: "-",
            finalTrace
        ).joinToString("|")
        val key = "${player.id}|$groupName"
        // Skip logging when nothing changed since the last trace for this player and group.
        if (lastSyncGroupFinalTrace[key] == signature) return
        lastSyncGroupFinalTrace[key] = signature
        DbeCore.LOGGER.info(
            "[SyncGroupFinalTimeTrace] side={} id={} tick={} group={} mode={} leader={} normalized={} skipReason={} finalMembers={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            player.id,
            player.level().gameTime,
            groupName,
            result.syncMode,
            result.leaderRef.animIndex.name,
            fmt(result.normalizedTime.toDouble()),
            result.alignmentSkippedReason ?: "-",
            finalTrace.ifBlank { "-" }
        )
        traceSyncGroupTimeHold(player, groupName, result, candidates, excludedLeaders, finalTrace.ifBlank { "-" })
    }

    /**
     * Logs the member list of each relevant group when it changes.
     */
    private fun traceSyncGroupMembers(activeByGroup: Map<String, List<AnimationPlaybackInstance>>, registeredCount: Int) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled()) {
            return
        }
        val player = animatable.animatable as? Player ?: return
        activeByGroup.forEach { (group, instances) ->
            if (!isRelevantSyncGroupTrace(group, instances)) {
                return@forEach
            }
            val signature = registeredCount.toString() + "|" + instances.joinToString(separator = ";") { instance -> buildSyncMemberId(instance) }
            val traceKey = player.id.toString() + "|" + group + "|members"
            if (lastSyncGroupMemberTrace[traceKey] == signature) {
                return@forEach
            }
            lastSyncGroupMemberTrace[traceKey] = signature
            DbeCore.LOGGER.info(
                "[SyncGroupMemberTrace] side={} id={} tick={} group={} registered={} active={} members={}",
                if (player.level().isClientSide) "CLIENT" else "SERVER",
                player.id,
                player.level().gameTime,
                group,
                registeredCount,
                instances.size,
                signature.substringAfter('|').ifBlank { "-" }
            )
        }
    }

    /**
     * Counts consecutive calls in which a sprint or run clip's time stayed within 1e-4, and logs
     * when the count is a multiple of 20 (20, 40, ...).
     */
    private fun traceSyncGroupTimeHold(
        player: Player,
        group: String,
        result: AlignResult,
        allMembers: List<SyncMember>,
        perAssetOnlyLeaders: Set<AnimationPlaybackInstance>,
        detailSummary: String
    ) {
        allMembers.asSequence()
            .filterNot { it.ref in perAssetOnlyLeaders }
            .filter { member ->
                val animationName = member.ref.animIndex.name
                animationName.contains("sprint", ignoreCase = true) || animationName.contains("run", ignoreCase = true)
            }
            .forEach { member ->
                val instance = member.ref
                val key = player.id.toString() + "|" + group + "|" + instance.animIndex.name
                val previous = syncGroupTimeHoldTrace[key]
                val currentTime = instance.typedTime
                // Counts consecutive calls in which the animation time did not advance
                val holdFrames = if (previous != null && abs(previous.time - currentTime) <= 0.0001f) {
                    previous.holdFrames + 1
                } else {
                    0
                }
                syncGroupTimeHoldTrace[key] = SyncGroupTimeHoldState(currentTime, holdFrames)

                if (holdFrames < 6 || holdFrames % 20 != 0) {
                    return@forEach
                }
                DbeCore.LOGGER.info(
                    "[SyncGroupTimeHoldTrace] side={} id={} tick={} group={} animation={} holdFrames={} time={} state={} weight={} currentWeight={} leader={} mode={} skipReason={} members={}",
                    if (player.level().isClientSide) "CLIENT" else "SERVER",
                    player.id,
                    player.level().gameTime,
                    group,
                    instance.animIndex.name,
                    holdFrames,
                    fmt(currentTime.toDouble()),
                    instance.state,
                    fmt(instance.weight.toDouble()),
                    fmt(instance.currentWeight.toDouble()),
                    result.leaderRef.animIndex.name,
                    result.syncMode,
                    result.alignmentSkippedReason ?: "-",
                    detailSummary
                )
            }
    }

    private fun isRelevantSyncGroupTrace(group: String, instances: Collection<AnimationPlaybackInstance>): Boolean {
        return group.contains("locomotion", ignoreCase = true) ||
            instances.any { instance ->
                val animationName = instance.animIndex.name
                animationName.contains("sprint", ignoreCase = true) || animationName.contains("run", ignoreCase = true)
            }
    }

    /**
     * Time a lone member should jump to so that it continues the previous source's marker phase;
     * null when any condition below fails.
     */
    private fun resolveSingleMemberInheritedSyncTime(
        source: SyncMember,
        previousSourceId: String?,
        previousMarkerPosition: AnimationSyncMarkerPosition?,
        previousValidMarkers: Set<String>,
        previousSyncMode: AnimationSyncGroupLogic.SyncMode
    ): Float? {
        // A member that overrides its position when joining as leader keeps its own time.
        if (source.overridePositionWhenJoiningSyncGroupAsLeader) {
            return null
        }
        // Inheriting needs the last pass in MARKER mode, a different previous source and a valid
        // previous marker position.
        if (previousSyncMode != AnimationSyncGroupLogic.SyncMode.MARKER) {
            return null
        }
        if (previousSourceId == null || previousSourceId == source.id) {
            return null
        }
        if (previousMarkerPosition == null || !previousMarkerPosition.isValid) {
            return null
        }

        val commonMarkers = source.uniqueMarkerNames.intersect(previousValidMarkers)
        // At least two shared markers, and both markers around the previous position must be among
        // them.
        if (commonMarkers.size < 2) {
            return null
        }
        if (!markerNamesAvailable(previousMarkerPosition, commonMarkers)) {
            return null
        }

        val inheritedTime = source.computeTimeFromMarkerPosition(previousMarkerPosition, commonMarkers) ?: return null
        if (!abs(inheritedTime).isFinite()) {
            return null
        }
        // A change under 1e-4 is not applied.
        if (abs(inheritedTime - source.ref.typedTime) <= 0.0001f) {
            return null
        }
        return inheritedTime
    }

    private fun markerNamesAvailable(markerPosition: AnimationSyncMarkerPosition, validMarkers: Set<String>): Boolean {
        val previousMarkerName = markerPosition.previousMarkerName
        val nextMarkerName = markerPosition.nextMarkerName
        return !previousMarkerName.isNullOrBlank() &&
            !nextMarkerName.isNullOrBlank() &&
            previousMarkerName in validMarkers &&
            nextMarkerName in validMarkers
    }

    /**
     * Player-only, needs performance tracing and a pass of at least 50 ms; lists up to eight group
     * entries.
     */
    private fun logSlowSyncGroupDiag(
        diagStartNanos: Long,
        activeGroupCount: Int,
        totalMemberCount: Int,
        groupProfileEntries: List<String>
    ) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return
        }

        val totalNanos = System.nanoTime() - diagStartNanos
        if (totalNanos < SYNC_GROUP_DIAG_SLOW_NANOS) {
            return
        }

        val player = animatable.animatable as? Player ?: return
        DbeCore.LOGGER.info(
            "[SyncGroupHotspotDiag] side={} entity={} total={}ms groups={} members={} detail={} tick={} thread={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            player.type.descriptionId + "#" + player.id,
            totalNanos / 1_000_000L,
            activeGroupCount,
            totalMemberCount,
            groupProfileEntries.take(8).joinToString("|").ifBlank { "-" },
            player.level().gameTime,
            Thread.currentThread().name
        )
    }

    /**
     * Records marker state for a lone member with an INVALID start position; without a marker
     * boundary the state is cleared.
     */
    private fun recordSingleMemberMarkerTickState(
        instance: AnimationPlaybackInstance,
        markerPosition: AnimationSyncMarkerPosition?,
        validMarkers: Set<String>
    ) {
        if (markerPosition == null || !markerPosition.hasMarkerBoundary()) {
            instance.clearMarkerTickState()
            return
        }

        instance.recordMarkerTickState(
            buildMarkerTickRecord(instance, markerPosition),
            AnimationSyncMarkerTickContext(
                validMarkers = validMarkers,
                markerSyncStartPosition = AnimationSyncMarkerPosition.INVALID,
                markerSyncEndPosition = markerPosition
            )
        )
    }

    /**
     * Excluded leaders are cleared, and a non-marker result clears everyone. The sync source uses
     * the result's position and context; other members compute their own position and start from
     * INVALID.
     */
    private fun recordPerAssetMarkerTickStates(
        result: AlignResult,
        allMembers: List<SyncMember>,
        perAssetOnlyLeaders: Set<AnimationPlaybackInstance>
    ) {
        allMembers.asSequence()
            .filter { it.ref in perAssetOnlyLeaders }
            .forEach { it.ref.clearMarkerTickState() }

        val participatingMembers = allMembers.filter { it.ref !in perAssetOnlyLeaders }
        if (result.syncMode != AnimationSyncGroupLogic.SyncMode.MARKER || result.validMarkers.isEmpty()) {
            participatingMembers.forEach { it.ref.clearMarkerTickState() }
            return
        }

        participatingMembers.forEach { member ->
            val markerPosition = if (member.ref == result.syncSourceRef) {
                result.markerPosition
            } else {
                markerPositionFor(member.ref, result.validMarkers)
            }
            if (markerPosition == null || !markerPosition.hasMarkerBoundary()) {
                member.ref.clearMarkerTickState()
                return@forEach
            }

            val markerTickContext = if (member.ref == result.syncSourceRef) {
                result.markerTickContext
            } else {
                AnimationSyncMarkerTickContext(
                    validMarkers = result.validMarkers,
                    markerSyncStartPosition = AnimationSyncMarkerPosition.INVALID,
                    markerSyncEndPosition = markerPosition
                )
            }
            member.ref.recordMarkerTickState(buildMarkerTickRecord(member.ref, markerPosition), markerTickContext)
        }
    }

    /**
     * INVALID when no position can be computed.
     */
    private fun markerPositionFor(instance: AnimationPlaybackInstance, validMarkers: Set<String>): AnimationSyncMarkerPosition {
        return AnimationSyncMarkerMath.computeMarkerPosition(instance.effectiveSyncMarkers(), validMarkers, instance.typedTime, instance.maxLength, instance.effectiveLoop)
            ?: AnimationSyncMarkerPosition.INVALID
    }

    /**
     * The caller passes the notify leaders as allLeaders and the followers as sourceLeaders; the
     * runtime is not called when both are empty.
     */
    private fun applySyncGroupNotifyRoles(
        allLeaders: Set<AnimationPlaybackInstance>,
        sourceLeaders: Set<AnimationPlaybackInstance>
    ) {
        if (allLeaders.isEmpty() && sourceLeaders.isEmpty()) {
            return
        }
        serverNotifyRuntime.updateSyncGroupNotifyRoles(allLeaders, sourceLeaders)
    }

    /**
     * 根据实体相对上次记录位置的维度变化、水平距离平方和垂直距离判断是否发生了瞬移，
     * 判定为瞬移时调用 [onTeleport]，随后更新基准位置。
     */
    private fun autoDetectTeleport() {
        val entity = animatable.animatable as? Entity ?: return
        val levelKey = entity.level().dimension()
        val pos = entity.position()
        // Compares against the last recorded position unless this is the first call or the call
        // right after onTeleport, which only rebase. Example: a move of 1.5 in both x and z gives
        // 4.5 > 4.0, and a rise of 1.3 exceeds 1.25; either one, or a dimension change, counts as
        // a teleport.
        if (!pendingTeleportCheck && lastTeleportPos != null && lastTeleportLevelKey != null) {
            val lastPos = lastTeleportPos!!
            val delta = pos.subtract(lastPos)
            val horizontalDistanceSq = delta.x * delta.x + delta.z * delta.z
            val verticalDistance = abs(delta.y)
            val teleported = levelKey != lastTeleportLevelKey ||
                horizontalDistanceSq > teleportHorizontalThresholdSq ||
                verticalDistance > teleportVerticalThreshold
            if (teleported && DbeCore.LOGGER.isDebugEnabled) {
                DbeCore.LOGGER.debug(
                    "[AnimTeleportDetectDiag] entity={} tick={} levelChanged={} horizontalDistanceSq={} horizontalThresholdSq={} verticalDistance={} verticalThreshold={} lastPos=({}, {}, {}) pos=({}, {}, {}) caller=checkTeleport",
                    entity.id,
                    entity.level().gameTime,
                    levelKey != lastTeleportLevelKey,
                    String.format(Locale.ROOT, "%.4f", horizontalDistanceSq),
                    String.format(Locale.ROOT, "%.4f", teleportHorizontalThresholdSq),
                    String.format(Locale.ROOT, "%.4f", verticalDistance),
                    String.format(Locale.ROOT, "%.4f", teleportVerticalThreshold),
                    String.format(Locale.ROOT, "%.4f", lastPos.x),
                    String.format(Locale.ROOT, "%.4f", lastPos.y),
                    String.format(Locale.ROOT, "%.4f", lastPos.z),
                    String.format(Locale.ROOT, "%.4f", pos.x),
                    String.format(Locale.ROOT, "%.4f", pos.y),
                    String.format(Locale.ROOT, "%.4f", pos.z)
                )
            }
            // onTeleport sets pendingTeleportCheck, so the next call only rebases.
            if (teleported) {
                onTeleport()
            }
            lastTeleportPos = pos
            lastTeleportLevelKey = levelKey
            return
        }
        lastTeleportPos = pos
        lastTeleportLevelKey = levelKey
        // Reached on the first call or right after a teleport; clears the post-teleport flag.
        pendingTeleportCheck = false
    }

    /**
     * 解析同步组成员 ID，优先使用显式覆盖，避免多个实例共享动画名时发生身份冲突。
     */
    private fun buildSyncMemberId(instance: AnimationPlaybackInstance): String =
        instance.syncMemberIdOverride
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "${instance.animIndex.name}#${System.identityHashCode(instance)}"

    /**
     * 将播放实例快照转换成纯同步组算法使用的成员结构。
     */
    private fun buildSyncMember(instance: AnimationPlaybackInstance): AnimationSyncGroupLogic.SyncMember =
        AnimationSyncGroupLogic.SyncMember(
            id = buildSyncMemberId(instance),
            ref = instance,
            role = instance.syncRole,
            currentWeight = instance.currentWeight,
            state = instance.state,
            loop = instance.effectiveLoop,
            maxLength = instance.maxLength,
            typedTime = instance.typedTime,
            hasBeenFullWeight = instance.hasBeenFullWeight,
            syncMarkers = instance.effectiveSyncMarkers(),
            uniqueMarkerNames = instance.effectiveUniqueMarkerNames(),
            playRate = instance.syncPlaybackRateHint,
            moveDelta = instance.syncPlaybackMoveDelta,
            overridePositionWhenJoiningSyncGroupAsLeader = instance.overridePositionWhenJoiningSyncGroupAsLeader
        )

    /**
     * 将播放实例当前时间归一化到 `[0, 1]`，并在无法计算长度时回退到从头起点。
     */
    private fun normalizedTimeOf(instance: AnimationPlaybackInstance): Float {
        // 0 when the length is unusable, otherwise clamped to [0, 1]. Example: time 0.5 in a 2.0
        // clip gives 0.25.
        val maxLength = instance.maxLength
        if (!maxLength.isFinite() || maxLength <= 1e-6f) {
            return 0f
        }
        return (instance.typedTime / maxLength).coerceIn(0f, 1f)
    }

    /**
     * 记录同步组运行时的采样值。
     *
     * 同一来源再次记录时，上次的 `lastSourceTime` 和标记位置会作为本次的起点。
     */
    private fun recordSyncGroupRuntimeState(
        state: SyncGroupRuntimeState,
        leader: AnimationPlaybackInstance,
        leaderMemberId: String?,
        source: AnimationPlaybackInstance,
        sourceNormalizedTime: Float,
        resolvedMode: AnimationSyncGroupLogic.SyncMode,
        validMarkers: Set<String>,
        markerPosition: AnimationSyncMarkerPosition?,
        markerTickContext: AnimationSyncMarkerTickContext? = null,
        reasonCode: String = syncReasonForResult(resolvedMode, validMarkers)
    ) {
        // The id passed as leaderMemberId is what gets stored as lastSourceId; the multi-member
        // path passes the sync source id here.
        val sameSource = state.lastSourceId == leaderMemberId
        // The previous time is used only when the source is the same as in the last pass.
        val previousSourceTime = state.lastSourceTime.takeIf { sameSource }
        // Start position: from the context, else the previous end when the source is unchanged,
        // else INVALID.
        val syncStartPosition = markerTickContext?.markerSyncStartPosition
            ?: (if (sameSource) state.lastMarkerPosition else null)
            ?: AnimationSyncMarkerPosition.INVALID
        val syncEndPosition = markerPosition
            ?: AnimationSyncMarkerPosition.INVALID

        state.lastLeader = leader
        state.lastSourceId = leaderMemberId
        state.lastSourceTime = source.typedTime
        state.lastNormalizedTime = sourceNormalizedTime
        state.lastSyncMode = resolvedMode
        state.lastValidMarkers = validMarkers
        state.lastMarkerPosition = markerPosition
        state.lastMarkerSyncStartPosition = syncStartPosition
        // The context's end position takes precedence over markerPosition.
        state.lastMarkerSyncEndPosition = markerTickContext?.markerSyncEndPosition ?: syncEndPosition
        state.lastMarkerTickRecord = buildMarkerTickRecord(source, state.lastMarkerSyncEndPosition)
        // Passed markers come from the context when it has them. Otherwise, in MARKER mode with a
        // valid position, they are computed between the previous and the current source time; in
        // all other cases the list is empty.
        state.lastMarkersPassedThisTick =
            markerTickContext?.markersPassedThisTick?.toList()
            ?: if (resolvedMode == AnimationSyncGroupLogic.SyncMode.MARKER && markerPosition?.isValid == true) {
                AnimationSyncMarkerMath.computeMarkersPassedThisTick(
                    syncMarkers = source.effectiveSyncMarkers(),
                    validMarkers = validMarkers,
                    previousTime = previousSourceTime,
                    currentTime = source.typedTime,
                    maxLength = source.maxLength,
                    loop = source.effectiveLoop,
                    playRate = source.syncPlaybackRateHint
                )
            } else {
                emptyList()
            }
        state.lastReasonCode = reasonCode
    }

    private fun clearSyncGroupRuntimeState(state: SyncGroupRuntimeState, reasonCode: String) {
        // Resets every field to its empty value and keeps only the reason code.
        state.lastLeader = null
        state.lastSourceId = null
        state.lastSourceTime = null
        state.lastNormalizedTime = 0f
        state.lastSyncMode = AnimationSyncGroupLogic.SyncMode.LENGTH
        state.lastValidMarkers = emptySet()
        state.lastMarkerPosition = null
        state.lastMarkerTickRecord = AnimationSyncMarkerTickRecord()
        state.lastMarkerSyncStartPosition = AnimationSyncMarkerPosition.INVALID
        state.lastMarkerSyncEndPosition = AnimationSyncMarkerPosition.INVALID
        state.lastMarkersPassedThisTick = emptyList()
        state.lastNotifyFollowers = emptySet()
        state.lastExcludedExclusiveLeaders = emptySet()
        state.lastReasonCode = reasonCode
    }

    /**
     * 当没有可参与同步的成员时区分原因。
     *
     * 只要有候选成员被排除在同步组之外，就返回 `transition_role_gated`，否则返回 `no_eligible_members`。
     *
     * @param candidates 同步组的候选成员列表。
     * @return 对应的 reason code。
     */
    private fun syncReasonForNoEligibleMembers(
        candidates: List<AnimationSyncGroupLogic.SyncMember>
    ): String {
        return when {
            candidates.any { it.shouldExcludeFromGroup() } -> "transition_role_gated"
            else -> "no_eligible_members"
        }
    }

    /** 按同步结果给出 reason code。 */
    private fun syncReasonForResult(
        mode: AnimationSyncGroupLogic.SyncMode,
        validMarkers: Set<String>
    ): String {
        // MARKER mode gives synced_marker; LENGTH without markers gives
        // length_fallback_no_common_markers; LENGTH with markers gives synced_length.
        return when {
            mode == AnimationSyncGroupLogic.SyncMode.MARKER -> "synced_marker"
            validMarkers.isEmpty() -> "length_fallback_no_common_markers"
            else -> "synced_length"
        }
    }

    /**
     * 根据同步边界位置构建前后两个标记的 tick 记录；没有标记边界时返回空记录。
     */
    private fun buildMarkerTickRecord(source: AnimationPlaybackInstance, markerPosition: AnimationSyncMarkerPosition): AnimationSyncMarkerTickRecord {
        if (!markerPosition.hasMarkerBoundary()) {
            return AnimationSyncMarkerTickRecord()
        }
        return AnimationSyncMarkerTickRecord(
            buildMarkerPair(source, markerPosition.previousMarkerIndex, isPreviousMarker = true),
            buildMarkerPair(source, markerPosition.nextMarkerIndex, isPreviousMarker = false)
        )
    }

    /**
     * 计算单侧标记相对当前时间的时间差；循环动画取绝对值最小的那一个方向。
     *
     * @param markerIndex 当前侧边界对应的标记索引；`-1` 表示该侧没有标记，此时以动画起点或终点计算。
     * @param isPreviousMarker 当前收集的是 previous 还是 next 侧 marker。
     * @return 该边界侧写入 tick 记录的标记结果。
     */
    private fun buildMarkerPair(
        source: AnimationPlaybackInstance,
        markerIndex: Int,
        isPreviousMarker: Boolean
    ): AnimationSyncMarkerTickRecord.MarkerPair {
        val maxLength = source.maxLength
        if (!maxLength.isFinite() || maxLength <= 1e-6f) {
            return AnimationSyncMarkerTickRecord.MarkerPair()
        }
        val currentNormalized = normalizeMarkerTime(source.typedTime, maxLength)
        if (markerIndex == -1) {
            // The previous side without a marker measures back to the start and the next side
            // forward to the end: at 0.5 in a 2.0 clip, -0.5 and 1.5.
            val fallbackTimeToMarker = if (isPreviousMarker) {
                -currentNormalized
            } else {
                maxLength - currentNormalized
            }
            return AnimationSyncMarkerTickRecord.MarkerPair(-1, fallbackTimeToMarker)
        }
        val marker = source.effectiveSyncMarkers().getOrNull(markerIndex)
            ?: return AnimationSyncMarkerTickRecord.MarkerPair()
        val looping = source.effectiveLoop == AnimationLoop.TRUE
        val markerNormalized = normalizeMarkerTime(marker.time, maxLength)
        val directDelta = markerNormalized - currentNormalized
        // Example with length 2.0, current 1.8 and a marker at 0.2: a non-looping clip gives -1.6;
        // a looping clip picks the smallest of -1.6, -3.6 and 0.4, so 0.4.
        val timeToMarker = if (!looping) {
            directDelta
        } else {
            listOf(directDelta, directDelta - maxLength, directDelta + maxLength)
                .minByOrNull(Float::absoluteValue)
                ?: directDelta
        }
        return AnimationSyncMarkerTickRecord.MarkerPair(markerIndex, timeToMarker)
    }

    /**
     * Wraps into [0, length): for length 2.0, -0.5 becomes 1.5 and 4.5 becomes 0.5.
     */
    private fun normalizeMarkerTime(time: Float, maxLength: Float): Float {
        if (maxLength <= 1e-6f) {
            return 0f
        }
        val normalized = time % maxLength
        return if (normalized < 0f) normalized + maxLength else normalized
    }

    /**
     * 查询同步组里“前一个/后一个”标记相对当前时间的时间差。
     *
     * 返回值取自同步组运行时最近一次记录的标记 tick 信息；
     * 同步组当前不是 `MARKER` 模式时返回 `null`。
     *
     * @param groupName 待查询的同步组名称。
     * @param markerName 待查询的标记名称。
     * @return 若目标标记是最近记录的前一个或后一个标记，则返回相对时间；否则返回 `null`。
     */
    fun timeToClosestMarker(
        groupName: String,
        markerName: String
    ): Float? {
        // Blank group or marker names give null; the group name is trimmed.
        val normalizedGroupName = groupName.trim().takeIf { it.isNotEmpty() } ?: return null
        if (markerName.isBlank()) {
            return null
        }
        val groupState = syncGroupStates[normalizedGroupName] ?: return null
        if (groupState.lastSyncMode != AnimationSyncGroupLogic.SyncMode.MARKER) {
            return null
        }
        // Only the recorded end position and tick record are used; nothing is recomputed here.
        val markerPosition = groupState.lastMarkerSyncEndPosition
        val markerTickRecord = groupState.lastMarkerTickRecord
        return when (markerName) {
            markerPosition.previousMarkerName -> markerTickRecord.previousMarker.timeToMarker
            markerPosition.nextMarkerName -> markerTickRecord.nextMarker.timeToMarker
            else -> null
        }
    }



    /**
     * The first N entries of activePlaybackGraphs are live slots; the entries after them are kept
     * for reuse.
     */
    var activePlaybackInstanceCount: Int = 0
        private set

    /**
     * Multiplies into maxInstanceCount.
     */
    var instanceLimitPerSlot: Int = 1

    enum class SyncMode {
        LENGTH,
    }

    enum class SyncWeightResolutionMode {
        STRICT,
        GROUP,
    }

    /**
     * 单个同步组解算出的相位快照。
     */
    data class SyncGroupPhase(
        val leader: AnimationPlaybackInstance,
        val validMarkers: Set<String>,
        val markerPosition: AnimationSyncMarkerPosition,
        val syncMode: AnimationSyncGroupLogic.SyncMode = AnimationSyncGroupLogic.SyncMode.MARKER,
        val normalizedTime: Float = 0f,
        val markerSyncStartPosition: AnimationSyncMarkerPosition =
            AnimationSyncMarkerPosition.INVALID,
        val markerSyncEndPosition: AnimationSyncMarkerPosition =
            AnimationSyncMarkerPosition.INVALID,
        val markerTickRecord: AnimationSyncMarkerTickRecord =
            AnimationSyncMarkerTickRecord(),
        val markersPassedThisTick: List<AnimationSyncPassedMarker> = emptyList()
    )

    /**
     * Snapshot of one group for debug output; an index of -2 means no recorded state, and -1 means
     * no marker on that side.
     */
    data class SyncGroupDebugInfo(
        val groupName: String,
        val leaderAnimName: String?,
        val normalizedTime: Float,
        val memberCount: Int,
        val syncMode: String = "LENGTH",
        val validMarkers: List<String> = emptyList(),
        val previousMarkerName: String? = null,
        val previousMarkerIndex: Int = -2,
        val previousTimeToMarker: Float = 0f,
        val nextMarkerName: String? = null,
        val nextMarkerIndex: Int = -2,
        val nextTimeToMarker: Float = 0f,
        val positionBetweenMarkers: Float = 0f,
        val markersPassedThisTick: List<String> = emptyList(),
        val markersPassedThisTickDetailed: List<Map<String, Any>> = emptyList(),
        val notifyFollowerAnimNames: List<String> = emptyList(),
        val excludedExclusiveLeaderAnimNames: List<String> = emptyList(),
        val reasonCode: String = "not_evaluated"
    )

    /**
     * Slot entries with the live ones first, followed by freed entries that startAnimation can
     * reuse.
     */
    private val activePlaybackGraphs = mutableListOf<AnimationStateGraphInstance>()

    /**
     * Example: 4 slots × 1 instance per slot = 4.
     */
    val maxInstanceCount: Int
        get() = maxPlaybackSlotCount * instanceLimitPerSlot

    /**
     * Per-group memory between sync passes: the previous leader, source, time, mode and marker
     * data that the next alignment continues from.
     */
    private class SyncGroupRuntimeState {
        var lastLeader: AnimationPlaybackInstance? = null
        var lastSourceId: String? = null
        var lastSourceTime: Float? = null
        var lastNormalizedTime: Float = 0f
        var lastSyncMode: AnimationSyncGroupLogic.SyncMode =
            AnimationSyncGroupLogic.SyncMode.MARKER
        var lastValidMarkers: Set<String> = emptySet()
        var lastMarkerPosition: AnimationSyncMarkerPosition? = null
        var lastMarkerTickRecord: AnimationSyncMarkerTickRecord =
            AnimationSyncMarkerTickRecord()
        var lastMarkerSyncStartPosition: AnimationSyncMarkerPosition =
            AnimationSyncMarkerPosition.INVALID
        var lastMarkerSyncEndPosition: AnimationSyncMarkerPosition =
            AnimationSyncMarkerPosition.INVALID
        var lastMarkersPassedThisTick: List<AnimationSyncPassedMarker> = emptyList()
        var lastNotifyFollowers: Set<AnimationPlaybackInstance> = emptySet()
        var lastExcludedExclusiveLeaders: Set<AnimationPlaybackInstance> = emptySet()
        var lastReasonCode: String = SYNC_REASON_NOT_EVALUATED
    }

    /**
     * Output instances of the live slots in slot order; an empty list without allocation when
     * nothing plays.
     */
    @get:JvmName("getInstances")
    val instances: List<AnimationPlaybackInstance>
        get() = if (activePlaybackInstanceCount == 0) emptyList()
        else buildList(activePlaybackInstanceCount) {
            for (index in 0 until activePlaybackInstanceCount) add(activePlaybackGraphs[index].outputInstance)
        }

    /**
     * A subList view, not a copy: it reflects later changes to the entries, and an add to the
     * backing list makes any further use of it throw ConcurrentModificationException.
     */
    fun getActivePlaybackGraphs(): List<AnimationStateGraphInstance> =
        activePlaybackGraphs.subList(0, activePlaybackInstanceCount)

    /**
     * The same view, for callers in the module.
     */
    internal fun getActivePlaybackGraphsView(): List<AnimationStateGraphInstance> =
        activePlaybackGraphs.subList(0, activePlaybackInstanceCount)

    // ==================== Playback slots ====================

    /** Slots that can play at once: the root slot ("") and mixed slots such as "righthand_action". */
    var maxPlaybackSlotCount: Int = 4

    /** Seconds one logic tick advances the slot instances; set by [setLogicTimeStep]. */
    private var logicTimeStepSeconds: Float = 1f / 20f

    private var smoothRecoveryEnabled: Boolean = false

    private var parentOffsetProvider: ParentOffsetProvider? = null

    private var lastRenderPartialTick: Float = 0f

    /**
     * Last value given to markIkRuntimePreview; changes are logged.
     */
    private var ikRuntimePreviewActive: Boolean = false

    /**
     * Last timeline and its owner from setHitboxTimeline.
     */
    private var hitboxTimeline: HitboxWindowTimeline? = null

    private var hitboxTimelineOwner: String? = null

    /**
     * Linear search over the live slots; -1 when the key is not playing.
     */
    private fun playbackSlotIndex(stateKey: String): Int =
        (0 until activePlaybackInstanceCount).firstOrNull { activePlaybackGraphs[it].slotKey == stateKey } ?: -1

    /**
     * Plays [key] in the slot [stateKey], replacing (and stopping) what that slot played. A new
     * slot takes the first free entry; when all [maxPlaybackSlotCount] slots are busy, or the clip
     * cannot be built, nothing starts.
     */
    fun startAnimation(
        key: String,
        stateKey: String = "",
        config: AnimationPlaybackConfig = AnimationPlaybackConfig.DEFAULT,
    ) {
        val instance = animInstance(animatable, key) {
            inTransitionTime = config.blendInSec
            outTransitionTime = config.fadeOutSec
            speed = config.playRate
        } ?: return
        val index = playbackSlotIndex(stateKey)
        // An occupied slot stops its previous instance and unbinds it before taking the new one.
        val slotIndex = if (index >= 0) {
            activePlaybackGraphs[index].outputInstance.let { previous ->
                previous.stop()
                previous.bindingSubslot = 0
            }
            activePlaybackGraphs[index].outputInstance = instance
            activePlaybackGraphs[index].config = config
            index
        } else {
            if (activePlaybackInstanceCount >= maxPlaybackSlotCount) {
                DbeCore.LOGGER.warn("[PlaybackSlots] no free slot for {} in '{}' (max {})", key, stateKey, maxPlaybackSlotCount)
                return
            }
            val free = activePlaybackInstanceCount
            // Entries past the live count are reused before the list grows.
            if (free < activePlaybackGraphs.size) {
                activePlaybackGraphs[free].apply {
                    slotKey = stateKey
                    outputInstance = instance
                    this.config = config
                }
            } else {
                activePlaybackGraphs.add(AnimationStateGraphInstance(stateKey, instance, config))
            }
            activePlaybackInstanceCount += 1
            free
        }
        // The generation increments on every start of the slot. bindingSubslot is the slot index +
        // 1, so 0 means unbound.
        activePlaybackGraphs[slotIndex].generation += 1
        instance.bindingSubslot = slotIndex + 1
        instance.start()
    }

    /** Requests [key] in the slot [stateKey]; see [startAnimation]. */
    fun requestAnimation(
        key: String,
        stateKey: String = "",
        config: AnimationPlaybackConfig = AnimationPlaybackConfig.DEFAULT,
    ) = startAnimation(key, stateKey, config)

    /**
     * Decides whether the slot (the root slot when [stateKey] is null) keeps playing: a playing
     * instance continues, a finished looping one starts over, a finished one-shot does not.
     */
    fun requestContinueAnimation(stateKey: String?): Boolean {
        // A restart rewinds the time to 0 and bumps the generation.
        val index = playbackSlotIndex(stateKey ?: "")
        if (index < 0) return false
        val instance = activePlaybackGraphs[index].outputInstance
        if (instance.state != AnimationPlaybackState.IDLE) return true
        if (instance.effectiveLoop != AnimationLoop.TRUE) return false
        instance.time = 0f
        activePlaybackGraphs[index].generation += 1
        instance.start()
        return true
    }

    /** Stops what the slot (the root slot when [stateKey] is null) plays now. */
    fun requestStopAnimation(stateKey: String?) {
        // The slot is only freed later by onLogicTickCompleted, once its instance reports IDLE.
        val index = playbackSlotIndex(stateKey ?: "")
        if (index < 0) return
        activePlaybackGraphs[index].outputInstance.stop()
    }

    /** Stops every slot and frees them, so a pure animation starts from no other playback. */
    fun enterPureAnimationState() {
        // The count drops to 0, but the entries stay for reuse.
        for (index in 0 until activePlaybackInstanceCount) {
            activePlaybackGraphs[index].outputInstance.apply {
                stop()
                bindingSubslot = 0
            }
        }
        activePlaybackInstanceCount = 0
    }

    fun setParentOffsetProvider(provider: ParentOffsetProvider?) {
        parentOffsetProvider = provider
    }

    /** The real seconds of a logic tick; non-finite or non-positive steps are ignored. */
    fun setLogicTimeStep(timeStep: Float) {
        if (timeStep.isFinite() && timeStep > 0f) logicTimeStepSeconds = timeStep
    }

    /**
     * After a logic tick: advances every slot instance by the logic time step, then frees the
     * slots whose instance has finished (is idle again), keeping the live entries first.
     */
    fun onLogicTickCompleted() {
        for (index in 0 until activePlaybackInstanceCount) {
            activePlaybackGraphs[index].outputInstance.physTick(overallSpeed, logicTimeStepSeconds)
        }
        var index = 0
        // Compaction swaps an idle entry with the last live one and checks the same index again.
        // Example: [A idle, B, C] becomes [C, B, A] with count 2, and C's subslot becomes 1.
        while (index < activePlaybackInstanceCount) {
            val slot = activePlaybackGraphs[index]
            if (slot.outputInstance.state == AnimationPlaybackState.IDLE) {
                slot.outputInstance.bindingSubslot = 0
                val last = activePlaybackInstanceCount - 1
                activePlaybackGraphs[index] = activePlaybackGraphs[last]
                activePlaybackGraphs[last] = slot
                activePlaybackInstanceCount = last
                if (index < activePlaybackInstanceCount) activePlaybackGraphs[index].outputInstance.bindingSubslot = index + 1
            } else {
                index += 1
            }
        }
    }

    fun setSmoothRecovery(enabled: Boolean) {
        smoothRecoveryEnabled = enabled
    }

    /** A render frame: records its partial tick and, with [forceUnpause], resumes paused slots. */
    fun onRenderFrame(partialTick: Float, forceUnpause: Boolean) {
        lastRenderPartialTick = partialTick
        if (forceUnpause) {
            for (index in 0 until activePlaybackInstanceCount) activePlaybackGraphs[index].outputInstance.paused = false
        }
    }

    /**
     * Makes the animation [key] (the root slot's when null) last [newDuration] seconds by scaling
     * its speed to its clip length; a non-positive or non-finite duration changes nothing.
     */
    fun modifyDuration(key: String?, newDuration: Float) {
        // Example: a 2.0 s clip with newDuration 4.0 gets speed 0.5. A null key picks the root
        // slot; otherwise the first live slot whose instance name matches.
        if (!newDuration.isFinite() || newDuration <= 0f) return
        val instance = (0 until activePlaybackInstanceCount).map { activePlaybackGraphs[it] }
            .firstOrNull { if (key == null) it.slotKey == "" else it.outputInstance.name == key }
            ?.outputInstance ?: return
        val length = instance.origin.animationLength
        if (length.isFinite() && length > 0f) instance.speed = length / newDuration
    }

    /** Keeps [timeline] as the attack hitbox windows of [owner]'s playback; the timeline is always taken. */
    fun setHitboxTimeline(timeline: HitboxWindowTimeline, owner: String): HitboxTimelineSetResult {
        hitboxTimeline = timeline
        hitboxTimelineOwner = owner
        return HitboxTimelineSetResult(active = true, owner = owner)
    }

    fun markIkRuntimePreview(active: Boolean, entityId: Int, reason: String) {
        // Logs only when the state changes.
        if (ikRuntimePreviewActive != active) {
            DbeCore.LOGGER.debug("[IkRuntimePreview] entity={} active={} reason={}", entityId, active, reason)
        }
        ikRuntimePreviewActive = active
    }

    /**
     * Drops the graph's animation root motion and everything already buffered, so a runtime that
     * no effect owns stops moving the entity at once.
     */
    fun suspendRootMotionForNonEffectRuntime() {
        // The animation source is removed and forgotten, so the next graph delta creates a new
        // one.
        animRootMotionSource?.let { rootMotionSources.removeSource(it.id) }
        animRootMotionSource = null
        clearBufferedRootMotionTranslation()
    }

    fun getTimeToClosestMarker(groupName: String, markerName: String): Float? =
        timeToClosestMarker(groupName, markerName)

    fun hasMarkerBeenHitThisFrame(groupName: String, markerName: String): Boolean {
        // The group name is trimmed; the answer reflects the markers passed in that group's last
        // recorded pass.
        val normalizedGroup = groupName.trim()
        if (normalizedGroup.isEmpty() || markerName.isBlank()) return false
        return syncGroupStates[normalizedGroup]?.lastMarkersPassedThisTick?.any { it.markerName == markerName } == true
    }

    fun isSyncGroupBetweenMarkers(
        groupName: String,
        previousMarker: String,
        nextMarker: String,
        respectMarkerOrder: Boolean = true
    ): Boolean {
        if (previousMarker.isBlank() || nextMarker.isBlank()) return false
        // Prefer the last evaluated runtime position, otherwise fall back to the current phase
        val markerPosition = syncGroupStates[groupName.trim()]?.lastMarkerPosition
            ?: (getSyncGroupPhase(groupName) ?: return false).markerPosition
        if (!markerPosition.isValid) return false
        // Example: previous "L" and next "R" match a recorded L→R; a recorded R→L matches only
        // when respectMarkerOrder is false.
        val matchesInOrder = markerPosition.previousMarkerName == previousMarker && markerPosition.nextMarkerName == nextMarker
        if (respectMarkerOrder) return matchesInOrder
        return matchesInOrder || markerPosition.previousMarkerName == nextMarker && markerPosition.nextMarkerName == previousMarker
    }

    fun getSyncGroupPosition(groupName: String): AnimationSyncMarkerPosition? =
        getSyncGroupPhase(groupName)?.markerPosition

    /**
     * Only instances recorded as followers of their group in the last pass are suppressed;
     * everything else generates notifies.
     */
    internal fun shouldGenerateSyncGroupNotifies(instance: AnimationPlaybackInstance): Boolean {
        if (!enableSyncGroup) return true
        if (instance.syncMethod != AnimationPlaybackInstance.SyncMethod.SYNC_GROUP) return true
        val groupName = instance.syncGroupName?.trim()
        if (groupName.isNullOrEmpty()) return true
        return instance !in syncGroupStates[groupName]?.lastNotifyFollowers.orEmpty()
    }

    /**
     * Lists SYNC_GROUP instances bound to a slot (subslot > 0) with a group name, whatever their
     * weight or state, grouped by raw name. The state fields fall back to defaults when the group
     * has no runtime state.
     */
    fun getSyncGroupDebugInfos(): List<SyncGroupDebugInfo> {
        if (!enableSyncGroup) return emptyList()
        val allInstances = linkedSetOf<AnimationPlaybackInstance>()
        allInstances.addAll(externalSyncGroupInstances)
        val instances = allInstances.asSequence()
            .filter { instance ->
                instance.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP &&
                    instance.bindingSubslot > 0 &&
                    !instance.syncGroupName.isNullOrBlank()
            }
            .groupBy { it.syncGroupName!! }
        if (instances.isEmpty()) return emptyList()
        return instances.map { (groupName, groupInstances) ->
            val state = syncGroupStates[groupName]
            SyncGroupDebugInfo(
                groupName = groupName,
                leaderAnimName = state?.lastLeader?.animIndex?.name,
                normalizedTime = state?.lastNormalizedTime ?: 0.0f,
                memberCount = groupInstances.size,
                syncMode = state?.lastSyncMode?.name ?: "LENGTH",
                validMarkers = state?.lastValidMarkers?.toList() ?: emptyList(),
                previousMarkerName = state?.lastMarkerSyncEndPosition?.previousMarkerName,
                previousMarkerIndex = state?.lastMarkerSyncEndPosition?.previousMarkerIndex ?: -2,
                previousTimeToMarker = state?.lastMarkerTickRecord?.previousMarker?.timeToMarker ?: 0.0f,
                nextMarkerName = state?.lastMarkerSyncEndPosition?.nextMarkerName,
                nextMarkerIndex = state?.lastMarkerSyncEndPosition?.nextMarkerIndex ?: -2,
                nextTimeToMarker = state?.lastMarkerTickRecord?.nextMarker?.timeToMarker ?: 0.0f,
                positionBetweenMarkers = state?.lastMarkerSyncEndPosition?.positionBetweenMarkers ?: 0.0f,
                markersPassedThisTick = state?.lastMarkersPassedThisTick?.map { it.markerName } ?: emptyList(),
                markersPassedThisTickDetailed = state?.lastMarkersPassedThisTick?.map { passedMarker ->
                    linkedMapOf(
                        "name" to passedMarker.markerName,
                        "marker_index" to passedMarker.markerIndex,
                        "delta_remaining" to passedMarker.deltaTimeWhenPassed,
                        "delta_time_when_passed" to passedMarker.deltaTimeWhenPassed
                    )
                } ?: emptyList(),
                notifyFollowerAnimNames = state?.lastNotifyFollowers?.map { it.animIndex.name } ?: emptyList(),
                excludedExclusiveLeaderAnimNames = state?.lastExcludedExclusiveLeaders?.map { it.animIndex.name }
                    ?: emptyList(),
                reasonCode = state?.lastReasonCode ?: "not_evaluated"
            )
        }
    }

    /**
     * Once per game tick: takes the render snapshots, runs the server notifies on the server, and
     * marks every bone pose changed.
     */
    fun tick() {
        animatable.animLevel?.let { level ->
            commitMeshTranslationOffsetForRenderInterpolation(level.gameTime)
            if (!level.isClientSide) {
                updateServerAnimationNotifyRuntime(level.gameTime)
            }
        }
        animatable.modelController.model?.let { model ->
            model.origin.bones.forEach { (name, _) ->
                model.pose.getBonePoseOrCreateEmpty(name).setChanged()
            }
        }
    }

    /**
     * Equal configs are ignored. Only structural differences reset the accumulator, the delta
     * calculator, the pending translation and the producer count.
     */
    fun configureRootMotion(config: RootMotionConfig) {
        if (rootMotionConfig == config) return
        val shouldResetRuntime = shouldResetRootMotionRuntimeForConfigChange(rootMotionConfig, config)
        traceRootMotionConfigChange(rootMotionConfig, config, shouldResetRuntime)
        rootMotionConfig = config
        if (shouldResetRuntime) {
            rootMotionAccumulator.reset()
            legacyDeltaCalculator.reset()
            synchronized(pendingRootMotionTranslationLock) {
                pendingRootMotionTranslationWorld = Vec3.ZERO
                pendingRootMotionProducerFrames = 0
            }
        }
    }

    private fun traceRootMotionConfigChange(
        before: RootMotionConfig,
        after: RootMotionConfig,
        resetRuntime: Boolean
    ) {
        // Needs root-motion tracing and info logging; identical changes in a row are logged once.
        if (!RootMotionDiagnostics.issueTraceEnabled() && !RootMotionDiagnostics.verboseEnabled()) return
        if (!rootMotionLogger.isInfoEnabled) return

        val host = animatable.animatable
        val entity = host as? Entity
        val side = when (entity?.level()) {
            null -> "UNKNOWN"
            else -> if (entity.level().isClientSide) "CLIENT" else "SERVER"
        }
        val entityKey = entity?.id?.toString() ?: "no_entity"
        val reason = if (resetRuntime) "structural_change" else "continuous_values_only"
        val signature = listOf(
            side,
            entityKey,
            before.enabled,
            after.enabled,
            before.rootBoneName,
            after.rootBoneName,
            before.rootMotionMode,
            after.rootMotionMode,
            before.axisMask,
            after.axisMask,
            fmt(before.vanillaMovementRetention),
            fmt(after.vanillaMovementRetention),
            fmt(before.blendWeight),
            fmt(after.blendWeight),
            resetRuntime,
            reason
        ).joinToString("|")
        if (signature == lastRootMotionConfigTraceSignature) return
        lastRootMotionConfigTraceSignature = signature

        rootMotionLogger.info(
            "[RootMotion-Config] side={} entity={} enabled {}->{} mode {}->{} root {}->{} axis {}->{} retention {}->{} blend {}->{} reset={} reason={}",
            side,
            entity?.id ?: "no_entity",
            before.enabled,
            after.enabled,
            before.rootMotionMode,
            after.rootMotionMode,
            before.rootBoneName,
            after.rootBoneName,
            before.axisMask,
            after.axisMask,
            fmt(before.vanillaMovementRetention),
            fmt(after.vanillaMovementRetention),
            fmt(before.blendWeight),
            fmt(after.blendWeight),
            resetRuntime,
            reason
        )
    }

    private fun shouldResetRootMotionRuntimeForConfigChange(
        before: RootMotionConfig,
        after: RootMotionConfig
    ): Boolean {
        // Weight and retention changes do not reset anything; the trace reports them as
        // continuous_values_only.
        return before.enabled != after.enabled ||
            before.rootBoneName != after.rootBoneName ||
            before.axisMask != after.axisMask ||
            before.rotationScale != after.rotationScale ||
            before.useLocalSpace != after.useLocalSpace ||
            before.rootMotionMode != after.rootMotionMode
    }

    fun resolveRootMotionBoneName(
        model: ModelOrigin? = animatable.modelController.model?.origin,
        animInstance: AnimationPlaybackInstance? = null
    ): String {
        val configured = rootMotionConfig.rootBoneName
        // Any name other than exactly "root" is used as given, compared case-sensitively.
        if (!configured.equals("root", ignoreCase = false)) {
            return configured
        }

        val hasMotionRoot = model?.hasBone("motion_root") ?: false
        val hasRotationRoot = model?.hasBone("rotation_root") ?: false
        val hasMotionRootTrack = animInstance?.origin?.getBoneAnimation("motion_root") != null
        // motion_root needs both motion_root and rotation_root bones and, when an instance is
        // given, a motion_root track in its clip.
        if (hasMotionRoot && hasRotationRoot && (animInstance == null || hasMotionRootTrack)) {
            return "motion_root"
        }

        // Otherwise a rootMotion bone, with a track when an instance is given; else the configured
        // "root".
        if (model?.hasBone("rootMotion") == true &&
            (animInstance == null || animInstance.origin?.getBoneAnimation("rootMotion") != null)
        ) {
            return "rootMotion"
        }

        return configured
    }

    internal fun resolveRootMotionBoneNameForCurrentOwner(
        model: ModelOrigin? = animatable.modelController.model?.origin
    ): String {
        return resolveRootMotionBoneName(
            model = model,
            animInstance = lastRootMotionOwner
        )
    }

    fun onTeleport() {
        val entity = animatable.animatable as? Entity ?: return
        // Caller for the debug log: skips this class's own frames and then one more frame, and
        // prints the next one.
        val stackHit = Throwable().stackTrace
            .dropWhile { it.className == AnimationPlaybackController::class.java.name }
            .drop(1)
            .firstOrNull()
            ?.let { "${it.className}#${it.methodName}:${it.lineNumber}" }
            ?: "unknown"

        DbeCore.LOGGER.debug(
            "[AnimOnTeleportDiag] entity={} tick={} pos=({}, {}, {}) caller={}",
            entity.id,
            entity.level().gameTime,
            String.format(Locale.ROOT, "%.4f", entity.x),
            String.format(Locale.ROOT, "%.4f", entity.y),
            String.format(Locale.ROOT, "%.4f", entity.z),
            stackHit
        )

        // Render state is reset first, before the flags below are set.
        resetEntityRenderInterpolationAfterTeleport(entity)

        // The next autoDetectTeleport only rebases its position.
        pendingTeleportCheck = true
        // Suppresses timeline catch-up for 20 game ticks.
        resetAnimationTimingCadence(suppressCatchUpGameTicks = 20)

        // Teleport resets must also clear queued old-world root-motion translations.
        rootMotionAccumulator.reset()
        legacyDeltaCalculator.reset()
        lastRootMotionSource = null
        // The pending translation and forward push are dropped under the lock.
        synchronized(pendingRootMotionTranslationLock) {
            pendingRootMotionTranslationWorld = Vec3.ZERO
            pendingMeshRecoveryForwardPushWorld = Vec3.ZERO
            pendingMeshRecoveryForwardPushTicksRemaining = 0
            meshRecoveryForwardPushQueuedTotalWorld = Vec3.ZERO
            meshRecoveryForwardPushConsumedTotalWorld = Vec3.ZERO
            pendingRootMotionProducerFrames = 0
        }
        rootMotionSources.reset()
        animRootMotionSource = null
        warpTargets.clear()
        rootMotionTargetYaw = null
        // pendingTeleportReset stays set until consumeTeleportFlag; skipNextSyncGroup is consumed
        // by the next runSyncGroups.
        pendingTeleportReset = true
        skipNextSyncGroup = true
        ikEnvironmentSnapshot = null
        lastIkSnapshot = null
        // The graph is reset last.
        graphAnimationController?.resetGraph()
    }

    private fun resetEntityRenderInterpolationAfterTeleport(entity: Entity) {
        // 传送后：强制 oldPos = pos，清除显示层跨帧插值历史。
        // 否则 Minecraft 会用 (old, current) 做插值，导致看起来“从原点滑过去/拉伸骨骼”。
        val pos = entity.position()
        // The old values are captured only for the debug log at the end. The cast to
        // EntityLastPositionPatch below throws ClassCastException for an entity that does not
        // implement it.
        val previousXo = entity.xo
        val previousYo = entity.yo
        val previousZo = entity.zo
        val previousYRotO = entity.yRotO
        val previousBodyYRotO = (entity as? LivingEntity)?.yBodyRotO
        val previousHeadYRotO = (entity as? LivingEntity)?.yHeadRotO
        val previousMeshOffset = meshTranslationOffset
        val previousVisiblePrev = visibleMeshWorldPositionPrev
        val previousVisibleCurrent = visibleMeshWorldPositionRenderCurrent

        // 先把 old 位置写成当前位置（old = current，无历史插值）。
        entity.xo = pos.x
        entity.yo = pos.y
        entity.zo = pos.z

        // 同步 rot 的 old 值，避免同类插值导致瞬间“拉扯/摆动”。
        entity.xRotO = entity.xRot
        entity.yRotO = entity.yRot
        (entity as EntityLastPositionPatch).lastPosO = pos

        if (entity is LivingEntity) {
            entity.yBodyRotO = entity.yBodyRot
            entity.yHeadRotO = entity.yHeadRot
        }
        resetMeshCompensationRenderStateAfterTeleport(pos, entity.level().gameTime)

        // 额外：若模型已创建，先清空上一 tick 的渲染缓存，避免复用旧矩阵插值态。
        // 这里使用“snap current->prev”，保证当前帧渲染直接落在新 root 上（不会先从 prev 滑到 current）。
        val model: ModelInstance? = animatable.modelController.getModel()
        if (model != null) {
            model.renderFrameCache = null
            model.pose.snapRenderStateToCurrent()
        }
        DbeCore.LOGGER.debug(
            "[AnimTeleportRenderResetDiag] entity={} tick={} side={} prevPos=({}, {}, {}) -> pos=({}, {}, {}) prevYaw={} -> yaw={} prevBodyYaw={} -> bodyYaw={} prevHeadYaw={} -> headYaw={} prevMeshOffset=({}, {}, {}) prevVisiblePrev=({}, {}, {}) prevVisibleCurrent=({}, {}, {})",
            entity.id,
            entity.level().gameTime,
            if (entity.level().isClientSide) "CLIENT" else "SERVER",
            String.format(Locale.ROOT, "%.4f", previousXo),
            String.format(Locale.ROOT, "%.4f", previousYo),
            String.format(Locale.ROOT, "%.4f", previousZo),
            String.format(Locale.ROOT, "%.4f", pos.x),
            String.format(Locale.ROOT, "%.4f", pos.y),
            String.format(Locale.ROOT, "%.4f", pos.z),
            String.format(Locale.ROOT, "%.4f", previousYRotO),
            String.format(Locale.ROOT, "%.4f", entity.yRot),
            previousBodyYRotO?.let { String.format(Locale.ROOT, "%.4f", it) } ?: "null",
            if (entity is LivingEntity) String.format(Locale.ROOT, "%.4f", entity.yBodyRot) else "null",
            previousHeadYRotO?.let { String.format(Locale.ROOT, "%.4f", it) } ?: "null",
            if (entity is LivingEntity) String.format(Locale.ROOT, "%.4f", entity.yHeadRot) else "null",
            String.format(Locale.ROOT, "%.4f", previousMeshOffset.x),
            String.format(Locale.ROOT, "%.4f", previousMeshOffset.y),
            String.format(Locale.ROOT, "%.4f", previousMeshOffset.z),
            String.format(Locale.ROOT, "%.4f", previousVisiblePrev.x),
            String.format(Locale.ROOT, "%.4f", previousVisiblePrev.y),
            String.format(Locale.ROOT, "%.4f", previousVisiblePrev.z),
            String.format(Locale.ROOT, "%.4f", previousVisibleCurrent.x),
            String.format(Locale.ROOT, "%.4f", previousVisibleCurrent.y),
            String.format(Locale.ROOT, "%.4f", previousVisibleCurrent.z)
        )
    }

    private fun resetMeshCompensationRenderStateAfterTeleport(visiblePosition: Vec3, nowGameTime: Long) {
        // 传送后不保留旧的补偿偏移与渲染插值状态，避免 first-frame 使用旧 meshTranslationOffset 作为当前世界偏移。
        meshCompensationActive = false
        meshCompensationHoldTicks = 0
        meshCompensationAuthoritativeLock = false
        meshCompensationFollowSpeedOverride = null
        meshCompensationTargetOffsetY = 0.0
        meshCompensationOffsetY = 0.0
        meshCompensationOffsetVelY = 0.0
        meshCompensationActiveElapsedSec = 0.0
        meshCompensationWasActiveLastTick = false
        meshCompensationRestoreDurationSec = 0.0
        meshCompensationRestoreElapsedSec = 0.0
        meshCompensationRestoreStartOffsetY = 0.0
        meshCompensationRestoreMode = MeshCompensationRestoreMode.LINEAR_TO_ZERO
        meshCompensationLastRestoreMode = meshCompensationRestoreMode

        meshTranslationOffset = Vec3.ZERO
        meshTranslationOffsetPrev = Vec3.ZERO
        meshTranslationOffsetRenderCurrent = Vec3.ZERO
        // Set to now rather than Long.MIN_VALUE: a capture later in the same tick only refreshes
        // the current snapshot, and the next tick interpolates from the teleport position.
        meshTranslationOffsetPrevGameTick = nowGameTime

        // Visible world 的插值也要复位到“刚传送完成”的位置，避免下一帧继续从旧 prev/current 插值出原点残影。
        visibleMeshWorldPositionPrev = visiblePosition
        visibleMeshWorldPositionRenderCurrent = visiblePosition
        visibleMeshWorldPositionPrevGameTick = nowGameTime
        visibleMeshWorldPositionLastActiveGameTick = Long.MIN_VALUE

        lastMeshCompRenderRefreshTick = Long.MIN_VALUE
        lastMeshCompRenderInterpTick = Long.MIN_VALUE
        lastVisibleMeshWorldRenderInterpTick = Long.MIN_VALUE
    }

    /**
     * Read and cleared. While it is set, batch admission reports TELEPORT_RESET, and the flag is
     * passed to the cadence and serial-batch checks.
     */
    internal fun consumeTeleportFlag(): Boolean {
        val v = pendingTeleportReset
        pendingTeleportReset = false
        return v
    }

    /**
     * 采样一帧 root motion：计算 delta 并交由 handleRootMotionDeltaFromGraph 处理。
     * 非 LivingEntity 时只重置 delta 计算器；delta 近乎为零时跳过。
     */
    private fun processRootMotionSample(
        current: AnimationPlaybackKeyData,
        source: Any,
        animInstance: AnimationPlaybackInstance?
    ) {
        // The instance, when given, is the source that the delta calculator tracks.
        val effectiveSource = animInstance ?: source
        lastRootMotionSource = effectiveSource
        lastRootMotionOwner = animInstance
        val entity = (animatable.animatable as? LivingEntity)
        if (entity == null) {
            legacyDeltaCalculator.reset()
            return
        }

        val deltaData: RootMotionData = legacyDeltaCalculator.computeDelta(current, effectiveSource, animInstance)
        // Skipped when both translation and rotation are negligible; the identity quaternion (0,
        // 0, 0, 1) counts as no rotation.
        if (deltaData.translation.lengthSqr() < 1e-12) {
            val rotation: Quaternionf = deltaData.rotation
            if (rotation.x * rotation.x + rotation.y * rotation.y + rotation.z * rotation.z < 1e-12) {
                return
            }
        }
        handleRootMotionDeltaFromGraph(deltaData, source, animInstance)
    }

    /**
     * Animation Graph 主路径入口。
     */
    internal fun handleRootMotionFromGraph(
        current: AnimationPlaybackKeyData,
        source: Any,
        owner: AnimationPlaybackInstance? = null
    ) {
        val rootMotionPolicy: RootMotionRuntimePolicy = rootMotionConfig.runtimePolicy

        // Extraction off: the root-motion runtime is reset, so a later enable starts without old
        // history.
        if (!rootMotionPolicy.extractsRootMotion) {
            rootMotionAccumulator.reset()
            legacyDeltaCalculator.reset()
            lastRootMotionSource = null
            return
        }

        processRootMotionSample(current, source, owner)
    }

    /**
     * 根运动处理
     */
    internal fun handleRootMotionDeltaFromGraph(
        deltaData: RootMotionData,
        source: Any,
        owner: AnimationPlaybackInstance? = null
    ) {
        // Main root-motion step. It resolves the yaw, transforms the delta with the accumulator,
        // feeds the animation source, prepares the combined frame from all sources and applies it
        // to the entity.
        val totalStartNanos = System.nanoTime()
        var yawNanos = 0L
        var transformNanos = 0L
        var sourceNanos = 0L
        var prepareNanos = 0L
        var applyNanos = 0L

        val rootMotionPolicy = rootMotionConfig.runtimePolicy
        // Only LivingEntity hosts get root motion.
        val animatable = this.animatable.animatable as? LivingEntity ?: return
        if (!rootMotionPolicy.appliesRootMotion) {
            lastRootMotionSource = null
            return
        }
        lastRootMotionOwner = owner
        lastRootMotionSource = owner ?: source

        val yawStartNanos = System.nanoTime()
        // Graph parameters are offered to the yaw resolution through the lambda.
        val yawBasis = RootMotionYawBasis.resolve(
            config = rootMotionConfig,
            entityIsPlayer = animatable is Player,
            programYawDeg = animatable.yRot,
            visualYawDeg = animatable.yBodyRot,
        ) { key -> graphAnimationController?.graphParameters?.get(key) }
        yawNanos = System.nanoTime() - yawStartNanos
        val bodyYawDeg = yawBasis.yawDeg

        // For client-side non-players, the body yaw may be written to match the resolved yaw.
        if (shouldSyncGraphRootMotionBodyYaw(
                rootMotionPolicy = rootMotionPolicy,
                isPlayer = animatable is Player,
                isClientSide = animatable.level().isClientSide,
                yawBasisFromGraph = yawBasis.fromGraph
            )
        ) {
            RotationBodyYawWriter.write(animatable, "graph_root_motion_synced_yaw", bodyYawDeg)
        }

        // Degrees to radians: 90° becomes about 1.5708.
        val bodyYawRad = bodyYawDeg.toDouble() * 0.017453292f
        // A per-delta axis mask overrides the configured one.
        val effectiveAxisMask = deltaData.effectiveAxisMask ?: rootMotionConfig.axisMask

        // 执行核心变换
        val transformStartNanos = System.nanoTime()
        val (deltaPos, deltaYaw, weight) = rootMotionAccumulator.transform(
            deltaData,
            effectiveAxisMask,
            rootMotionConfig.blendWeight,
            rootMotionConfig.rotationScale,
            bodyYawRad,
            owner,
            currentAccumulatedBodyYaw = bodyYawRad,
            useLocalSpace = rootMotionConfig.useLocalSpace
        )
        transformNanos = System.nanoTime() - transformStartNanos

        val sourceStartNanos = System.nanoTime()
        // The animation source is created once and then reused; each frame updates it in OVERRIDE
        // mode.
        val animSource = animRootMotionSource ?: run {
            val id = rootMotionSources.generateId()
            RootMotionAnimationSource(id).also {
                rootMotionSources.addSource(it)
                animRootMotionSource = it
            }
        }
        animSource.updateFromAccumulator(deltaPos, deltaYaw, weight, RootMotionAccumulateMode.OVERRIDE)
        sourceNanos = System.nanoTime() - sourceStartNanos

        // Sources see a fixed 1/60 s step.
        val context = RootMotionContext(
            entity = animatable,
            currentPosWorld = animatable.position(),
            currentVelocity = animatable.deltaMovement,
            bodyYawRad = bodyYawRad,
            isInAir = !animatable.onGround(),
            deltaTime = 1.0 / 60.0
        )

        val prepareStartNanos = System.nanoTime()
        val finalFrame = rootMotionSources.prepareRootMotion(context.deltaTime, context)
        prepareNanos = System.nanoTime() - prepareStartNanos

        if (RootMotionDiagnostics.issueTraceEnabled() || RootMotionDiagnostics.verboseEnabled()) {
            val debug = rootMotionAccumulator.debugInfo
            val side = if (animatable.level().isClientSide) "CLIENT" else "SERVER"
            rootMotionLogger.info(
                "[RootMotion-Controller] side={} entity={} tick={} owner={} ownerTime={} ownerSpeed={} graphInput={} rawWorld={} warpedWorld={} sourceFrame={} finalFrame={} finalYaw={} configWeight={} inputBlend={}",
                side,
                animatable.id,
                animatable.level().gameTime,
                owner?.animIndex?.name,
                owner?.let { fmt(it.typedTime.toDouble()) } ?: "null",
                owner?.let { fmt(it.speed.toDouble()) } ?: "null",
                fmtVec(deltaData.translation),
                fmtVec(debug.rawWorldDeltaPos),
                fmtVec(debug.worldDeltaPos),
                fmtVec(deltaPos),
                fmtVec(finalFrame.deltaPosWorld),
                fmt(finalFrame.deltaYaw),
                fmt(rootMotionConfig.blendWeight.toDouble()),
                fmt(deltaData.blendWeight.toDouble())
            )
        }

        // 轨迹调试采样（仅客户端，需手动开启）
        if (animatable.level().isClientSide) {
            val trajectory = DbeEffects.Client.ROOT_MOTION_TRAJECTORY
            if (trajectory.isEnabled) {
                val debug = rootMotionAccumulator.debugInfo
                val warpActive = owner?.rootMotionModifiers?.any {
                    it.state == RootMotionModifierState.ACTIVE
                } ?: false
                val ownerDebug = owner?.let {
                    val total = it.rootMotionModifiers.size
                    val active = it.rootMotionModifiers.count { m -> m.state == RootMotionModifierState.ACTIVE }
                    "anim=${it.animIndex.name} t=${fmt(it.typedTime.toDouble())} w=${fmt(it.currentWeight.toDouble())} mods=$active/$total"
                }
                trajectory.recordSample(
                    entityId = animatable.id,
                    entityPos = animatable.position(),
                    rawWorldDelta = debug.rawWorldDeltaPos,
                    warpedWorldDelta = debug.worldDeltaPos,
                    isWarpActive = warpActive,
                    ownerDebugInfo = ownerDebug
                )
            }
        }

        // Y 轴诊断（仅当 Y 分量非零时，每 10 tick 最多一次）
        val outY = finalFrame.deltaPosWorld.y
        // Y diagnostic: only on ticks divisible by 10, and once per tick.
        if (RootMotionDiagnostics.verboseEnabled() &&
            (kotlin.math.abs(outY) > 1e-6 || kotlin.math.abs(deltaData.translation.y) > 1e-6)
        ) {
            val now = animatable.level().gameTime
            if (now != lastRootMotionYLogGameTime && now % 10 == 0L) {
                lastRootMotionYLogGameTime = now
                val side = if (animatable.level().isClientSide) "CLIENT" else "SERVER"
                val debug = rootMotionAccumulator.debugInfo
                val dm = animatable.deltaMovement
                rootMotionLogger.info(
                    "[RootMotion-Y] side={} anim={} tick={} axisMask={} mode={} retention={} inY={} rawY={} warpedY={} finalY={} dmY={} onGround={} noGravity={}",
                    side,
                    owner?.animIndex?.name,
                    now,
                    effectiveAxisMask,
                    rootMotionConfig.rootMotionMode,
                    rootMotionConfig.vanillaMovementRetention,
                    fmt(deltaData.translation.y),
                    fmt(debug.rawWorldDeltaPos.y),
                    fmt(debug.worldDeltaPos.y),
                    fmt(outY),
                    fmt(dm.y),
                    animatable.onGround(),
                    animatable.isNoGravity
                )
                if (effectiveAxisMask.y && outY > 1e-6 && animatable.onGround() && !animatable.isNoGravity) {
                    rootMotionLogger.info(
                        "[RootMotion-Y] HINT: axisMask.y=true but noGravity=false while onGround=true; small +Y deltas are typically canceled by vanilla grounding/gravity. Enable gravity_suppress for this ability/clip to verify."
                    )
                }
            }
        }

        // 记录 Server 侧最终 deltaPosWorld
        if (!animatable.level().isClientSide) {
            // Server only; getRootMotionDeltaForMinecraftTick reads it later.
            lastRootMotionDeltaWorld = finalFrame.deltaPosWorld
        }

        // 如果变化有效，应用到实体
        // 考虑 Yaw 变化以判定是否触发 applyRootMotion
        if (finalFrame.deltaPosWorld.lengthSqr() > 1e-9 || kotlin.math.abs(finalFrame.deltaYaw) > 1e-9) {
            val applyStartNanos = System.nanoTime()
            // Applied only when the squared translation exceeds 1e-9 or the yaw exceeds 1e-9.
            this.animatable.applyRootMotion(finalFrame.deltaPosWorld, finalFrame.deltaYaw, 1.0)
            applyNanos = System.nanoTime() - applyStartNanos
        }

        logRootMotionControllerDiag(
            animatable = animatable,
            totalStartNanos = totalStartNanos,
            yawNanos = yawNanos,
            transformNanos = transformNanos,
            sourceNanos = sourceNanos,
            prepareNanos = prepareNanos,
            applyNanos = applyNanos,
            deltaData = deltaData,
            finalDelta = finalFrame.deltaPosWorld,
            finalYaw = finalFrame.deltaYaw,
            source = source,
            owner = owner
        )
    }

    private fun logRootMotionControllerDiag(
        animatable: LivingEntity,
        totalStartNanos: Long,
        yawNanos: Long,
        transformNanos: Long,
        sourceNanos: Long,
        prepareNanos: Long,
        applyNanos: Long,
        deltaData: RootMotionData,
        finalDelta: Vec3,
        finalYaw: Double,
        source: Any,
        owner: AnimationPlaybackInstance?
    ) {
        // Logs when any timed part reaches 50 ms.
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return
        }

        val totalNanos = System.nanoTime() - totalStartNanos
        if (totalNanos < 50_000_000L &&
            yawNanos < 50_000_000L &&
            transformNanos < 50_000_000L &&
            sourceNanos < 50_000_000L &&
            prepareNanos < 50_000_000L &&
            applyNanos < 50_000_000L
        ) {
            return
        }

        rootMotionLogger.info(
            "[RootMotionControllerDiag] side={} entity={} total={}ms yaw={}ms transform={}ms source={}ms prepare={}ms apply={}ms input={} final={} finalYaw={} sourceName={} owner={} tick={} frame={}",
            if (animatable.level().isClientSide) "CLIENT" else "SERVER",
            "${animatable.type.descriptionId}#${animatable.id}",
            totalNanos / 1_000_000L,
            yawNanos / 1_000_000L,
            transformNanos / 1_000_000L,
            sourceNanos / 1_000_000L,
            prepareNanos / 1_000_000L,
            applyNanos / 1_000_000L,
            fmtVec(deltaData.translation),
            fmtVec(finalDelta),
            fmt(finalYaw),
            source,
            owner?.animIndex?.name ?: "null",
            animatable.level().gameTime,
            ikSamplingDebugFrameIndex
        )
    }

    /**
     * Four decimals in Locale.ROOT, so the logs do not depend on the system locale.
     */
    private fun fmt(value: Double): String = String.format(Locale.ROOT, "%.4f", value)
    private fun fmt(value: Float): String = fmt(value.toDouble())

    private fun fmtVec(value: Vec3): String = String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", value.x, value.y, value.z)

    /**
     * 应用根运动源 (Root Motion Source Management)
     */
    fun applyRootMotionSource(source: RootMotionSource): Int {
        // Returns the id that the group assigns.
        return rootMotionSources.addSource(source)
    }

    fun removeRootMotionSourceById(id: Int): Boolean {
        return rootMotionSources.removeSource(id)
    }

    fun applyConstantForce(
        forceDir: Vec3,
        strength: Double,
        duration: Double,
        priority: Int = 5,
        mode: RootMotionAccumulateMode = RootMotionAccumulateMode.OVERRIDE,
        strengthOverTime: ((Double) -> Double)? = null,
        ignoreZ: Boolean = false
    ): Int {
        // Builds a constant-force source with a new id, registers it and returns the id.
        val settings = RootMotionSettings(ignoreZ = ignoreZ)
        val source = RootMotionConstantForceSource(
            sourceId = rootMotionSources.generateId(),
            initialPriority = priority,
            initialMode = mode,
            direction = forceDir,
            strength = strength,
            duration = duration,
            strengthOverTime = strengthOverTime,
            settings = settings
        )
        return applyRootMotionSource(source)
    }

    fun getActiveRootMotionSourceCount(): Int = rootMotionSources.getSourceCount()

    fun getRootMotionSourcesDebugString(): String = rootMotionSources.toDebugString()

    /**
     * Identity set: adding the same instance twice keeps one entry.
     */
    internal fun registerExternalSyncGroupInstance(instance: AnimationPlaybackInstance) {
        externalSyncGroupInstances.add(instance)
    }

    internal fun unregisterExternalSyncGroupInstance(instance: AnimationPlaybackInstance) {
        externalSyncGroupInstances.remove(instance)
    }

    internal fun traceExternalSyncGroupBindingChange(
        instance: AnimationPlaybackInstance,
        action: String,
        previousGroup: String?,
        nextGroup: String?,
        previousMethod: AnimationPlaybackInstance.SyncMethod,
        nextMethod: AnimationPlaybackInstance.SyncMethod
    ) {
        // Player-only trace for locomotion groups or sprint and run clips; logged when the
        // signature for that player and animation changes.
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled()) {
            return
        }
        val player = animatable.animatable as? Player ?: return
        val relevantGroup = listOfNotNull(previousGroup, nextGroup).any { group ->
            group.contains("locomotion", ignoreCase = true)
        }
        val gaitLike = relevantGroup
                || instance.animIndex.name.contains("sprint", ignoreCase = true)
                || instance.animIndex.name.contains("run", ignoreCase = true)
        if (!gaitLike) {
            return
        }

        val signature = listOf(
            action,
            previousGroup ?: "-",
            nextGroup ?: "-",
            previousMethod.name,
            nextMethod.name,
            instance.syncRole.name,
            instance.state.name,
            fmt(instance.currentWeight),
            fmt(instance.typedTime)
        ).joinToString("|")
        val traceKey = "${player.id}|${instance.animIndex.name}|binding"
        if (lastSyncGroupBindingTrace[traceKey] == signature) {
            return
        }
        lastSyncGroupBindingTrace[traceKey] = signature
        DbeCore.LOGGER.info(
            "[SyncGroupBindingTrace] side={} id={} tick={} action={} animation={} prevGroup={} nextGroup={} prevMethod={} nextMethod={} state={} weight={} currentWeight={} time={} registered={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            player.id,
            player.level().gameTime,
            action,
            instance.animIndex.name,
            previousGroup ?: "-",
            nextGroup ?: "-",
            previousMethod,
            nextMethod,
            instance.state,
            fmt(instance.weight),
            fmt(instance.currentWeight),
            fmt(instance.typedTime),
            externalSyncGroupInstances.contains(instance)
        )
    }

    /**
     * Deferred actions run at the end of a successful runSyncGroups.
     */
    internal fun deferGraphNotifyTick(action: () -> Unit) {
        synchronized(deferredGraphNotifyTicks) {
            deferredGraphNotifyTicks += action
        }
    }

    internal fun flushDeferredGraphNotifyTicks() {
        // The list is copied and emptied under the lock, then run outside it, so an action that
        // defers more work lands in the next flush.
        val pending = synchronized(deferredGraphNotifyTicks) {
            if (deferredGraphNotifyTicks.isEmpty()) {
                return
            }
            deferredGraphNotifyTicks.toList().also {
                deferredGraphNotifyTicks.clear()
            }
        }
        // Every action runs; only Exception is caught, and the first one is rethrown with later
        // ones suppressed.
        pending.fold<() -> Unit, Exception?>(null) { acc, action ->
            try {
                action()
                acc
            } catch (e: Exception) {
                acc?.apply { addSuppressed(e) } ?: e
            }
        }?.let { throw it }
    }

    internal fun clearDeferredGraphNotifyTicks() {
        synchronized(deferredGraphNotifyTicks) {
            deferredGraphNotifyTicks.clear()
        }
    }

    /**
     * The collections are only reset when the tick changes.
     */
    @Synchronized
    internal fun beginNotifyFrame(tick: Long) {
        if (tick == notifyFrameTick) {
            return
        }
        notifyFrameTick = tick
        frameTriggeredNotifyNames.clear()
        frameTriggeredNotifyPayloads.clear()
    }

    internal fun beginNotifyUpdateFrame(tick: Long) {
        beginNotifyFrame(tick)
        animNotifyQueue.beginFrame(tick)
    }

    @Synchronized
    internal fun recordNotifyTriggered(name: String, payload: Map<String, Any?>, tick: Long) {
        if (name.isBlank()) {
            return
        }
        beginNotifyFrame(tick)
        frameTriggeredNotifyNames += name
        frameTriggeredNotifyPayloads.getOrPut(name) { mutableListOf() }.add(payload)
    }

    internal fun enqueueAnimationNotify(event: AnimationNotifyDispatchEvent, context: AnimationNotifyDispatchContext) {
        // Queued, duplicate and skipped events are finished here; only an inactive queue falls
        // through.
        when (animNotifyQueue.enqueue(event, context)) {
            AnimationNotifyQueueEnqueueResult.QUEUED,
            AnimationNotifyQueueEnqueueResult.DUPLICATE,
            AnimationNotifyQueueEnqueueResult.SKIPPED -> return
            AnimationNotifyQueueEnqueueResult.INACTIVE -> Unit
        }

        val level = animatable.animLevel
        // With the queue inactive, only non-server sides fall back to an immediate dispatch.
        if (level == null || level.isClientSide) {
            // Dispatched at once, tagged LEGACY_FALLBACK with queue sequence 0; non-finite weights
            // are dropped.
            dispatchAnimationNotifyEvents(
                listOf(
                    event.copy(
                        payload = AnimationNotifyQueue.enrichPayload(
                            payload = event.payload,
                            source = AnimationNotifyDispatchSource.LEGACY_FALLBACK,
                            requestToken = context.requestToken,
                            triggerWeight = context.triggerWeight?.takeIf { it.isFinite() },
                            triggerWeightThreshold = context.triggerWeightThreshold?.takeIf { it.isFinite() && it >= 0.0f },
                            sampleSource = context.sampleSource,
                            queueSequence = 0L,
                            postUpdateGameTime = event.gameTime
                        )
                    )
                )
            )
            return
        }
        // On the server the event is dropped and only logged at debug level.
        val entity = animatable.animatable as? Entity
        animNotifyLogger.debug(
            "[AnimationNotifyQueueInactive] drop server notify={} phase={} source={} entity={} thread={}",
            event.notifyName,
            event.phase.id,
            context.effectiveSource.id,
            entity?.id,
            Thread.currentThread().name
        )
    }

    internal fun publishServerAnimationNotifyPlayer(snapshot: AnimationNotifyPlayerSnapshot) {
        // Server only.
        val level = animatable.animLevel ?: return
        if (level.isClientSide) {
            return
        }
        serverNotifyRuntime.publish(snapshot)
    }

    private fun updateServerAnimationNotifyRuntime(gameTime: Long) {
        // Off the server thread the whole update is skipped with a warning.
        if (!ServerThreading.isServerThread()) {
            animNotifyLogger.warn(
                "[AnimationNotifyServerRuntime] skip non-server-thread update entity={} gameTime={} thread={}",
                (animatable.animatable as? Entity)?.id,
                gameTime,
                Thread.currentThread().name
            )
            return
        }
        beginNotifyUpdateFrame(gameTime)
        val entity = animatable.animatable as? Entity
        // Each emission is queued, recorded as triggered and updates the active state: BEGIN and
        // TICK mark it active, END inactive, and POINT leaves it unchanged.
        serverNotifyRuntime.update(entity, gameTime).forEach { emission: ServerAnimationNotifyEmission ->
            enqueueAnimationNotify(emission.event, emission.context)
            recordNotifyTriggered(
                emission.event.notifyName,
                emission.event.payload,
                emission.event.gameTime
            )
            when (emission.event.phase) {
                AnimationNotifyPhase.BEGIN,
                AnimationNotifyPhase.TICK -> setNotifyStateActive(
                    emission.event.notifyName,
                    active = true,
                    payload = emission.event.payload
                )
                AnimationNotifyPhase.END -> setNotifyStateActive(
                    emission.event.notifyName,
                    active = false,
                    payload = emission.event.payload
                )
                AnimationNotifyPhase.POINT -> Unit
            }
        }
        // Drains and dispatches what was queued.
        postUpdateAnimationNotifies()
    }

    internal fun postUpdateAnimationNotifies() {
        val entity = animatable.animatable as? Entity
        val expectedGameTime = animatable.animLevel?.gameTime ?: Long.MIN_VALUE
        val level: Level? = animatable.animLevel
        // On the server, when called off the server thread, the queue is discarded rather than
        // kept.
        if (level != null && !level.isClientSide && !ServerThreading.isServerThread()) {
            animNotifyLogger.warn(
                "[AnimationNotifyQueueFlush] refused non-server-thread flush entity={} gameTime={} thread={}",
                entity?.id,
                expectedGameTime,
                Thread.currentThread().name
            )
            animNotifyQueue.clear()
            return
        }
        // Drained with the level's current game time, or Long.MIN_VALUE without a level.
        dispatchAnimationNotifyEvents(animNotifyQueue.drain(postUpdateGameTime = expectedGameTime))
    }

    internal fun clearQueuedAnimNotifies() {
        animNotifyQueue.clear()
    }

    @Synchronized
    internal fun setNotifyStateActive(
        name: String,
        active: Boolean,
        payload: Map<String, Any?>
    ) {
        if (name.isBlank()) {
            return
        }
        if (active) {
            activeNotifyPayloads[name] = payload
        } else {
            activeNotifyPayloads.remove(name)
        }
    }

    @Synchronized
    fun wasNotifyTriggered(name: String, tick: Long? = null): Boolean {
        // With a tick, only the current frame's tick can answer true; null means the current
        // frame.
        if (tick != null && tick != notifyFrameTick) {
            return false
        }
        return name in frameTriggeredNotifyNames
    }

    @Synchronized
    fun isNotifyStateActive(name: String): Boolean {
        return activeNotifyPayloads.containsKey(name)
    }

    @Synchronized
    fun notifyPayloads(name: String, tick: Long? = null): List<Map<String, Any?>> {
        if (tick != null && tick != notifyFrameTick) {
            return emptyList()
        }
        // Returns a copy, so callers cannot change the frame record.
        return frameTriggeredNotifyPayloads[name]?.toList() ?: emptyList()
    }

    private fun dispatchAnimationNotifyEvents(events: List<AnimationNotifyDispatchEvent>) {
        if (events.isEmpty()) {
            return
        }
        val level = animatable.animLevel
        // The same server-thread rule as for the flush.
        if (level != null && !level.isClientSide && !ServerThreading.isServerThread()) {
            val entity = animatable.animatable as? Entity
            animNotifyLogger.warn(
                "[AnimationNotifyQueueDispatch] refused non-server-thread dispatch entity={} events={} thread={}",
                entity?.id,
                events.size,
                Thread.currentThread().name
            )
            return
        }
        events.forEach(::dispatchAnimationNotifyEvent)
    }

    private fun dispatchAnimationNotifyEvent(event: AnimationNotifyDispatchEvent) {
        logAnimationNotifyFlush(event)
        AnimationNotifyEventBus.dispatch(event)
    }

    private fun logAnimationNotifyFlush(event: AnimationNotifyDispatchEvent) {
        val payload = event.payload
        val notifySource = payload["notifySource"]?.toString() ?: "unknown"
        val requestToken = payload["requestToken"]?.toString()?.takeIf { it.isNotBlank() }
        val customPayload = payload["customPayload"]
        // comboStage is read from the payload itself or from a nested customPayload map.
        val comboStage = payload["comboStage"]
            ?: (customPayload as? Map<*, *>)?.get("comboStage")

        // Needs the dbe.animNotify.queueTrace property and debug logging.
        if (traceAnimationNotifyQueue && animNotifyLogger.isDebugEnabled) {
            animNotifyLogger.debug(
                "[AnimationNotifyQueueFlush] source={} notify={} key={} phase={} entity={} gameTime={} collectedGameTime={} postUpdateGameTime={} animation={} authoredNotifyTime={} sampleTime={} requestToken={} sampleSource={} triggerWeight={} triggerWeightThreshold={} comboStage={} queueSequence={} thread={}",
                notifySource,
                event.notifyName,
                event.notifyKey,
                event.phase.id,
                event.entity?.id,
                event.gameTime,
                payload["collectedGameTime"],
                payload["postUpdateGameTime"],
                payload["animationId"],
                payload["authoredNotifyTime"],
                payload["sampleTime"] ?: payload["timeSeconds"],
                requestToken,
                payload["sampleSource"],
                payload["triggerWeight"],
                payload["triggerWeightThreshold"],
                comboStage,
                payload["queueSequence"],
                Thread.currentThread().name
            )
        }
    }

    /**
     * 重置同步组 phase：刷新组内匹配的实例，并清除该组的同步运行时状态。
     *
     * 返回被刷新的实例数；组名为空或没有匹配实例时返回 0。
     */
    fun resetSyncGroupPhase(groupName: String): Int {
        val normalizedGroup = groupName.trim()
        if (normalizedGroup.isEmpty()) return 0

        val allInstances = LinkedHashSet<AnimationPlaybackInstance>()
        allInstances.addAll(externalSyncGroupInstances)
        // Group names match after trimming and ignoring case. Idle instances and transition roles
        // are never refreshed.
        val instances = allInstances.asSequence()
            .filter { it.syncGroupName?.trim()?.takeIf(String::isNotEmpty)?.equals(normalizedGroup, ignoreCase = true) ?: false }
            .filter { it.state != AnimationPlaybackState.IDLE }
            .filter { it.syncRole != AnimationPlaybackInstance.SyncRole.TRANSITION_LEADER && it.syncRole != AnimationPlaybackInstance.SyncRole.TRANSITION_FOLLOWER }
            .toList()
        if (instances.isEmpty()) return 0

        instances.forEach { it.refresh() }
        // State is dropped under the trimmed name as given, while the members above were matched
        // ignoring case.
        syncGroupStates.remove(normalizedGroup)
        return instances.size
    }

    /**
     * Computes a phase on demand without writing to syncGroupStates, and prefers values recorded
     * by the last runSyncGroups.
     */
    fun getSyncGroupPhase(groupName: String): SyncGroupPhase? {
        val normalizedGroup = groupName.trim()
        if (normalizedGroup.isEmpty()) return null

        val allInstances = LinkedHashSet<AnimationPlaybackInstance>()
        allInstances.addAll(externalSyncGroupInstances)
        val activeInstances = allInstances.asSequence()
            .filter { it.syncGroupName?.trim()?.takeIf(String::isNotEmpty)?.equals(normalizedGroup, ignoreCase = true) ?: false }
            .filter { it.syncRole != AnimationPlaybackInstance.SyncRole.TRANSITION_LEADER && it.syncRole != AnimationPlaybackInstance.SyncRole.TRANSITION_FOLLOWER }
            .filter { it.holder.animController === this }
            .filter {
                // Looser than a sync pass: weight above 1e-4, or ENTER, WORK or EXIT state, and
                // only instances whose holder uses this controller.
                it.currentWeight > 0.0001 ||
                    it.state == AnimationPlaybackState.ENTER ||
                    it.state == AnimationPlaybackState.WORK ||
                    it.state == AnimationPlaybackState.EXIT
            }
            .toList()
        if (activeInstances.isEmpty()) return null

        val lastState = syncGroupStates[normalizedGroup]
        // A single member leads; MARKER mode when it has markers.
        val snapshot = if (activeInstances.size == 1) {
            val members = activeInstances.map(::buildSyncMember)
            val leaderMember = members.firstOrNull() ?: return null
            val markers = leaderMember.uniqueMarkerNames
            SyncPhaseSnapshot(
                leader = leaderMember,
                validMarkers = markers,
                syncMode = if (markers.isNotEmpty()) AnimationSyncGroupLogic.SyncMode.MARKER else AnimationSyncGroupLogic.SyncMode.LENGTH,
                normalizedTime = normalizedTimeOf(leaderMember.ref)
            )
        } else {
            val members = activeInstances.map(::buildSyncMember)
            // Several members are aligned against the previous state, but their times are not
            // changed here.
            val result = AnimationSyncGroupLogic.alignGroup(
                previousLeaderId = lastState?.lastLeader?.let(::buildSyncMemberId),
                members = members,
                previousSyncSourceId = lastState?.lastSourceId,
                previousSyncSourceTime = lastState?.lastSourceTime,
                previousMarkerPosition = lastState?.lastMarkerPosition,
                previousValidMarkers = lastState?.lastValidMarkers
            ) ?: return null
            val leader = members.firstOrNull { it.ref == result.leaderRef } ?: return null
            SyncPhaseSnapshot(leader, result.validMarkers, result.syncMode, result.normalizedTime)
        }
        // The recorded mode takes precedence over the freshly computed one.
        val effectiveMode = lastState?.lastSyncMode ?: snapshot.syncMode
        val validMarkers = snapshot.validMarkers
        val currentMarkerPosition = if (validMarkers.isNotEmpty()) {
            snapshot.leader.computeMarkerPosition(validMarkers) ?: AnimationSyncMarkerPosition.INVALID
        } else {
            AnimationSyncMarkerPosition.INVALID
        }
        // MARKER mode without a valid position gives null.
        if (effectiveMode == AnimationSyncGroupLogic.SyncMode.MARKER && !currentMarkerPosition.isValid) {
            return null
        }

        return SyncGroupPhase(
            leader = snapshot.leader.ref,
            validMarkers = validMarkers,
            markerPosition = currentMarkerPosition,
            syncMode = effectiveMode,
            normalizedTime = lastState?.lastNormalizedTime ?: snapshot.normalizedTime,
            markerSyncStartPosition = lastState?.lastMarkerSyncStartPosition ?: AnimationSyncMarkerPosition.INVALID,
            markerSyncEndPosition = lastState?.lastMarkerSyncEndPosition ?: currentMarkerPosition,
            markerTickRecord = lastState?.lastMarkerTickRecord
                ?: if (currentMarkerPosition.isValid) {
                    buildMarkerTickRecord(snapshot.leader.ref, currentMarkerPosition)
                } else {
                    AnimationSyncMarkerTickRecord()
                },
            markersPassedThisTick = lastState?.lastMarkersPassedThisTick ?: emptyList()
        )
    }

    // Formats a map entry as "key:value" for the sync group query description.
    private fun describeSyncGroupPhaseQueryEntry(entry: Map.Entry<*, *>): CharSequence =
        "${entry.key}:${entry.value}"

    // Describes one playback instance for the sync group query description.
    private fun describeSyncGroupPhaseQueryInstance(instance: AnimationPlaybackInstance): CharSequence {
        // A failing origin lookup prints the markers as none.
        val markers = runCatching { instance.origin.uniqueMarkerNames }
            .getOrDefault(emptySet())
            .sorted()
            .joinToString("+")
            .ifBlank { "none" }
        return "id=${buildSyncMemberId(instance)},anim=${instance.animIndex.name},group=${instance.syncGroupName ?: "null"}" +
            ",method=${instance.syncMethod},role=${instance.syncRole},state=${instance.state}" +
            ",w=${fmt(instance.currentWeight.toDouble())},time=${fmt(instance.typedTime.toDouble())}" +
            ",len=${fmt(instance.maxLength.toDouble())},markers=$markers"
    }

    /**
     * Null when the bone has no pose.
     */
    private fun sampleIkEnvironmentWorldPivot(pose: ModelPose, boneName: String): Vec3? {
        val bone = pose.bonePoses[boneName] ?: return null
        return bone.getWorldBonePivotInternal(Vec3.ZERO).toVec3()
    }

/**
 * Casts one ray from ikTraceUp above the foot pivot to ikTraceDown below it and turns the closest
 * static hit into a foot result.
 */
private fun sampleIkEnvironmentSampleFoot(
        pose: ModelPose,
        physicsHost: PhysicsHost,
        boneName: String
    ): IkFootHitInfo? {
        val bone = pose.bonePoses[boneName] ?: return null
        val sampleFootWorld = bone.getWorldBonePivotInternal(Vec3.ZERO).toVec3()
        val traceUp = Vec3(sampleFootWorld.x, sampleFootWorld.y + ikTraceUp, sampleFootWorld.z)
        val traceDown = Vec3(sampleFootWorld.x, sampleFootWorld.y - ikTraceDown, sampleFootWorld.z)
        val sampleFootComponent = SpaceConversion.positionToComponentSpace(
            sampleFootWorld,
            SpaceConversion.IkVectorSpace.WORLD,
            animatable
        )
        val start = org.joml.Vector3f(
                sampleFootWorld.x.toFloat(),
                sampleFootWorld.y.toFloat() + ikTraceUp,
                sampleFootWorld.z.toFloat()
            ).toBVector3f()
        val end = org.joml.Vector3f(
                sampleFootWorld.x.toFloat(),
                sampleFootWorld.y.toFloat() - ikTraceDown,
                sampleFootWorld.z.toFloat()
            ).toBVector3f()

        val results = ArrayList<PhysicsRayTestResult>()
        physicsHost.physicsLevel.world.rayTest(start, end, results)
        // Only static objects count, and the smallest hit fraction is the closest. No hit returns
        // an ungrounded result at the foot's own height.
        val closest = results.asSequence()
            .filter { it.collisionObject?.isStatic == true }
            .minByOrNull { it.hitFraction }
            ?: return IkFootHitInfo(
                isGrounded = false,
                originalBoneWorld = sampleFootWorld,
                sampleFootComponent = sampleFootComponent,
                worldHitPoint = null,
                groundHitY = sampleFootWorld.y.toFloat(),
                groundNormal = null,
                offsetY = 0f,
                footMaxHeight = 0f,
                footPointSampleWorld = sampleFootWorld,
                hitBlockPos = null,
                hitBlockDirection = null,
                hitUpSurface = false
            )

        // Example: a foot at y 10 with trace up 0.5 and down 1.5 casts from 10.5 to 8.5, and
        // fraction 0.25 hits at 10.0.
        val hit = start.add(end.subtract(start).mult(closest.hitFraction))
        val groundHitWorld = Vec3(hit.x.toDouble(), hit.y.toDouble(), hit.z.toDouble())
        val groundNormalWorld = closest.getHitNormalLocal(null)!!.toVec3()
        // Distance from the foot pivot down to the hit.
        val footMaxHeight = (sampleFootWorld.y - hit.y).toFloat()
        val walkableCos = cos(Math.toRadians(ikWalkableAngleDeg.toDouble())).toFloat()
        // Too steep: ungrounded, but the normal is kept.
        if (groundNormalWorld.y < walkableCos) {
            return IkFootHitInfo(
                isGrounded = false,
                originalBoneWorld = sampleFootWorld,
                sampleFootComponent = sampleFootComponent,
                worldHitPoint = null,
                groundHitY = sampleFootWorld.y.toFloat(),
                groundNormal = groundNormalWorld,
                offsetY = 0f,
                footMaxHeight = 0f,
                footPointSampleWorld = sampleFootWorld,
                hitBlockPos = null,
                hitBlockDirection = null,
                hitUpSurface = false
            )
        }

        val footHeight = ikFootHeight.toDouble().coerceAtLeast(0.0)
        // Slope lift: foot height 0.1 on a normal with y 0.8 gives 0.125 − 0.1 = 0.025.
        val slopeOffset = if (groundNormalWorld.y > 1.0e-6) {
            footHeight / groundNormalWorld.y.toDouble() - footHeight
        } else {
            0.0
        }
        val solvedY = groundHitWorld.y + slopeOffset
        // Offset from the pivot to the solved height: hit 9.8, lift 0.025 and pivot 10 give
        // -0.175.
        val solvedTargetOffsetY = (solvedY - sampleFootWorld.y).toFloat()
        return IkFootHitInfo(
            isGrounded = true,
            originalBoneWorld = sampleFootWorld,
            sampleFootComponent = sampleFootComponent,
            worldHitPoint = groundHitWorld,
            groundHitY = groundHitWorld.y.toFloat(),
            groundNormal = groundNormalWorld,
            offsetY = solvedTargetOffsetY,
            footMaxHeight = footMaxHeight,
            footPointSampleWorld = sampleFootWorld,
            hitBlockPos = null,
            hitBlockDirection = null,
            hitUpSurface = false
        )
    }

    /**
     * Values as they were just before clearBufferedRootMotionTranslation cleared them.
     */
    data class BufferedRootMotionDebugSnapshot(
        val pendingDeltaWorld: Vec3,
        val lastFrameDeltaWorld: Vec3,
        val meshRecoveryForwardPushPendingDeltaWorld: Vec3,
        val meshRecoveryForwardPushQueuedTotalWorld: Vec3,
        val meshRecoveryForwardPushConsumedTotalWorld: Vec3
    )

    // Only samples that produce a hit count against the ray budget.
    private fun sampleIkEnvironmentBudgetedSample(
        raysUsed: Ref.IntRef,
        controller: AnimationPlaybackController,
        pose: ModelPose,
        physicsHost: PhysicsHost,
        name: String
    ): IkFootHitInfo? {
        /**
         * Each non-null result, grounded or not, uses one ray, while a missing bone uses none;
         * once four are used, further feet return null.
         */
        if (raysUsed.element >= controller.ikMaxRays) return null
        val hit = controller.sampleIkEnvironmentSampleFoot(pose, physicsHost, name)
        if (hit != null) {
            raysUsed.element += 1
        }
        return hit
    }

    /**
     * Formats a follower's time change for logs.
     */
    private fun describeRetimedFollower(controller: AnimationPlaybackController, entry: Map.Entry<AnimationPlaybackInstance, Float>): String {
        val follower = entry.key
        val oldTime = follower.typedTime
        val newTime = entry.value
        val delta = newTime - oldTime
        return "${follower.animIndex.name}:${controller.fmt(oldTime.toDouble())}->${controller.fmt(newTime.toDouble())},d=${controller.fmt(delta.toDouble())},w=${controller.fmt(follower.currentWeight.toDouble())},role=${follower.syncRole}"
    }

    private fun describeSyncMember(controller: AnimationPlaybackController, member: AnimationSyncGroupLogic.SyncMember): String {
        return "${member.ref.animIndex.name}:t=${controller.fmt(member.ref.typedTime.toDouble())},w=${controller.fmt(member.currentWeight.toDouble())},role=${member.role},state=${member.state}"
    }

    private fun describeFinalSyncMember(controller: AnimationPlaybackController, member: AnimationSyncGroupLogic.SyncMember): String {
        val ref = member.ref
        return "${ref.animIndex.name}:final=${controller.fmt(ref.typedTime.toDouble())},w=${controller.fmt(ref.currentWeight.toDouble())},state=${ref.state},role=${ref.syncRole}"
    }

    private fun describeSyncGroupInstance(controller: AnimationPlaybackController, instance: AnimationPlaybackInstance): String {
        return "${instance.animIndex.name}:t=${controller.fmt(instance.typedTime.toDouble())},w=${controller.fmt(instance.currentWeight.toDouble())},state=${instance.state},method=${instance.syncMethod},role=${instance.syncRole},len=${controller.fmt(instance.maxLength.toDouble())}"
    }

    /**
     * Reads a graph parameter; null without a controller.
     */
    private fun readGraphParameter(controller: AnimationPlaybackController, name: String): Any? {
        return controller.graphAnimationController?.getGraphParameter(name)
    }

    /**
     * Exact group name match, SYNC_GROUP method, and ENTER or WORK state.
     */
    private fun filterResettableSyncGroupInstances(
        candidates: Sequence<AnimationPlaybackInstance>,
        normalizedGroup: String
    ): Sequence<AnimationPlaybackInstance> {
        return candidates
            .filter { it.syncGroupName == normalizedGroup }
            .filter { it.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP }
            .filter { it.state == AnimationPlaybackState.ENTER || it.state == AnimationPlaybackState.WORK }
    }

    /**
     * The same tests plus a weight above the threshold.
     */
    private fun collectActiveSyncGroupInstances(
        controller: AnimationPlaybackController,
        normalizedGroup: String,
        candidates: Sequence<AnimationPlaybackInstance>
    ): Sequence<AnimationPlaybackInstance> {
        return candidates
            .filter { it.syncGroupName == normalizedGroup }
            .filter { it.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP }
            .filter { it.currentWeight > controller.syncGroupWeightThreshold }
            .filter { it.state == AnimationPlaybackState.ENTER || it.state == AnimationPlaybackState.WORK }
    }

    /**
     * The same criteria as collectActiveSyncGroupInstances plus a non-empty group name; decides
     * which instances enter a sync pass.
     */
    private fun shouldSolveSyncGroupInstance(controller: AnimationPlaybackController, instance: AnimationPlaybackInstance): Boolean {
        return !instance.syncGroupName.isNullOrEmpty() &&
            instance.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP &&
            instance.currentWeight > controller.syncGroupWeightThreshold &&
            (instance.state == AnimationPlaybackState.ENTER || instance.state == AnimationPlaybackState.WORK)
    }

    /**
     * The same test as shouldSolveSyncGroupInstance.
     */
    private fun isSyncGroupDebugCandidate(controller: AnimationPlaybackController, instance: AnimationPlaybackInstance): Boolean {
        return !instance.syncGroupName.isNullOrEmpty() &&
            instance.syncMethod == AnimationPlaybackInstance.SyncMethod.SYNC_GROUP &&
            instance.currentWeight > controller.syncGroupWeightThreshold &&
            (instance.state == AnimationPlaybackState.ENTER || instance.state == AnimationPlaybackState.WORK)
    }

    /**
     * Fourth ticket. The chain is CrossEntityPhysicsBatchTicket → UpdatedTicket → ReadyTicket →
     * EvaluatedTicket, each wrapping the one before it.
     */
    data class CrossEntityPhysicsBatchEvaluatedTicket(
        val prepared: CrossEntityPhysicsBatchReadyTicket,
        val graphEvaluated: GraphAnimationController.FiveStageEvaluatedTicket
    )



    /**
     * First ticket; startedNanos and gameTick come from prepare.
     */
    data class CrossEntityPhysicsBatchTicket(
        val graphController: GraphAnimationController,
        val graphUpdateTicket: GraphAnimationController.FiveStageUpdateTicket,
        val startedNanos: Long,
        val gameTick: Long
    )

    data class CrossEntityPhysicsBatchUpdatedTicket(
        val prepared: CrossEntityPhysicsBatchTicket,
        val graphUpdated: GraphAnimationController.FiveStageUpdatedTicket
    )

    data class CrossEntityPhysicsBatchReadyTicket(
        val prepared: CrossEntityPhysicsBatchTicket,
        val graphTicket: GraphAnimationController.FiveStageEvaluateTicket
    )

    /**
     * Result of consumeRootMotionTranslationWithDiagnostics.
     */
    data class RootMotionTranslationConsume(
        val deltaWorld: Vec3,
        val unscaledDeltaWorld: Vec3,
        val producerFrames: Int,
        val cadenceScale: Double
    )

    private var onEvent: (AnimationPlaybackEvent) -> Unit = {}

    private val partConstraints = ArrayList<AnimationPartConstraintRule>()

    private val orderedInstances = ArrayList<AnimationPlaybackInstance>()

    private var lastContinuousAdvanceInstances: List<AnimationPlaybackInstance> = emptyList()

    private var lastExactTickInstances: List<AnimationPlaybackInstance> = emptyList()

    private var syncGroups: List<AnimationSyncGroup> = emptyList()

    private val lastKnownSourceTimes = HashMap<String, Float>()

    private val lastKnownSourceIds = HashMap<String, String>()

    private val syncGroupRuntimeStates = HashMap<String, SyncGroupRuntimeState>()

    private var lastPhaseComputeTime: Float = 0f

    private var lastDebugInfoList: List<SyncGroupDebugInfo> = emptyList()

    private val memberToGroup = HashMap<String, AnimationSyncGroup>()

    private var lastSnapshotVersion: Int = -1

    private val markerPosCache = HashMap<String, AnimationSyncMarkerPosition>()

    /**
     * Per-key state for traceSyncGroupTimeHold.
     */
    private data class SyncGroupTimeHoldState(
        val time: Float,
        val holdFrames: Int,
    )

    /**
     * Leader and mode for getSyncGroupPhase, before the stored state is applied.
     */
    private data class SyncPhaseSnapshot(
        val leader: AnimationSyncGroupLogic.SyncMember,
        val validMarkers: Set<String>,
        val syncMode: AnimationSyncGroupLogic.SyncMode,
        val normalizedTime: Float,
    )

}
