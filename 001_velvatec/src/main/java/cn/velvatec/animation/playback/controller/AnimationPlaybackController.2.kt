package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.playback.notify.AnimationNotifyPlayerRuntime
import cn.velvatec.animation.playback.notify.AnimationNotifyQueue
import cn.velvatec.animation.root_motion.runtime.RootMotionAccumulator
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation.root_motion.runtime.RootMotionSourceGroup
import cn.velvatec.animation.root_motion.sampling.RootMotionDeltaCalculator
import cn.velvatec.animation.root_motion.source.RootMotionAnimationSource
import cn.velvatec.animation.root_motion.warp.MotionWarpDebugInfo
import cn.velvatec.animation.root_motion.warp.MotionWarpTarget
import cn.velvatec.animation_graph.integration.GraphAnimationController
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Read once when the file loads from the JVM system property; values outside 1..3 are clamped, so
 * a request of 5 runs the NPC graph every 3 game ticks and 0 runs it every tick.
 */
private val NPC_GRAPH_CADENCE_GAME_TICKS =
    Integer.getInteger("dbe.animation_npc_graph_cadence_ticks", 1).coerceIn(1, 3)

/**
 * Boolean.getBoolean is true only when the system property is the string "true" (ignoring case);
 * an absent or malformed property leaves adaptive cadence off.
 */
private val NPC_GRAPH_ADAPTIVE_CADENCE_ENABLED =
    java.lang.Boolean.getBoolean("dbe.animation_npc_graph_adaptive_cadence")

/**
 * Shared by every controller in the process, so the cadence setting is logged at most once rather
 * than once per animatable.
 */
private val NPC_GRAPH_CADENCE_LOGGED = AtomicBoolean(false)

private val FIVE_STAGE_SERIAL_ENABLED =
    java.lang.Boolean.getBoolean("dbe.animation_five_stage_serial")

/**
 * One frame at 60 FPS, about 0.0167 seconds.
 */
private const val DEFAULT_ANIMATION_DELTA_SECONDS = 1.0f / 60.0f

/**
 * Upper bound on animation physics steps integrated per update.
 */
private const val MAX_ANIMATION_PHYSICS_STEPS_PER_UPDATE = 1

/**
 * Lets a coalesced player graph update integrate up to three physics steps, while other updates
 * stay capped at one.
 */
private const val PLAYER_GRAPH_COALESCED_MAX_PHYSICS_STEPS = 3
/**
 * Twenty game ticks, one second at the standard 20 ticks per second.
 */
private const val STARTUP_ANIMATION_CATCH_UP_SUPPRESSION_GAME_TICKS = 20

/**
 * 50_000_000 ns is 50 ms, the threshold for reporting a player animation update as slow.
 */
private const val PLAYER_ANIM_DIAG_SLOW_NANOS = 50_000_000L

/**
 * Same 50 ms threshold, applied to root-motion controller work.
 */
private const val ROOT_MOTION_CONTROLLER_DIAG_SLOW_NANOS = 50_000_000L

/** Lower bound for mesh compensation phase durations. */
private const val MESH_COMPENSATION_MIN_PHASE_DURATION_SEC = 1.0 / 20.0

/**
 * Reason codes for sync group outcomes, kept as fixed strings so trace output can be compared
 * across ticks.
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

	enum class IkSamplingSource {
		NONE,
		LEGACY,
		GRAPH_RIGPASS,
	}

	enum class MeshCompensationRestoreMode {
		LINEAR_TO_ZERO,
		SPRING_TO_ZERO,
		// 以 MC 重力下落
		MC_GRAVITY_FALL,
	}

    /**
     * Recomputed on every access; a missing model gives an index of null, which is passed to
     * getOrEmpty.
     */
    val originAnimations: AnimationClipSet
        get() = AnimationClipSet.getOrEmpty(animatable.modelController.model?.index)

	private val rootMotionLogger = DbeCore.logger("RootMotion")
	private val meshCompLogger = DbeCore.logger("MeshComp")

	private val rootMotionAccumulator = RootMotionAccumulator()

	// Root motion config.
	private var rootMotionConfig = RootMotionConfig()

	// 运行时 MotionWarp 控制
	var rootMotionTargetYaw: Double? = null
	/**
	 * Linked map, so warp targets iterate in insertion order.
	 */
	val warpTargets: MutableMap<String, MotionWarpTarget> = linkedMapOf()

	@Volatile
	var motionWarpDebugInfo: MotionWarpDebugInfo? = null

	private val legacyDeltaCalculator = RootMotionDeltaCalculator()

	private var lastRootMotionDeltaWorld: Vec3 = Vec3.ZERO
	/**
	 * Monitor for the pending root-motion translation and its overwrite bookkeeping.
	 */
	private val pendingRootMotionTranslationLock = Any()
	@Volatile
	private var pendingRootMotionTranslationWorld: Vec3 = Vec3.ZERO
	/**
	 * Long.MIN_VALUE marks that no overwrite frame has been recorded yet.
	 */
	private var pendingRootMotionOverwriteFrameIndex: Long = Long.MIN_VALUE
	private var pendingRootMotionOverwriteDeltaWorld: Vec3 = Vec3.ZERO
	private var pendingRootMotionProducerFrames: Int = 0

	// Forward push queued after mesh-offset recovery.
	private var pendingMeshRecoveryForwardPushWorld: Vec3 = Vec3.ZERO
	/**
	 * Counts down the ticks over which the pending forward push is still applied.
	 */
	private var pendingMeshRecoveryForwardPushTicksRemaining: Int = 0

	// Cumulative accounting for queued/consumed forward push on recovery.
	private var meshRecoveryForwardPushQueuedTotalWorld: Vec3 = Vec3.ZERO
	/**
	 * Consumed is compared with queued to show how much of the push is still outstanding.
	 */
	private var meshRecoveryForwardPushConsumedTotalWorld: Vec3 = Vec3.ZERO

	// Throttle rootMotion diagnostics by game time.
	private var lastRootMotionYLogGameTime: Long = -1L	// 仅用于控制日志频率
	/**
	 * Empty until the first trace, so the first signature always differs and is logged.
	 */
	private var lastRootMotionConfigTraceSignature: String = ""

	// Last root-motion source and its owner.
	private var lastRootMotionSource: Any? = null
	/**
	 * Held together with lastRootMotionSource to notice when the source or its owning instance
	 * changes.
	 */
	private var lastRootMotionOwner: AnimationPlaybackInstance? = null

	// Root-motion sources.
	val rootMotionSources: RootMotionSourceGroup = RootMotionSourceGroup()

	// anim 根运动源
	private var animRootMotionSource: RootMotionAnimationSource? = null

	// sweep 默认开
	@Volatile
	private var rootMotionSweepEnabled: Boolean = true

	// IK 配置
	private var enableIkSnapshot: Boolean = false

	// Physics substep index/count, for diagnostics only.
	@Volatile var physicsSubstepIndexForDiagnostics: Int = 0
	/**
	 * Defaults to 1 so a single-step update reports as step 0 of 1.
	 */
	@Volatile var physicsSubstepCountForDiagnostics: Int = 1
	/**
	 * Replaced as a whole by the writer; readers see either the old or the new snapshot.
	 */
	@Volatile
	private var ikEnvironmentSnapshot: IkEnvironmentSnapshot? = null

	// 腿部骨骼名配置
	private var leftFootBoneNameForIk: String = "leftFoot"
	/**
	 * Bone names used to look up the feet for IK; they must match the model's bone names.
	 */
	private var rightFootBoneNameForIk: String = "rightFoot"

	// External mesh-origin vertical compensation.
	// 网格平移偏移
	@Volatile
	private var meshTranslationOffset: Vec3 = Vec3.ZERO

	/**
	 * Written and read across threads, so each compensation flag is volatile.
	 */
	@Volatile
	private var meshCompensationActive = false
	@Volatile
	private var meshCompensationHoldTicks = 0

	@Volatile
	private var meshCompensationRestoreSpeed: Double = 2.5

	@Volatile
	private var meshCompensationMaxOffset: Double = 0.6

	@Volatile
	private var meshCompensationFollowSpeed: Double = 18.0

	@Volatile
	private var meshCompensationFollowSpeedOverride: Double? = null
	@Volatile
	private var meshCompensationSpringFreqHz: Double = 6.0

	@Volatile
	private var meshCompensationSpringDamping: Double = 1.0

	// --- Spring dynamics state ---

	// Spring target offset
	@Volatile
	private var meshCompensationTargetOffsetY: Double = 0.0

	// Current offset
	@Volatile
	private var meshCompensationOffsetY: Double = 0.0
	/**
	 * Velocity is only touched by the spring integration, so it is not volatile.
	 */
	private var meshCompensationOffsetVelY: Double = 0.0

	// --- Restore lifecycle ---
	private var meshCompensationActiveElapsedSec: Double = 0.0

	/**
	 * Compared with the current state to detect the tick on which compensation turns off and
	 * restore begins.
	 */
	private var meshCompensationWasActiveLastTick = false
	private var meshCompensationRestoreDurationSec: Double = 0.0
	private var meshCompensationRestoreElapsedSec: Double = 0.0
	private var meshCompensationRestoreStartOffsetY: Double = 0.0

	@Volatile
	private var meshCompensationAuthoritativeLock: Boolean = false

	// Restore mode selection.
	@Volatile
	private var meshCompensationRestoreMode: MeshCompensationRestoreMode = MeshCompensationRestoreMode.LINEAR_TO_ZERO
	/**
	 * Starts equal to the selected mode so a change of mode can be detected later.
	 */
	private var meshCompensationLastRestoreMode: MeshCompensationRestoreMode = meshCompensationRestoreMode

	// 网格平移偏移（上个 tick 的快照）
	@Volatile
	private var meshTranslationOffsetPrev: Vec3 = Vec3.ZERO

	// 渲染插值结果
	@Volatile
	private var meshTranslationOffsetRenderCurrent: Vec3 = Vec3.ZERO

	/**
	 * Long.MIN_VALUE means no snapshot has been taken yet.
	 */
	@Volatile
	private var meshTranslationOffsetPrevGameTick: Long = Long.MIN_VALUE

	// Logical visible-mesh world anchor for active compensation mode.
	@Volatile
	private var visibleMeshWorldPositionPrev: Vec3 = Vec3.ZERO

	@Volatile
	private var visibleMeshWorldPositionRenderCurrent: Vec3 = Vec3.ZERO

	@Volatile
	private var visibleMeshWorldPositionPrevGameTick: Long = Long.MIN_VALUE

	@Volatile
	private var visibleMeshWorldPositionLastActiveGameTick: Long = Long.MIN_VALUE

	// 每帧只打一次物理日志
	@Volatile
	private var lastMeshCompPhysLogFrame: Long = Long.MIN_VALUE

	// mesh comp smoothing 每个游戏刻只推进一次
	@Volatile
	private var lastMeshCompRenderRefreshTick: Long = Long.MIN_VALUE

	@Volatile
	private var lastMeshCompRenderInterpTick: Long = Long.MIN_VALUE

	@Volatile
	private var lastVisibleMeshWorldRenderInterpTick: Long = Long.MIN_VALUE

	// IK sampling source (grouped by tick).
	private var ikSamplingSourceThisTick: IkSamplingSource = IkSamplingSource.NONE
	private var ikSamplingSourceLastTick: IkSamplingSource = IkSamplingSource.NONE

	// --- Diagnostics for IK sampling source (tick-grouped) ---
	private var ikSamplingDebugFrameIndex: Long = 0L
	private var ikSamplingDebugLegacyCalls: Long = 0L
	private var ikSamplingDebugGraphRigPassTicks: Long = 0L
	private var ikSamplingDebugLegacySkippedByGraphRigPass: Long = 0L
	private var ikSamplingDebugLastGameTime: Long? = null

	// IK lock signals.
	// Snapshot is published to other threads.
	@Volatile
	private var ikLockSignalsSnapshot: Map<String, Float> = emptyMap()
	/**
	 * Written only during the tick and copied into ikLockSignalsSnapshot for other threads.
	 */
	private val ikLockSignalsMutable: MutableMap<String, Float> = linkedMapOf()
	private var ikLockSignalsFrozenThisTick: Boolean = false

	// IK runtime settings
	private var useFootIkBones: Boolean = true
	private var ikFootTargetPrefixLeft: String = "ik_foot_left"
	private var ikFootTargetPrefixRight: String = "ik_foot_right"
	private var ikTraceUp: Float = 0.5f
	private var ikTraceDown: Float = 1.5f

	// 诊断用：ikTrace* 的原始配置值
	@Volatile
	private var ikTraceDebugOriginal: Pair<Float, Float>? = null
	private var ikWalkableAngleDeg: Float = 45.0f
	private var ikFootHeight: Float = 0.1f

	// IK snapshot reuse cache
	private var lastIkSnapshot: IkEnvironmentSnapshot? = null
	/**
	 * Squared distance, so a pivot move of under 0.001 blocks still reuses the previous IK
	 * snapshot.
	 */
	private val ikReusePivotThresholdSq = 1e-6
	private val ikMaxRays = 4

	// Teleport/Dimension/Big-jump detection
	private var lastTeleportPos: Vec3? = null
	private var lastTeleportLevelKey: ResourceKey<Level>? = null
	private var pendingTeleportCheck: Boolean = true
	/**
	 * 4.0 is (2 blocks)^2, so it is compared against a squared horizontal distance without a
	 * square root.
	 */
	private val teleportHorizontalThresholdSq: Double = 4.0	// (2 blocks)^2
	private val teleportVerticalThreshold = 1.25

	// --- IK debug overrides ---

	private val ikDebugOverrides = ConcurrentHashMap<String, Vec3>()
	private val ikPoleTargetOverrides = ConcurrentHashMap<String, Vec3>()

	// --- Sync Group ---
	/**
	 * 同步组开关
	 */
	private var enableSyncGroup: Boolean = true
	/**
	 * A one-shot flag that skips sync group evaluation on the next update.
	 */
	private var skipNextSyncGroup: Boolean = false

	private val syncGroupStates = linkedMapOf<String, SyncGroupRuntimeState>()
	private val lastSyncGroupRetimingTrace = linkedMapOf<String, String>()
	private val lastSyncGroupFinalTrace = linkedMapOf<String, String>()
	private val lastSyncGroupMemberTrace = linkedMapOf<String, String>()
	private val lastSyncGroupBindingTrace = linkedMapOf<String, String>()
	/**
	 * Keyed by sync group name, like the trace maps above; linked maps keep group order stable.
	 */
	private val syncGroupTimeHoldTrace = linkedMapOf<String, SyncGroupTimeHoldState>()

	// 外部注册的 sync group instance
	private val externalSyncGroupInstances: MutableSet<AnimationPlaybackInstance> = linkedSetOf()

	// --- Animation notify / events ---
	private val deferredGraphNotifyTicks = mutableListOf<() -> Unit>()
	private val animNotifyLogger = DbeCore.logger("AnimationNotifyQueue")
	/**
	 * AnimationNotifyQueue 诊断日志开关（默认关闭）。
	 * 启用：JVM 参数 -Ddbe.animNotify.queueTrace=true
	 */
	private val traceAnimationNotifyQueue: Boolean = java.lang.Boolean.getBoolean("dbe.animNotify.queueTrace")
	/**
	 * The notify queue and frame sets here are per controller and are not shared.
	 */
	private val animNotifyQueue = AnimationNotifyQueue()
	private val serverNotifyRuntime = AnimationNotifyPlayerRuntime()
	/**
	 * Long.MIN_VALUE guarantees the first frame is treated as a new notify tick.
	 */
	private var notifyFrameTick: Long = Long.MIN_VALUE
	private val frameTriggeredNotifyNames = linkedSetOf<String>()
	private val frameTriggeredNotifyPayloads = linkedMapOf<String, MutableList<Map<String, Any>>>()
	private val activeNotifyPayloads = linkedMapOf<String, Map<String, Any>>()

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
	 * overallSpeed 修改的时间(用于插值)
	 */
	private var speedChangeTime: Int = 0

	/**
	 * 整体动画速度
	 */
	private var overallSpeed: Float = 1.0f

	/**
	 * 上次动画物理采样 tick
	 */
	private var lastAnimationPhysicsTickCount: Int? = null

	// Player graph throttle: last game tick the player graph executed.
	private var lastPlayerGraphExecutionGameTick: Long = Long.MIN_VALUE

	// NPC graph cadence state.
	private var lastNpcGraphCadenceExecutionGameTick: Long = Long.MIN_VALUE
	/**
	 * Stores the cadence used last time, so a change in cadence can be detected.
	 */
	private var lastNpcGraphCadenceTicks: Int = 1

	/**
	 * 主线程写入的 NPC graph cadence tick 数。
	 */
	@Volatile
	private var mainThreadNpcGraphCadenceTicks: Int = 1
	private var lastPlayerGraphSkipLogGameTick: Long = Long.MIN_VALUE

	/**
	 * 动画时间轴 cadence 补偿。
	 */
	private val animationTimelineCadence = AnimationPlaybackTimelineCadenceCompensator()

	/**
	 * Playback starts in PARALLEL_GRAPH mode.
	 */
	private var mode: AnimationPlaybackMode = AnimationPlaybackMode.PARALLEL_GRAPH
	var graphAnimationController: GraphAnimationController? = null

	// Graph parameters buffered until the graph animation controller exists.
	private val deferredGraphParameters: LinkedHashMap<String, Any> = linkedMapOf()
}
