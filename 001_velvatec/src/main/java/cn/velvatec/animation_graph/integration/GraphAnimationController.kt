package cn.velvatec.animation_graph.integration

import cn.velvatec.action.runtime.playback.NativeSkillPlayback
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import cn.velvatec.animation.rotation.RotationTurnSystem
import cn.velvatec.animation_graph.data.EntityHeightCommandData
import cn.velvatec.animation_graph.data.FootLockData
import cn.velvatec.animation_graph.data.IkTargetData
import cn.velvatec.animation_graph.data.LocomotionStateData
import cn.velvatec.animation_graph.data.MovementConstraintData
import cn.velvatec.animation_graph.data.PlayRateCommandData
import cn.velvatec.animation_graph.data.SampleTimeCommandData
import cn.velvatec.animation_graph.data.StrideScaleCommandData
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.execution.scheduler.GraphTaskExecutor
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.util.DistanceCurveProvider
import cn.velvatec.gas.tag.GameplayTag
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import cn.velvatec.animation.ik.foot_planning.diagnostics.PredictIkReleaseDiagnostics
import cn.velvatec.animation.mesh_compensation.MeshCompensationCommandHandler
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import java.util.Locale
import net.minecraft.world.entity.Entity
import org.joml.Matrix4f
import org.joml.Vector3f
import net.minecraft.world.entity.LivingEntity
import org.slf4j.Logger
import net.minecraft.world.entity.player.Player
import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation_graph.execution.InputSnapshot
import cn.velvatec.gas.presets.stairs.StairClimbDetector
import kotlin.math.abs
import cn.velvatec.animation.mesh_compensation.MeshCompensationCommand
import cn.velvatec.animation_graph.nodes.isGenericStairDescentPendingBlockedReason
import cn.velvatec.animation.ik.runtime.IkFootHitInfo
import com.mojang.logging.LogUtils
import kotlin.math.max
import kotlin.math.sqrt
import cn.velvatec.animation.root_motion.source.PredictIkStairDescentTakeoverPhase
import cn.velvatec.animation.playback.controller.meshRecoveryForwardPushSmoothPhysicsTicks
import cn.velvatec.animation.ik.foot_planning.model.PredictIkFootPathPoint
import cn.velvatec.animation.AnimationAnimatable
import net.minecraft.util.Mth
import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.animation.debug.RootMotionDiagnostics
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.policy.RootMotionMode
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation_graph.player.PlayerClientRuntimeAccess
import cn.velvatec.animation_graph.player.PlayerHeadWarmupDiagnostics
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.registry.NodeRegistry
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.physics.model.PhysicsModelCollisionBinder
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.sync.IntSyncData
import java.util.concurrent.ConcurrentHashMap
import net.neoforged.neoforge.network.PacketDistributor
import cn.velvatec.animation.rotation.RotationBodyYawWriter
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.input.GraphParameterChangeMetadata
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.scheduling.AnimationBatchAdmissionReason
import cn.velvatec.physics.PhysicsHost
import cn.velvatec.animation.root_motion.policy.RootMotionYawBasis
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.BufferedGraphCommandSink
import cn.velvatec.animation_graph.execution.GraphExecutionPhase
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.util.RootMotionPoseStripper
import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import cn.velvatec.model.ModelInstance
import cn.velvatec.animation_graph.execution.NoopGraphCommandSink
import cn.velvatec.animation_graph.player.PlayerParallelGraphParameters
import kotlinx.coroutines.runBlocking
import cn.velvatec.npc.camera.CameraControlService
import cn.velvatec.npc.control.action.ActionWindowGameplayEffectState
import kotlin.math.atan2
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import cn.velvatec.animation_graph.player.PlayerAnimationWarmupDiagnostics
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation_graph.debug.CompositeDebugHook
import cn.velvatec.animation_graph.debug.DebugHook
import cn.velvatec.animation_graph.debug.PrePoseObservableDebugHook
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.data.HeadLookControlData
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphWorldQueryService
import cn.velvatec.physics.query.PhysicsQueryTypes
import cn.velvatec.animation_graph.execution.GraphCommandDispatchPlan
import cn.velvatec.animation_graph.execution.GraphCommandParameterMirror
import cn.velvatec.entity.EntityHeightOverride
import cn.velvatec.animation_graph.data.RootMotionCommandData
import net.minecraft.world.entity.ai.attributes.Attributes
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerMath
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerPosition
import cn.velvatec.animation_graph.data.DistanceCurveType
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.playback.sync.AnimationSyncMarker
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.animation_graph.player.ClientPlayerInputSnapshot
import cn.velvatec.animation_graph.player.PlayerInputSyncPayload
import cn.velvatec.animation_graph.player.PredictIkResolvedServerInput
import cn.velvatec.animation_graph.execution.GameplayTagsDataSourceRegistry
import cn.velvatec.animation_graph.execution.GasSnapshot
import net.minecraft.util.RandomSource
import org.joml.Quaternionf
import cn.velvatec.animation_graph.debug.DefaultParameterResolver
import cn.velvatec.animation_graph.debug.ParameterResolver
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import cn.velvatec.animation_graph.player.PlayerAnimationGraphStallCatcher

/**
 * 图驱动动画控制器
 *
 * 内部管理器：
 * - [RootMotionBridge] - Root Motion 处理
 * - [GraphTaskExecutor] - 异步任务执行
 */
open class GraphAnimationController(
    val animController: AnimationPlaybackController,
    private val isServer: Boolean = true,
    externalDispatcher: CoroutineDispatcher? = null
) {
    private val logger: Logger = LoggerFactory.getLogger(GraphAnimationController::class.java)

    @JvmName("readAnimatable")
    fun getAnimatable(): AnimationAnimatable<*> = animController.animatable

    private var lastNetworkedAnimationRequestTokenLogged: String? = null

    private val meshCompensationCommandHandler by lazy {
        MeshCompensationCommandHandler(
            animController,
            logger
        )
    }

    private val playerRootMotionVisualYawReleaseCommit: RootMotionVisualYawReleaseCommitState =
        RootMotionVisualYawReleaseCommitState()

    private var graphSwitchWarmupState: GraphSwitchWarmupState? = null

    /**
     * Volatile so a write on one thread is seen by readers on other threads. A single flag gives
     * visibility only, not atomic check-then-set across several fields.
     */
    @Volatile
    private var modelPromotionInProgress: Boolean = false

    private var graphIdForModelChangeRebind: ResourceLocation? = null

    private var postWarmupTraceFramesRemaining: Int = 0

    private var postWarmupTraceFrameIndex: Int = 0

    private var postWarmupTraceReason: String = ""

    /**
     * Keyed by graph id string, and entries are never removed by anything in this class body, so
     * the map grows with the number of distinct graphs seen.
     */
    private val formalTraceFramesByGraph: MutableMap<String, Int> = mutableMapOf()

    private var genericStairProtocolDefinitionCache: ParallelGraphDefinition? = null

    /**
     * Paired with the definition cache so that "checked and absent" can be told apart from "not
     * yet checked".
     */
    private var genericStairProtocolPresentCache: Boolean = false

    private var stepTargetAlignWasActive: Boolean = false

    private var stepTargetAlignLastReason: String = "init"

    private var stepTargetPhasePlayRateLast: Float = 1.0f

    private var stepTargetPhasePlayRateLastReason: String = "init"

    private var phaseAlignSpeedEma: Double = 0.0

    private var phaseAlignActiveLastTick: Boolean = false

    private var predictIkPreStartRootMotionLockState: PredictIkPreStartRootMotionLockState? = null

    private data class PredictIkTakeoverPublishedState(
        val effectorId: String,
        val pathVersion: Long,
        val progress: Float,
        val planarProgress: Float,
        val traveledPlanarDistance: Double,
        val totalPlanarDistance: Double,
        val remainingTimeSec: Double,
        val currentPlanarSpeed: Double,
        val currentYawDeg: Float?,
        val planarClampAfterLift: Boolean,
        val remainingVerticalDistance: Double
    )


    /**
     * Only the landing time, grace ticks, grounds, height delta and distance fields are mutable,
     * so one lock state is updated in place while its side, foot and initial landing time stay
     * fixed.
     */
    private data class PredictIkPreStartRootMotionLockState(
        val targetSide: String,
        val chosenFoot: String,
        val initialLandingTimeSec: Double,
        var remainingLandingTimeSec: Double,
        var graceTicksRemaining: Int,
        var targetGround: Vec3,
        var startGround: Vec3,
        var heightDelta: Double,
        var lastKnownRemainingForwardDistance: Double,
        var lastArrivalErrorSec: Double = 0.0,
    )

    /**
     * Not a data class, so equals and hashCode are identity-based. Two keys built from equal
     * coordinates and buckets do not compare equal unless the same instance is reused.
     */
    private data class ImmediateStairStepUpProbeKey(
        val tick: Long,
        val posX: Double,
        val posY: Double,
        val posZ: Double,
        val moveX: Double,
        val moveZ: Double
    )

    /**
     * The meshCompRecovery and stair fields below are each volatile on their own. A reader on
     * another thread can see some of a related group updated and others not yet, since nothing
     * here orders writes across fields.
     */
    @Volatile
    private var meshCompRecoveryFrontFootLatch: String? = null

    @Volatile
    private var meshCompRecoveryFrontFootLatchPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryFrontFootLockReadyLatched: Boolean = false

    @Volatile
    private var meshCompRecoveryForcedLockWorldTarget: Vec3? = null

    @Volatile
    private var meshCompRecoveryForcedLockWorldTargetSide: String? = null

    @Volatile
    private var meshCompRecoveryForcedLockWorldTargetPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryForcedLockWorldTargetSource: String? = null

    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionWorld: Vec3? = null

    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionSide: String? = null

    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionSource: String? = null

    @Volatile
    private var meshCompRecoveryForceLockLastSide: String? = null

    @Volatile private var meshCompRecoveryPausedForInput: Boolean = false

    @Volatile
    private var meshCompRecoveryPausedForFootSupport: Boolean = false

    @Volatile
    private var meshCompRecoveryAwaitingFreshPress: Boolean = false

    @Volatile
    private var meshCompRecoveryReleaseObserved: Boolean = false

    @Volatile
    private var meshCompRecoveryResumeGranted: Boolean = false

    @Volatile
    private var meshCompRecoveryFreezeAfterHoldResume: Boolean = false

    @Volatile
    private var meshCompRecoveryForwardHeldLastTick: Boolean = false

    @Volatile
    private var meshCompRecoveryForwardHoldStartGameTime: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryResumeTrigger: String? = null

    @Volatile
    private var meshCompRecoveryHoldOffsetY: Double? = null

    @Volatile
    private var meshCompRecoveryHoldGravityFallbackActive: Boolean = false

    @Volatile
    private var meshCompRecoveryHoldResumePathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryHoldResumePendingCommit: Boolean = false

	private enum class GenericStairTakeoverReleaseTarget {
		NONE,
		STAND,
		HOLD,
	}

    @Volatile
    private var genericStairTakeoverReleaseTarget: GenericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE

    /**
     * Freeze movement input only for the live stair mesh-recovery pose.
     */
    @Volatile
    private var genericStairMeshRecoveryPoseActive: Boolean = false

    @Volatile
    private var meshCompRecoveryActivationPrelock: Boolean = false

    @Volatile
    private var meshCompRecoveryLatchedPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryLatchedPath: List<Map<String, Any?>> = emptyList()

    @Volatile
    private var genericStairRecoveryLastVisibleGameTime: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairRecoveryLastProgress: Float? = null

    @Volatile
    private var genericStairMeshRecoveryTimelinePathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairMeshRecoveryTimelineElapsedFrames: Int = 0

    @Volatile
    private var genericStairMeshRecoveryTimelineLastFrame: Long = Long.MIN_VALUE

    @Volatile
    private var stairRearRecoveryLastProgress: Float? = null

    @Volatile
    private var stairRearRecoveryLastProgressSide: String? = null

    @Volatile
    private var stairRearRecoveryLastSide: String? = null

    @Volatile
    private var stairRearRecoveryLastTarget: Vec3? = null

    @Volatile
    private var stairRearRecoveryArcStart: Vec3? = null

    @Volatile
    private var stairRearRecoveryArcEnd: Vec3? = null

    @Volatile
    private var stairRearRecoveryArcSide: String? = null

    @Volatile
    private var lastGenericStairHoldPoseLogKey: String? = null

    @Volatile
    private var meshCompRecoveryLatchedStartGround: Vec3? = null

    @Volatile
    private var meshCompRecoveryLatchedEndGround: Vec3? = null

    @Volatile
    private var meshCompRecoveryLatchedVisualFoot: String? = null

    @Volatile
    private var meshCompRecoveryLatchedFrontEffectorId: String? = null

    @Volatile
    private var meshCompRecoveryLatchedRearEffectorId: String? = null

    @Volatile
    private var meshCompRecoveryLatchedAssignmentGeneration: Long? = null

    @Volatile
    private var meshCompRecoveryLatchedAssignmentReason: String? = null

    @Volatile
    private var meshCompRecoveryLatchedEdgeDistance: Double? = null

    @Volatile
    private var stairRearFootLockLatchedSide: String? = null

    @Volatile
    private var stairRearFootLockLatchedTarget: Vec3? = null

    /**
     * Whether the first advance from a generic-stair edge hold pose has been consumed.
     */
    @Volatile
    private var genericStairHoldBoundaryConsumed: Boolean = false

    @Volatile
    private var stairResidualPlanarLockActive: Boolean = false

    @Volatile
    private var genericStairTakeoverWasActiveLastTick: Boolean = false

    @Volatile
    private var genericStairContinuousAscentProbeGraceTicks: Int = 0

    @Volatile
    private var genericStairPostDescentLockSuppressionUntilGameTime: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairPostDescentRecoveryLocksSuppressed: Boolean = false

    @Volatile
    private var stairResidualPlanarLockTicksRemaining: Int = 0

    @Volatile
    private var genericStairHoldBoundaryBlockedPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairHoldBoundaryBlockedPathSignature: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairJumpPresentationBlockedPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairJumpPresentationBlockedPathSignature: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairStepUpHandoff: GenericStairStepUpHandoff? = null

    @Volatile
    private var meshRecoveryForwardPushAppliedPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var meshRecoveryForwardPushHorizontalBypassTicksRemaining: Int = 0

    @Volatile
    private var stairBodyLeanPitchDeg: Double = 0.0

    @Volatile
    private var stairBodyLeanTargetPitchDeg: Double = 0.0

    @Volatile
    private var stairHeadDescentPitchDeg: Double = 0.0

    @Volatile
    private var stairHeadDescentTargetPitchDeg: Double = 0.0

    @Volatile
    private var stairBodyLeanDescentRecoveryBlend: Float? = null

    @Volatile
    private var genericStairBodyLeanDescending: Boolean = false

    @Volatile
    private var stairRearLegRecoveryTiltSide: String? = null

    @Volatile
    private var stairRearLegRecoveryTiltElapsedSec: Double = 0.0

    @Volatile
    private var lastMeshRecoveryForwardPushDecisionLogKey: String? = null

    @Volatile
    private var lastStairBodyLeanLogKey: String? = null

    private var lastStairChainRecoveryGateLogKey: String? = null

    private var lastRootMotionScaleTraceKey: String? = null

    private var lastRootMotionScaleTraceTick: Long = Long.MIN_VALUE

    private var lastRootMotionYawReferenceTraceKey: String? = null

    private var lastRootMotionYawReferenceTraceTick: Long = Long.MIN_VALUE

    @Volatile
    private var meshRecoveryFootLockRestoreClampWasActive: Boolean = false

    @Volatile
    private var typedMovementConstraint: MovementConstraintData? = null

    @Volatile
    private var typedEntityHeightOverride: EntityHeightCommandData? = null

    @Volatile
    private var typedLocomotionState: LocomotionStateData? = null

    /**
     * LinkedHashMap keeps insertion order, so iterating these typed command maps visits entries in
     * the order they were first put. Re-putting an existing key keeps its original position.
     */
    private val typedFootLocks: LinkedHashMap<String, FootLockData> = LinkedHashMap()

    private val typedIkTargets: LinkedHashMap<String, IkTargetData> = LinkedHashMap()

    private val typedPlayRates: LinkedHashMap<String, PlayRateCommandData> = LinkedHashMap()

    private val typedStrideScales: LinkedHashMap<String, StrideScaleCommandData> = LinkedHashMap()

    private val typedSampleTimes: LinkedHashMap<String, SampleTimeCommandData> = LinkedHashMap()

    private var predictIkTakeoverSource: PredictIkPathTakeoverSource? = null

    private var predictIkTakeoverStickyPublish: PredictIkTakeoverPublishedState? = null

    private var predictIkTakeoverStickyPublishGameTime: Long = Long.MIN_VALUE

    private var lastFinishedGenericStairPathVersion: Long = Long.MIN_VALUE

    private var lastFinishedGenericStairPathSignature: Long = Long.MIN_VALUE

    private var lastMeshCompSampleLogFrame: Long = Long.MIN_VALUE

    /**
     * Cache key and result are held together as one slot. Because the key type uses identity
     * equality, a freshly built key never matches the stored one.
     */
    private var vanillaStepUpImmediateProbeCacheKey: ImmediateStairStepUpProbeKey? = null

    private var vanillaStepUpImmediateProbeCacheResult: Boolean = false

    private val footPlantDetector: FootPlantDetector = FootPlantDetector(
        debounceTicks = GraphAnimationTunables.FOOT_PLANT_DEBOUNCE_TICKS,
        minHorizontalSpeed = GraphAnimationTunables.LOCOMOTION_MIN_HORIZONTAL_SPEED
    )

    private val footPlantedTag: GameplayTag = GameplayTag(AnimationGraphTags.FOOT_PLANTED)

    private val footPlantedLeftTag: GameplayTag = GameplayTag(AnimationGraphTags.FOOT_PLANTED_LEFT)

    private val footPlantedRightTag: GameplayTag = GameplayTag(AnimationGraphTags.FOOT_PLANTED_RIGHT)

    // Graph parameters
    var graphParameters: MutableMap<String, Any> = java.util.concurrent.ConcurrentHashMap()

    /**
     * Kept apart from graphParameters, which is a public var that callers may replace wholesale.
     */
    private val persistentGraphParameterOverrides: MutableMap<String, Any> =
        java.util.concurrent.ConcurrentHashMap()

    private var clientFirstFrameTrace: ClientFirstFrameTrace? = null

    // Dispatcher to execute graph tasks; required on the server, falls back to Dispatchers.Default on the client.
    private val dispatcher: CoroutineDispatcher

    // ========== 多图管理 (Per-Instance State) ==========
    /** 当前活动的图实例 */
    internal var graphInstance: ParallelGraphInstance? = null

    /** Rig Pass 专用独立图实例 */
    internal var rigPassGraphInstance: ParallelGraphInstance? = null

    // ========== 根骨骼运动 (RootMotion) ==========

    /** 图根骨骼桥接器 */
    internal var rootMotionBridge: RootMotionBridge? = null

    /**
     * Keyed by entity id and never pruned here, so it holds one entry for every entity that has
     * ever logged.
     */
    private val lastRootMotionGraphOutputLogTickByEntity: MutableMap<Int, Long> = HashMap<Int, Long>()

    private val taskExecutor: GraphTaskExecutor

    private val rotationState: RotationState

    val turnSystem: RotationTurnSystem

    /**
     * Null until a provider is assigned, so callers must handle its absence.
     */
    private var distanceCurveProvider: DistanceCurveProvider? = null

    private var lastValidationSemanticSample: ValidationSemanticSample? = null

    /**
     * Next and recorded sequences are tracked separately so that a sample can be numbered before
     * it is recorded.
     */
    private var nextValidationSemanticSequence: Long = 0L

    private var recordedValidationSemanticSequence: Long = 0L

    init {
        // An explicit dispatcher wins; otherwise one is looked up, and only the server treats a
        // failed lookup as fatal.
        val resolvedDispatcher = externalDispatcher ?: resolveDispatcherFromPhysicsLevel()
        // Every branch must assign dispatcher exactly once before taskExecutor is built from it
        // below.
        if (resolvedDispatcher == null) {
            if (isServer) {
                throw IllegalStateException("ParallelGraph requires an explicit GraphTaskExecutor dispatcher (PhysicsLevel.animGraphDispatcher). Unable to resolve dispatcher for ${getAnimatable().javaClass.simpleName}; graph execution cannot continue.")
            } else {
                logger.warn(
                    "Unable to resolve animGraphDispatcher on client; falling back to Dispatchers.Default: animatable={}",
                    getAnimatable().javaClass.simpleName
                )
                dispatcher = Dispatchers.Default
            }
        } else {
            dispatcher = resolvedDispatcher
        }
        taskExecutor = GraphTaskExecutor(dispatcher)
        rotationState = RotationState()
        turnSystem = RotationTurnSystem()
        // Registration happens last so the registry never sees an instance whose dispatcher or
        // executor is unassigned.
        GraphAnimationControllerRegistry.register(this)
    }

    fun isServerRuntime(): Boolean = isServer

    fun isRegistryActive(): Boolean {
        // An instance that the playback controller no longer points to is stale, even if its
        // entity is still alive.
        if (animController.graphAnimationController !== this) {
            return false
        }
        // A non-entity animatable has no removal state, so it counts as active as long as it is
        // still the current controller.
        val renderable = getAnimatable().animatable as? Entity ?: return true
        return !renderable.isRemoved
    }

    @JvmName("readMeshCompensationCommandHandler")
    private fun getMeshCompensationCommandHandler(): MeshCompensationCommandHandler {
        return meshCompensationCommandHandler
    }

    fun isModelPromotionInProgress(): Boolean = modelPromotionInProgress

    private fun readBooleanValue(raw: Any?, default: Boolean = false): Boolean {
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toDouble() > 0.5
            is String -> raw.trim().lowercase(Locale.ROOT) in setOf("1", "true", "yes", "on")
            else -> default
        }
    }

    private fun readBooleanGraphParameter(
        graph: ParallelGraphInstance,
        canonicalKey: String,
        legacyKey: String,
        default: Boolean
    ): Boolean {
        // The legacy key is consulted only when the canonical key is absent (null), not when it
        // holds a false value.
        return readBooleanValue(
            graph.getParameter(canonicalKey) ?: graph.getParameter(legacyKey),
            default
        )
    }

    private fun elapsedMillisSince(startNanos: Long): Long {
        // The elapsed time is clamped at zero so a negative difference never yields negative
        // milliseconds; integer division truncates, e.g. 1_999_999 ns gives 1.
        return ((System.nanoTime() - startNanos).coerceAtLeast(0L)) / 1_000_000L
    }

    private fun formatDebugScalar(value: Double?): String {
        return when {
            value == null -> "null"
            // NaN and infinities are printed as-is, since the fixed-precision format would not
            // give a readable number for them.
            !value.isFinite() -> value.toString()
            else -> "%.3f".format(java.util.Locale.ROOT, value)
        }
    }

    private fun formatDebugVec3(value: Vec3?): String {
        if (value == null) {
            return "null"
        }
        return "(%.3f, %.3f, %.3f)".format(java.util.Locale.ROOT, value.x, value.y, value.z)
    }

    private fun extractMatrixTranslation(matrix: Matrix4f?): Vec3? {
        if (matrix == null) {
            return null
        }
        val translation = Vector3f()
        matrix.getTranslation(translation)
        return Vec3(translation.x.toDouble(), translation.y.toDouble(), translation.z.toDouble())
    }

    private fun buildGraphEvaluationComponentWorldMatrix(capsuleWorldMatrix: Matrix4f?): Matrix4f? {
        if (capsuleWorldMatrix == null) {
            return null
        }
        val meshTranslationOffset = animController.getMeshTranslationOffset()
        // A near-zero offset (squared length up to 1e-12) skips the multiply and returns a copy,
        // so the caller never aliases the capsule matrix.
        if (meshTranslationOffset.lengthSqr() <= 1.0e-12) {
            return Matrix4f(capsuleWorldMatrix)
        }
        // The offset is applied after the capsule transform, in world space, not rotated by the
        // capsule's orientation.
        return Matrix4f()
            .translate(
                meshTranslationOffset.x.toFloat(),
                meshTranslationOffset.y.toFloat(),
                meshTranslationOffset.z.toFloat()
            )
            .mul(capsuleWorldMatrix)
    }

    private fun tracePredictIkRelease(stage: String, details: String) {
        PredictIkReleaseDiagnostics.record(getAnimatable().animatable as? Entity, stage, details)
    }

    /**
     * The supplier is only invoked when diagnostics want this stage, so building an expensive
     * detail string costs nothing otherwise.
     */
    private fun tracePredictIkRelease(stage: String, detailsSupplier: () -> String) {
        val entity = getAnimatable().animatable as? Entity
        if (!PredictIkReleaseDiagnostics.shouldRecord(entity, stage)) {
            return
        }
        PredictIkReleaseDiagnostics.record(entity, stage, detailsSupplier())
    }

    private fun traceMeshRecovery(stage: String, detailsSupplier: () -> String) {
        // A global mesh-recovery switch gates the per-entity, per-stage check, and both must pass
        // before details are built.
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled()) {
            return
        }
        val entity = getAnimatable().animatable as? Entity
        if (!PredictIkReleaseDiagnostics.shouldRecord(entity, stage)) {
            return
        }
        PredictIkReleaseDiagnostics.record(entity, stage, detailsSupplier())
    }

    private fun resolveCurveNextStepTimes(graph: ParallelGraphInstance): CurveNextStepTimes {
        val curves = graph.getLastEvaluatedCurves()
        // Missing, non-Float, NaN or infinite curve values become 0, and negative times are
        // clamped to 0, so callers always get finite non-negative seconds.
        return CurveNextStepTimes(
            (curves["spark_next_step_time_left"] as? Float ?: 0f).let { if (it.isFinite()) it.coerceAtLeast(0f) else 0f },
            (curves["spark_next_step_time_right"] as? Float ?: 0f).let { if (it.isFinite()) it.coerceAtLeast(0f) else 0f }
        )
    }

    private fun setOptionalGraphFloat(key: String, value: Float?) {
        // A null value removes the key rather than storing null, which ConcurrentHashMap would not
        // accept.
        if (value == null) {
            graphParameters.remove(key)
        } else {
            graphParameters[key] = value
        }
    }

    /**
     * Keys are tried in order, and for each key the graph instance takes precedence over
     * controller-level graphParameters before moving to the next key.
     */
    private fun readGraphRaw(graph: ParallelGraphInstance, vararg keys: String): Any? {
        for (key in keys) {
            graph.getParameter(key)?.let { return it }
            graphParameters[key]?.let { return it }
        }
        return null
    }

    private fun readGraphDouble(graph: ParallelGraphInstance, default: Double, vararg keys: String): Double {
        // Unparseable strings and unsupported types fall back to default instead of throwing.
        return when (val raw = readGraphRaw(graph, *keys)) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull() ?: default
            else -> default
        }
    }

    private fun readGraphLong(graph: ParallelGraphInstance, default: Long, vararg keys: String): Long {
        return when (val raw = readGraphRaw(graph, *keys)) {
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull() ?: default
            else -> default
        }
    }

    private fun readGraphBoolean(graph: ParallelGraphInstance, default: Boolean, vararg keys: String): Boolean {
        return readBooleanValue(readGraphRaw(graph, *keys), default)
    }

    private fun readGraphString(graph: ParallelGraphInstance, default: String, vararg keys: String): String {
        // Blank or whitespace-only values are treated as absent and yield default.
        return readGraphRaw(graph, *keys)?.toString()?.trim()?.ifEmpty { default } ?: default
    }

    // Accepts a Vec3, a three-element list or array, or a map with "x", "y" and "z" entries.
    private fun readGraphVec3(graph: ParallelGraphInstance, vararg keys: String): Vec3? {
        // Any missing component or non-numeric entry makes the whole vector null rather than
        // defaulting to zero.
        val raw = readGraphRaw(graph, *keys) ?: return null
        return when (raw) {
            is Vec3 -> raw
            is List<*> -> {
                val x = (raw.getOrNull(0) as? Number)?.toDouble() ?: return null
                val y = (raw.getOrNull(1) as? Number)?.toDouble() ?: return null
                val z = (raw.getOrNull(2) as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            is Array<*> -> {
                val x = (raw.getOrNull(0) as? Number)?.toDouble() ?: return null
                val y = (raw.getOrNull(1) as? Number)?.toDouble() ?: return null
                val z = (raw.getOrNull(2) as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            is Map<*, *> -> {
                val x = (raw["x"] as? Number)?.toDouble() ?: return null
                val y = (raw["y"] as? Number)?.toDouble() ?: return null
                val z = (raw["z"] as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            else -> null
        }
    }

    /**
     * Returns the takeover source only while it is still running: finished, marked for removal or
     * terminal sources are treated as absent, so callers see null and fall back to their
     * no-takeover behaviour.
     */
    private fun activePredictIkTakeoverSource(): PredictIkPathTakeoverSource? {
        val source = predictIkTakeoverSource ?: return null
        return source.takeUnless {
            it.isFinished || it.status.markedForRemoval || isPredictIkTakeoverSourceTerminal(it)
        }
    }

    /**
     * A source counts as terminal when its reported remaining distances and time say the stair
     * takeover has completed; task and collector remainders are passed as a small non-zero
     * constant so only the source's own values decide.
     */
    private fun isPredictIkTakeoverSourceTerminal(source: PredictIkPathTakeoverSource): Boolean {
        if (source.isGenericStairReleaseBoundaryActive()) {
            // An active release boundary keeps the takeover alive regardless of progress.
            return false
        }
        return shouldEndCompletedGenericStairTakeover(
            effectorId = source.effectorId,
            progress = source.progress,
            planarProgress = source.planarProgress,
            genericStairPlanarRemaining = source.remainingPlanarDistance,
            genericStairTimeRemainingSec = source.remainingTimeSec,
            genericStairVerticalRemaining = source.remainingVerticalDistance,
            taskRemaining = 0.0001,
            collectorRemaining = 0.0001
        )
    }

    private fun isPredictIkTakeoverPublishedStateTerminal(state: PredictIkTakeoverPublishedState): Boolean {
        return shouldEndCompletedGenericStairTakeover(
            effectorId = state.effectorId,
            progress = state.progress,
            planarProgress = state.planarProgress,
            genericStairPlanarRemaining = (state.totalPlanarDistance - state.traveledPlanarDistance).coerceAtLeast(0.0),
            genericStairTimeRemainingSec = state.remainingTimeSec,
            genericStairVerticalRemaining = state.remainingVerticalDistance,
            taskRemaining = 0.0001,
            collectorRemaining = 0.0001
        )
    }

    /**
     * Foot lock and IK target keys are matched after trimming and lowercasing, so " Left" and
     * "left" reach the same entry.
     */
    fun typedFootLock(side: String): FootLockData? =
        typedFootLocks[side.trim().lowercase()]

    fun typedIkTarget(side: String): IkTargetData? =
        typedIkTargets[side.trim().lowercase()]

    fun typedPlayRate(scope: String = "default"): PlayRateCommandData? =
        typedPlayRates[normalizedTypedCommandScope(scope)]

    fun typedStrideScale(scope: String = "default"): StrideScaleCommandData? =
        typedStrideScales[normalizedTypedCommandScope(scope)]

    fun typedSampleTime(scope: String = "default"): SampleTimeCommandData? =
        typedSampleTimes[normalizedTypedCommandScope(scope)]

    fun typedLocomotionState(): LocomotionStateData? = typedLocomotionState

    fun typedEntityHeightOverride(): EntityHeightCommandData? = typedEntityHeightOverride

    fun typedMovementConstraint(): MovementConstraintData? = typedMovementConstraint

    /**
     * A blank or whitespace-only scope maps to "default", the same key used when no scope is
     * given.
     */
    private fun normalizedTypedCommandScope(scope: String): String =
        scope.trim().ifBlank { "default" }

    fun shouldSuppressVanillaStepUp(): Boolean {
        // A typed movement constraint overrides every graph-derived policy below, so none of the
        // stair window or takeover checks run while it is set.
        typedMovementConstraint?.let { return it.suppressVanillaStepUp }
        val fallbackGenericStairWindow = hasGenericStairWindow()
        val activeTakeoverPolicy = activePredictIkTakeoverSource()?.suppressesVanillaStepUp
        val postTakeoverHandoffPolicy = shouldSuppressVanillaStepUpForGenericStairHandoff()
        val graphPolicy = resolvePredictIkVanillaStepUpSuppressionPolicy(
            activeTakeoverPolicy = activeTakeoverPolicy,
            hasLeftGenericStairWindow = hasPredictIkStairWindow("left") || fallbackGenericStairWindow,
            hasRightGenericStairWindow = hasPredictIkStairWindow("right") || fallbackGenericStairWindow,
            hasPostTakeoverHandoffWindow = hasGenericStairProbeWindow() || postTakeoverHandoffPolicy
        )
        // An immediate probe window only counts when no takeover source is active; while one is
        // live, its own policy inside graphPolicy decides.
        return graphPolicy || (activeTakeoverPolicy == null && hasImmediateGenericStairProbeWindow())
    }

    fun shouldOverridePredictIkTakeoverVerticalMotion(): Boolean {
        // False when no takeover source is active.
        return activePredictIkTakeoverSource()?.overridesVerticalMotion == true
    }

    fun shouldUsePredictIkTakeoverCustomSweep(): Boolean {
        typedMovementConstraint?.let { return it.customSweep }
        val source = activePredictIkTakeoverSource()
        // With no active source the helper receives null and decides the default.
        return shouldUsePredictIkTakeoverCustomSweep(source?.usesCustomRootMotionSweep)
    }

    fun shouldBypassRootMotionSweepForGenericStairDescent(deltaY: Double): Boolean {
        // Only a real downward step counts; deltas above -0.0001, including zero, NaN and
        // infinities, never bypass the sweep.
        if (!deltaY.isFinite() || deltaY >= -0.0001) return false
        val source = activePredictIkTakeoverSource() ?: return false
        if (!source.effectorId.equals("stair", ignoreCase = true)) return false
        val livingAnimatable = getAnimatable().animatable as? LivingEntity
        // The phase lookup receives null when the animatable is not a LivingEntity, and a null
        // phase means no bypass.
        val phase = source.genericStairDescentPhase(livingAnimatable?.position())
            ?: return false
        return phase.inSlopePhase
    }

    fun restoreGenericStairDescentMeshCompensationAfterActualCapsuleDelta(actualDeltaY: Double): Boolean {
        val actualDropY = -actualDeltaY
        // Negating the delta turns a fall into a positive drop, e.g. actualDeltaY -0.25 gives
        // 0.25; drops of 0.000001 or less, and non-finite values, leave the compensation
        // untouched.
        if (!actualDropY.isFinite() || actualDropY <= 0.000001) return false
        val source = activePredictIkTakeoverSource() ?: return false
        if (!source.effectorId.equals("stair", ignoreCase = true)) return false
        val livingAnimatable = getAnimatable().animatable as? LivingEntity
        val phase = source.genericStairDescentPhase(livingAnimatable?.position())
            ?: return false
        // Mesh compensation is restored only during the slope phase of a stair descent, matching
        // the sweep bypass above.
        if (!phase.inSlopePhase) return false
        val result = animController.restoreActiveMeshCompensationByActualDrop(actualDropY)
        // The trace is built only when diagnostics and info logging are both on, because every
        // field is formatted with String.format.
        if (result.changed && DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[MeshComp-DescentDropSync] side={} id={} tick={} frame={} phase={} actualDropY={} slopeProgress={} sampledDropY={} beforeOffset={} afterOffset={} beforeTarget={} afterTarget={} appliedRestoreY={}",
                livingAnimatable?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN",
                livingAnimatable?.id ?: -1,
                livingAnimatable?.level()?.gameTime ?: -1L,
                animController.getIkSamplingDebugFrameIndex(),
                phase.phase,
                java.lang.String.format(Locale.ROOT, "%.4f", actualDropY),
                java.lang.String.format(Locale.ROOT, "%.4f", phase.slopeProgress),
                java.lang.String.format(Locale.ROOT, "%.4f", phase.sampledDropY),
                java.lang.String.format(Locale.ROOT, "%.4f", result.beforeOffsetY),
                java.lang.String.format(Locale.ROOT, "%.4f", result.afterOffsetY),
                java.lang.String.format(Locale.ROOT, "%.4f", result.beforeTargetOffsetY),
                java.lang.String.format(Locale.ROOT, "%.4f", result.afterTargetOffsetY),
                java.lang.String.format(Locale.ROOT, "%.4f", result.appliedRestoreY)
            )
        }
        // True only when the restore actually moved the mesh offset.
        return result.changed
    }

    fun shouldPauseLocomotionForMeshRecoveryWait(): Boolean {
        val livingAnimatable = getAnimatable().animatable as? LivingEntity
        val input = buildStairHoldInputSnapshot(livingAnimatable)
        return shouldPauseLocomotionForMeshRecoveryWait(
            repressWaitParam = readBooleanValue(getGraphParameter("spark.mesh_recovery.wait_repress")),
            genericStairHoldLatched = isGenericStairHoldLatched() &&
                !shouldCancelGenericStairInputHoldForMoveOverride(input.forwardAxis, input.leftAxis, 0.2f),
            takeoverWasActiveLastTick = genericStairTakeoverWasActiveLastTick,
            hasLiveGenericStairTakeoverSource = hasLiveGenericStairTakeoverSource(),
            physicalSupportReconnectedDuringMeshRecovery = isGenericStairMeshRecoveryPhysicalVisible(),
            genericStairHoldResumePending = isGenericStairHoldResumeTakeoverPendingCommit(),
            meshRecoveryForwardPushSmoothingActive = isMeshRecoveryForwardPushSmoothingActive()
        )
    }

    fun shouldPauseMeshCompensationRestoreForInputWait(): Boolean {
        return shouldPauseMeshCompensationRestoreForInputWait(
            restorePauseRequested = meshCompRecoveryPausedForInput || meshCompRecoveryPausedForFootSupport || readBooleanValue(getGraphParameter("spark.mesh_recovery.restore_pause")),
            holdGravityFallbackActive = meshCompRecoveryHoldGravityFallbackActive,
            hasLiveGenericStairTakeoverSource = hasLiveGenericStairTakeoverSource()
        )
    }

    fun constrainMeshCompensationRestoreOffsetForFootLock(
        currentOffsetY: Double,
        proposedOffsetY: Double,
        deltaTimeSec: Double,
        syncRestoreTicksRemaining: Int? = null
    ): Double {
        // A missing, negative or non-finite parameter falls back to a rise speed of 3.0 per
        // second.
        val maxRiseSpeed = readDoubleValue(getGraphParameter("spark.mesh_recovery.foot_lock_restore_speed"))
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?: 3.0
        val result = resolveFootLockAwareMeshRecoveryRestoreOffset(
            currentOffsetY = currentOffsetY,
            requestedNextOffsetY = proposedOffsetY,
            deltaTimeSec = deltaTimeSec,
            frontLockActive = shouldConstrainMeshCompensationRestoreForFootLock(),
            maxRiseSpeed = maxRiseSpeed,
            syncRestoreTicksRemaining = syncRestoreTicksRemaining
        )
        // Logging runs before returning so the clamp-state latch stays current on every call.
        logMeshRecoveryFootLockRestoreConstraint(result, maxRiseSpeed)
        return result.offsetY
    }

    private fun shouldConstrainMeshCompensationRestoreForFootLock(): Boolean {
        // The constraint applies only with a finite forced world target and a resolvable side. The
        // forced side wins over the front-foot latch.
        val targetWorld = meshCompRecoveryForcedLockWorldTarget?.takeIf { isFiniteVec3(it) } ?: return false
        val lockSide = normalizeSideValue(meshCompRecoveryForcedLockWorldTargetSide)
            ?: normalizeSideValue(meshCompRecoveryFrontFootLatch)
            ?: return false
        // The live graph parameter wins; the latched path version is used only when the parameter
        // is absent.
        val pathVersion = readLongValue(getGraphParameter("spark.stair_path.path_version"))
            ?: meshRecoveryLatchedPathVersionOrNull()
        if (!isStairFrontFootLockTargetCacheValid(lockSide, pathVersion)) {
            return false
        }
        val recoveryVisible = isGenericStairMeshRecoveryLogicallyVisible()
        if (!recoveryVisible) {
            return false
        }
        return resolveStairFrontFootRecoveryLockActive(
            takeoverActive = hasLiveGenericStairTakeoverSource(),
            takeoverAscentActive = false,
            recoveryPauseActive = isMeshRecoveryFrontFootLockActive(),
            meshRecoveryVisible = recoveryVisible
        ) &&
            targetWorld.y.isFinite() &&
            lockSide.isNotBlank()
    }

    private fun logMeshRecoveryFootLockRestoreConstraint(
        result: FootLockAwareMeshRecoveryRestoreOffset,
        maxRiseSpeed: Double
    ) {
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled()) {
            return
        }
        val debugFrameIndex = animController.getIkSamplingDebugFrameIndex()
        // The latch updates whenever tracing is on, even when INFO is disabled, so a later
        // "changed" line reflects real transitions.
        val changed = result.clamped != meshRecoveryFootLockRestoreClampWasActive
        meshRecoveryFootLockRestoreClampWasActive = result.clamped
        if (!logger.isInfoEnabled) {
            return
        }
        // Logs on every clamp on/off transition, and otherwise every 10th debug frame while the
        // clamp is still active.
        val shouldLog = changed || (result.clamped && (debugFrameIndex % 10L) == 0L)
        if (!shouldLog) {
            return
        }

        val animatableTarget = animatable.animatable
        val livingEntity = animatableTarget as? Entity
        val level = livingEntity?.level()
        val side = when {
            level == null -> "UNKNOWN"
            level.isClientSide -> "CLIENT"
            else -> "SERVER"
        }
        val entityId = livingEntity?.id ?: -1
        // Falls back from the level time to the controller's last sampled time, then to -1.
        val gameTime = level?.gameTime ?: animController.getIkSamplingDebugLastGameTime() ?: -1L
        logger.info(
            "[MeshRecoveryFootLockRestoreClamp] side={} id={} tick={} frame={} frontLock={} clamped={} currentOff={} proposedOff={} resolvedOff={} maxRiseDelta={} maxRiseSpeed={} lockSide={} lockTarget={} lockSource={} meshActive={} meshVisible={}",
            side,
            entityId,
            gameTime,
            debugFrameIndex,
            result.frontLockActive,
            result.clamped,
            formatDebugScalar(result.currentOffsetY),
            formatDebugScalar(result.proposedOffsetY),
            formatDebugScalar(result.offsetY),
            formatDebugScalar(result.maxRiseDelta),
            formatDebugScalar(maxRiseSpeed),
            meshCompRecoveryForcedLockWorldTargetSide
                ?: meshCompRecoveryFrontFootLatch
                ?: "null",
            meshCompRecoveryForcedLockWorldTarget,
            meshCompRecoveryForcedLockWorldTargetSource ?: "null",
            animController.meshCompensationActive,
            isGenericStairMeshRecoveryLogicallyVisible()
        )
    }

    private fun isGenericStairHoldLatched(): Boolean {
        // The hold counts as latched if any of these is true: the HOLD release target, an input or
        // foot-support pause, or the graph's restore_pause flag.
        return genericStairTakeoverReleaseTarget == GenericStairTakeoverReleaseTarget.HOLD ||
            meshCompRecoveryPausedForInput ||
            meshCompRecoveryPausedForFootSupport ||
            readBooleanValue(getGraphParameter("spark.mesh_recovery.restore_pause"))
    }

    private fun isGenericStairMeshRecoveryLogicallyVisible(): Boolean {
        return shouldTreatGenericStairMeshRecoveryVisible(
            physicalVisible = isMeshRecoveryVisible(),
            holdLatched = isGenericStairHoldLatched(),
            forwardPushSmoothingActive = isMeshRecoveryForwardPushSmoothingActive(),
            prelockPending = meshCompRecoveryActivationPrelock,
            completedAscentHandoffActive = currentGenericStairCompletedAscentHandoff() != null
        )
    }

    fun shouldRouteGroundLocomotionToStairHold(): Boolean {
        return shouldRouteGenericStairPoseForGroundLocomotion(
            holdLatched = isGenericStairHoldLatched(),
            meshRecoveryPoseActive = genericStairMeshRecoveryPoseActive,
            recoveryLogicallyVisible = isMeshRecoveryVisible()
        )
    }

    fun shouldSuppressPredictIkInterruptionPauseForGenericStair(): Boolean {
        if (isGenericStairHoldLatched()) {
            return true
        }
        if (hasLiveGenericStairTakeoverSource()) {
            return true
        }
        val lastVisibleTime = genericStairRecoveryLastVisibleGameTime
        // Long.MIN_VALUE is the "never visible" sentinel, and it also keeps the subtraction from
        // overflowing.
        if (lastVisibleTime != Long.MIN_VALUE) {
            val now = currentPredictIkGameTime()
            val age = now - lastVisibleTime
            // Suppression holds for 0 to 8 ticks after recovery was last visible. A negative age
            // means the clock went backwards or is unknown, so it does not count.
            if (age in 0..8) {
                return true
            }
        }
        return false
    }

    /**
     * 上个 tick 仍由楼梯接管驱动、当前已没有存活的楼梯接管源，但网格恢复在逻辑上仍可见时，
     * 提前判定需要暂停。
     */
    private fun shouldPreemptivelyPauseForStairRecovery(): Boolean {
        // Fires only on the tick right after a stair takeover ends, while recovery still looks
        // visible.
        if (!genericStairTakeoverWasActiveLastTick) {
            return false
        }
        if (hasLiveGenericStairTakeoverSource()) {
            return false
        }
        return isGenericStairMeshRecoveryLogicallyVisible()
    }

    private fun isForwardHeldForGenericStairTakeover(): Boolean {
        val animatableTarget = animatable.animatable
        val entity = animatableTarget as? Entity
        val inputForward = buildStairHoldInputSnapshot(entity).forwardAxis
        // Forward input counts as held above 0.2. The same threshold is passed on for programmatic
        // move intent.
        val inputForwardHeld = inputForward > 0.2f
        return resolveGenericStairTakeoverForwardHeld(
            isPlayer = entity is Player,
            inputForwardHeld = inputForwardHeld,
            programmaticMoveIntentStrength = resolveGenericStairProgrammaticMoveIntent(),
            threshold = 0.2f
        )
    }

    private fun resolveGenericStairProgrammaticMoveIntent(): Float {
        // The strongest positive reading across all intent and speed parameters wins. Missing or
        // non-positive values are ignored, and 0 means no intent.
        return listOf(
            getGraphParameter("locomotion_intent_active"),
            getGraphParameter("locomotion_intent_magnitude"),
            getGraphParameter("locomotion_target_speed_per_tick"),
            getGraphParameter("inputMagnitude"),
            getGraphParameter("speed"),
            getGraphParameter("spark.predict_ik.raw_input_active"),
            getGraphParameter("spark.predict_ik.raw_input_magnitude")
        )
            .mapNotNull(::readFloatValue)
            .filter { it > 0f }
            .maxOrNull()
            ?: 0f
    }

    fun shouldFreezeVerticalMotionForMeshRecoveryWait(): Boolean {
        return shouldFreezeVerticalMotionForMeshRecoveryWait(
            explicitPausePresent = hasExplicitMeshRecoveryInputPause(),
            holdGravityFallbackActive = meshCompRecoveryHoldGravityFallbackActive,
            holdResumePending = isGenericStairHoldResumeTakeoverPendingCommit(),
            baseMeshRecoveryActive = currentGenericStairCompletedAscentHandoff() != null,
            hasActiveTakeoverSource = hasLiveGenericStairTakeoverSource()
        )
    }

    fun meshRecoveryVerticalFreezeAnchorY(): Double? {
        val ascentHoldOffsetY = currentGenericStairCompletedAscentHandoff()?.targetY
        // Each ground point comes from the stair path parameter first, then the body-path
        // parameter, then the latched value.
        val endGround = readVec3Value(getGraphParameter("spark.stair_path.end_ground"))
            ?: readVec3Value(getGraphParameter("spark.locomotion.body_path.end_ground"))
            ?: meshRecoveryLatchedEndGroundOrNull()
        val startGround = readVec3Value(getGraphParameter("spark.stair_path.start_ground"))
            ?: readVec3Value(getGraphParameter("spark.locomotion.body_path.start_ground"))
            ?: meshRecoveryLatchedStartGroundOrNull()
        return resolveGenericStairMeshRecoveryHoldSupportY(
            ascentHoldOffsetY = ascentHoldOffsetY,
            endGround = endGround,
            startGround = startGround,
            stairHoldOffset = meshCompRecoveryHoldOffsetY
        )
    }

    private fun hasExplicitMeshRecoveryInputPause(): Boolean {
        // Foot-support pauses are left out on purpose; only input-driven pauses can be cancelled
        // by a move override.
        val explicitInputPause = meshCompRecoveryPausedForInput ||
            readBooleanValue(getGraphParameter("spark.mesh_recovery.restore_pause"))
        if (!explicitInputPause) {
            return false
        }

        val animatableTarget = animatable.animatable
        // Non-living targets get an input snapshot built from null.
        val inputSnapshot = buildStairHoldInputSnapshot(animatableTarget as? LivingEntity)
        return !shouldCancelGenericStairInputHoldForMoveOverride(
            inputForward = inputSnapshot.forwardAxis,
            inputLeft = inputSnapshot.leftAxis,
            threshold = 0.2f
        )
    }

    private fun startMeshRecoveryHoldGravityFallback() {
        // The mode to restore and the velocity reset are captured only on the first start. Calling
        // this again while active must not overwrite the saved mode with MC_GRAVITY_FALL.
        if (!meshCompRecoveryHoldGravityFallbackActive) {
            animController.meshCompensationLastRestoreMode = animController.meshCompensationRestoreMode
            animController.meshCompensationOffsetVelY = 0.0
        }
        meshCompRecoveryHoldGravityFallbackActive = true
        animController.meshCompensationRestoreMode = AnimationPlaybackController.MeshCompensationRestoreMode.MC_GRAVITY_FALL
    }

    private fun clearMeshRecoveryHoldGravityFallback() {
        if (!meshCompRecoveryHoldGravityFallbackActive) {
            return
        }
        meshCompRecoveryHoldGravityFallbackActive = false
        if (animController.meshCompensationRestoreMode == AnimationPlaybackController.MeshCompensationRestoreMode.MC_GRAVITY_FALL) {
            // The previous mode is restored only if gravity fall is still the current mode, so a
            // mode set by someone else during the fallback is kept. If the saved mode was gravity
            // fall too, it falls back to LINEAR_TO_ZERO so the fallback cannot restore itself.
            animController.meshCompensationRestoreMode = if (
                animController.meshCompensationLastRestoreMode ==
                    AnimationPlaybackController.MeshCompensationRestoreMode.MC_GRAVITY_FALL
            ) {
                // 上一种模式也是 gravity fall 时，恢复为 linear。
                AnimationPlaybackController.MeshCompensationRestoreMode.LINEAR_TO_ZERO
            } else {
                animController.meshCompensationLastRestoreMode
            }
        }
        // Velocity is reset on exit as well, so the restored mode does not inherit the fall speed.
        animController.meshCompensationOffsetVelY = 0.0
    }

    private fun hasLiveGenericStairTakeoverSource(): Boolean {
        val source = activePredictIkTakeoverSource() ?: return false
        // Only a takeover source with effector id "stair" counts, in any letter case.
        return source.effectorId.equals("stair", ignoreCase = true)
    }

    private fun beginGenericStairStepUpHandoff(
        source: PredictIkPathTakeoverSource,
        reason: String,
        releaseTarget: GenericStairTakeoverReleaseTarget
    ) {
        // Handoffs apply only to stair takeover sources.
        if (!source.effectorId.equals("stair", ignoreCase = true)) {
            return
        }
        // A source being replaced by another one is not a real release, so no step-up handoff is
        // armed.
        if (reason == "replace_source") {
            return
        }
        // The handoff is never armed without a game time, because its suppression window is
        // measured from now.
        val now = currentPredictIkGameTime()
        if (now == Long.MIN_VALUE) {
            return
        }

        val progress = source.progress
        val planarProgress = source.planarProgress
        // Works on a copy of the track points and only reads the first and last entries; an empty
        // track leaves both Y values null.
        val trackPoints = source.trackPointsCopy()
        val targetY = trackPoints.lastOrNull()?.y?.takeIf { it.isFinite() }
        val startY = trackPoints.firstOrNull()?.y?.takeIf { it.isFinite() }
        val heightDelta = if (startY != null && targetY != null) targetY - startY else Double.NaN
        // Vanilla step-up is suppressed for 12 game ticks after the handoff starts. When either
        // end of the track is missing or non-finite, heightDelta becomes NaN instead of a guess.
        // For example, a track from y=64.0 to y=65.0 gives heightDelta 1.0.
        val handoff = GenericStairStepUpHandoff(
            pathVersion = source.pathVersion,
            startedGameTime = now,
            suppressUntilGameTime = now + 12L,
            releaseReason = reason,
            releaseTarget = releaseTarget,
            progress = progress,
            planarProgress = planarProgress,
            targetY = targetY,
            heightDelta = heightDelta
        )
        genericStairStepUpHandoff = handoff
        tracePredictIkRelease(
            stage = "controller_stepup_handoff",
            details = "action=arm pathVersion=${handoff.pathVersion} reason=$reason releaseTarget=$releaseTarget started=$now until=${handoff.suppressUntilGameTime} progress=${formatDebugScalar(progress.toDouble())} planarProgress=${formatDebugScalar(planarProgress.toDouble())} targetY=${formatDebugScalar(targetY)} heightDelta=${formatDebugScalar(heightDelta)}"
        )
    }

    private fun clearGenericStairStepUpHandoff(reason: String) {
        val handoff = genericStairStepUpHandoff ?: return
        genericStairStepUpHandoff = null
        tracePredictIkRelease(
            stage = "controller_stepup_handoff",
            details = "action=clear reason=$reason pathVersion=${handoff.pathVersion} started=${handoff.startedGameTime} until=${handoff.suppressUntilGameTime} releaseReason=${handoff.releaseReason} releaseTarget=${handoff.releaseTarget}"
        )
    }

    private fun shouldSuppressVanillaStepUpForGenericStairHandoff(): Boolean {
        val handoff = genericStairStepUpHandoff ?: return false
        val now = currentPredictIkGameTime()
        // Long.MIN_VALUE marks an unavailable game clock; the handoff is cleared instead of kept.
        // Once the clock passes suppressUntilGameTime, the first call after that drops the
        // handoff, so expiry needs no timer.
        if (now == Long.MIN_VALUE || now > handoff.suppressUntilGameTime) {
            clearGenericStairStepUpHandoff("expired")
            return false
        }
        return true
    }

    private fun currentGenericStairCompletedAscentHandoff(): GenericStairStepUpHandoff? {
        val handoff = genericStairStepUpHandoff ?: return null
        val now = currentPredictIkGameTime()
        // Long.MIN_VALUE marks an unknown game time; then the handoff is ignored but kept, and it
        // is cleared only once a known time has passed suppressUntilGameTime.
        if (now == Long.MIN_VALUE || now > handoff.suppressUntilGameTime) {
            if (now != Long.MIN_VALUE && now > handoff.suppressUntilGameTime) {
                clearGenericStairStepUpHandoff("expired")
            }
            return null
        }
        // A live handoff counts only when its recorded release still reads as a completed ascent;
        // otherwise null is returned and the handoff stays stored.
        if (!shouldTreatGenericStairReleaseAsCompletedAscent(
                releaseReason = handoff.releaseReason,
                releaseTargetName = handoff.releaseTarget.name,
                recoveryProgress = handoff.progress,
                releasePlanarProgress = handoff.planarProgress,
                releaseHeightDelta = handoff.heightDelta,
                releaseTargetY = handoff.targetY
            )
        ) {
            return null
        }
        return handoff
    }

    private fun isMeshRecoveryVisible(): Boolean {
        return animController.meshCompensationActive
            || animController.meshCompensationHoldTicks > 0
            || abs(animController.meshCompensationOffsetY) > 1.0E-4
            || abs(animController.meshTranslationOffset.y) > 1.0E-4
    }

    private fun isGenericStairMeshRecoveryPhysicalVisible(): Boolean {
        return isMeshRecoveryVisible()
    }

    fun shouldFreezeHorizontalMotionForMeshRecoveryWait(): Boolean {
        val holdResumePending = isGenericStairHoldResumeTakeoverPendingCommit()
        val entity = animatable.animatable as? LivingEntity
        val input = buildStairHoldInputSnapshot(entity)
        return shouldFreezeHorizontalMotionForMeshRecoveryWait(
            explicitMeshRecoveryInputPause = hasExplicitMeshRecoveryInputPause(),
            freezeAfterHoldResume = meshCompRecoveryFreezeAfterHoldResume,
            stairResidualPlanarLockActive = stairResidualPlanarLockActive,
            meshRecoveryVisible = isMeshRecoveryVisible(),
            hasLiveGenericStairTakeoverSource = hasLiveGenericStairTakeoverSource(),
            resumeGranted = meshCompRecoveryResumeGranted,
            holdResumePendingCommit = holdResumePending,
            horizontalInputActive = abs(input.leftAxis) > 0.2f && abs(input.forwardAxis) <= 0.2f
        )
    }

    fun meshRecoveryHorizontalFreezeReason(): String {
        // The forward-push takeover outranks every other freeze reason while its bypass ticks
        // remain.
        if (shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush()) {
            return "mesh_recovery_forward_push_takeover"
        }
        val holdResumePending = isGenericStairHoldResumeTakeoverPendingCommit()
        return meshRecoveryHorizontalFreezeReason(
            explicitMeshRecoveryInputPause = hasExplicitMeshRecoveryInputPause(),
            freezeAfterHoldResume = meshCompRecoveryFreezeAfterHoldResume,
            stairResidualPlanarLockActive = stairResidualPlanarLockActive,
            meshRecoveryVisible = isMeshRecoveryVisible(),
            hasLiveGenericStairTakeoverSource = hasLiveGenericStairTakeoverSource(),
            resumeGranted = meshCompRecoveryResumeGranted,
            holdResumePendingCommit = holdResumePending
        )
    }

    /**
     * Each call spends one bypass tick and reports whether one was left, so a count of 3 yields
     * true three times, then false.
     */
    fun consumeMeshRecoveryForwardPushHorizontalBypass(): Boolean {
        if (meshRecoveryForwardPushHorizontalBypassTicksRemaining <= 0) {
            return false
        }
        meshRecoveryForwardPushHorizontalBypassTicksRemaining =
            (meshRecoveryForwardPushHorizontalBypassTicksRemaining - 1).coerceAtLeast(0)
        return true
    }

    fun isMeshRecoveryForwardPushSmoothingActive(): Boolean {
        return meshRecoveryForwardPushHorizontalBypassTicksRemaining > 0
    }

    fun shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush(): Boolean {
        return isMeshRecoveryForwardPushSmoothingActive()
    }

    fun shouldSuppressOtherHorizontalMotionForPredictIkTakeover(): Boolean {
        val source = activePredictIkTakeoverSource()
        // Only a source that runs its own root-motion sweep suppresses other horizontal motion; no
        // source means false.
        return source?.usesCustomRootMotionSweep == true
    }

    private fun isGenericStairHoldResumeTakeoverPendingCommit(): Boolean {
        // Hidden mesh recovery clears the pending commit, so a later visible recovery starts
        // unmarked.
        if (!isMeshRecoveryVisible()) {
            meshCompRecoveryHoldResumePendingCommit = false
            return false
        }
        val progress = resolveCurrentGenericStairMeshRecoveryProgress()
        if (!shouldFreezeGenericStairHoldResumeTakeoverBeforeMeshRecoveryCommit(progress, 1f)) {
            meshCompRecoveryHoldResumePendingCommit = false
            return false
        }
        if (
            shouldMarkGenericStairHoldResumePendingCommit(
                freshForwardPressGranted = meshCompRecoveryResumeGranted,
                resumeTrigger = meshCompRecoveryResumeTrigger,
                freezeAfterHoldResume = meshCompRecoveryFreezeAfterHoldResume,
                genericStairActive = true,
                recoveryProgress = progress,
                pauseBlendWeight = 1f
            )
        ) {
            meshCompRecoveryHoldResumePendingCommit = true
            return true
        }
        // A pending commit is sticky: once marked it holds while mesh recovery stays visible and
        // the progress gate passes, even after the resume conditions stop matching.
        if (meshCompRecoveryHoldResumePendingCommit) {
            return true
        }
        // Only a takeover source whose effector is "stair" (any case) can keep the hold pending,
        // and only when its path version equals the one recorded for the hold resume.
        val source = activePredictIkTakeoverSource()
        val stairSource = source?.takeIf { it.effectorId.equals("stair", ignoreCase = true) } ?: return false
        // Long.MIN_VALUE is the unset path version, so an unset source version never matches an
        // unset recorded one.
        return stairSource.pathVersion != Long.MIN_VALUE
            && stairSource.pathVersion == meshCompRecoveryHoldResumePathVersion
    }

    private fun shouldKeepStairResidualPlanarLock(): Boolean {
        val keep = shouldRetainStairResidualPlanarLock(
            active = stairResidualPlanarLockActive,
            hasLiveGenericStairTakeoverSource = hasLiveGenericStairTakeoverSource(),
            ticksRemaining = stairResidualPlanarLockTicksRemaining,
            explicitMeshRecoveryInputPause = hasExplicitMeshRecoveryInputPause(),
            resumeGranted = meshCompRecoveryResumeGranted
        )
        // A lock that is not retained also drops its remaining ticks, so it cannot resume later
        // with stale ticks.
        if (!keep) {
            stairResidualPlanarLockTicksRemaining = 0
            return false
        }
        // The countdown pauses while an explicit input pause is active, so the lock outlives the
        // pause by its remaining ticks.
        if (!hasExplicitMeshRecoveryInputPause() && stairResidualPlanarLockTicksRemaining > 0) {
            stairResidualPlanarLockTicksRemaining = (stairResidualPlanarLockTicksRemaining - 1)
                .coerceAtLeast(0)
        }
        return true
    }

    private fun clampHorizontalMotionForMeshRecoveryWait(stage: String) {
        if (
            !(shouldFreezeHorizontalMotionForMeshRecoveryWait() || shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush())
        ) {
            return
        }
        val entity = animatable.animatable as? LivingEntity ?: return
        val before = entity.deltaMovement
        // Only the horizontal axes are zeroed; vertical velocity is kept so gravity and step-up
        // continue during the wait.
        if (abs(before.x) > 1.0E-6 || abs(before.z) > 1.0E-6) {
            entity.deltaMovement = Vec3(0.0, before.y, 0.0)
        }
        val after = entity.deltaMovement
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            val hasHorizontalVelocity = abs(before.x) > 1.0E-6 || abs(before.z) > 1.0E-6
            // The trace is written only when there was horizontal velocity to clamp, which keeps
            // idle ticks out of the log.
            if (!hasHorizontalVelocity) {
                return
            }
            logger.info(
                "[MeshRecoveryHorizontalClamp] side={} id={} tick={} frame={} stage={} reason={} dmBefore={} dmAfter={} meshVisible={} liveTakeover={} resumeGranted={} holdResumePathVersion={}",
                entity.level()?.let { lvl -> if (lvl.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN",
                entity.id,
                entity.level()?.gameTime ?: currentPredictIkGameTime(),
                animController.getIkSamplingDebugFrameIndex(),
                stage,
                meshRecoveryHorizontalFreezeReason(),
                formatDebugVec3(before),
                formatDebugVec3(after),
                isMeshRecoveryVisible(),
                hasLiveGenericStairTakeoverSource(),
                meshCompRecoveryResumeGranted,
                meshCompRecoveryHoldResumePathVersion
            )
        }
    }

    private fun hasPredictIkStairWindow(side: String): Boolean {
        // An active movement window is enough; otherwise a path, or its debug copy, of at least
        // two points marks the window.
        if (readBooleanValue(getGraphParameter("spark.predict_ik.$side.movement_window_active"))) {
            return true
        }
        val path = getGraphParameter("spark.predict_ik.$side.path") as? Collection<*>
        // Kotlin compares the elvis result with > 1, so a missing or non-collection parameter
        // counts as size 0.
        if (path?.size ?: 0 > 1) return true
        val debugPath = getGraphParameter("spark.predict_ik.$side.debug_path") as? Collection<*>
        return debugPath?.size ?: 0 > 1
    }

    private fun hasGenericStairWindow(): Boolean {
        if (readBooleanValue(getGraphParameter("spark.stair_path.active"))) {
            return true
        }
        val path = getGraphParameter("spark.stair_path.path") as? Collection<*>
        if (path?.size ?: 0 > 1) return true
        val debugPath = getGraphParameter("spark.stair_path.debug_path") as? Collection<*>
        return debugPath?.size ?: 0 > 1
    }

    private fun hasGenericStairProbeWindow(): Boolean {
        return hasAscentGenericStairProbeWindow(prefix = null)
            || hasAscentGenericStairProbeWindow(prefix = "prealign")
    }

    private fun hasContinuousGenericStairAscentCandidate(previousPathVersion: Long?): Boolean {
        val pathActive = readBooleanValue(getGraphParameter("spark.stair_path.active"))
            || readBooleanValue(getGraphParameter("spark.stair_path.movement_window_active"))
        val pathVersion = readLongValue(getGraphParameter("spark.stair_path.path_version"))
        // The height falls back from the path to the probe, then to the prealign probe.
        val heightDelta = readDoubleValue(getGraphParameter("spark.stair_path.height_delta"))
            ?: readDoubleValue(getGraphParameter("spark.stair_probe.detected_step_height"))
            ?: readDoubleValue(getGraphParameter("spark.stair_probe.prealign.detected_step_height"))
        // Needs both versions known and different: a first observation with a null previous
        // version never counts as a new path.
        val nextPathVersion = pathVersion != null
            && previousPathVersion != null
            && pathVersion != previousPathVersion
        // A missing height is treated as ascent; a known height must exceed 0.0799 so that flat or
        // descending paths are excluded.
        val pathAscent = pathActive && (heightDelta == null || heightDelta > 0.0799)
        if (nextPathVersion && pathAscent) {
            return true
        }
        if (hasGenericStairProbeWindow()) {
            return true
        }
        return hasImmediateGenericStairProbeWindow()
    }

    private fun hasAscentGenericStairProbeWindow(prefix: String?): Boolean {
        // A null or blank prefix gives plain "spark.stair_probe." names; "prealign" gives
        // "spark.stair_probe.prealign.".
        val namePrefix = prefix?.takeIf { it.isNotBlank() }?.let { "$it." }.orEmpty()
        if (!readBooleanValue(getGraphParameter("spark.stair_probe.${namePrefix}stairs_detected"))) {
            return false
        }
        val stepHeight = readDoubleValue(getGraphParameter("spark.stair_probe.${namePrefix}detected_step_height"))
        // An unknown step height still counts as ascent once stairs are detected; a known one must
        // be positive beyond 1.0E-4.
        return stepHeight == null || stepHeight > 1.0E-4
    }

    private fun hasImmediateGenericStairProbeWindow(): Boolean {
        val entity = animatable.animatable as? LivingEntity ?: return false
        val input = buildStairHoldInputSnapshot(entity)
        val planarVelocity = entity.deltaMovement.let { Vec3(it.x, 0.0, it.z) }
        val planarVelocityMagnitude = Math.sqrt(planarVelocity.lengthSqr()).toFloat()
        // A non-finite velocity magnitude counts as no movement
        val wantsMove = maxOf(input.magnitude, planarVelocityMagnitude.takeIf { it.isFinite() } ?: 0f)
        val moveDir = resolveImmediateVanillaStepUpMoveDir(entity, input, planarVelocity) ?: return false
        // The key covers the tick, the exact position and the move direction, so repeat calls in
        // the same state reuse one detector run.
        val key = ImmediateStairStepUpProbeKey(
            tick = entity.level().gameTime,
            posX = entity.x,
            posY = entity.y,
            posZ = entity.z,
            moveX = moveDir.x,
            moveZ = moveDir.z
        )
        // Only the latest key is cached; any change in tick, position or direction runs the
        // detector again.
        if (key == vanillaStepUpImmediateProbeCacheKey) {
            return vanillaStepUpImmediateProbeCacheResult
        }
        val level = entity.level()
        val detected = StairClimbDetector.detect(
            entity,
            level,
            moveDir,
            0.75,
            0.05,
            0.6,
            debug = false
        )
        val hasWindow = resolveImmediateVanillaStepUpProbeWindow(
            positiveProbe = detected != null,
            wantsMove = wantsMove,
            onGround = entity.onGround(),
            jumpInputHeld = input.jump,
            horizontalDistance = detected?.edgeDistance ?: Double.NaN,
            stepHeight = detected?.stepDeltaY ?: Double.NaN,
            minWantsMove = 0.05f,
            minStepHeight = 0.08,
            approachWindow = 0.6
        )
        vanillaStepUpImmediateProbeCacheKey = key
        vanillaStepUpImmediateProbeCacheResult = hasWindow
        return hasWindow
    }

    private fun resolveImmediateVanillaStepUpMoveDir(
        entity: LivingEntity,
        input: InputSnapshot,
        planarVelocity: Vec3
    ): Vec3? {
        // Input axes take priority; the current planar velocity is used only when the axes give no
        // direction.
        resolvePlanarMoveDirFromAxes(entity, input.forwardAxis, input.leftAxis)?.let { return it }
        // Velocity below 1.0E-4 per tick (squared 1.0E-8) yields no direction, which avoids
        // normalising a near-zero vector.
        return planarVelocity
            .takeIf { it.lengthSqr() > 1.0E-8 }
            ?.normalize()
    }

    private fun hasActivePredictIkTakeover(): Boolean {
        return activePredictIkTakeoverSource() != null
    }

    private fun resolvePredictIkTakeoverAxisMask(
        currentAxisMask: RootMotionAxisMask,
        derivedAxisMask: RootMotionAxisMask,
        predictIkTakeoverActive: Boolean
    ): RootMotionAxisMask {
        return resolvePredictIkTakeoverAxisMaskPolicy(
            currentAxisMask = currentAxisMask,
            derivedAxisMask = derivedAxisMask,
            predictIkTakeoverActive = predictIkTakeoverActive
        )
    }

    private fun clearPredictIkTakeoverSource(reason: String = "clear") {
        val source = predictIkTakeoverSource ?: return
        var genericReleaseTarget = resolveGenericStairTakeoverReleaseTarget(source)
        // The hold gravity fallback is forced only on a normal "finished_or_marked" release; it
        // overrides the release target to HOLD and consumes the pending hold-resume path version
        // so it cannot fire again for the same path.
        val forceHoldGravityFallback = reason == "finished_or_marked" && shouldForceGenericStairHoldGravityFallbackOnRelease(
            source.pathVersion,
            meshCompRecoveryHoldResumePathVersion,
            isForwardHeldForGenericStairTakeover(),
            resolveCurrentGenericStairMeshRecoveryProgress(),
            1.0f,
        )
        if (forceHoldGravityFallback) {
            genericReleaseTarget = GenericStairTakeoverReleaseTarget.HOLD
            startMeshRecoveryHoldGravityFallback()
            meshCompRecoveryHoldResumePathVersion = Long.MIN_VALUE
            meshCompRecoveryHoldResumePendingCommit = false
        } else if (source.pathVersion == meshCompRecoveryHoldResumePathVersion) {
            meshCompRecoveryHoldResumePathVersion = Long.MIN_VALUE
            meshCompRecoveryHoldResumePendingCommit = false
        }
        // Progress of 0.999 is treated as complete to absorb float rounding near 1.0; only
        // completed stair paths record their version and track signature as finished.
        if (
            reason == "finished_or_marked" &&
            source.effectorId.equals("stair", ignoreCase = true) &&
            source.progress >= 0.999f
        ) {
            lastFinishedGenericStairPathVersion = source.pathVersion
            lastFinishedGenericStairPathSignature =
                computeStairTakeoverPathSignature(source.trackPointsCopy())
            // Post-descent lock suppression is armed only for completed stair paths whose track
            // actually goes down.
            if (isGenericStairDescendingTrack(source.trackPointsCopy())) {
                armGenericStairPostDescentLockSuppression(source)
            }
        }
        // A stair path that ended past the hold boundary but short of completion blocks re-entry for that path.
        if (
            reason == "finished_or_marked" &&
            source.effectorId.equals("stair", ignoreCase = true) &&
            source.planarProgress >= 0.4999 &&
            source.progress < 0.999f
        ) {
            genericStairHoldBoundaryBlockedPathVersion = source.pathVersion
            genericStairHoldBoundaryBlockedPathSignature =
                computeStairTakeoverPathSignature(source.trackPointsCopy())
        }
        // The release target is stored only for finished or marked releases; other reasons such as
        // a protocol exit leave it unchanged.
        if (reason == "finished_or_marked" && genericReleaseTarget != GenericStairTakeoverReleaseTarget.NONE) {
            genericStairTakeoverReleaseTarget = genericReleaseTarget
            // A STAND release resets all mesh recovery state at once, while HOLD keeps it so the
            // hold flow can continue.
            if (genericReleaseTarget == GenericStairTakeoverReleaseTarget.STAND) {
                resetGenericStairTakeoverToStand(source)
            }
        }
        // Keep publishing the final takeover state after a completed (or non-stair) release.
        val shouldKeepStickyPublish =
            reason == "finished_or_marked" &&
                (!source.effectorId.equals("stair", ignoreCase = true) || source.progress >= 0.999f)
        predictIkTakeoverStickyPublish = if (shouldKeepStickyPublish) {
            PredictIkTakeoverPublishedState(
                effectorId = source.effectorId,
                pathVersion = source.pathVersion,
                progress = source.progress,
                planarProgress = source.planarProgress,
                traveledPlanarDistance = source.traveledPlanarDistance,
                totalPlanarDistance = source.totalPlanarDistance,
                remainingTimeSec = source.remainingTimeSec,
                currentPlanarSpeed = source.currentPlanarSpeed,
                currentYawDeg = source.currentYawDeg,
                planarClampAfterLift = source.planarClampAfterLift,
                remainingVerticalDistance = source.remainingVerticalDistance,
            )
        } else {
            null
        }
        // Long.MIN_VALUE marks "no sticky publish", matching the null state above.
        predictIkTakeoverStickyPublishGameTime =
            if (shouldKeepStickyPublish) currentPredictIkGameTime() else Long.MIN_VALUE
        // The step-up handoff runs before the source is removed from the playback controller, so
        // it still sees the source's final progress.
        beginGenericStairStepUpHandoff(source, reason, genericReleaseTarget)
        tracePredictIkRelease(
            stage = "controller_takeover_clear",
            details = buildString {
                append("reason=").append(reason)
                append(" effector=").append(source.effectorId)
                append(" pathVersion=").append(source.pathVersion)
                append(" progress=").append(formatDebugScalar(source.progress.toDouble()))
                append(" planarProgress=").append(formatDebugScalar(source.planarProgress.toDouble()))
                append(" genericReleaseTarget=").append(genericReleaseTarget.name)
                append(" forceHoldGravityFallback=").append(forceHoldGravityFallback)
                append(" traveledPlanar=").append(formatDebugScalar(source.traveledPlanarDistance))
                append(" totalPlanar=").append(formatDebugScalar(source.totalPlanarDistance))
                append(" remainingTime=").append(formatDebugScalar(source.remainingTimeSec))
                append(" marked=").append(source.status.markedForRemoval)
                append(" finished=").append(source.isFinished)
            },
        )
        // The source is removed from playback and the field nulled last, after every step above
        // has read it; a second call then returns at the first line.
        animController.removeRootMotionSourceById(source.id)
        predictIkTakeoverSource = null
    }

    /**
     * Returns false for a null or non-stair source. Stand settling is tried first, and hold
     * settling at the 0.5 boundary only when stand did not settle, so at most one settle happens
     * per call.
     */
    private fun syncGenericStairTakeoverInputBoundary(source: PredictIkPathTakeoverSource?): Boolean {
        val genericSource = source?.takeIf { it.effectorId.equals("stair", ignoreCase = true) }
            ?: return false
        // Forward input is pushed into the source before settling, because the settle checks
        // depend on the current forward state.
        genericSource.updateGenericStairForwardInput(isForwardHeldForGenericStairTakeover())
        val settledToStand = genericSource.settleGenericStairStandReleaseWithoutBacktrack()
        val settledToHold = !settledToStand &&
            genericSource.settleGenericStairHoldReleaseWithoutBacktrack(0.5f)
        val settled = settledToStand || settledToHold
        if (settled) {
            tracePredictIkRelease(
                stage = "controller_takeover_hold_settle",
                details = buildString {
                    append("pathVersion=").append(genericSource.pathVersion)
                    append(" progress=").append(formatDebugScalar(genericSource.progress.toDouble()))
                    append(" planarProgress=").append(formatDebugScalar(genericSource.planarProgress.toDouble()))
                    append(" traveledPlanar=").append(formatDebugScalar(genericSource.traveledPlanarDistance))
                    append(" totalPlanar=").append(formatDebugScalar(genericSource.totalPlanarDistance))
                    append(" releaseTarget=").append(genericSource.genericStairReleaseTargetProgress())
                    append(" action=")
                        .append(if (settledToStand) "stand_no_backtrack" else "hold_no_backtrack")
                },
            )
        }
        return settled
    }

    /**
     * Returns true only when a stair takeover was running and the graph lacks the stair protocol;
     * the source is cleared first and the stair runtime is reset after it.
     */
    private fun clearGenericStairTakeoverForMissingProtocol(
        graph: ParallelGraphInstance,
        source: PredictIkPathTakeoverSource?,
    ): Boolean {
        val genericSource = source?.takeIf { it.effectorId.equals("stair", ignoreCase = true) }
            ?: return false
        if (hasGenericStairTakeoverProtocol(graph)) {
            return false
        }
        val reason = "generic_stair_protocol_missing"
        tracePredictIkRelease(
            stage = "controller_takeover_protocol_gate",
            details = buildString {
                append("action=clear_missing_protocol")
                append(" graph=").append(graph.definition.id)
                append(" pathVersion=").append(genericSource.pathVersion)
                append(" progress=").append(formatDebugScalar(genericSource.progress.toDouble()))
                append(" planarProgress=").append(formatDebugScalar(genericSource.planarProgress.toDouble()))
                append(" meshOffset=").append(formatDebugScalar(animController.meshCompensationOffsetY))
                append(" meshTarget=").append(formatDebugScalar(animController.getMeshCompensationTargetOffsetY()))
            },
        )
        // This reason is not "finished_or_marked", so no finished or blocked path is recorded, no
        // sticky state is published, and no release target is stored.
        clearPredictIkTakeoverSource(reason)
        resetGenericStairRuntimeForProtocolExit(reason)
        return true
    }

    /**
     * The mesh compensation hard reset and the graph parameter clear stop the graph from going on
     * with stair mesh recovery after the protocol has gone.
     */
    private fun resetGenericStairRuntimeForProtocolExit(reason: String) {
        val entity = animatable.animatable as? LivingEntity
        resetMeshRecoveryGateState()
        genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE
        applyMeshCompensationCommand(
            entity = entity,
            command = MeshCompensationCommand.HardReset(
                reason = reason,
                sourceTag = "body_path_takeover_mesh",
            ),
        )
        clearGenericStairGraphParameters(reason)
        publishStairBodyLeanParameters()
    }

    /**
     * STAND takes priority over HOLD; a source that is not a stair always gives NONE.
     */
    private fun resolveGenericStairTakeoverReleaseTarget(
        source: PredictIkPathTakeoverSource
    ): GenericStairTakeoverReleaseTarget {
        if (!source.effectorId.equals("stair", ignoreCase = true)) {
            return GenericStairTakeoverReleaseTarget.NONE
        }
        return when {
            source.isGenericStairReleasedToStand() -> GenericStairTakeoverReleaseTarget.STAND
            source.isGenericStairReleasedToHold(0.5f) -> GenericStairTakeoverReleaseTarget.HOLD
            else -> GenericStairTakeoverReleaseTarget.NONE
        }
    }

    /**
     * The time window is 20 game ticks from now, and is left unset when no game time is available.
     * The boolean latch is set whether or not a time is known.
     */
    private fun armGenericStairPostDescentLockSuppression(source: PredictIkPathTakeoverSource) {
        val now = currentPredictIkGameTime()
        if (now != Long.MIN_VALUE) {
            genericStairPostDescentLockSuppressionUntilGameTime = now + 20L
        }
        genericStairPostDescentRecoveryLocksSuppressed = true
        clearStairFrontFootRecoveryLockState()
        clearStairRearFootLockLatch()
        clearStairRearRecoveryTargetLatch()
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[StairPostDescentLockSuppress] action=arm pathVersion={} until={} progress={} planarProgress={} meshOffset={} meshTarget={}",
                source.pathVersion,
                genericStairPostDescentLockSuppressionUntilGameTime,
                formatDebugScalar(source.progress.toDouble()),
                formatDebugScalar(source.planarProgress.toDouble()),
                formatDebugScalar(animController.meshCompensationOffsetY),
                formatDebugScalar(animController.getMeshCompensationTargetOffsetY()),
            )
        }
    }

    /**
     * A live takeover always wins over suppression. While the latch is set, suppression holds
     * whatever the timer says.
     */
    private fun shouldSuppressGenericStairPostDescentRecoveryLocks(
        liveTakeoverActive: Boolean
    ): Boolean {
        if (liveTakeoverActive) {
            return false
        }
        if (genericStairPostDescentRecoveryLocksSuppressed) {
            return true
        }
        val now = currentPredictIkGameTime()
        val until = genericStairPostDescentLockSuppressionUntilGameTime
        // With no game time known, an armed window counts as active. The window is cleared only
        // once it has run out and mesh recovery is no longer visible.
        val active = until != Long.MIN_VALUE && (now == Long.MIN_VALUE || now <= until)
        if (!active && !isMeshRecoveryVisible()) {
            genericStairPostDescentLockSuppressionUntilGameTime = Long.MIN_VALUE
        }
        return active
    }

    // A track descends when it ends lower than it starts and has at least one downward segment.
    private fun isGenericStairDescendingTrack(points: List<Vec3>): Boolean {
        // At least two finite points are needed. The 0.05 margin ignores small Y jitter: starting
        // at y=10.0, the end must be below 9.95, and at least one step must drop more than 0.05.
        if (points.size < 2) {
            return false
        }
        val startY = points.first().y
        val terminalY = points.last().y
        if (!startY.isFinite() || !terminalY.isFinite()) {
            return false
        }
        if (terminalY >= startY - 0.05) {
            return false
        }
        return points.zipWithNext().any { (from, to) -> to.y < from.y - 0.05 }
    }

    /**
     * Every recovery latch, timer and path version goes back to its idle value, and the
     * graph-facing flags and body lean are zeroed, so the next path starts from a standing pose.
     */
    private fun resetGenericStairTakeoverToStand(source: PredictIkPathTakeoverSource) {
        val entity = animatable.animatable as? LivingEntity
        meshCompRecoveryPausedForInput = false
        meshCompRecoveryPausedForFootSupport = false
        meshCompRecoveryAwaitingFreshPress = false
        meshCompRecoveryReleaseObserved = false
        meshCompRecoveryResumeGranted = false
        meshCompRecoveryFreezeAfterHoldResume = false
        meshCompRecoveryForwardHeldLastTick = false
        meshCompRecoveryForwardHoldStartGameTime = Long.MIN_VALUE
        meshCompRecoveryResumeTrigger = null
        meshCompRecoveryHoldOffsetY = null
        meshCompRecoveryHoldResumePathVersion = Long.MIN_VALUE
        clearMeshRecoveryHoldGravityFallback()
        genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE
        genericStairMeshRecoveryPoseActive = false
        clearGenericStairMeshRecoveryTimeline()
        genericStairPostDescentLockSuppressionUntilGameTime = Long.MIN_VALUE
        genericStairPostDescentRecoveryLocksSuppressed = false
        meshCompRecoveryActivationPrelock = false
        meshRecoveryFootLockRestoreClampWasActive = false
        clearMeshRecoveryBodyPathLatch()
        genericStairTakeoverWasActiveLastTick = false
        genericStairHoldBoundaryConsumed = false
        stairResidualPlanarLockActive = false
        stairResidualPlanarLockTicksRemaining = 0
        clearStairRearLegRecoveryTilt()
        applyMeshCompensationCommand(
            entity = entity,
            command = MeshCompensationCommand.HardReset(
                reason = "generic_stair_release_to_stand",
                sourceTag = "body_path_takeover_mesh",
            ),
        )
        writeSharedGraphParameter("spark.mesh_recovery.wait_repress", false)
        writeSharedGraphParameter("spark.mesh_recovery.wait_foot_support", false)
        writeSharedGraphParameter("spark.mesh_recovery.restore_pause", false)
        publishGroundStateMachinePause(paused = false, reason = "generic_stair_release_to_stand")
        stairBodyLeanTargetPitchDeg = 0.0
        stairBodyLeanPitchDeg = 0.0
        publishStairBodyLeanParameters()
        tracePredictIkRelease(
            stage = "controller_takeover_stand_reset",
            details = "pathVersion=${source.pathVersion} progress=${formatDebugScalar(source.progress.toDouble())} meshReset=true",
        )
    }

    /**
     * This adapts the entity and input snapshot to the overload that compares the jump input with
     * the graph's "isJumping" parameter.
     */
    private fun shouldCancelGenericStairTakeoverForJumpPresentation(
        entity: LivingEntity,
        inputSnapshot: InputSnapshot,
    ): Boolean {
        return shouldCancelGenericStairTakeoverForJumpPresentation(
            inputJump = inputSnapshot.jump,
            graphIsJumping = readFloatValue(getGraphParameter("isJumping")),
        )
    }

    /** A jump key press, or the graph already presenting a jump, ends the stair takeover. */
    private fun shouldCancelGenericStairTakeoverForJumpPresentation(
        inputJump: Boolean,
        graphIsJumping: Float?,
    ): Boolean = inputJump || (graphIsJumping ?: 0f) >= 0.5f

    private fun cancelGenericStairTakeoverForJumpPresentation(
        source: PredictIkPathTakeoverSource,
        entity: LivingEntity?,
        inputSnapshot: InputSnapshot,
    ) {
        val reason = "generic_stair_jump_presentation_cancel"
        // The path block is armed before the takeover source is cleared, so it still reads the
        // source's effector, version and track points.
        armGenericStairJumpPresentationPathBlock(source, reason)
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[StairJumpPresentationCancel] side={} id={} tick={} frame={} pathVersion={} progress={} planarProgress={} onGround={} inputJump={} isJumping={} jumpStarted={} jumpFalling={} jumpLanded={} offsetY={} targetY={}",
                entity?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN",
                entity?.id ?: -1,
                entity?.level()?.gameTime ?: -1L,
                animController.getIkSamplingDebugFrameIndex(),
                source.pathVersion,
                formatDebugScalar(source.progress.toDouble()),
                formatDebugScalar(source.planarProgress.toDouble()),
                entity?.onGround() ?: true,
                inputSnapshot.jump,
                formatDebugScalar(readFloatValue(getGraphParameter("isJumping"))?.toDouble()),
                formatDebugScalar(readFloatValue(getGraphParameter("jumpStarted"))?.toDouble()),
                formatDebugScalar(readFloatValue(getGraphParameter("jumpFalling"))?.toDouble()),
                formatDebugScalar(readFloatValue(getGraphParameter("jumpLanded"))?.toDouble()),
                formatDebugScalar(animController.meshCompensationOffsetY),
                formatDebugScalar(animController.meshCompensationTargetOffsetY),
            )
        }
        // Everything below returns the recovery state to its idle values: no pause, no pending
        // resume, no hold offset, no latched pose, and a zero residual lock countdown.
        clearPredictIkTakeoverSource(reason)
        meshCompRecoveryPausedForInput = false
        meshCompRecoveryPausedForFootSupport = false
        meshCompRecoveryAwaitingFreshPress = false
        meshCompRecoveryReleaseObserved = false
        meshCompRecoveryResumeGranted = false
        meshCompRecoveryFreezeAfterHoldResume = false
        meshCompRecoveryHoldOffsetY = null
        meshCompRecoveryHoldResumePathVersion = Long.MIN_VALUE
        meshCompRecoveryHoldResumePendingCommit = false
        meshCompRecoveryActivationPrelock = false
        clearMeshRecoveryHoldGravityFallback()
        genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE
        genericStairMeshRecoveryPoseActive = false
        clearGenericStairMeshRecoveryTimeline()
        clearMeshRecoveryBodyPathLatch()
        genericStairTakeoverWasActiveLastTick = false
        genericStairHoldBoundaryConsumed = false
        stairResidualPlanarLockActive = false
        stairResidualPlanarLockTicksRemaining = 0
        clearStairRearLegRecoveryTilt()
        // A hard reset is sent instead of a gradual blend, so the mesh offset does not keep easing
        // toward a stair target after the takeover is gone.
        applyMeshCompensationCommand(
            entity = entity,
            command = MeshCompensationCommand.HardReset(
                reason = reason,
                sourceTag = "body_path_takeover_mesh",
            ),
        )
        // The graph parameters are cleared last, after the controller state above is already
        // reset.
        clearGenericStairJumpPresentationGraphParameters(reason)
    }

    private fun armGenericStairJumpPresentationPathBlock(
        source: PredictIkPathTakeoverSource,
        reason: String,
    ) {
        // Only a path whose effector id is "stair" (any case) is recorded as blocked; any other
        // source returns here with the previous block left unchanged.
        if (!source.effectorId.equals("stair", ignoreCase = true)) return
        // The block stores both the path version and a signature of the track points, so a later
        // path can be matched by its version and by its point content.
        val signature = computeStairTakeoverPathSignature(source.trackPointsCopy())
        genericStairJumpPresentationBlockedPathVersion = source.pathVersion
        genericStairJumpPresentationBlockedPathSignature = signature
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[StairJumpPresentationPathBlock] action=arm reason={} pathVersion={} pathSignature={} progress={} planarProgress={}",
                reason,
                source.pathVersion,
                signature,
                formatDebugScalar(source.progress.toDouble()),
                formatDebugScalar(source.planarProgress.toDouble()),
            )
        }
    }

    private fun clearGenericStairJumpPresentationGraphParameters(reason: String) {
        clearGenericStairGraphParameters(reason)
    }

    private fun clearGenericStairGraphParameters(reason: String) {
        writeSharedGraphParameter("spark.mesh_recovery.wait_repress", false)
        writeSharedGraphParameter("spark.mesh_recovery.wait_foot_support", false)
        writeSharedGraphParameter("spark.mesh_recovery.restore_pause", false)
        writeSharedGraphParameter("spark.mesh_recovery.continuous_stair_carry", false)
        writeSharedGraphParameter("spark.mesh_recovery.continuous_stair_probe_grace", false)
        writeSharedGraphParameter("spark.stair_path.front_lock_active", false)
        writeSharedGraphParameter("spark.stair_path.front_lock_side", null)
        writeSharedGraphParameter("spark.stair_path.front_lock_alpha", null)
        writeSharedGraphParameter("spark.stair_path.rear_lock_active", false)
        writeSharedGraphParameter("spark.stair_path.rear_lock_side", null)
        writeSharedGraphParameter("spark.stair_path.rear_lock_mode", null)
        writeSharedGraphParameter("spark.stair_path.forced_lock_label", "none")
        writeSharedGraphParameter("spark_force_foot_lock_left", 0f)
        writeSharedGraphParameter("spark_force_foot_lock_right", 0f)
        writeSharedGraphParameter("spark_force_foot_lock_world_target_left", null)
        writeSharedGraphParameter("spark_force_foot_lock_world_target_right", null)
        publishGroundStateMachinePause(false, reason)
    }

    private fun writeSharedGraphParameter(name: String, value: Any?) {
        // A null value removes the key rather than storing null, so readers see a cleared
        // parameter as absent.
        if (value == null) {
            graphParameters.remove(name)
        } else {
            graphParameters[name] = value
        }
    }

    private fun publishGroundStateMachinePause(paused: Boolean, reason: String) {
        // Both stateMachine pause keys are always written false, whatever the value of paused;
        // only the spark.locomotion keys follow the argument.
        writeSharedGraphParameter("stateMachine.pause", false)
        writeSharedGraphParameter("stateMachine.pause.ground_locomotion", false)
        writeSharedGraphParameter("spark.locomotion.pause.active", paused)
        // The reason is published only while paused, and is removed from the map when the pause is
        // lifted.
        writeSharedGraphParameter("spark.locomotion.pause.reason", if (paused) reason else null)
    }

    private fun readFloatValue(raw: Any?): Float? {
        val value = when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            else -> null
        }
        // NaN and infinities are dropped, so callers get null instead of a value that would spread
        // through later math.
        return value?.takeIf { it.isFinite() }
    }

    private fun readDoubleValue(raw: Any?): Double? {
        val value = when (raw) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull()
            else -> null
        }
        return value?.takeIf { it.isFinite() }
    }

    /**
     * Unlike the float and double readers, no finiteness check is needed here because a Long
     * cannot hold NaN; a fractional Number is truncated by toLong.
     */
    private fun readLongValue(raw: Any?): Long? {
        return when (raw) {
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull()
            else -> null
        }
    }

    private fun readStringValue(raw: Any?): String? {
        // Surrounding whitespace is trimmed, and a blank result becomes null, so "  " and "" both
        // read as absent.
        return raw?.toString()?.trim()?.takeIf { it.isNotBlank() }
    }

    private fun readVec3Value(raw: Any?): Vec3? {
        return raw as? Vec3
    }

    @Suppress("UNCHECKED_CAST")
    private fun readPathValue(raw: Any?): List<Map<String, Any>> {
        val list = raw as? List<*> ?: return emptyList()
        // Entries that are not maps are dropped; a list with no map entries gives the same empty
        // result as a missing value.
        return list.mapNotNull { it as? Map<String, Any> }.takeIf { it.isNotEmpty() } ?: emptyList()
    }

    /** A forced foot-lock side as "left" or "right"; anything else is null. */
    private fun normalizeStairForcedFootSide(side: String?): String? = normalizeSideValue(side)

    /** The other foot of a forced foot-lock side; null for anything but "left" or "right". */
    private fun oppositeStairForcedFootSide(side: String?): String? = when (normalizeSideValue(side)) {
        "left" -> "right"
        "right" -> "left"
        else -> null
    }

    /** A graph command metadata value as a number: numbers as they are, numeric text parsed. */
    private fun Any?.toGraphCommandDoubleOrNull(): Double? = when (this) {
        is Number -> toDouble()
        is String -> trim().toDoubleOrNull()
        else -> null
    }

    private fun Any?.toGraphCommandFloatOrNull(): Float? = toGraphCommandDoubleOrNull()?.toFloat()

    private fun Any?.toGraphCommandLongOrNull(): Long? = when (this) {
        is Long -> this
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong()
        else -> null
    }

    private fun normalizeSideValue(raw: String?): String? {
        // Only "left" or "right", in any case and with surrounding space, is accepted; every other
        // value becomes null.
        return raw?.trim()?.lowercase()?.takeIf { it == "left" || it == "right" }
    }

    private fun updateStairFrontFootLatch(
        side: String?,
        pathVersion: Long?,
    ) {
        // An unrecognised side returns before anything is changed, so the existing latch and its
        // lock target stay in place.
        val normalizedSide = normalizeSideValue(side) ?: return
        val previousSide = meshCompRecoveryFrontFootLatch
        val previousPathVersion = meshCompRecoveryFrontFootLatchPathVersion
        val nextPathVersion = pathVersion ?: Long.MIN_VALUE
        val sideChanged = previousSide != normalizedSide
        // A path change counts only when both versions are known. For example, a previous version
        // of 7 with a next version of 8 is a change, but a previous version of 7 with a null next
        // version is not.
        val pathChanged =
            nextPathVersion != Long.MIN_VALUE &&
                previousPathVersion != Long.MIN_VALUE &&
                previousPathVersion != nextPathVersion
        // When the front foot or its path changes, the cached world lock target belongs to the old
        // footing and is dropped together with the ready flag.
        if (sideChanged || pathChanged) {
            clearStairFrontFootRecoveryLockTarget()
            meshCompRecoveryFrontFootLockReadyLatched = false
            if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                logger.info(
                    "[FrontFootLockLatch] side={} previousSide={} pathVersion={} previousPathVersion={} reason={}",
                    normalizedSide,
                    previousSide ?: "null",
                    nextPathVersion,
                    previousPathVersion,
                    when {
                        sideChanged && pathChanged -> "side_and_path_changed"
                        sideChanged -> "side_changed"
                        else -> "path_changed"
                    },
                )
            }
        }
        meshCompRecoveryFrontFootLatch = normalizedSide
        // A null path version keeps the last known version, so a later call that does pass a
        // version can still detect a change.
        if (nextPathVersion != Long.MIN_VALUE) {
            meshCompRecoveryFrontFootLatchPathVersion = nextPathVersion
        }
    }

    private fun clearStairFrontFootRecoveryLockTarget() {
        meshCompRecoveryForcedLockWorldTarget = null
        meshCompRecoveryForcedLockWorldTargetSide = null
        meshCompRecoveryForcedLockWorldTargetPathVersion = Long.MIN_VALUE
        meshCompRecoveryForcedLockWorldTargetSource = null
    }

    /**
     * This fully resets the front-foot state, including the pre-body-path projection, while
     * clearStairFrontFootRecoveryLockTarget clears only the world target.
     */
    private fun clearStairFrontFootRecoveryLockState() {
        meshCompRecoveryFrontFootLatch = null
        meshCompRecoveryFrontFootLatchPathVersion = Long.MIN_VALUE
        meshCompRecoveryFrontFootLockReadyLatched = false
        clearStairFrontFootRecoveryLockTarget()
        meshCompRecoveryPreBodyPathProjectionWorld = null
        meshCompRecoveryPreBodyPathProjectionSide = null
        meshCompRecoveryPreBodyPathProjectionPathVersion = Long.MIN_VALUE
        meshCompRecoveryPreBodyPathProjectionSource = null
    }

    private fun isStairFrontFootLockTargetCacheValid(
        side: String?,
        pathVersion: Long?,
    ): Boolean {
        val normalizedSide = normalizeSideValue(side) ?: return false
        if (meshCompRecoveryForcedLockWorldTargetSide != normalizedSide) return false
        // A cached target that is missing or not finite is never reused.
        meshCompRecoveryForcedLockWorldTarget?.takeIf { isFiniteVec3(it) } ?: return false
        val currentPathVersion = pathVersion
        // With no path version given, only the side and the target are checked; with a version
        // given, the cache must have been stored for that exact version.
        return currentPathVersion == null || meshCompRecoveryForcedLockWorldTargetPathVersion == currentPathVersion
    }

    private fun captureMeshRecoveryBodyPathLatchFromGraph() {
        val path = readPathValue(getGraphParameter("spark.stair_path.path"))
        val pathVersion = readLongValue(getGraphParameter("spark.stair_path.path_version"))
        val startGround = readVec3Value(getGraphParameter("spark.stair_path.start_ground"))
        val endGround = readVec3Value(getGraphParameter("spark.stair_path.end_ground"))
        // Each field is overwritten only when the graph supplies a usable value, so a missing
        // parameter keeps the earlier latched value instead of erasing it.
        if (path.isNotEmpty()) {
            meshCompRecoveryLatchedPath = path
        }
        if (pathVersion != null) {
            meshCompRecoveryLatchedPathVersion = pathVersion
        }
        if (startGround != null && isFiniteVec3(startGround)) {
            meshCompRecoveryLatchedStartGround = startGround
        }
        if (endGround != null && isFiniteVec3(endGround)) {
            meshCompRecoveryLatchedEndGround = endGround
        }
        normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.visual_foot")))?.let {
            meshCompRecoveryLatchedVisualFoot = it
        }
        (
            normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.assignment.front_effector_id")))
                ?: normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.front_effector_id")))
        )?.let {
            meshCompRecoveryLatchedFrontEffectorId = it
        }
        (
            normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.assignment.rear_effector_id")))
                ?: normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.rear_effector_id")))
        )?.let {
            meshCompRecoveryLatchedRearEffectorId = it
        }
        readLongValue(getGraphParameter("spark.stair_path.assignment.generation"))?.let {
            meshCompRecoveryLatchedAssignmentGeneration = it
        }
        readStringValue(getGraphParameter("spark.stair_path.assignment.reason"))?.let {
            meshCompRecoveryLatchedAssignmentReason = it
        }
        readDoubleValue(getGraphParameter("spark.stair_path.edge_distance"))?.let {
            // abs(x) <= MAX_VALUE is false for NaN and both infinities, so only finite distances
            // are latched.
            if (abs(it) <= Double.MAX_VALUE) {
                meshCompRecoveryLatchedEdgeDistance = it
            }
        }
    }

    private fun clearMeshRecoveryBodyPathLatch() {
        meshCompRecoveryLatchedPathVersion = Long.MIN_VALUE
        meshCompRecoveryLatchedPath = emptyList()
        meshCompRecoveryLatchedStartGround = null
        meshCompRecoveryLatchedEndGround = null
        meshCompRecoveryLatchedVisualFoot = null
        meshCompRecoveryLatchedFrontEffectorId = null
        meshCompRecoveryLatchedRearEffectorId = null
        meshCompRecoveryLatchedAssignmentGeneration = null
        meshCompRecoveryLatchedAssignmentReason = null
        meshCompRecoveryLatchedEdgeDistance = null
        clearStairRearFootLockLatch()
    }

    /**
     * Each latched getter rechecks distance usability, so a read can clear the whole latch as a
     * side effect.
     */
    private fun meshRecoveryLatchedPathVersionOrNull(): Long? =
        meshCompRecoveryLatchedPathVersion.takeIf {
            it != Long.MIN_VALUE && isMeshRecoveryBodyPathLatchUsableForCurrentEntity()
        }

    private fun meshRecoveryLatchedPathOrEmpty(): List<Map<String, Any?>> =
        meshCompRecoveryLatchedPath
            .takeIf { it.isNotEmpty() && isMeshRecoveryBodyPathLatchUsableForCurrentEntity() }
            .orEmpty()

    private fun meshRecoveryLatchedStartGroundOrNull(): Vec3? =
        meshCompRecoveryLatchedStartGround?.takeIf { isMeshRecoveryBodyPathLatchUsableForCurrentEntity() }

    private fun meshRecoveryLatchedEndGroundOrNull(): Vec3? =
        meshCompRecoveryLatchedEndGround?.takeIf { isMeshRecoveryBodyPathLatchUsableForCurrentEntity() }

    // Clears the latch and returns false when the entity is too far from the latched path.
    private fun isMeshRecoveryBodyPathLatchUsableForCurrentEntity(): Boolean {
        // Nothing was latched, so there is nothing to validate or clear; this path returns false
        // without touching any state.
        if (
            meshCompRecoveryLatchedPath.isEmpty() &&
            meshCompRecoveryLatchedStartGround == null &&
            meshCompRecoveryLatchedEndGround == null
        ) {
            return false
        }
        // A non-living animatable cannot be distance-checked, so the latch is kept usable rather
        // than cleared.
        val entity = getAnimatable().animatable as? LivingEntity ?: return true
        val entityPos = entity.position()
        // A NaN or infinite position gives no meaningful distance; the latch is kept instead of
        // being cleared on bad input.
        if (!isFiniteVec3(entityPos)) {
            return true
        }
        val pathPointCandidates = meshCompRecoveryLatchedPath.mapNotNull(::readStairPathPointWorld)
        // Explicit start/end ground values win; the first and last readable path points are the
        // fallback when those are missing or non-finite.
        val pathStart = meshCompRecoveryLatchedStartGround
            ?.takeIf(::isFiniteVec3)
            ?: pathPointCandidates.firstOrNull()?.takeIf(::isFiniteVec3)
        val pathEnd = meshCompRecoveryLatchedEndGround
            ?.takeIf(::isFiniteVec3)
            ?: pathPointCandidates.lastOrNull()?.takeIf(::isFiniteVec3)
        // 0.85 is the planar distance limit passed to the rejection check; the trace below prints
        // the same constant so the log matches the rule.
        if (!shouldRejectLatchedStairBodyPathByDistance(entityPos, pathStart, pathEnd, 0.85)) {
            return true
        }
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[StairBodyPathLatch] side={} id={} tick={} frame={} action=clear reason=stale_distance pathVersion={} entityPos={} pathStart={} pathEnd={} maxPlanarDistance={}",
                if (entity.level().isClientSide) "CLIENT" else "SERVER",
                entity.id,
                entity.level().gameTime,
                animController.getIkSamplingDebugFrameIndex(),
                meshCompRecoveryLatchedPathVersion,
                entityPos,
                pathStart,
                pathEnd,
                String.format(Locale.ROOT, "%.4f", 0.85),
            )
        }
        // Clearing here also drops the rear foot lock latch, and the two calls after it reset the
        // other stair recovery state, so a stale path cannot leave foot locks behind.
        clearMeshRecoveryBodyPathLatch()
        clearStairFrontFootRecoveryLockState()
        clearStairRearRecoveryTargetLatch()
        return false
    }

    // Builds the stair body-path state map, falling back to latched mesh-recovery values
    // when the graph does not supply them. Returns null when there is no state at all.
    private fun buildCanonicalBodyPathStateMap(): Map<String, Any?>? {
        // The latch is refreshed from the graph before any read below, so the fallbacks further
        // down see the values captured on this same pass.
        captureMeshRecoveryBodyPathLatchFromGraph()

        val graphActive = readBooleanValue(getGraphParameter("spark.stair_path.active"))
        val takeoverActive = readBooleanValue(getGraphParameter("spark.stair_path.takeover.active"))
        val takeoverLiveActive = readBooleanValue(getGraphParameter("spark.stair_path.takeover.live_active"))
        val meshRecoveryVisible = isMeshRecoveryVisible()
        val genericStairHoldLatched = isGenericStairHoldLatched()
        val recoveryStateActive = shouldPublishGenericStairBodyPathRecoveryState(
            recoveryVisible = meshRecoveryVisible,
            genericStairHoldLatched = genericStairHoldLatched,
            meshRecoveryForwardPushSmoothingActive = isMeshRecoveryForwardPushSmoothingActive(),
            meshRecoveryActivationPrelock = meshCompRecoveryActivationPrelock,
            hasCompletedAscentHandoff = currentGenericStairCompletedAscentHandoff() != null
        )
        // Graph values always win; a latched value is used only when recoveryStateActive, so stale
        // latched data never leaks out once recovery ends.
        val path = readPathValue(getGraphParameter("spark.stair_path.path"))
            .ifEmpty { meshRecoveryLatchedPathOrEmpty().takeIf { recoveryStateActive } ?: emptyList() }
        val pathVersion = readLongValue(getGraphParameter("spark.stair_path.path_version"))
            ?: meshRecoveryLatchedPathVersionOrNull().takeIf { recoveryStateActive }
        val startGround = readVec3Value(getGraphParameter("spark.stair_path.start_ground"))
            ?: meshRecoveryLatchedStartGroundOrNull().takeIf { recoveryStateActive }
        val endGround = readVec3Value(getGraphParameter("spark.stair_path.end_ground"))
            ?: meshRecoveryLatchedEndGroundOrNull().takeIf { recoveryStateActive }
        val edgeDistance = readDoubleValue(getGraphParameter("spark.stair_path.edge_distance"))
            ?: if (recoveryStateActive) meshCompRecoveryLatchedEdgeDistance else null
        val visualFoot = normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.visual_foot")))
            ?: if (recoveryStateActive) meshCompRecoveryLatchedVisualFoot else null
        // Front effector resolution order: assignment id, then plain id, then the visual foot,
        // then the latched front effector (only while recovery is active).
        val frontEffectorId = normalizeSideValue(
            readStringValue(getGraphParameter("spark.stair_path.assignment.front_effector_id"))
        ) ?: normalizeSideValue(
            readStringValue(getGraphParameter("spark.stair_path.front_effector_id"))
        ) ?: visualFoot ?: if (recoveryStateActive) meshCompRecoveryLatchedFrontEffectorId else null
        // When no rear effector comes from the graph or the latch, it is derived as the opposite
        // side of the front effector; it stays null only if the front is null too.
        val rearEffectorId = normalizeSideValue(
            readStringValue(getGraphParameter("spark.stair_path.assignment.rear_effector_id"))
        ) ?: normalizeSideValue(
            readStringValue(getGraphParameter("spark.stair_path.rear_effector_id"))
        ) ?: (if (recoveryStateActive) meshCompRecoveryLatchedRearEffectorId else null) ?: run {
            frontEffectorId?.let(::oppositeStairForcedFootSide)
        }
        val assignmentGeneration = readLongValue(
            getGraphParameter("spark.stair_path.assignment.generation")
        ) ?: if (recoveryStateActive) meshCompRecoveryLatchedAssignmentGeneration else null
        val assignmentReason = readStringValue(
            getGraphParameter("spark.stair_path.assignment.reason")
        ) ?: if (recoveryStateActive) meshCompRecoveryLatchedAssignmentReason else null
        val speedHint = readFloatValue(getGraphParameter("spark.stair_path.speed_hint"))
        val lastReason = readStringValue(getGraphParameter("spark.stair_path.last_reason"))
        val lastBlockedReason = readStringValue(getGraphParameter("spark.stair_path.last_blocked_reason"))
        // Descent counts as pending if the graph flag is set or if the last blocked reason is one
        // of the descent-pending reasons.
        val graphDescentPending = readBooleanValue(
            getGraphParameter("spark.stair_path.descent_pending")
        ) || isGenericStairDescentPendingBlockedReason(lastBlockedReason)
        // While the generic stair hold is latched, progress is resolved with 0.5 passed as the
        // frozen activation progress.
        val takeoverProgress = resolveGenericStairBodyPathProgress(
            takeoverProgress = readFloatValue(getGraphParameter("spark.stair_path.takeover.progress")),
            genericStairHoldLatched = genericStairHoldLatched,
            activatedAtFrozenProgress = 0.5f
        )
        val takeoverDistance = readDoubleValue(getGraphParameter("spark.stair_path.takeover.distance"))
        val takeoverTotalDistance = readDoubleValue(getGraphParameter("spark.stair_path.takeover.total_distance"))
        val takeoverRemainingTime = readFloatValue(getGraphParameter("spark.stair_path.takeover.remaining_time"))
        val takeoverSpeed = readFloatValue(getGraphParameter("spark.stair_path.takeover.speed"))
        val takeoverInputYaw = readFloatValue(getGraphParameter("spark.stair_path.takeover.input_yaw"))
        val remainingVerticalDistance = readDoubleValue(
            getGraphParameter("spark.stair_path.takeover.remaining_vertical_distance")
        )
        val descentPhase = readStringValue(getGraphParameter("spark.stair_path.takeover.descent_phase"))
        val descentPhaseProgress = readFloatValue(
            getGraphParameter("spark.stair_path.takeover.descent_phase_progress")
        )
        val descentSlopeProgress = readFloatValue(
            getGraphParameter("spark.stair_path.takeover.descent_slope_progress")
        )
        val descentTotalDropY = readDoubleValue(
            getGraphParameter("spark.stair_path.takeover.descent_total_drop_y")
        )
        val descentSampledDropY = readDoubleValue(
            getGraphParameter("spark.stair_path.takeover.descent_sampled_drop_y")
        )

        // takeoverLiveActive, assignment fields, speed hint and the takeover numbers are left out
        // here, so they alone never produce a map.
        val hasAnyState =
            graphActive ||
                takeoverActive ||
                genericStairHoldLatched ||
                recoveryStateActive ||
                path.isNotEmpty() ||
                pathVersion != null ||
                startGround != null ||
                endGround != null ||
                edgeDistance != null ||
                visualFoot != null ||
                frontEffectorId != null ||
                rearEffectorId != null ||
                lastReason != null ||
                lastBlockedReason != null ||
                graphDescentPending
        // Null, not an empty map, signals that there is no stair body-path state.
        if (!hasAnyState) {
            return null
        }

        // A linked map keeps the key order below in the published result.
        return linkedMapOf(
            "active" to resolveGenericStairBodyPathActive(
                graphActive = graphActive,
                genericStairHoldLatched = genericStairHoldLatched,
                recoveryStateActive = recoveryStateActive
            ),
            "mode" to "stair",
            "path" to path.takeIf { it.isNotEmpty() },
            "path_version" to pathVersion,
            "start_ground" to startGround,
            "end_ground" to endGround,
            "edge_distance" to edgeDistance,
            "visual_foot" to (frontEffectorId ?: visualFoot),
            "front_effector_id" to frontEffectorId,
            "rear_effector_id" to rearEffectorId,
            "assignment_generation" to assignmentGeneration,
            "assignment_reason" to assignmentReason,
            "speed_hint" to speedHint,
            "last_reason" to lastReason,
            "last_blocked_reason" to lastBlockedReason,
            "descent_pending" to graphDescentPending.takeIf { it },
            "takeover_active" to takeoverActive,
            "takeover_live_active" to takeoverLiveActive,
            "hold_active" to genericStairHoldLatched,
            "recovery_state_active" to recoveryStateActive,
            "progress" to takeoverProgress,
            "distance" to takeoverDistance,
            "total_distance" to takeoverTotalDistance,
            "remaining_time" to takeoverRemainingTime,
            "speed" to takeoverSpeed,
            "input_yaw" to takeoverInputYaw,
            "remaining_vertical_distance" to remainingVerticalDistance,
            "descent_phase" to descentPhase,
            "descent_phase_progress" to descentPhaseProgress,
            "descent_slope_progress" to descentSlopeProgress,
            "descent_total_drop_y" to descentTotalDropY,
            "descent_sampled_drop_y" to descentSampledDropY
        ).filterValues { it != null }
    }

    /**
     * Builds the canonical effector state map for one side from the predict-IK graph parameters and the
     * body path state. Returns null when the side is unknown or there is no state to report.
     */
    private fun buildCanonicalEffectorStateMap(side: String, bodyPathState: Map<String, Any?>?): Map<String, Any?>? {
        val effectorId = normalizeSideValue(side) ?: return null
        val supportId = readStringValue(getGraphParameter("spark.predict_ik.$effectorId.support_id"))
        val supportGroundAnchor = readVec3Value(getGraphParameter("spark.predict_ik.$effectorId.support_ground_anchor"))
        val launchStartGround = readVec3Value(getGraphParameter("spark.predict_ik.$effectorId.launch_start_ground"))
        val startGround = readVec3Value(getGraphParameter("spark.predict_ik.$effectorId.start_ground"))
        val targetGround = readVec3Value(getGraphParameter("spark.predict_ik.$effectorId.target_ground"))
        val activePath = readPathValue(getGraphParameter("spark.predict_ik.$effectorId.path"))
        val cachedPath = readPathValue(getGraphParameter("spark.predict_ik.$effectorId.debug_path"))
        // Progress is clamped to 0..1, e.g. 1.3 reports as 1.0 and -0.2 as 0.0; a missing value
        // stays null.
        val stepProgress = readFloatValue(getGraphParameter("spark.predict_ik.$effectorId.step_progress"))?.coerceIn(0f, 1f)
        val pathVersion = readLongValue(getGraphParameter("spark.predict_ik.$effectorId.path_version"))
        val movementWindowActive = readBooleanValue(getGraphParameter("spark.predict_ik.$effectorId.movement_window_active"))
        // Reading only when the parameter exists keeps these two null when absent, so they are
        // omitted from the result instead of reported as false.
        val predictPathEnabled = getGraphParameter("spark.predict_ik.$effectorId.predict_path_enabled")?.let(::readBooleanValue)
        val pathBlockedReason = readStringValue(getGraphParameter("spark.predict_ik.$effectorId.path_blocked_reason"))
        val raisedProbe = getGraphParameter("spark.predict_ik.$effectorId.raised_probe")?.let(::readBooleanValue)
        val targetDistance = readDoubleValue(getGraphParameter("spark.predict_ik.$effectorId.target_distance"))
        val pathStartDistance = readDoubleValue(getGraphParameter("spark.predict_ik.$effectorId.path_start_distance"))
        val heightDelta = readDoubleValue(getGraphParameter("spark.predict_ik.$effectorId.height_delta"))
        val directHeightDelta = readDoubleValue(getGraphParameter("spark.predict_ik.$effectorId.direct_height_delta"))
        val remainingSwingSec = readFloatValue(getGraphParameter("spark.predict_ik.$effectorId.remaining_swing_sec_anim"))
        val swingTotalSec = readFloatValue(getGraphParameter("spark.predict_ik.$effectorId.swing_total_sec_anim"))
        val rootMotionTakeoverActive = readBooleanValue(getGraphParameter("spark.predict_ik.$effectorId.root_motion_takeover_active"))
        val rootMotionPlanarDistance = readDoubleValue(getGraphParameter("spark.predict_ik.$effectorId.root_motion_planar_distance"))
        val rootMotionTotalPlanarDistance = readDoubleValue(getGraphParameter("spark.predict_ik.$effectorId.root_motion_total_planar_distance"))
        // front_effector_id is preferred; visual_foot is used only when the first is missing or
        // not a recognised side after normalisation.
        val bodyVisualFoot = normalizeSideValue(readStringValue(bodyPathState?.get("front_effector_id")))
            ?: normalizeSideValue(bodyPathState?.get("visual_foot") as? String)
        // Missing or non-Boolean entries count as false, so a null bodyPathState behaves like an
        // inactive body path.
        val bodyPathActive = bodyPathState?.get("active") as? Boolean ?: false
        val bodyTakeoverActive = bodyPathState?.get("takeover_active") as? Boolean ?: false
        val bodyHoldActive = bodyPathState?.get("hold_active") as? Boolean ?: false
        val bodyRecoveryStateActive = bodyPathState?.get("recovery_state_active") as? Boolean ?: false
        // The body path's own flag takes priority; the graph parameter is consulted only when the
        // state map lacks a Boolean under that key.
        val descentPending = bodyPathState?.get("descent_pending") as? Boolean
            ?: readBooleanValue(getGraphParameter("spark.stair_path.descent_pending"))
        val bodyPathPoints = readPathValue(bodyPathState?.get("path"))
        val bodyProgress = readFloatValue(bodyPathState?.get("progress"))?.coerceIn(0f, 1f)
        val bodyPathVersion = readLongValue(bodyPathState?.get("path_version"))
        val bodySpeed = readFloatValue(bodyPathState?.get("speed"))
        val bodyDistance = readDoubleValue(bodyPathState?.get("distance"))
        val bodyTotalDistance = readDoubleValue(bodyPathState?.get("total_distance"))
        val bodyStartGround = readVec3Value(bodyPathState?.get("start_ground"))
        val bodyEndGround = readVec3Value(bodyPathState?.get("end_ground"))
        val bodyPathDescending = isGenericStairDescendingBodyPath(
            bodyStartGround,
            bodyEndGround,
        )
        val suppressStairEffectorFootPaths = shouldSuppressGenericStairEffectorFootPaths(
            bodyPathActive = bodyPathActive,
            bodyTakeoverActive = bodyTakeoverActive,
            bodyHoldActive = bodyHoldActive,
            bodyRecoveryStateActive = bodyRecoveryStateActive,
            descentPending = descentPending,
            hasBodyPathPath = bodyPathPoints.isNotEmpty(),
        )
        // Under suppression both foot paths, the movement window and root-motion takeover are
        // forced empty or false, so no later branch can treat the side as swinging from its own
        // foot path.
        val effectiveActivePath = if (suppressStairEffectorFootPaths) emptyList() else activePath
        val effectiveCachedPath = if (suppressStairEffectorFootPaths) emptyList() else cachedPath
        val effectiveMovementWindowActive = movementWindowActive && !suppressStairEffectorFootPaths
        val effectiveRootMotionTakeoverActive = rootMotionTakeoverActive && !suppressStairEffectorFootPaths
        val useBodyPathPlanarVisual = shouldUseBodyPathVisualTarget(
            bodyVisualFoot = bodyVisualFoot,
            effectorId = effectorId,
            hasBodyPathPath = bodyPathPoints.isNotEmpty(),
            bodyPathActive = bodyPathActive,
            bodyTakeoverActive = bodyTakeoverActive,
            bodyProgress = bodyProgress,
            bodyPathDescending = bodyPathDescending,
            suppressStairEffectorFootPaths = suppressStairEffectorFootPaths,
        )
        // effectorStartGround reuses startGround, so that projection is the step start
        // rather than targetGround.
        val preBodyPathProjection = resolveOrCaptureStairPreBodyPathProjection(
            side = effectorId,
            bodyVisualFoot = bodyVisualFoot,
            useBodyPathVisual = useBodyPathPlanarVisual,
            bodyPathState = bodyPathState,
            effectorSupportGroundAnchor = supportGroundAnchor,
            effectorLaunchStartGround = launchStartGround,
            effectorSupportGround = startGround,
            effectorStartGround = startGround,
        )
        // The planar anchor is only computed while the body path drives the visual; otherwise it
        // stays null and the anchor key is dropped from the output.
        val bodyPathPlanarAnchor = if (useBodyPathPlanarVisual) {
            val bodyPathEdgeDistance = readDoubleValue(bodyPathState?.get("edge_distance"))
            resolveStairBodyPathVisualPlanarAnchor(
                preBodyPathTarget = preBodyPathProjection?.worldTarget,
                bodyStartGround = bodyStartGround,
                bodyEndGround = bodyEndGround,
                edgeDistance = bodyPathEdgeDistance,
                legacyVisualTarget = bodyEndGround,
            )
        } else {
            null
        }
        val bodyPathAnchoredTargetGround = if (useBodyPathPlanarVisual) {
            bodyPathPlanarAnchor
        } else {
            null
        }
        // When the body path drives the visual, the reported movement window follows the body path
        // (active or takeover) rather than the effector's own window.
        val effectorMovementWindowActive = if (useBodyPathPlanarVisual) {
            bodyPathActive || bodyTakeoverActive
        } else {
            effectiveMovementWindowActive
        }
        val bodyPathAnchoredVisualPath = if (useBodyPathPlanarVisual) {
            resolveBodyPathVisualPathWithPlanarAnchor(
                basePoints = bodyPathPoints,
                anchoredEndGround = bodyPathPlanarAnchor,
            )
        } else {
            emptyList()
        }
        val effectiveVisualPath = if (useBodyPathPlanarVisual) bodyPathAnchoredVisualPath else effectiveActivePath
        // A missing body progress reports as 0 while the body path drives the visual; the
        // predict-IK progress may stay null and be omitted.
        val effectiveStepProgress = if (useBodyPathPlanarVisual) (bodyProgress ?: 0f) else stepProgress
        val effectivePathVersion = if (useBodyPathPlanarVisual) bodyPathVersion else pathVersion
        // Suppression is checked before the predict-IK branches, so a suppressed side never
        // reports "predict_ik_path" or "predict_ik_target"; the extra suppression check on the
        // target branch is therefore always true when reached.
        val visualSource = when {
            useBodyPathPlanarVisual -> "body_path"
            suppressStairEffectorFootPaths -> "stair_foot_path_suppressed"
            effectiveActivePath.isNotEmpty() -> "predict_ik_path"
            targetGround != null && !suppressStairEffectorFootPaths -> "predict_ik_target"
            else -> "none"
        }
        // Order matters: a body-path takeover wins first, then root-motion takeover, then swing.
        // Phase is "planted" only when no branch matches, and canLift and supporting are derived
        // as exact opposites of that.
        val effectorPhase = when {
            useBodyPathPlanarVisual && bodyTakeoverActive -> "takeover"
            effectiveRootMotionTakeoverActive -> "takeover"
            // Precedence: && binds tighter than ||, so suppression only gates the remaining-swing
            // test; effectiveMovementWindowActive is already false under suppression. Swing time
            // counts only above 0.0001 s, so 0.00005 s left reads as planted.
            effectiveMovementWindowActive || (remainingSwingSec ?: 0f) > 0.0001f && !suppressStairEffectorFootPaths
            -> "swing"

            effectiveActivePath.isNotEmpty() -> "swing"
            else -> "planted"
        }
        val canLift = effectorPhase != "planted"
        val supporting = effectorPhase == "planted"
        // The first matching reason wins, so a blocked-path reason is hidden whenever a body path,
        // suppression or an open movement window applies.
        val gateReason = when {
            useBodyPathPlanarVisual && bodyTakeoverActive -> "body_path_takeover"
            useBodyPathPlanarVisual && bodyPathActive -> "body_path_active"
            suppressStairEffectorFootPaths -> "stair_foot_path_suppressed"
            effectiveMovementWindowActive -> "movement_window_active"
            pathBlockedReason != null -> pathBlockedReason
            effectiveVisualPath.isNotEmpty() -> "path_ready"
            else -> "idle"
        }

        // The stored state is reported when any raw source is present, even if suppression later
        // empties the effective paths; activePath and cachedPath here are the unsuppressed values,
        // so a suppressed side with cached points still reports (as "stair_foot_path_suppressed").
        val hasState = suppressStairEffectorFootPaths ||
            useBodyPathPlanarVisual ||
            supportId != null ||
            startGround != null ||
            targetGround != null ||
            activePath.isNotEmpty() ||
            cachedPath.isNotEmpty() ||
            pathVersion != null ||
            effectiveMovementWindowActive ||
            effectiveRootMotionTakeoverActive ||
            (remainingSwingSec ?: 0f) > 0.0001f && !suppressStairEffectorFootPaths
        if (!hasState) return null

        // LinkedHashMap keeps insertion order, so reported keys follow the append order below.
        val state = LinkedHashMap<String, Any?>(48)
        appendCanonicalEffectorCoreState(
            result = state,
            effectorId = effectorId,
            phase = effectorPhase,
            canLift = canLift,
            supporting = supporting,
            movementWindowActive = effectorMovementWindowActive,
            takeoverActive = if (useBodyPathPlanarVisual) bodyTakeoverActive else effectiveRootMotionTakeoverActive,
            supportId = supportId,
            supportGroundAnchor = supportGroundAnchor,
            launchStartGround = launchStartGround,
            supportGround = if (useBodyPathPlanarVisual) {
                // Fallback chain: planar anchor, then the effector's start; startGround
                // additionally falls back to the body path's start ground.
                bodyPathPlanarAnchor ?: startGround
            } else {
                startGround
            },
            startGround = if (useBodyPathPlanarVisual) {
                bodyPathPlanarAnchor ?: startGround ?: bodyStartGround
            } else {
                startGround
            },
            targetGround = if (useBodyPathPlanarVisual) {
                bodyPathAnchoredTargetGround ?: bodyEndGround
            } else {
                // A suppressed side reports no target even if the graph parameter holds one.
                targetGround.takeUnless { suppressStairEffectorFootPaths }
            },
        )
        appendCanonicalEffectorPathState(
            result = state,
            activePath = effectiveVisualPath.takeIf { it.isNotEmpty() },
            cachedPath = effectiveCachedPath.takeIf { it.isNotEmpty() },
            visualPath = effectiveVisualPath.takeIf { it.isNotEmpty() },
            visualProgress = effectiveStepProgress,
            lockPlanarPosition = useBodyPathPlanarVisual,
            visualPlanarAnchor = bodyPathPlanarAnchor,
            preBodyPathProjectionSource = preBodyPathProjection?.source,
            pathVersion = effectivePathVersion,
            visualSource = visualSource,
            footPathSuppressed = suppressStairEffectorFootPaths,
            predictPathEnabled = predictPathEnabled,
            pathBlockedReason = pathBlockedReason,
            raisedProbe = raisedProbe,
        )
        appendCanonicalEffectorMetricState(
            result = state,
            targetDistance = targetDistance,
            pathStartDistance = pathStartDistance,
            heightDelta = heightDelta,
            directHeightDelta = directHeightDelta,
            remainingSwingSec = remainingSwingSec,
            swingTotalSec = swingTotalSec,
            distance = if (useBodyPathPlanarVisual) bodyDistance else rootMotionPlanarDistance,
            totalDistance = if (useBodyPathPlanarVisual) bodyTotalDistance else rootMotionTotalPlanarDistance,
            speed = bodySpeed,
            gateReason = gateReason,
        )

        // Entries without a value are left out of the reported state.
        return state.filterValues { value -> value != null }
    }

    private fun appendCanonicalEffectorCoreState(
        result: MutableMap<String, Any?>,
        effectorId: String,
        phase: String,
        canLift: Boolean,
        supporting: Boolean,
        movementWindowActive: Boolean,
        takeoverActive: Boolean,
        supportId: Any?,
        supportGroundAnchor: Any?,
        launchStartGround: Any?,
        supportGround: Any?,
        startGround: Any?,
        targetGround: Any?,
    ) {
        result["effector_id"] = effectorId
        result["phase"] = phase
        result["can_lift"] = canLift
        result["supporting"] = supporting
        result["movement_window_active"] = movementWindowActive
        result["takeover_active"] = takeoverActive
        result["support_id"] = supportId
        result["support_ground_anchor"] = supportGroundAnchor
        result["launch_start_ground"] = launchStartGround
        result["support_ground"] = supportGround
        result["start_ground"] = startGround
        result["target_ground"] = targetGround
    }

    private fun appendCanonicalEffectorPathState(
        result: MutableMap<String, Any?>,
        activePath: Any?,
        cachedPath: Any?,
        visualPath: Any?,
        visualProgress: Any?,
        lockPlanarPosition: Boolean,
        visualPlanarAnchor: Any?,
        preBodyPathProjectionSource: Any?,
        pathVersion: Any?,
        visualSource: String,
        footPathSuppressed: Boolean,
        predictPathEnabled: Any?,
        pathBlockedReason: Any?,
        raisedProbe: Any?,
    ) {
        result["active_path"] = activePath
        result["cached_path"] = cachedPath
        result["visual_path"] = visualPath
        result["visual_progress"] = visualProgress
        // The same progress is published under both keys so readers of either name see one value.
        result["step_progress"] = visualProgress
        result["lock_planar_position"] = lockPlanarPosition
        result["visual_planar_anchor"] = visualPlanarAnchor
        result["pre_body_path_projection_source"] = preBodyPathProjectionSource
        result["path_version"] = pathVersion
        result["visual_source"] = visualSource
        result["foot_path_suppressed"] = footPathSuppressed
        result["predict_path_enabled"] = predictPathEnabled
        result["path_blocked_reason"] = pathBlockedReason
        result["raised_probe"] = raisedProbe
    }

    private fun appendCanonicalEffectorMetricState(
        result: MutableMap<String, Any?>,
        targetDistance: Any?,
        pathStartDistance: Any?,
        heightDelta: Any?,
        directHeightDelta: Any?,
        remainingSwingSec: Any?,
        swingTotalSec: Any?,
        distance: Any?,
        totalDistance: Any?,
        speed: Any?,
        gateReason: String,
    ) {
        result["target_distance"] = targetDistance
        result["path_start_distance"] = pathStartDistance
        result["height_delta"] = heightDelta
        result["direct_height_delta"] = directHeightDelta
        result["remaining_swing_sec"] = remainingSwingSec
        result["swing_total_sec"] = swingTotalSec
        // These two keys are always null and so never survive the final null filter.
        result["assignment_generation"] = null
        result["stability_margin"] = null
        result["distance"] = distance
        result["total_distance"] = totalDistance
        result["speed"] = speed
        result["gate_reason"] = gateReason
    }

    private fun publishCanonicalLocomotionState() {
        // Every body_path sub-key is written even when the map is null, so each parameter is reset
        // to null instead of keeping the previous frame's value.
        val bodyPathState: Map<String, Any?>? = this.buildCanonicalBodyPathStateMap()
        this.writeSharedGraphParameter("spark.locomotion.body_path", bodyPathState)
        this.writeSharedGraphParameter("spark.locomotion.body_path.active", bodyPathState?.get("active"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.mode", bodyPathState?.get("mode"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.path", bodyPathState?.get("path"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.path_version", bodyPathState?.get("path_version"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.start_ground", bodyPathState?.get("start_ground"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.end_ground", bodyPathState?.get("end_ground"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.edge_distance", bodyPathState?.get("edge_distance"))
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.visual_foot",
            bodyPathState?.get("visual_foot")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.front_effector_id",
            bodyPathState?.get("front_effector_id")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.rear_effector_id",
            bodyPathState?.get("rear_effector_id")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.assignment_generation",
            bodyPathState?.get("assignment_generation")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.assignment_reason",
            bodyPathState?.get("assignment_reason")
        )
        this.writeSharedGraphParameter("spark.locomotion.body_path.speed_hint", bodyPathState?.get("speed_hint"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.last_reason", bodyPathState?.get("last_reason"))
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.last_blocked_reason",
            bodyPathState?.get("last_blocked_reason")
        )
        this.writeSharedGraphParameter("spark.locomotion.body_path.descent_pending", bodyPathState?.get("descent_pending"))
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.takeover_active",
            bodyPathState?.get("takeover_active")
        )
        this.writeSharedGraphParameter("spark.locomotion.body_path.hold_active", bodyPathState?.get("hold_active"))
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.recovery_state_active",
            bodyPathState?.get("recovery_state_active")
        )
        this.writeSharedGraphParameter("spark.locomotion.body_path.progress", bodyPathState?.get("progress"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.distance", bodyPathState?.get("distance"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.total_distance", bodyPathState?.get("total_distance"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.remaining_time", bodyPathState?.get("remaining_time"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.speed", bodyPathState?.get("speed"))
        this.writeSharedGraphParameter("spark.locomotion.body_path.input_yaw", bodyPathState?.get("input_yaw"))
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.remaining_vertical_distance",
            bodyPathState?.get("remaining_vertical_distance")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.descent_phase",
            bodyPathState?.get("descent_phase")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.descent_phase_progress",
            bodyPathState?.get("descent_phase_progress")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.descent_slope_progress",
            bodyPathState?.get("descent_slope_progress")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.descent_total_drop_y",
            bodyPathState?.get("descent_total_drop_y")
        )
        this.writeSharedGraphParameter(
            "spark.locomotion.body_path.descent_sampled_drop_y",
            bodyPathState?.get("descent_sampled_drop_y")
        )

        // listOfNotNull drops sides whose effector map is null, so the list may hold zero, one or
        // two entries.
        val effectors: List<Map<String, Any?>> = listOfNotNull(
            this.buildCanonicalEffectorStateMap("left", bodyPathState),
            this.buildCanonicalEffectorStateMap("right", bodyPathState)
        )
        // An empty effector list is published as null rather than an empty list.
        this.writeSharedGraphParameter("spark.locomotion.effectors", if (effectors.isNotEmpty()) effectors else null)
        for (side in listOf("left", "right")) {
            // Each side is matched by effector_id, ignoring case. A side with no matching entry is
            // published as null, which clears any stale per-side value from an earlier frame.
            val state: Map<String, Any?>? = effectors.firstOrNull {
                (it["effector_id"] as? String)?.equals(side, true) == true
            }
            this.writeSharedGraphParameter("spark.locomotion.effector.$side", state)
        }
        // wait_repress is always published as false; restore_pause is true while recovery is
        // paused either for input or for foot support.
        this.writeSharedGraphParameter("spark.mesh_recovery.wait_repress", false)
        this.writeSharedGraphParameter("spark.mesh_recovery.wait_foot_support", this.meshCompRecoveryPausedForFootSupport)
        this.writeSharedGraphParameter(
            "spark.mesh_recovery.restore_pause",
            this.meshCompRecoveryPausedForInput || this.meshCompRecoveryPausedForFootSupport
        )
        // These run last because they read the body path map and effectors built above, and the
        // log key reads restore_pause as it was just written.
        this.publishGenericStairHoldPoseParameters(bodyPathState)
        this.publishStairForcedFootLocks(bodyPathState, effectors)
    }

    private fun publishGenericStairHoldPoseParameters(bodyPathState: Map<String, Any?>?) {
        val holdLatched: Boolean = this.isGenericStairHoldLatched()
        val meshRecoveryVisible: Boolean = this.isMeshRecoveryVisible()
        // The recovery pose counts as active only while the mesh recovery is also visible; the
        // latched flag alone is not enough.
        val recoveryPoseActive: Boolean = this.genericStairMeshRecoveryPoseActive && meshRecoveryVisible
        val recoveryProgress: Float? = this.resolveCurrentGenericStairMeshRecoveryProgress()
        val poseActive: Boolean = shouldRouteGenericStairPoseForGroundLocomotion(
            holdLatched,
            this.genericStairMeshRecoveryPoseActive,
            meshRecoveryVisible
        )
        val walkTime: Float = this.resolveGenericStairHoldWalkSampleTime(
            bodyPathState,
            recoveryPoseActive,
            recoveryProgress
        )
        // Booleans are published as 1.0f/0.0f floats, presumably so graph nodes can blend on them
        // directly.
        this.writeSharedGraphParameter("spark.stair_path.hold.active", if (poseActive) 1.0f else 0.0f)
        this.writeSharedGraphParameter("spark.stair_path.recovery_pose.active", if (recoveryPoseActive) 1.0f else 0.0f)
        this.writeSharedGraphParameter("spark.stair_path.recovery.progress", recoveryProgress)
        this.writeSharedGraphParameter("spark.stair_path.hold.walk_time", walkTime)
        logGenericStairHoldPoseParameters(poseActive, walkTime, bodyPathState)
    }

    private fun logGenericStairHoldPoseParameters(
        holdActive: Boolean,
        walkTime: Float,
        bodyPathState: Map<String, Any?>?
    ) {
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled()) {
            return
        }
        // Only log when the coarse hold-pose state changes
        val key: String = listOf(
            holdActive,
            this.genericStairTakeoverReleaseTarget,
            this.genericStairMeshRecoveryPoseActive,
            this.meshCompRecoveryPausedForInput,
            this.readBooleanValue(this.getGraphParameter("spark.mesh_recovery.restore_pause")),
            (walkTime * 1000.0f).toInt(),
            (this.stairBodyLeanTargetPitchDeg * 10.0).toInt(),
            (this.animController.meshCompensationOffsetY * 1000.0).toInt(),
            this.animController.meshCompensationActive
        ).joinToString("|")
        // An unchanged key means nothing coarse changed since the last record, so the trace is
        // skipped to avoid per-frame spam.
        if (key == this.lastGenericStairHoldPoseLogKey) {
            return
        }
        this.lastGenericStairHoldPoseLogKey = key
        val stage = "controller_stair_hold_pose"
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled()) {
            val entity: Entity? = this.animatable.animatable as? Entity
            if (PredictIkReleaseDiagnostics.shouldRecord(entity, stage)) {
                PredictIkReleaseDiagnostics.record(
                    entity,
                    stage,
                    "active=" + holdActive +
                        " target=" + this.genericStairTakeoverReleaseTarget +
                        " pausedForInput=" + this.meshCompRecoveryPausedForInput +
                        " restorePause=" + this.readBooleanValue(this.getGraphParameter("spark.mesh_recovery.restore_pause")) +
                        " walkTime=" + this.formatDebugScalar(walkTime.toDouble()) +
                        " frontFoot=" + (this.resolveGenericStairHoldFrontFoot(bodyPathState) ?: "null") +
                        " meshVisible=" + this.isMeshRecoveryVisible() +
                        " meshActive=" + this.animController.meshCompensationActive +
                        " offsetY=" + this.formatDebugScalar(this.animController.meshCompensationOffsetY) +
                        " targetY=" + this.formatDebugScalar(this.animController.meshCompensationTargetOffsetY) +
                        " bodyLeanTarget=" + this.formatDebugScalar(this.stairBodyLeanTargetPitchDeg) +
                        " resumeGranted=" + this.meshCompRecoveryResumeGranted
                )
            }
        }
    }

    private fun resolveGenericStairHoldFrontFoot(bodyPathState: Map<String, Any?>?): String? {
        // front_effector_id is preferred over visual_foot; both are normalised so case or spelling
        // differences in the side name don't break the later comparisons.
        val bodyVisualFoot: String? = this.normalizeSideValue(this.readStringValue(bodyPathState?.get("front_effector_id")))
            ?: this.normalizeSideValue(this.readStringValue(bodyPathState?.get("visual_foot")))
        // A missing or non-Boolean takeover_active counts as false.
        val takeoverActive = bodyPathState?.get("takeover_active") as? Boolean ?: false
        // During takeover the body path's own front foot comes first; otherwise the recovery
        // front-foot latch comes first, so the foot chosen before takeover stays stable. The
        // latched visual foot is the last fallback in both cases.
        return if (takeoverActive) {
            bodyVisualFoot
                ?: this.meshCompRecoveryFrontFootLatch
                ?: this.meshCompRecoveryLatchedVisualFoot
        } else {
            this.meshCompRecoveryFrontFootLatch
                ?: bodyVisualFoot
                ?: this.meshCompRecoveryLatchedVisualFoot
        }
    }

    private fun resolveGenericStairHoldWalkSampleTime(
        bodyPathState: Map<String, Any?>?,
        recoveryPoseActive: Boolean = false,
        recoveryProgress: Float? = null
    ): Float {
        val frontFoot: String? = this.resolveGenericStairHoldFrontFoot(bodyPathState)
        // A right front foot holds at a later walk sample than a left one
        val holdTime: Float = if (frontFoot.equals("right", true)) 0.3333f else 0.0f
        // Outside the recovery pose the hold time is returned as is; only recovery interpolates
        // the sample between the 0.3333 and 0.6667 bounds.
        if (!recoveryPoseActive) {
            return holdTime
        }
        return resolveGenericStairMeshRecoveryWalkSampleTime(
            holdTime,
            recoveryProgress,
            0.3333f,
            0.6667f
        )
    }

    private fun resolveOrCaptureStairPreBodyPathProjection(
        side: String?,
        bodyVisualFoot: String?,
        useBodyPathVisual: Boolean,
        bodyPathState: Map<String, Any?>?,
        effectorSupportGroundAnchor: Vec3?,
        effectorLaunchStartGround: Vec3?,
        effectorSupportGround: Vec3?,
        effectorStartGround: Vec3?
    ): StairFrontFootProjectionWorldTarget? {
        val normalizedSide: String = this.normalizeSideValue(side) ?: return null
        val bodyPathVersion: Long? = this.readLongValue(bodyPathState?.get("path_version"))
        val currentLatch: StairFrontFootProjectionWorldTarget? = this.resolveStairPreBodyPathProjectionLatch(
            normalizedSide,
            bodyPathVersion
        )
        // Capture happens only when the body path reports this side as its visual foot; for any
        // other side the existing latch (or null) is returned untouched, so a non-front foot never
        // overwrites the stored projection.
        if (!bodyVisualFoot.equals(normalizedSide, true)) {
            return currentLatch
        }
        // An existing latch wins over a fresh capture, so the projection stays fixed for the life
        // of one path version instead of following the foot each frame.
        if (currentLatch != null) {
            return currentLatch
        }
        // When the body path already drives the visual, the live IK snapshot is skipped and the
        // candidate is built only from the effector ground points.
        val snapshotFoot: IkFootHitInfo? = if (useBodyPathVisual) null else this.resolveStairFrontFootSnapshot(normalizedSide)
        val captured: StairFrontFootProjectionWorldTarget = resolveStairFrontFootProjectionWorldCandidate(
            null,
            snapshotFoot?.originalBoneWorld,
            snapshotFoot?.worldHitPoint,
            effectorSupportGroundAnchor,
            effectorLaunchStartGround,
            effectorSupportGround,
            effectorStartGround
        ) ?: return null
        this.meshCompRecoveryPreBodyPathProjectionWorld = captured.worldTarget
        this.meshCompRecoveryPreBodyPathProjectionSide = normalizedSide
        // A missing path version is stored as Long.MIN_VALUE, the same value the field starts
        // with, so such a latch only matches a later lookup that also passes MIN_VALUE or no
        // version.
        this.meshCompRecoveryPreBodyPathProjectionPathVersion = bodyPathVersion ?: Long.MIN_VALUE
        this.meshCompRecoveryPreBodyPathProjectionSource = captured.source
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && this.logger.isInfoEnabled) {
            this.logger.info(
                "[FootLockPreBodyProjectionLatch] side={} source={} pathVersion={} projection={} bodyStart={} bodyEnd={}",
                normalizedSide,
                captured.source,
                bodyPathVersion ?: Long.MIN_VALUE,
                captured.worldTarget,
                this.readVec3Value(bodyPathState?.get("start_ground")),
                this.readVec3Value(bodyPathState?.get("end_ground"))
            )
        }
        // The source is relabelled so callers see a latched projection the same way whether it was
        // just captured or read back from the latch.
        return StairFrontFootProjectionWorldTarget(captured.worldTarget, "pre_body_path_projection")
    }

    private fun resolveStairPreBodyPathProjectionLatch(
        side: String?,
        pathVersion: Long? = null
    ): StairFrontFootProjectionWorldTarget? {
        val normalizedSide: String = this.normalizeSideValue(side) ?: return null
        // A known path version that differs from the latched one invalidates the latch; a null
        // version skips this check and accepts the latch from any path.
        if (pathVersion != null && this.meshCompRecoveryPreBodyPathProjectionPathVersion != pathVersion) {
            return null
        }
        val projection: Vec3? = this.meshCompRecoveryPreBodyPathProjectionWorld
        val wrappedSide: Vec3? = if (
            this.meshCompRecoveryPreBodyPathProjectionSide == normalizedSide && projection != null
        ) {
            projection
        } else {
            null
        }
        // Non-finite coordinates (NaN or infinity) are dropped so a bad capture reads as "no
        // latch" rather than a usable target.
        val finiteProjection: Vec3? = if (wrappedSide != null && isFiniteVec3(wrappedSide)) {
            wrappedSide
        } else {
            null
        }
        return finiteProjection?.let { StairFrontFootProjectionWorldTarget(it, "pre_body_path_projection") }
    }

    // Works out the front and rear stair foot locks and publishes their alphas, targets and
    // debug state as shared graph parameters.
    private fun publishStairForcedFootLocks(bodyPathState: Map<String, Any?>?, effectors: List<Map<String, Any?>>) {
        val assignmentFrontFoot = normalizeSideValue(readStringValue(bodyPathState?.get("front_effector_id")))
        val assignmentRearFoot = normalizeSideValue(readStringValue(bodyPathState?.get("rear_effector_id")))
        // The effector assignment from the body path wins; the older visual_foot string is read
        // only when no front effector id is given.
        val currentVisualFoot = assignmentFrontFoot ?: normalizeSideValue(bodyPathState?.get("visual_foot") as? String)
        val bodyPathVersion = readLongValue(bodyPathState?.get("path_version"))
        // Missing takeover and hold flags in the path state fall back to the controller's own
        // live-source and hold-latch checks.
        val takeoverActive = bodyPathState?.get("takeover_live_active") as? Boolean ?: hasLiveGenericStairTakeoverSource()
        val holdActive = bodyPathState?.get("hold_active") as? Boolean ?: isGenericStairHoldLatched()
        val takeoverProgress = readFloatValue(bodyPathState?.get("progress"))?.coerceIn(0f, 1f)
        val remainingTakeoverTime = readFloatValue(bodyPathState?.get("remaining_time"))
        val descentPhase = readStringValue(bodyPathState?.get("descent_phase"))
        val descentSlopeProgress = readFloatValue(bodyPathState?.get("descent_slope_progress"))
            ?.coerceIn(0f, 1f)
        val descentSlopeActive = takeoverActive && descentPhase == "descent_slope"
        val meshRecoveryVisible = isGenericStairMeshRecoveryLogicallyVisible()
        val physicalMeshRecoveryVisible = isMeshRecoveryVisible()
        val recoveryPauseActive = isMeshRecoveryFrontFootLockActive()
        val suppressPostDescentRecoveryLocks = shouldSuppressGenericStairPostDescentRecoveryLocks(takeoverActive)
        // After descent, the latched front and rear lock state is cleared before anything reads
        // it, so the flags below and the rear capture cannot revive a lock from the finished
        // stair.
        if (suppressPostDescentRecoveryLocks) {
            clearStairFrontFootRecoveryLockState()
            clearStairRearFootLockLatch()
            clearStairRearRecoveryTargetLatch()
        }
        // The masked visibility and pause flags are what every lock decision below uses; the raw
        // values are kept only for the debug log.
        val lockMeshRecoveryVisible = meshRecoveryVisible && !suppressPostDescentRecoveryLocks
        val lockRecoveryPauseActive = recoveryPauseActive && !suppressPostDescentRecoveryLocks
        ensureStairRearFootLockCapturedDuringTakeover(
            takeoverActive = takeoverActive,
            holdActive = holdActive,
            recoveryPausedForInput = lockRecoveryPauseActive,
            takeoverProgress = takeoverProgress,
            remainingTakeoverTime = remainingTakeoverTime,
            currentVisualFoot = currentVisualFoot,
            assignedRearFoot = assignmentRearFoot,
            descentSlopeActive = descentSlopeActive,
            postDescentLockSuppressed = suppressPostDescentRecoveryLocks,
            bodyPathState = bodyPathState,
        )
        val remainingVerticalDistance = readDoubleValue(bodyPathState?.get("remaining_vertical_distance"))
        val takeoverAscentActive = resolveStairTakeoverAscentLockActive(
            takeoverActive = takeoverActive,
            takeoverProgress = takeoverProgress,
            remainingVerticalDistance = remainingVerticalDistance,
        )
        val bodyStartGround = readVec3Value(bodyPathState?.get("start_ground"))
        val bodyEndGround = readVec3Value(bodyPathState?.get("end_ground"))
        val descentFrontLockReady = shouldActivateStairDescentFrontFootLock(
            startGround = bodyStartGround,
            endGround = bodyEndGround,
            currentVerticalOffset = animController.meshCompensationOffsetY,
        )
        val baseFrontRecoveryLockActive = resolveStairFrontFootRecoveryLockActive(
            takeoverActive = takeoverActive,
            takeoverAscentActive = takeoverAscentActive,
            recoveryPauseActive = lockRecoveryPauseActive,
            meshRecoveryVisible = lockMeshRecoveryVisible,
        )
        // Once the descent front lock has been ready while the base lock is active, this flag
        // stays set for the rest of the lock, so the allow check still passes after the descent
        // readiness drops again.
        if (baseFrontRecoveryLockActive && descentFrontLockReady) {
            meshCompRecoveryFrontFootLockReadyLatched = true
        }
        val frontRecoveryLockActive = baseFrontRecoveryLockActive && shouldAllowStairFrontFootRecoveryLockAfterDescentReady(
            descentReady = descentFrontLockReady,
            meshRecoveryVisible = lockMeshRecoveryVisible,
            latchedReady = meshCompRecoveryFrontFootLockReadyLatched,
        )
        // The front-foot latch follows the visual foot during takeover, while no front lock holds,
        // or when nothing is latched yet; while an active lock already holds a side outside
        // takeover, the side stays frozen so the planted foot cannot switch mid-recovery.
        if (
            currentVisualFoot != null &&
            (takeoverActive || !frontRecoveryLockActive || meshCompRecoveryFrontFootLatch == null)
        ) {
            updateStairFrontFootLatch(currentVisualFoot, bodyPathVersion)
        }
        // An active front lock prefers the latched side over the live one; otherwise the live
        // visual foot wins and the latch is only a fallback.
        val lockFoot = if (frontRecoveryLockActive) {
            meshCompRecoveryFrontFootLatch ?: currentVisualFoot
        } else {
            currentVisualFoot ?: meshCompRecoveryFrontFootLatch
        }
        val rearLockState = resolveStairRearFootLockState(
            takeoverActive = takeoverActive,
            holdActive = holdActive,
            recoveryPausedForInput = lockRecoveryPauseActive,
            meshRecoveryVisible = lockMeshRecoveryVisible,
            takeoverProgress = takeoverProgress,
            remainingTakeoverTime = remainingTakeoverTime,
            descentFrontLockReady = descentFrontLockReady,
            descentSlopeActive = descentSlopeActive,
            postDescentLockSuppressed = suppressPostDescentRecoveryLocks,
            currentFrontFoot = lockFoot,
            assignedRearFoot = assignmentRearFoot,
            bodyPathState = bodyPathState,
        )
        val rearLockActive = rearLockState != null
        val rearLockFoot = rearLockState?.side
        val rearLockTarget = rearLockState?.target
        val rearForceLockAlpha = if (rearLockActive) {
            resolveStairRearFootLockAlpha(
                takeoverActive = takeoverActive,
                holdActive = holdActive,
                recoveryPausedForInput = lockRecoveryPauseActive,
                meshRecoveryVisible = lockMeshRecoveryVisible,
                takeoverProgress = takeoverProgress,
                remainingTakeoverTime = remainingTakeoverTime,
                descentFrontLockReady = descentFrontLockReady,
                descentSlopeActive = descentSlopeActive,
                postDescentLockSuppressed = suppressPostDescentRecoveryLocks,
            )
        } else {
            null
        }
        val rearForceLockActive = rearForceLockAlpha != null
        val rearRecoveryIkActive = (
            descentSlopeActive ||
                shouldUseGenericStairRearRecoveryIk(
                    active = takeoverActive,
                    meshRecoveryVisible = lockMeshRecoveryVisible,
                    holdActive = lockRecoveryPauseActive,
                    resumeGranted = meshCompRecoveryResumeGranted,
                )
            ) && !rearForceLockActive
        val rearRecoverySide = resolveStairRearLegRecoverySide(lockFoot, currentVisualFoot, rearLockFoot)
        val rearRecoveryProgress = resolveStairRearLegRecoveryProgress(
            rearRecoverySide = rearRecoverySide,
            meshRecoveryPhaseActive = rearRecoveryIkActive,
            holdRecoveryForInput = lockRecoveryPauseActive && !descentSlopeActive,
            takeoverDescentSlopeProgress = if (descentSlopeActive) descentSlopeProgress else null,
        )
        // The IK alpha comes from recovery progress when there is any; with no progress it is a
        // hard 1 or 0 from whether rear IK is active.
        val rearRecoveryIkAlpha = rearRecoveryProgress?.let {
            resolveStairRearRecoveryIkAlpha(it, descentSlopeActive, 0.5f)
        }
            ?: if (rearRecoveryIkActive) 1f else 0f
        val rearRecoveryTarget = resolveStairRearLegRecoveryTarget(
            rearRecoverySide = rearRecoverySide,
            meshRecoveryPhaseActive = rearRecoveryIkActive,
            recoveryProgress = rearRecoveryProgress,
            takeoverDescentSlopeActive = descentSlopeActive,
            bodyPathState = bodyPathState,
        )
        val rearLockMode = resolveStairRearLockMode(
            takeoverActive,
            lockMeshRecoveryVisible,
            rearRecoveryIkActive,
            descentSlopeActive,
        )
        // Falls back to the latched recovery path when the live path is empty.
        val rearRecoveryPathSize = readPathValue(bodyPathState?.get("path"))
            .ifEmpty { meshRecoveryLatchedPathOrEmpty() }
            .size
        if (
            rearRecoveryIkActive &&
            DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
            logger.isInfoEnabled
        ) {
            val frameIndex = animController.getIkSamplingDebugFrameIndex()
            // The trace is written on every fifth IK sampling frame, such as frames 0, 5 and 10,
            // to limit log volume.
            if (frameIndex % 5L == 0L) {
                logger.info(
                    "[StairRearRecoveryTargetTrace] side={} target={} progress={} ikAlpha={} pathSize={} " +
                        "lockFoot={} visualFoot={} rearLockFoot={} rearLockActive={} forceLockAlpha={} mode={} takeover={} hold={} resumeGranted={} physicalMeshVisible={}",
                    rearRecoverySide ?: "null",
                    rearRecoveryTarget,
                    formatDebugScalar(rearRecoveryProgress?.toDouble()),
                    formatDebugScalar(rearRecoveryIkAlpha.toDouble()),
                    rearRecoveryPathSize,
                    lockFoot ?: "null",
                    currentVisualFoot ?: "null",
                    rearLockFoot ?: "null",
                    rearLockActive,
                    formatDebugScalar(rearForceLockAlpha?.toDouble()),
                    rearLockMode,
                    takeoverActive,
                    holdActive,
                    meshCompRecoveryResumeGranted,
                    physicalMeshRecoveryVisible,
                )
            }
        }
        val lockSides = resolveStairForcedFootLockSides(
            front = lockFoot,
            rearActive = rearForceLockActive,
            frontActive = frontRecoveryLockActive,
            rearSide = rearLockFoot,
        )
        val lockActive = lockSides.left || lockSides.right
        val frontLockAlpha = resolveStairFrontFootRecoveryLockAlpha(
            frontRecoveryLockActive = frontRecoveryLockActive,
            meshRecoveryVisible = lockMeshRecoveryVisible,
            progress = resolveCurrentGenericStairMeshRecoveryProgress(),
        )
        val frontEffectorState = lockFoot?.let { targetSide ->
            effectors.firstOrNull { effector ->
                (effector["effector_id"] as? String)?.equals(targetSide, ignoreCase = true) == true
            }
        }
        // The target sources are tried in order: a point on the descent path, then the descent end
        // ground, then the front stair edge. The source label records which of these supplied the
        // target.
        val liveFrontDescentPathLockTarget = resolveStairFrontFootDescentPathLockTarget(
            path = readPathValue(bodyPathState?.get("path")),
            startGround = bodyStartGround,
            endGround = bodyEndGround,
        )
        val liveFrontDescentLockTarget = liveFrontDescentPathLockTarget
            ?: resolveStairFrontFootDescentEndGroundLockTarget(
                startGround = bodyStartGround,
                endGround = bodyEndGround,
            )
        val liveFrontEdgeLockTarget = liveFrontDescentLockTarget
            ?: resolveStairFrontEdgeFootLockTarget(bodyPathState)
        val liveFrontFallbackSource = when {
            liveFrontDescentPathLockTarget != null -> "descent_path_2"
            liveFrontDescentLockTarget != null -> "descent_end_ground"
            else -> "front_edge_fallback"
        }
        // Sampled projection is allowed only for the end-ground target; a target taken from the
        // descent path is projected without sampling.
        val liveProjectedTopLockTarget = if (liveFrontDescentPathLockTarget != null) {
            resolveStairFrontFootDescentProjectionLockTarget(
                side = lockFoot,
                effectorState = frontEffectorState,
                bodyPathState = bodyPathState,
                fallbackToBodySegment = false,
            )
        } else if (liveFrontDescentLockTarget != null) {
            resolveStairFrontFootDescentProjectionLockTarget(
                side = lockFoot,
                effectorState = frontEffectorState,
                bodyPathState = bodyPathState,
                fallbackToBodySegment = true,
            )
        } else {
            resolveStairFrontFootProjectionTopLockTarget(
                side = lockFoot,
                effectorState = frontEffectorState,
                bodyPathState = bodyPathState,
                surfaceWorldTarget = liveFrontEdgeLockTarget,
            )
        }
        // A stale target for another foot or path version is dropped before the cache is read, so
        // the refresh decisions below never see it.
        if (
            meshCompRecoveryForcedLockWorldTarget != null &&
            !isStairFrontFootLockTargetCacheValid(lockFoot, bodyPathVersion)
        ) {
            clearStairFrontFootRecoveryLockTarget()
        }
        var cachedFrontLockTarget = if (isStairFrontFootLockTargetCacheValid(lockFoot, bodyPathVersion)) {
            meshCompRecoveryForcedLockWorldTarget
        } else {
            null
        }
        val liveFrontLockTarget = resolveStairFrontFootRecoveryLockTarget(
            effectorState = frontEffectorState,
            retainedTarget = null,
            projectedTarget = liveProjectedTopLockTarget?.worldTarget,
            projectedSource = liveProjectedTopLockTarget?.targetSource ?: "foot_projection_top",
            edgeTarget = liveFrontEdgeLockTarget,
            edgeProvider = liveFrontFallbackSource,
        )
        val shouldUpgradeFrontLockTargetToDescentPath =
            shouldUpgradeStairFrontFootRecoveryLockTargetToDescentPath(
                currentSource = meshCompRecoveryForcedLockWorldTargetSource,
                newSource = liveFrontLockTarget?.source,
            )
        val shouldRefreshFrontLockTarget =
            shouldRefreshStairFrontFootRecoveryLockTarget(
                frontRecoveryLockActive = frontRecoveryLockActive,
                recoveryPauseActive = lockRecoveryPauseActive,
                cachedTarget = cachedFrontLockTarget,
            ) ||
                shouldUpgradeFrontLockTargetToDescentPath
        // An upgrade to a descent-path source is always accepted; other candidates must pass the
        // backtrack check against the cached target using the start and end ground.
        val shouldAcceptFrontLockTarget =
            liveFrontLockTarget?.let { candidate ->
                shouldUpgradeFrontLockTargetToDescentPath ||
                    shouldAcceptStairFrontFootRecoveryLockTargetRefresh(
                        cachedTarget = cachedFrontLockTarget,
                        candidateTarget = candidate.worldTarget,
                        startGround = readVec3Value(bodyPathState?.get("start_ground")),
                        endGround = readVec3Value(bodyPathState?.get("end_ground")),
                    )
            } ?: false
        // A refresh that is due is written only when the candidate is also accepted; a rejected
        // candidate keeps the previous cached target and is only logged as a backtrack rejection.
        if (shouldRefreshFrontLockTarget) {
            val refreshedFrontTarget = liveFrontLockTarget?.takeIf { shouldAcceptFrontLockTarget }
            if (refreshedFrontTarget != null) {
                logStairFrontFootLockTargetTrace(
                    side = lockFoot,
                    bodyPathState = bodyPathState,
                    effectorState = frontEffectorState,
                    surfaceWorldTarget = liveFrontEdgeLockTarget,
                    projectedTopTarget = liveProjectedTopLockTarget,
                    selectedTarget = refreshedFrontTarget,
                    previousCachedTarget = cachedFrontLockTarget,
                )
                meshCompRecoveryForcedLockWorldTarget = refreshedFrontTarget.worldTarget
                meshCompRecoveryForcedLockWorldTargetSide = lockFoot
                // A missing path version is stored as Long.MIN_VALUE, so the cache check compares
                // against a fixed sentinel instead of null.
                meshCompRecoveryForcedLockWorldTargetPathVersion = bodyPathVersion ?: Long.MIN_VALUE
                meshCompRecoveryForcedLockWorldTargetSource = refreshedFrontTarget.source
                cachedFrontLockTarget = refreshedFrontTarget.worldTarget
            } else if (
                liveFrontLockTarget != null &&
                DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                logger.info(
                    "[FootLockTargetReject] side={} reason=backtrack cached={} candidate={} source={} projectionSource={} bodyStart={} bodyEnd={}",
                    lockFoot ?: "null",
                    cachedFrontLockTarget,
                    liveFrontLockTarget.worldTarget,
                    liveFrontLockTarget.source,
                    liveProjectedTopLockTarget?.projectionSource ?: "null",
                    readVec3Value(bodyPathState?.get("start_ground")),
                    readVec3Value(bodyPathState?.get("end_ground")),
                )
            }
        }
        val frontLockTarget = if (lockActive) {
            // While the front lock is active with a cached target, the live effector state is
            // withheld so the retained world target wins and the planted foot does not drift with
            // the animated effector.
            val targetSeed = if (frontRecoveryLockActive && cachedFrontLockTarget != null) null else frontEffectorState
            resolveStairFrontFootRecoveryLockTarget(
                effectorState = targetSeed,
                retainedTarget = cachedFrontLockTarget,
                projectedTarget = liveProjectedTopLockTarget?.worldTarget,
                projectedSource = liveProjectedTopLockTarget?.targetSource ?: "foot_projection_top",
                edgeTarget = liveFrontEdgeLockTarget,
                edgeProvider = liveFrontFallbackSource,
            )
        } else {
            null
        }
        val leftForceLockAlpha = resolveStairForcedFootLockAlphaForSide(
            side = "left",
            rearSide = rearLockFoot,
            rearAlpha = rearForceLockAlpha,
            frontSide = lockFoot,
            frontActive = frontRecoveryLockActive,
            frontAlpha = frontLockAlpha,
        )
        val rightForceLockAlpha = resolveStairForcedFootLockAlphaForSide(
            side = "right",
            rearSide = rearLockFoot,
            rearAlpha = rearForceLockAlpha,
            frontSide = lockFoot,
            frontActive = frontRecoveryLockActive,
            frontAlpha = frontLockAlpha,
        )
        // The per-side alphas are published before targets and debug state; each side takes the
        // rear or the front alpha depending on which lock owns it.
        writeSharedGraphParameter("spark_force_foot_lock_left", leftForceLockAlpha)
        writeSharedGraphParameter("spark_force_foot_lock_right", rightForceLockAlpha)
        val leftForceLockTarget = resolveStairForcedFootLockTargetForSide(
            side = "left",
            rearLockFoot = rearLockFoot,
            rearLockTarget = rearLockTarget,
            frontLockFoot = lockFoot,
            frontLockActive = frontRecoveryLockActive,
            frontLockTarget = frontLockTarget?.worldTarget,
        )
        val rightForceLockTarget = resolveStairForcedFootLockTargetForSide(
            side = "right",
            rearLockFoot = rearLockFoot,
            rearLockTarget = rearLockTarget,
            frontLockFoot = lockFoot,
            frontLockActive = frontRecoveryLockActive,
            frontLockTarget = frontLockTarget?.worldTarget,
        )
        writeSharedGraphParameter("spark.stair_path.front_lock_active", frontRecoveryLockActive)
        writeSharedGraphParameter(
            "spark.stair_path.front_lock_side",
            if (frontRecoveryLockActive && lockFoot != null) lockFoot else null,
        )
        writeSharedGraphParameter(
            "spark.stair_path.front_lock_alpha",
            frontLockAlpha.takeIf { frontRecoveryLockActive },
        )
        writeSharedGraphParameter("spark.stair_path.rear_lock_active", rearForceLockActive)
        writeSharedGraphParameter(
            "spark.stair_path.rear_lock_side",
            if (rearForceLockActive && rearLockFoot != null) rearLockFoot else null,
        )
        writeSharedGraphParameter("spark.stair_path.rear_lock_mode", rearLockMode)
        // The rear leg pitch is always published as the fixed value -18.0 degrees.
        writeSharedGraphParameter("spark.stair_path.rear_leg_pitch_deg", -18.0)
        writeSharedGraphParameter(
            "spark.stair_path.rear_recovery_side",
            if (rearRecoveryTarget != null) rearRecoverySide else null,
        )
        writeSharedGraphParameter(
            "spark.stair_path.rear_recovery_target",
            rearRecoveryTarget,
        )
        // The IK alpha and exit blend are published only when a rear recovery target exists, so a
        // graph never reads an alpha without a target.
        writeSharedGraphParameter(
            "spark.stair_path.rear_recovery_ik_alpha",
            if (rearRecoveryTarget != null) rearRecoveryIkAlpha else null,
        )
        // The exit blend carries the same value as the IK alpha.
        writeSharedGraphParameter(
            "spark.stair_path.rear_recovery_exit_blend",
            if (rearRecoveryTarget != null) rearRecoveryIkAlpha else null,
        )
        writeSharedGraphParameter("spark.stair_path.forced_lock_label", lockSides.label)
        // A world target is published only for a side with a non-null lock alpha, so an unlocked
        // side never receives a stale target.
        writeSharedGraphParameter(
            "spark_force_foot_lock_world_target_left",
            if (leftForceLockAlpha != null) leftForceLockTarget else null,
        )
        writeSharedGraphParameter(
            "spark_force_foot_lock_world_target_right",
            if (rightForceLockAlpha != null) rightForceLockTarget else null,
        )
        // The front lock state is reset once no front lock holds and either the takeover and mesh
        // recovery are both over or no visual foot is known. Clearing waits until after
        // publishing, so this frame's values are unaffected.
        if (
            !frontRecoveryLockActive &&
            (!takeoverActive && !lockMeshRecoveryVisible || currentVisualFoot == null)
        ) {
            clearStairFrontFootRecoveryLockState()
        }

        val forcedLockLabel = lockSides.label
        // The override line is logged only when the lock label changes, which removes repeats from
        // frames with the same lock state.
        if (forcedLockLabel != meshCompRecoveryForceLockLastSide && logger.isDebugEnabled) {
            logger.debug(
                "[FootLockOverride] side={} visualFoot={} lockFoot={} rearFoot={} takeover={} hold={} ascentLock={} rearLock={} rearLatch={} rearMode={} pathVersion={} latchPathVersion={} targetPathVersion={} remainingVertical={} progress={} recoveryPaused={} meshRecovery={} meshActive={} holdTicks={} offsetY={} targetY={} descentFrontLockReady={} descentFrontLockLatched={} lockTargetSource={} cachedLockTargetSource={} frontTarget={} rearTarget={}",
                forcedLockLabel,
                currentVisualFoot ?: "null",
                lockFoot ?: "null",
                rearLockFoot ?: "null",
                takeoverActive,
                holdActive,
                takeoverAscentActive,
                rearForceLockActive,
                rearLockActive,
                rearLockMode,
                bodyPathVersion ?: Long.MIN_VALUE,
                meshCompRecoveryFrontFootLatchPathVersion,
                meshCompRecoveryForcedLockWorldTargetPathVersion,
                formatDebugScalar(remainingVerticalDistance),
                formatDebugScalar(takeoverProgress?.toDouble()),
                meshCompRecoveryPausedForInput,
                meshRecoveryVisible,
                animController.meshCompensationActive,
                animController.meshCompensationHoldTicks,
                "%.4f".format(Locale.ROOT, animController.meshCompensationOffsetY),
                "%.4f".format(Locale.ROOT, animController.meshCompensationTargetOffsetY),
                descentFrontLockReady,
                meshCompRecoveryFrontFootLockReadyLatched,
                frontLockTarget?.source ?: "null",
                meshCompRecoveryForcedLockWorldTargetSource ?: "null",
                frontLockTarget?.worldTarget,
                rearLockTarget,
            )
            // The last label is updated only when debug logging is on, so turning debug on later
            // logs the current state at once.
            meshCompRecoveryForceLockLastSide = forcedLockLabel
        }
    }

    private fun resolveStairRearFootLockTargetFromBone(side: String?): Vec3? {
        val rootFootGlobal = resolveStairFrontFootSnapshot(side)
        return resolveStairRearFootLockBoneWorldTarget(rootFootGlobal)
    }

    private fun resolveStairRearFootLockState(
        takeoverActive: Boolean,
        holdActive: Boolean,
        recoveryPausedForInput: Boolean,
        meshRecoveryVisible: Boolean,
        takeoverProgress: Float?,
        remainingTakeoverTime: Float?,
        descentFrontLockReady: Boolean,
        descentSlopeActive: Boolean,
        postDescentLockSuppressed: Boolean,
        currentFrontFoot: String?,
        assignedRearFoot: String?,
        bodyPathState: Map<String, Any?>?,
    ): StairRearFootLockState? {
        val active = resolveStairRearFootLockActive(
            takeoverActive = takeoverActive,
            holdActive = holdActive,
            recoveryPausedForInput = recoveryPausedForInput,
            meshRecoveryVisible = meshRecoveryVisible,
            takeoverProgress = takeoverProgress,
            remainingTakeoverTime = remainingTakeoverTime,
            descentFrontLockReady = descentFrontLockReady,
            descentSlopeActive = descentSlopeActive,
            postDescentLockSuppressed = postDescentLockSuppressed,
        )
        // When inactive the latch survives while the descent slope is active, so a brief drop out
        // of the active state on a slope keeps the captured target.
        if (!active) {
            if (!descentSlopeActive) {
                clearStairRearFootLockLatch()
            }
            return null
        }
        // A lock is only reported once something has latched a side; being active alone never
        // creates a latch here.
        val latchedSide =
            stairRearFootLockLatchedSide
                ?: return null
        val side =
            assignedRearFoot
                ?: resolveStairRearFootLockSideForCurrentFront(latchedSide, currentFrontFoot)
                ?: return null
        val projectionTarget = resolveStairRearFootLockTargetFromBone(side)
        val pathRearTarget =
            resolveStairRearFootLockTargetFromDescentPath(
                descentPathPoints = readPathValue(bodyPathState?.get("path")),
                currentRearFootWorld = projectionTarget,
            )
        // The rear foot changed from the latched side, so the latch is recaptured for the new
        // side, preferring the path target; with neither target the latch is dropped rather than
        // kept for the wrong foot.
        if (side != latchedSide) {
            val recaptureTarget = pathRearTarget ?: projectionTarget
            if (recaptureTarget == null) {
                clearStairRearFootLockLatch()
                return null
            }
            stairRearFootLockLatchedSide = side
            stairRearFootLockLatchedTarget = recaptureTarget
            if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                logger.info(
                    "[RearFootLockRecapture] side={} previousSide={} currentFrontFoot={} target={} tick={} frame={}",
                    side,
                    latchedSide,
                    currentFrontFoot ?: "null",
                    recaptureTarget,
                    currentPredictIkGameTime(),
                    this.animController.getIkSamplingDebugFrameIndex(),
                )
            }
        }
        // A target from the descent path always replaces the latched one, even with no side
        // change, so the lock follows a moving path; a bone-only projection never overrides an
        // existing latch.
        if (pathRearTarget != null && stairRearFootLockLatchedTarget != pathRearTarget) {
            stairRearFootLockLatchedTarget = pathRearTarget
        }
        val latchedTarget =
            stairRearFootLockLatchedTarget
                ?: return null
        return StairRearFootLockState(
            side = side,
            target = latchedTarget,
        )
    }

    private fun clearStairRearFootLockLatch() {
        stairRearFootLockLatchedSide = null
        stairRearFootLockLatchedTarget = null
    }

    private fun resolveStairRearFootLockAlpha(
        takeoverActive: Boolean,
        holdActive: Boolean,
        recoveryPausedForInput: Boolean,
        meshRecoveryVisible: Boolean,
        takeoverProgress: Float?,
        remainingTakeoverTime: Float?,
        descentFrontLockReady: Boolean,
        descentSlopeActive: Boolean,
        postDescentLockSuppressed: Boolean = false,
    ): Float? {
        return if (resolveStairRearFootLockActive(
                takeoverActive = takeoverActive,
                holdActive = holdActive,
                recoveryPausedForInput = recoveryPausedForInput,
                meshRecoveryVisible = meshRecoveryVisible,
                takeoverProgress = takeoverProgress,
                remainingTakeoverTime = remainingTakeoverTime,
                descentFrontLockReady = descentFrontLockReady,
                descentSlopeActive = descentSlopeActive,
                postDescentLockSuppressed = postDescentLockSuppressed,
            )
        ) {
            // The rear lock has no blend: full weight while active, null otherwise.
            1f
        } else {
            null
        }
    }

    private fun captureStairRearFootLockAtTakeoverStart(candidate: PredictIkTakeoverCandidate) {
        // Only the stair takeover captures a rear lock; a new stair takeover also lifts any
        // post-descent suppression left from the previous one.
        if (!candidate.effectorId.equals("stair", ignoreCase = true)) return
        genericStairPostDescentLockSuppressionUntilGameTime = Long.MIN_VALUE
        genericStairPostDescentRecoveryLocksSuppressed = false
        // Front foot priority: assignment parameter, plain parameter, latched mesh-recovery front
        // id, latched visual foot, then visual foot parameter. The first non-null after side
        // normalization wins.
        val recoveryFrontFoot =
            normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.assignment.front_effector_id")))
                ?: normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.front_effector_id")))
                ?: meshCompRecoveryLatchedFrontEffectorId
                ?: meshCompRecoveryLatchedVisualFoot
                ?: normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.visual_foot")))
        // The rear foot may stay null here; captureStairRearFootLock then takes the side opposite
        // the front foot.
        val recoveryRearFoot =
            normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.assignment.rear_effector_id")))
                ?: normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.rear_effector_id")))
                ?: meshCompRecoveryLatchedRearEffectorId
        captureStairRearFootLock(
            frontFoot = recoveryFrontFoot,
            rearFoot = recoveryRearFoot,
            pathVersion = candidate.pathVersion,
            source = "takeover_start",
            descentPathPoints = candidate.trackPoints,
        )
    }

    private fun ensureStairRearFootLockCapturedDuringTakeover(
        takeoverActive: Boolean,
        holdActive: Boolean,
        recoveryPausedForInput: Boolean,
        takeoverProgress: Float?,
        remainingTakeoverTime: Float?,
        currentVisualFoot: String?,
        assignedRearFoot: String?,
        descentSlopeActive: Boolean = false,
        postDescentLockSuppressed: Boolean = false,
        bodyPathState: Map<String, Any?>?,
    ) {
        if (!resolveStairRearFootLockActive(
                takeoverActive = takeoverActive,
                holdActive = holdActive,
                recoveryPausedForInput = recoveryPausedForInput,
                meshRecoveryVisible = false,
                takeoverProgress = takeoverProgress,
                remainingTakeoverTime = remainingTakeoverTime,
                descentSlopeActive = descentSlopeActive,
                postDescentLockSuppressed = postDescentLockSuppressed,
            )
        ) {
            return
        }
        // Retry only while the retry rule allows it, which among other things depends on whether a
        // target is already latched, so an existing latch is not recaptured every tick.
        if (
            !shouldRetryStairRearFootLockCapture(
                takeoverActive = takeoverActive,
                holdActive = holdActive,
                rearFootLockLatched = stairRearFootLockLatchedTarget != null,
                postDescentLockSuppressed = postDescentLockSuppressed,
            )
        ) {
            return
        }
        val capturedFrontFoot =
            currentVisualFoot
                ?: meshCompRecoveryLatchedVisualFoot
                ?: normalizeSideValue(readStringValue(getGraphParameter("spark.stair_path.visual_foot")))
        val latchedPathVersion = readLongValue(bodyPathState?.get("path_version"))
        val descentPathPoints = readPathValue(bodyPathState?.get("path"))
        // The source string only labels the trace log; a hold without an active takeover is logged
        // as a hold retry.
        val captureSource = if (holdActive && !takeoverActive) "hold_retry" else "takeover_retry"
        captureStairRearFootLock(
            frontFoot = capturedFrontFoot,
            rearFoot = assignedRearFoot,
            pathVersion = latchedPathVersion,
            source = captureSource,
            descentPathPoints = descentPathPoints.mapNotNull(::readStairPathPointWorld),
        )
    }

    private fun captureStairRearFootLock(
        frontFoot: String?,
        rearFoot: String? = null,
        pathVersion: Long?,
        source: String,
        descentPathPoints: List<Vec3> = emptyList(),
    ) {
        // Nothing is latched without a recognizable front foot, nor when no rear side and no
        // opposite of the front side can be resolved.
        val capturedFrontFoot =
            normalizeSideValue(frontFoot)
                ?: return
        val capturedRearFoot =
            normalizeSideValue(rearFoot)
                ?: oppositeStairForcedFootSide(capturedFrontFoot)
                ?: return
        val projectionTarget = resolveStairRearFootLockTargetFromBone(capturedRearFoot)
        // The path-derived target wins over the bone projection; capture is skipped if both are
        // null, leaving any earlier latch untouched.
        val capturedTarget =
            resolveStairRearFootLockTargetFromDescentPathPoints(
                descentPathPoints = descentPathPoints,
                currentRearFootWorld = projectionTarget,
            ) ?: projectionTarget
                ?: return
        stairRearFootLockLatchedSide = capturedRearFoot
        stairRearFootLockLatchedTarget = capturedTarget
        if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[RearFootLockCapture] source={} side={} pathVersion={} target={} frontFoot={} tick={} frame={}",
                source,
                capturedRearFoot,
                pathVersion ?: Long.MIN_VALUE,
                capturedTarget,
                capturedFrontFoot,
                currentPredictIkGameTime(),
                this.animController.getIkSamplingDebugFrameIndex(),
            )
        }
    }

    private fun resolveStairForcedFootLockTargetForSide(
        side: String?,
        rearLockFoot: String?,
        rearLockTarget: Vec3?,
        frontLockFoot: String?,
        frontLockActive: Boolean,
        frontLockTarget: Vec3?,
    ): Vec3? {
        val normalizedSide = normalizeStairForcedFootSide(side) ?: return null
        // An active front lock takes precedence over the rear lock when both name the same side.
        if (frontLockActive && normalizeStairForcedFootSide(frontLockFoot) == normalizedSide) {
            return frontLockTarget
        }
        if (normalizeStairForcedFootSide(rearLockFoot) == normalizedSide) {
            return rearLockTarget
        }
        return null
    }

    private fun resolveStairRearLegRecoveryTarget(
        rearRecoverySide: String?,
        meshRecoveryPhaseActive: Boolean,
        recoveryProgress: Float?,
        takeoverDescentSlopeActive: Boolean = false,
        bodyPathState: Map<String, Any?>?,
    ): Vec3? {
        if (!meshRecoveryPhaseActive) return null
        val side =
            normalizeStairForcedFootSide(rearRecoverySide)
                ?: return null
        // Falls back to the path latched for mesh recovery when the body path state has no points.
        val descentPathPoints =
            readPathValue(bodyPathState?.get("path"))
                .ifEmpty { meshRecoveryLatchedPathOrEmpty() }
        // Non-finite progress yields null, which disables path sampling and arc interpolation
        // below; finite progress is clamped to 0..1.
        val progress =
            recoveryProgress
                ?.takeIf { it.isFinite() }
                ?.coerceIn(0f, 1f)
        val pathSample =
            progress?.let { p ->
                if (takeoverDescentSlopeActive) {
                    sampleStairDescentSlopePathPointWorld(descentPathPoints, p)
                } else {
                    sampleStairPathPointWorld(descentPathPoints, p)
                }
            }
        val targetFoot = side
        val direct =
            if (takeoverDescentSlopeActive) {
                val latchedFallbackTarget: Vec3? =
                    run {
                        stairRearFootLockLatchedTarget?.let { latchedTarget ->
                            val alwaysSafeTarget =
                                latchedTarget
                                    .takeIf { stairRearFootLockLatchedSide == targetFoot }
                                    ?.takeIf(::isFiniteVec3)
                            if (alwaysSafeTarget != null) {
                                return@run alwaysSafeTarget
                            }
                        }
                        stairRearRecoveryLastTarget
                            ?.takeIf { stairRearRecoveryLastSide == targetFoot }
                            ?.takeIf(::isFiniteVec3)
                            ?: resolveStairRearFootLockTargetFromBone(targetFoot)?.takeIf(::isFiniteVec3)
                    }
                latchedFallbackTarget
                    ?.also {
                        stairRearRecoveryLastSide = targetFoot
                        stairRearRecoveryLastTarget = it
                        if (progress != null) {
                            stairRearRecoveryLastProgress = progress
                        }
                    }
            } else {
                null
            }
        if (direct != null) {
            return direct
        }
        val currentRearFootWorld =
            resolveStairRearFootLockTargetFromBone(targetFoot)
        val resolved =
            if (pathSample != null && currentRearFootWorld != null && progress != null) {
                resolveStairRearLegRecoveryArcTarget(
                    side = targetFoot,
                    currentRearFootWorld = currentRearFootWorld,
                    pathSample = pathSample,
                    progress = progress,
                )
            } else {
                stairRearRecoveryLastTarget
                    ?.takeIf { stairRearRecoveryLastSide == targetFoot }
            }
        // Only finite targets are remembered; a non-finite result returns null and keeps the
        // previous cached target.
        return resolved
            ?.takeIf(::isFiniteVec3)
            ?.also {
                stairRearRecoveryLastSide = targetFoot
                stairRearRecoveryLastTarget = it
                if (progress != null) {
                    stairRearRecoveryLastProgress = progress
                }
            }
    }

    private fun resolveStairRearLegRecoveryArcTarget(
        side: String,
        currentRearFootWorld: Vec3,
        pathSample: Vec3,
        progress: Float,
    ): Vec3 {
        // Clamped again so values outside 0..1 from any caller cannot overshoot the arc.
        val progressNorm = progress.coerceIn(0f, 1f)
        var recreateArc = stairRearRecoveryArcSide != side || stairRearRecoveryArcStart == null ||
            stairRearRecoveryArcEnd == null
        // Progress at or near zero restarts the arc from the current foot position, so a new
        // recovery never reuses the start point of an earlier one.
        if (progressNorm <= 0.0001f) {
            recreateArc = true
        }
        if (recreateArc) {
            stairRearRecoveryArcSide = side
            stairRearRecoveryArcStart = currentRearFootWorld
            // The arc end keeps the foot's own x and z and takes only the height of the path
            // sample, so the recovery moves the foot vertically while sin() adds the lift.
            stairRearRecoveryArcEnd =
                Vec3(
                    currentRearFootWorld.x,
                    pathSample.y,
                    currentRearFootWorld.z,
                )
        } else if (
            stairRearRecoveryArcEnd?.let { kotlin.math.abs(pathSample.y - it.y) > 0.0001 } == true
        ) {
            stairRearRecoveryArcEnd =
                Vec3(
                    stairRearRecoveryArcEnd!!.x,
                    pathSample.y,
                    stairRearRecoveryArcEnd!!.z,
                )
        }
        val start = stairRearRecoveryArcStart ?: currentRearFootWorld
        val end =
            stairRearRecoveryArcEnd
                ?: Vec3(currentRearFootWorld.x, pathSample.y, currentRearFootWorld.z)
        val lift = resolveStairRearLegRecoveryArcLiftHeight(start, end)
        val t = progressNorm.toDouble()
        // Vertical interpolation plus a sine bump that is zero at both ends and peaks at t=0.5, so
        // the foot lifts clear mid-swing and lands exactly on end. With start.y=64, end.y=63.5,
        // lift=0.505 the peak at t=0.5 is 63.75+0.505=64.255.
        val arcY = start.y + (end.y - start.y) * t + kotlin.math.sin(Math.PI * t) * lift
        return Vec3(
            start.x + (end.x - start.x) * t,
            arcY,
            start.z + (end.z - start.z) * t,
        )
    }

    private fun resolveStairRearLegRecoveryArcLiftHeight(start: Vec3, end: Vec3): Double {
        // A non-finite span falls back to the minimum lift.
        val verticalSpan = kotlin.math.abs(end.y - start.y).takeIf { it.isFinite() } ?: 0.0
        // Lift grows with the step height but stays within 0.12..0.45. A flat span gives 0.18; a
        // 0.5 block drop gives 0.18+0.325=0.505, clamped to 0.45; a span above about 0.415 always
        // hits the cap.
        return (0.18 + (verticalSpan * 0.65)).coerceIn(0.12, 0.45)
    }

    /**
     * Stair rear-leg recovery progress stays monotonic while the recovery side does not change.
     * 楼梯后脚恢复阶段：若进度回落，保持上一有效值；换边时不沿用上一侧的进度。
     */
    private fun resolveStairRearLegRecoveryProgress(
        rearRecoverySide: String?,
        meshRecoveryPhaseActive: Boolean,
        holdRecoveryForInput: Boolean,
        takeoverDescentSlopeProgress: Float? = null
    ): Float? {
        // Outside the recovery phase, or while it is held for input, null is returned and the
        // cache is left unchanged.
        if (!meshRecoveryPhaseActive) {
            return null
        }
        if (holdRecoveryForInput) {
            return null
        }

        // The source is picked in order: a finite takeover slope progress, the live generic stair
        // progress, then the cached generic and rear-leg progress, and 0 last.
        val source = takeoverDescentSlopeProgress?.takeIf { it.isFinite() }
            ?: resolveCurrentGenericStairMeshRecoveryProgress()
            ?: genericStairRecoveryLastProgress
            ?: stairRearRecoveryLastProgress
            ?: 0f
        // A non-finite source returns null without touching the cached progress or side.
        val raw = source.takeIf { it.isFinite() } ?: return null
        val safeProgress = raw.coerceIn(0f, 1f)
        val normalizedSide = normalizeSideValue(rearRecoverySide)
        val previousProgress = stairRearRecoveryLastProgress
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
            ?.takeIf {
                // The previous progress is kept when either side is unknown; it is discarded only
                // when both sides are known and differ.
                normalizedSide == null ||
                    stairRearRecoveryLastProgressSide == null ||
                    stairRearRecoveryLastProgressSide == normalizedSide
            }
        // Progress never falls below the last accepted value for the same side: a stored 0.6 and a
        // fresh 0.4 give 0.6. After a side change the previous value is dropped, so 0.4 is
        // returned.
        val progress = max(safeProgress, previousProgress ?: 0f)

        stairRearRecoveryLastProgress = progress
        // A null side leaves the stored side as it is, so a later call with a known side still
        // compares against the last known one.
        if (normalizedSide != null) {
            stairRearRecoveryLastProgressSide = normalizedSide
        }
        return progress
    }

    /**
     * Clear rear-leg recovery continuity latches.
     * 清除后脚恢复链路的状态缓存。
     */
    private fun clearStairRearRecoveryTargetLatch() {
        // Every latch is reset together, so no progress, side, target or arc values from a
        // previous recovery carry into the next one.
        stairRearRecoveryLastProgress = null
        stairRearRecoveryLastProgressSide = null
        stairRearRecoveryLastSide = null
        stairRearRecoveryLastTarget = null
        stairRearRecoveryArcStart = null
        stairRearRecoveryArcEnd = null
        stairRearRecoveryArcSide = null
    }

    /**
     * Resolve front-foot edge lock target from body-path ground endpoints.
     * 根据楼梯平台体段的地面端点，解析前脚所需的边缘锁定目标位置。
     */
    private fun resolveStairFrontEdgeFootLockTarget(bodyPathState: Map<String, Any?>?): Vec3? {
        val startGround = readVec3Value(bodyPathState?.get("start_ground"))
            ?: return null
        val endGround = readVec3Value(bodyPathState?.get("end_ground"))
            ?: return startGround.takeIf(::isFiniteVec3)

        val edgeDistance = readDoubleValue(bodyPathState?.get("edge_distance"))
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?: return startGround.takeIf(::isFiniteVec3)
        val dx = endGround.x - startGround.x
        val dz = endGround.z - startGround.z
        val planarLength = sqrt(dx * dx + dz * dz)
        // A near-vertical or degenerate segment has no usable planar direction, so the start
        // ground point is used instead.
        if (!planarLength.isFinite() || planarLength <= 1.0E-4) {
            return startGround.takeIf(::isFiniteVec3)
        }

        // The edge distance is clamped to the segment length, so the target stays between the two
        // ground points. For example, start (0,64,0), end (3,65,4) and edge distance 10 give
        // length 5 and a target of (3,65,4).
        val clampedDistance = edgeDistance.coerceIn(0.0, planarLength)
        // Y takes the higher of the two ground points, so the foot locks at the upper tread
        // height.
        val edgeTarget = Vec3(
            startGround.x + dx / planarLength * clampedDistance,
            max(startGround.y, endGround.y),
            startGround.z + dz / planarLength * clampedDistance
        )
        return edgeTarget.takeIf(::isFiniteVec3)
    }

    /**
     * Resolve top-lock target by projection foot onto effective stair-start depth.
     * 将脚部投影到有效的楼梯起始深度，以确定楼梯顶部的锁定目标。
     */
    private fun resolveStairFrontFootProjectionTopLockTarget(
        side: String?,
        effectorState: Map<String, Any?>?,
        bodyPathState: Map<String, Any?>?,
        surfaceWorldTarget: Vec3?
    ): StairFrontFootProjectionTopLockTarget? {
        val projection = resolveStairFrontFootProjectionWorld(
            side = side,
            effectorState = effectorState,
            pathVersion = readLongValue(bodyPathState?.get("path_version"))
        ) ?: return null
        val projectedWorld = projection.worldTarget

        val topTarget = resolveStairFrontFootProjectionOnStairTopWorldTarget(
            projectedWorld = projectedWorld,
            bodyStart = readVec3Value(bodyPathState?.get("start_ground")),
            bodyEnd = readVec3Value(bodyPathState?.get("end_ground")),
            edgeDistance = readDoubleValue(bodyPathState?.get("edge_distance")),
            previousTarget = surfaceWorldTarget ?: readVec3Value(bodyPathState?.get("end_ground"))
        ) ?: return null
        return StairFrontFootProjectionTopLockTarget(
            worldTarget = topTarget,
            projectionWorld = projection.worldTarget,
            projectionSource = projection.source,
            targetSource = "foot_projection_top"
        )
    }

    /**
     * Resolve descent-stage lock by projecting foot target onto active 2-depth descent path.
     * 将脚部锁定点投影到当前活动的2阶深度（2-depth）下降路径上。
     */
    private fun resolveStairFrontFootDescentProjectionLockTarget(
        side: String?,
        effectorState: Map<String, Any?>?,
        bodyPathState: Map<String, Any?>?,
        fallbackToBodySegment: Boolean
    ): StairFrontFootProjectionTopLockTarget? {
        val projection = resolveStairFrontFootProjectionWorld(
            side = side,
            effectorState = effectorState,
            pathVersion = readLongValue(bodyPathState?.get("path_version"))
        ) ?: return null

        val bodyStart = readVec3Value(bodyPathState?.get("start_ground"))
        val bodyEnd = readVec3Value(bodyPathState?.get("end_ground"))
        val pathPoints = bodyPathState?.get("path").let { rawPath ->
            readPathValue(rawPath)
        }

        val descentTarget = resolveStairFrontFootProjectionOnDescentPathWorldTarget(
            projectedWorld = projection.worldTarget,
            descentPathPoints = pathPoints,
            bodyStart = bodyStart,
            bodyEnd = bodyEnd
        )

        // The body-segment fallback applies only when the descent path yields nothing, the caller
        // allows it, and the body path is descending.
        val fallbackEndDepthTarget = if (descentTarget == null && fallbackToBodySegment) {
            resolveStairFootProjectionOnPathSegmentWorldTarget(
                projectedWorld = projection.worldTarget,
                segmentStart = bodyStart,
                segmentEnd = bodyEnd,
                previousTarget = bodyEnd
            )?.takeIf {
                isGenericStairDescendingBodyPath(bodyStart, bodyEnd)
            }
        } else {
            null
        }

        val selectedTarget = descentTarget ?: fallbackEndDepthTarget ?: return null
        return StairFrontFootProjectionTopLockTarget(
            worldTarget = selectedTarget,
            projectionWorld = projection.worldTarget,
            projectionSource = projection.source,
            targetSource = if (descentTarget != null) {
                "descent_path_2_depth"
            } else {
                "descent_end_projection"
            }
        )
    }

    /**
     * Resolve the projection world target from the pre-body-path latch, the foot snapshot and the effector ground points.
     * 根据体路径前锁定点、脚部快照和效应器地面点解析投影世界目标点。
     */
    private fun resolveStairFrontFootProjectionWorld(
        side: String?,
        effectorState: Map<String, Any?>?,
        pathVersion: Long? = null
    ): StairFrontFootProjectionWorldTarget? {
        val footSnapshot = resolveStairFrontFootSnapshot(side)
        val preBodyPathProjection = resolveStairPreBodyPathProjectionLatch(side, pathVersion)
        // The candidate inputs are passed in a fixed order: the pre-body-path latch, the foot
        // bone, the foot hit point, then the effector ground points.
        return resolveStairFrontFootProjectionWorldCandidate(
            projectionWorld = preBodyPathProjection?.worldTarget,
            footWorld = footSnapshot?.originalBoneWorld,
            footFallback = footSnapshot?.worldHitPoint,
            supportAnchor = readVec3Value(effectorState?.get("support_ground_anchor")),
            launchStart = readVec3Value(effectorState?.get("launch_start_ground")),
            supportGround = readVec3Value(effectorState?.get("support_ground")),
            startGround = readVec3Value(effectorState?.get("start_ground"))
        )
    }

    /**
     * Resolve front-foot snapshot by side (null if the side cannot be normalized).
     * 根据左右侧解析前脚的快照数据。
     */
    private fun resolveStairFrontFootSnapshot(side: String?): IkFootHitInfo? {
        // A side that cannot be normalized yields no snapshot. Only "left" selects the left foot;
        // any other normalized side selects the right.
        val normalizedSide = normalizeSideValue(side) ?: return null
        val snapshot = animController.ikEnvironmentSnapshot ?: return null
        return snapshot.resolveFoot("default", normalizedSide == "left")
    }

    /**
     * Log trace for front-foot lock target resolution with attribution details.
     * 记录前脚锁定目标解析的跟踪日志，包含详细的计算归因。
     */
    private fun logStairFrontFootLockTargetTrace(
        side: String?,
        bodyPathState: Map<String, Any?>?,
        effectorState: Map<String, Any?>?,
        surfaceWorldTarget: Vec3?,
        projectedTopTarget: StairFrontFootProjectionTopLockTarget?,
        selectedTarget: StairFrontFootRecoveryLockTarget,
        previousCachedTarget: Vec3?
    ) {
        // Building this trace reads the snapshot and many map entries, so it returns early unless
        // both the diagnostics flag and info logging are on.
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) {
            return
        }

        val player = animatable.animatable as? Entity
        val playerPos = player?.position()
        val selectedWorld = selectedTarget.worldTarget
        val footSnapshot = resolveStairFrontFootSnapshot(side)
        val targetDelta = playerPos?.let { selectedWorld.subtract(it) }
        val targetForwardDot = resolveStairFrontFootLockForwardDot(
            bodyPathState = bodyPathState,
            entityPos = playerPos,
            targetWorld = selectedWorld
        )

        logger.info(
            "[FootLockTargetTrace] side={} tick={} frame={} selectedSource={} projectionSource={} previousCached={} selected={} surface={} projection={} projectedTop={} targetDelta={} targetForwardDot={} entityPos={} bodyStart={} bodyEnd={} bodyProgress={} visualFoot={} snapshotOriginal={} snapshotHit={} snapshotTarget={} effSupportAnchor={} effLaunchStart={} effSupport={} effStart={} effTarget={} effPhase={} effVisualSource={} effProgress={}",
            side ?: "null",
            player?.level()?.gameTime ?: animController.getIkSamplingDebugLastGameTime() ?: Long.MIN_VALUE,
            animController.getIkSamplingDebugFrameIndex(),
            selectedTarget.source,
            projectedTopTarget?.projectionSource ?: "null",
            previousCachedTarget,
            selectedWorld,
            surfaceWorldTarget,
            projectedTopTarget?.projectionWorld,
            projectedTopTarget?.worldTarget,
            targetDelta,
            formatDebugScalar(targetForwardDot),
            playerPos,
            readVec3Value(bodyPathState?.get("start_ground")),
            readVec3Value(bodyPathState?.get("end_ground")),
            bodyPathState?.get("progress"),
            bodyPathState?.get("visual_foot"),
            footSnapshot?.originalBoneWorld,
            footSnapshot?.worldHitPoint,
            footSnapshot?.targetWorldPosition,
            readVec3Value(effectorState?.get("support_ground_anchor")),
            readVec3Value(effectorState?.get("launch_start_ground")),
            readVec3Value(effectorState?.get("support_ground")),
            readVec3Value(effectorState?.get("start_ground")),
            readVec3Value(effectorState?.get("target_ground")),
            effectorState?.get("phase"),
            effectorState?.get("visual_source"),
            effectorState?.get("visual_progress")
        )
    }

    /**
     * Calculate forward dot product to verify if target is positioned ahead of the entity along the body path.
     * 计算前向点乘值，验证前脚对应的世界坐标点是否位于角色沿体路径的前方。
     */
    private fun resolveStairFrontFootLockForwardDot(
        bodyPathState: Map<String, Any?>?,
        entityPos: Vec3?,
        targetWorld: Vec3?
    ): Double? {
        if (entityPos == null || targetWorld == null) {
            return null
        }
        val bodyStart = readVec3Value(bodyPathState?.get("start_ground")) ?: return null
        val bodyEnd = readVec3Value(bodyPathState?.get("end_ground")) ?: return null
        val dx = bodyEnd.x - bodyStart.x
        val dz = bodyEnd.z - bodyStart.z
        val length = sqrt(dx * dx + dz * dz)
        // A zero-length body segment has no forward direction, so no dot product is computed.
        if (!length.isFinite() || length <= 1.0E-4) {
            return null
        }
        // This is the signed planar distance of the target ahead of the entity along the body
        // direction. Body direction (1,0), entity at x=2 and target at x=5 give 3.0. A negative
        // value means the target is behind the entity.
        return ((targetWorld.x - entityPos.x) * dx + (targetWorld.z - entityPos.z) * dz) / length
    }

    /**
     * Check if vector values are mathematically finite (not NaN or Infinite).
     * 检查向量的数值空间是否合法（非 NaN 或无穷大）。
     */
    private fun isFiniteVec3(value: Vec3): Boolean {
        return value.x.isFinite() && value.y.isFinite() && value.z.isFinite()
    }

    /**
     * Check if mesh-recovery front-foot lock is active or blocked.
     * 检查网格恢复过程中前脚锁定是否处于活动或被暂停状态。
     */
    private fun isMeshRecoveryFrontFootLockActive(): Boolean {
        // A pause for input, a wait for a repress, or a restore pause each count as the lock being
        // active.
        if (meshCompRecoveryPausedForInput) {
            return true
        }
        if (readBooleanValue(getGraphParameter("spark.mesh_recovery.wait_repress"))) {
            return true
        }
        if (readBooleanValue(getGraphParameter("spark.mesh_recovery.restore_pause"))) {
            return true
        }
        return false
    }

    private fun resolveMeshRecoveryPauseForFreshForwardPress(
        genericStairActive: Boolean,
        meshRecoveryVisible: Boolean,
        forwardHeld: Boolean,
        moveOverrideIntent: Boolean,
        recoveryProgress: Float?
    ): Boolean {
        // Not in a visible recovery, or under stair takeover: clear per-press state and never
        // pause. Hold timing keeps running during the stair so a press in progress is not lost.
        if (genericStairActive || !meshRecoveryVisible) {
            if (genericStairActive) {
                updateMeshRecoveryForwardHoldGameTicks(forwardHeld)
            } else {
                meshCompRecoveryForwardHoldStartGameTime = Long.MIN_VALUE
            }
            // Worked out before the resets below, since it reads the current pending-commit flag,
            // which is then overwritten with this result.
            val retainHoldResumePendingCommit = shouldRetainGenericStairHoldResumePendingCommit(
                pendingCommit = meshCompRecoveryHoldResumePendingCommit,
                genericStairActive = meshRecoveryVisible,
                recoveryProgress = recoveryProgress,
                pauseBlendWeight = 1f
            )
            clearMeshRecoveryHoldGravityFallback()
            // The hold offset survives while the stair is active, recovery is visible, or a stair
            // hold is latched; it is cleared only when all three are off.
            if (!genericStairActive && !meshRecoveryVisible && !isGenericStairHoldLatched()) {
                meshCompRecoveryHoldOffsetY = null
            }
            meshCompRecoveryAwaitingFreshPress = false
            meshCompRecoveryReleaseObserved = false
            meshCompRecoveryResumeGranted = false
            meshCompRecoveryFreezeAfterHoldResume = false
            meshCompRecoveryHoldResumePendingCommit = retainHoldResumePendingCommit
            meshCompRecoveryResumeTrigger = null
            meshCompRecoveryForwardHeldLastTick = forwardHeld
            return false
        }
        // A move override always resumes at once and drops any hold wait, gravity fallback or
        // pending commit.
        if (moveOverrideIntent) {
            meshCompRecoveryForwardHoldStartGameTime = Long.MIN_VALUE
            meshCompRecoveryAwaitingFreshPress = false
            meshCompRecoveryReleaseObserved = false
            clearMeshRecoveryHoldGravityFallback()
            meshCompRecoveryResumeGranted = true
            meshCompRecoveryFreezeAfterHoldResume = false
            meshCompRecoveryHoldResumePendingCommit = false
            meshCompRecoveryResumeTrigger = "move_override"
            meshCompRecoveryForwardHeldLastTick = forwardHeld
            return false
        }
        // Forward released: arm the fresh-press wait so the next press counts as a new one, and
        // pause unless recovery can finish on release.
        if (!forwardHeld) {
            meshCompRecoveryForwardHoldStartGameTime = Long.MIN_VALUE
            meshCompRecoveryAwaitingFreshPress = true
            meshCompRecoveryReleaseObserved = true
            meshCompRecoveryForwardHeldLastTick = false
            // While gravity fallback is running, keep pausing and clear it only once it has
            // settled, so it is not cut off partway.
            if (meshCompRecoveryHoldGravityFallbackActive) {
                if (isGenericStairHoldGravityFallbackSettled(recoveryProgress)) {
                    clearMeshRecoveryHoldGravityFallback()
                }
                meshCompRecoveryResumeGranted = false
                meshCompRecoveryFreezeAfterHoldResume = false
                meshCompRecoveryHoldResumePendingCommit = false
                meshCompRecoveryResumeTrigger = null
                return true
            }
            if (shouldCompleteGenericStairMeshRecoveryOnRelease(
                    forwardHeld = forwardHeld,
                    recoveryProgress = recoveryProgress
                )
            ) {
                clearMeshRecoveryHoldGravityFallback()
                meshCompRecoveryResumeGranted = true
                meshCompRecoveryFreezeAfterHoldResume = false
                meshCompRecoveryHoldResumePendingCommit = false
                meshCompRecoveryResumeTrigger = "release_after_recovery_complete"
                return false
            }
            if (shouldStartGenericStairHoldGravityFallback(
                    forwardHeld = forwardHeld,
                    genericStairActive = meshRecoveryVisible,
                    recoveryProgress = recoveryProgress,
                    recoveryPauseWeight = 1f
                )
            ) {
                startMeshRecoveryHoldGravityFallback()
            } else {
                clearMeshRecoveryHoldGravityFallback()
            }
            meshCompRecoveryResumeGranted = false
            meshCompRecoveryFreezeAfterHoldResume = false
            meshCompRecoveryHoldResumePendingCommit = false
            meshCompRecoveryResumeTrigger = null
            return true
        }
        // Once resume has been granted, keeping forward held keeps playing; only hold timing and
        // the trigger are updated.
        if (meshCompRecoveryResumeGranted && forwardHeld) {
            updateMeshRecoveryForwardHoldGameTicks(true)
            meshCompRecoveryForwardHeldLastTick = true
            meshCompRecoveryResumeTrigger = "forward_held"
            meshCompRecoveryFreezeAfterHoldResume = false
            meshCompRecoveryHoldResumePendingCommit = false
            return false
        }
        // Read before the update below, which depends on it and sets it again to true.
        val previousForwardHeld = meshCompRecoveryForwardHeldLastTick
        val forwardHeldGameTicks = updateMeshRecoveryForwardHoldGameTicks(true)
        val resumeFromHoldWait =
            meshCompRecoveryPausedForInput ||
                readBooleanValue(getGraphParameter(MESH_RECOVERY_RESTORE_PAUSE_PARAM)) ||
                genericStairTakeoverReleaseTarget == GenericStairTakeoverReleaseTarget.HOLD ||
                meshCompRecoveryReleaseObserved ||
                meshCompRecoveryAwaitingFreshPress
        // The trigger is resolved only from whether a release was seen since the last press, not
        // from the wider resumeFromHoldWait; that wider flag only decides whether to freeze after
        // the resume.
        val resumeTrigger = resolveMeshRecoveryResumeTrigger(
            resumeFromHoldWait = meshCompRecoveryReleaseObserved,
            forwardHeld = true,
            previousForwardHeld = previousForwardHeld,
            forwardHeldGameTicks = forwardHeldGameTicks,
            maxGallopForwardHoldGameTimeTicks = MESH_RECOVERY_HOLD_RESUME_MAX_FORWARD_TICKS
        )
        meshCompRecoveryForwardHeldLastTick = true
        meshCompRecoveryResumeTrigger = resumeTrigger
        // No trigger yet means the press does not qualify (for example held longer than the tick
        // limit), so stay paused.
        return if (resumeTrigger != null) {
            clearMeshRecoveryHoldGravityFallback()
            // Reset so the hold-resume path is worked out again for this resume.
            meshCompRecoveryHoldResumePathVersion = Long.MIN_VALUE
            meshCompRecoveryAwaitingFreshPress = false
            meshCompRecoveryReleaseObserved = false
            meshCompRecoveryResumeGranted = true
            // Freeze only when resuming out of a hold wait (paused, restore-pause param, HOLD
            // takeover target, or a pending release or fresh press), so a plain held-forward
            // resume keeps playing.
            meshCompRecoveryFreezeAfterHoldResume = resumeFromHoldWait
            val markHoldResumePendingCommit = shouldMarkGenericStairHoldResumePendingCommit(
                freshForwardPressGranted = true,
                resumeTrigger = resumeTrigger,
                freezeAfterHoldResume = resumeFromHoldWait,
                genericStairActive = meshRecoveryVisible,
                recoveryProgress = recoveryProgress,
                pauseBlendWeight = 1f
            )
            // A pending commit is set when this resume calls for one, or carried over if an
            // earlier one should still hold; the older value is never dropped without that check.
            meshCompRecoveryHoldResumePendingCommit =
                markHoldResumePendingCommit ||
                shouldRetainGenericStairHoldResumePendingCommit(
                    pendingCommit = meshCompRecoveryHoldResumePendingCommit,
                    genericStairActive = meshRecoveryVisible,
                    recoveryProgress = recoveryProgress,
                    pauseBlendWeight = 1f
                )
            false
        } else {
            true
        }
    }

    /**
     * Returns how many game ticks forward has been held, starting the count at 0 on a new press.
     * For example, a press that started at tick 100 and is read at tick 102 gives 2. A missing
     * game time (Long.MIN_VALUE) or no press resets the start and gives 0.
     */
    private fun updateMeshRecoveryForwardHoldGameTicks(forwardHeld: Boolean): Long {
        val now = currentPredictIkGameTime()
        if (!forwardHeld || now == Long.MIN_VALUE) {
            meshCompRecoveryForwardHoldStartGameTime = Long.MIN_VALUE
            return 0L
        }
        val previousStart = meshCompRecoveryForwardHoldStartGameTime
        // Counting goes on only if forward was held last tick and time has not gone back;
        // otherwise the start is set to now.
        return if (meshCompRecoveryForwardHeldLastTick && previousStart != Long.MIN_VALUE && now >= previousStart) {
            (now - previousStart).coerceAtLeast(0L)
        } else {
            meshCompRecoveryForwardHoldStartGameTime = now
            0L
        }
    }

    /**
     * Same count without changing any state, for reads that must not restart the hold.
     */
    private fun currentMeshRecoveryForwardHoldGameTicks(forwardHeld: Boolean): Long {
        val start = meshCompRecoveryForwardHoldStartGameTime
        val now = currentPredictIkGameTime()
        return if (forwardHeld && start != Long.MIN_VALUE && now != Long.MIN_VALUE && now >= start) {
            (now - start).coerceAtLeast(0L)
        } else {
            0L
        }
    }

    // ---- Stair takeover, mesh recovery and foot lock rules used by the members above ----

    /**
     * A stair takeover has completed once its progress reached the end and every remainder (planar,
     * time, vertical, task and collector) is used up. Other effectors never end here.
     */
    private fun shouldEndCompletedGenericStairTakeover(
        effectorId: String,
        progress: Float,
        planarProgress: Float,
        genericStairPlanarRemaining: Double,
        genericStairTimeRemainingSec: Double,
        genericStairVerticalRemaining: Double,
        taskRemaining: Double,
        collectorRemaining: Double,
    ): Boolean {
        if (!effectorId.equals("stair", ignoreCase = true)) return false
        val progressDone = progress >= 0.999f || planarProgress >= 0.999f
        if (!progressDone) return false
        val epsilon = 1.0e-3
        // A non-finite remainder cannot be told to be used up, so it keeps the takeover alive.
        return listOf(
            genericStairPlanarRemaining,
            genericStairTimeRemainingSec,
            genericStairVerticalRemaining,
            taskRemaining,
            collectorRemaining,
        ).all { it.isFinite() && it <= epsilon }
    }

    /** A live takeover's own policy decides; without one any stair window or handoff suppresses step-up. */
    private fun resolvePredictIkVanillaStepUpSuppressionPolicy(
        activeTakeoverPolicy: Boolean?,
        hasLeftGenericStairWindow: Boolean,
        hasRightGenericStairWindow: Boolean,
        hasPostTakeoverHandoffWindow: Boolean,
    ): Boolean = activeTakeoverPolicy
        ?: (hasLeftGenericStairWindow || hasRightGenericStairWindow || hasPostTakeoverHandoffWindow)

    /** Only a source that asks for its own root-motion sweep gets it; no source means no custom sweep. */
    private fun shouldUsePredictIkTakeoverCustomSweep(usesCustomRootMotionSweep: Boolean?): Boolean =
        usesCustomRootMotionSweep == true

    /**
     * Locomotion pauses while the mesh recovery waits (a repress wait, a latched hold, or the tick
     * after a takeover ended with recovery still shown), unless a takeover runs, a hold resume is
     * pending or the forward push is smoothing.
     */
    private fun shouldPauseLocomotionForMeshRecoveryWait(
        repressWaitParam: Boolean,
        genericStairHoldLatched: Boolean,
        takeoverWasActiveLastTick: Boolean,
        hasLiveGenericStairTakeoverSource: Boolean,
        physicalSupportReconnectedDuringMeshRecovery: Boolean,
        genericStairHoldResumePending: Boolean,
        meshRecoveryForwardPushSmoothingActive: Boolean,
    ): Boolean {
        if (hasLiveGenericStairTakeoverSource) return false
        if (genericStairHoldResumePending || meshRecoveryForwardPushSmoothingActive) return false
        return repressWaitParam ||
            genericStairHoldLatched ||
            (takeoverWasActiveLastTick && physicalSupportReconnectedDuringMeshRecovery)
    }

    /** A requested restore pause holds unless the gravity fallback runs or a takeover is live. */
    private fun shouldPauseMeshCompensationRestoreForInputWait(
        restorePauseRequested: Boolean,
        holdGravityFallbackActive: Boolean,
        hasLiveGenericStairTakeoverSource: Boolean,
    ): Boolean = restorePauseRequested && !holdGravityFallbackActive && !hasLiveGenericStairTakeoverSource

    /**
     * Rises of the mesh offset are limited to [maxRiseSpeed] per second while the front foot is
     * locked, so the locked foot is not pulled up; drops and unlocked restores pass unchanged. A
     * sync restore that must finish in a number of ticks may rise fast enough to finish in time.
     */
    private fun resolveFootLockAwareMeshRecoveryRestoreOffset(
        currentOffsetY: Double,
        requestedNextOffsetY: Double,
        deltaTimeSec: Double,
        frontLockActive: Boolean,
        maxRiseSpeed: Double,
        syncRestoreTicksRemaining: Int? = null,
    ): FootLockAwareMeshRecoveryRestoreOffset {
        val dt = deltaTimeSec.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
        var maxRiseDelta = (maxRiseSpeed.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0) * dt
        val ticks = syncRestoreTicksRemaining?.takeIf { it > 0 }
        if (ticks != null && currentOffsetY.isFinite()) {
            maxRiseDelta = max(maxRiseDelta, abs(currentOffsetY) / ticks)
        }
        val rise = requestedNextOffsetY - currentOffsetY
        val clamped = frontLockActive &&
            currentOffsetY.isFinite() &&
            rise.isFinite() &&
            rise > maxRiseDelta
        val offsetY = if (clamped) currentOffsetY + maxRiseDelta else requestedNextOffsetY
        return FootLockAwareMeshRecoveryRestoreOffset(
            frontLockActive = frontLockActive,
            clamped = clamped,
            currentOffsetY = currentOffsetY,
            proposedOffsetY = requestedNextOffsetY,
            offsetY = offsetY,
            maxRiseDelta = maxRiseDelta,
        )
    }

    /**
     * While a takeover runs the front foot is locked only in its ascent part; afterwards it stays
     * locked while the recovery is shown or paused.
     */
    private fun resolveStairFrontFootRecoveryLockActive(
        takeoverActive: Boolean,
        takeoverAscentActive: Boolean,
        recoveryPauseActive: Boolean,
        meshRecoveryVisible: Boolean,
    ): Boolean = if (takeoverActive) {
        takeoverAscentActive
    } else {
        recoveryPauseActive || meshRecoveryVisible
    }

    /** The stair hold pose replaces ground locomotion while the hold is latched or the recovery pose shows. */
    private fun shouldRouteGenericStairPoseForGroundLocomotion(
        holdLatched: Boolean,
        meshRecoveryPoseActive: Boolean,
        recoveryLogicallyVisible: Boolean,
    ): Boolean = holdLatched || (meshRecoveryPoseActive && recoveryLogicallyVisible)

    /** Players count only their forward key; other entities also count a programmatic move intent above [threshold]. */
    private fun resolveGenericStairTakeoverForwardHeld(
        isPlayer: Boolean,
        inputForwardHeld: Boolean,
        programmaticMoveIntentStrength: Float,
        threshold: Float,
    ): Boolean {
        if (isPlayer) return inputForwardHeld
        return inputForwardHeld ||
            (programmaticMoveIntentStrength.isFinite() && programmaticMoveIntentStrength > threshold)
    }

    /**
     * Vertical motion freezes while the recovery waits (explicit pause, pending hold resume or a
     * completed ascent handoff), but never under a live takeover or the gravity fallback.
     */
    private fun shouldFreezeVerticalMotionForMeshRecoveryWait(
        explicitPausePresent: Boolean,
        holdGravityFallbackActive: Boolean,
        holdResumePending: Boolean,
        baseMeshRecoveryActive: Boolean,
        hasActiveTakeoverSource: Boolean,
    ): Boolean {
        if (hasActiveTakeoverSource || holdGravityFallbackActive) return false
        return explicitPausePresent || holdResumePending || baseMeshRecoveryActive
    }

    /**
     * The floor height under a frozen recovery: the completed ascent's target height first, then,
     * while a stair hold offset is kept, the path's end ground and then its start ground.
     */
    private fun resolveGenericStairMeshRecoveryHoldSupportY(
        ascentHoldOffsetY: Double?,
        endGround: Vec3?,
        startGround: Vec3?,
        stairHoldOffset: Double?,
    ): Double? {
        ascentHoldOffsetY?.takeIf { it.isFinite() }?.let { return it }
        if (stairHoldOffset == null) return null
        return endGround?.y?.takeIf { it.isFinite() }
            ?: startGround?.y?.takeIf { it.isFinite() }
    }

    /**
     * The reason the horizontal motion is frozen during mesh recovery, or "none". A live takeover
     * moves the body itself, so nothing is frozen then.
     */
    private fun meshRecoveryHorizontalFreezeReason(
        explicitMeshRecoveryInputPause: Boolean,
        freezeAfterHoldResume: Boolean,
        stairResidualPlanarLockActive: Boolean,
        meshRecoveryVisible: Boolean,
        hasLiveGenericStairTakeoverSource: Boolean,
        resumeGranted: Boolean,
        holdResumePendingCommit: Boolean,
    ): String = when {
        hasLiveGenericStairTakeoverSource -> "none"
        explicitMeshRecoveryInputPause -> "mesh_recovery_input_pause"
        stairResidualPlanarLockActive -> "stair_residual_planar_lock"
        meshRecoveryVisible && holdResumePendingCommit -> "hold_resume_pending_commit"
        meshRecoveryVisible && freezeAfterHoldResume && resumeGranted -> "freeze_after_hold_resume"
        else -> "none"
    }

    /** Frozen whenever a freeze reason applies, unless sideways input asks to move. */
    private fun shouldFreezeHorizontalMotionForMeshRecoveryWait(
        explicitMeshRecoveryInputPause: Boolean,
        freezeAfterHoldResume: Boolean,
        stairResidualPlanarLockActive: Boolean,
        meshRecoveryVisible: Boolean,
        hasLiveGenericStairTakeoverSource: Boolean,
        resumeGranted: Boolean,
        holdResumePendingCommit: Boolean,
        horizontalInputActive: Boolean,
    ): Boolean {
        val reason = meshRecoveryHorizontalFreezeReason(
            explicitMeshRecoveryInputPause = explicitMeshRecoveryInputPause,
            freezeAfterHoldResume = freezeAfterHoldResume,
            stairResidualPlanarLockActive = stairResidualPlanarLockActive,
            meshRecoveryVisible = meshRecoveryVisible,
            hasLiveGenericStairTakeoverSource = hasLiveGenericStairTakeoverSource,
            resumeGranted = resumeGranted,
            holdResumePendingCommit = holdResumePendingCommit,
        )
        return reason != "none" && !horizontalInputActive
    }

    /**
     * A released ascent counts as completed when it ended normally, rose by a real step (more than
     * 0.08) to a known height, and got past the lift (half the planar path, or the whole path).
     */
    private fun shouldTreatGenericStairReleaseAsCompletedAscent(
        releaseReason: String,
        releaseTargetName: String,
        recoveryProgress: Float,
        releasePlanarProgress: Float,
        releaseHeightDelta: Double,
        releaseTargetY: Double?,
    ): Boolean {
        if (releaseReason != "finished_or_marked") return false
        if (releaseTargetY == null || !releaseTargetY.isFinite()) return false
        if (!releaseHeightDelta.isFinite() || releaseHeightDelta <= 0.0799) return false
        // Short of the end, only a release that settled to stand or hold past the lift counts.
        val liftPassed = releaseTargetName != GenericStairTakeoverReleaseTarget.NONE.name &&
            releasePlanarProgress >= 0.4999f
        return recoveryProgress >= 0.999f || liftPassed
    }

    /** The hold-resume takeover stays frozen until the mesh recovery progress reaches [effectiveProgressLimit]. */
    private fun shouldFreezeGenericStairHoldResumeTakeoverBeforeMeshRecoveryCommit(
        progress: Float?,
        effectiveProgressLimit: Float,
    ): Boolean {
        val value = progress?.takeIf { it.isFinite() } ?: return false
        return value < effectiveProgressLimit - 1.0e-4f
    }

    /** A granted fresh press that resumes from a hold marks a pending commit while the recovery has not reached its limit. */
    private fun shouldMarkGenericStairHoldResumePendingCommit(
        freshForwardPressGranted: Boolean,
        resumeTrigger: String?,
        freezeAfterHoldResume: Boolean,
        genericStairActive: Boolean,
        recoveryProgress: Float?,
        pauseBlendWeight: Float,
    ): Boolean = freshForwardPressGranted &&
        resumeTrigger != null &&
        freezeAfterHoldResume &&
        genericStairActive &&
        shouldFreezeGenericStairHoldResumeTakeoverBeforeMeshRecoveryCommit(recoveryProgress, pauseBlendWeight)

    /** An earlier pending commit carries on while the recovery shows and has not reached its limit. */
    private fun shouldRetainGenericStairHoldResumePendingCommit(
        pendingCommit: Boolean,
        genericStairActive: Boolean,
        recoveryProgress: Float?,
        pauseBlendWeight: Float,
    ): Boolean = pendingCommit &&
        genericStairActive &&
        shouldFreezeGenericStairHoldResumeTakeoverBeforeMeshRecoveryCommit(recoveryProgress, pauseBlendWeight)

    /** The residual planar lock lasts while its ticks (or an input pause) last, and ends on a live takeover or a granted resume. */
    private fun shouldRetainStairResidualPlanarLock(
        active: Boolean,
        hasLiveGenericStairTakeoverSource: Boolean,
        ticksRemaining: Int,
        explicitMeshRecoveryInputPause: Boolean,
        resumeGranted: Boolean,
    ): Boolean {
        if (!active || hasLiveGenericStairTakeoverSource || resumeGranted) return false
        return ticksRemaining > 0 || explicitMeshRecoveryInputPause
    }

    /**
     * The immediate probe opens a step-up window when it found a step of at least [minStepHeight]
     * within [approachWindow] ahead, the entity stands on the ground, wants to move and does not jump.
     */
    private fun resolveImmediateVanillaStepUpProbeWindow(
        positiveProbe: Boolean,
        wantsMove: Float,
        onGround: Boolean,
        jumpInputHeld: Boolean,
        horizontalDistance: Double,
        stepHeight: Double,
        minWantsMove: Float,
        minStepHeight: Double,
        approachWindow: Double,
    ): Boolean {
        if (!positiveProbe || !onGround || jumpInputHeld) return false
        if (!wantsMove.isFinite() || wantsMove < minWantsMove) return false
        if (!horizontalDistance.isFinite() || horizontalDistance < 0.0 || horizontalDistance > approachWindow) return false
        return stepHeight.isFinite() && stepHeight >= minStepHeight
    }

    /** The graph's derived mask applies outside a takeover; a running takeover keeps the mask it started with. */
    private fun resolvePredictIkTakeoverAxisMaskPolicy(
        currentAxisMask: RootMotionAxisMask,
        derivedAxisMask: RootMotionAxisMask,
        predictIkTakeoverActive: Boolean,
    ): RootMotionAxisMask = if (predictIkTakeoverActive) currentAxisMask else derivedAxisMask

    /**
     * Releasing forward on the path that was resumed from a hold, before the recovery reached
     * [progressLimit], drops the mesh by gravity instead of finishing the takeover.
     */
    private fun shouldForceGenericStairHoldGravityFallbackOnRelease(
        sourcePathVersion: Long,
        holdResumePathVersion: Long,
        forwardHeld: Boolean,
        recoveryProgress: Float?,
        progressLimit: Float,
    ): Boolean {
        if (forwardHeld) return false
        if (sourcePathVersion == Long.MIN_VALUE || sourcePathVersion != holdResumePathVersion) return false
        val progress = recoveryProgress?.takeIf { it.isFinite() } ?: return true
        return progress < progressLimit - 1.0e-4f
    }

    /** The body-path recovery state is published while any state that shows the recovery holds. */
    private fun shouldPublishGenericStairBodyPathRecoveryState(
        recoveryVisible: Boolean,
        genericStairHoldLatched: Boolean,
        meshRecoveryForwardPushSmoothingActive: Boolean,
        meshRecoveryActivationPrelock: Boolean,
        hasCompletedAscentHandoff: Boolean,
    ): Boolean = shouldTreatGenericStairMeshRecoveryVisible(
        physicalVisible = recoveryVisible,
        holdLatched = genericStairHoldLatched,
        completedAscentHandoffActive = hasCompletedAscentHandoff,
        forwardPushSmoothingActive = meshRecoveryForwardPushSmoothingActive,
        prelockPending = meshRecoveryActivationPrelock,
    )

    /** A latched hold reports the frozen progress when the takeover no longer publishes one; values are clamped to 0..1. */
    private fun resolveGenericStairBodyPathProgress(
        takeoverProgress: Float?,
        genericStairHoldLatched: Boolean,
        activatedAtFrozenProgress: Float,
    ): Float? {
        val live = takeoverProgress?.takeIf { it.isFinite() }
        val progress = if (genericStairHoldLatched) live ?: activatedAtFrozenProgress else live
        return progress?.coerceIn(0f, 1f)
    }

    private fun resolveGenericStairBodyPathActive(
        graphActive: Boolean,
        genericStairHoldLatched: Boolean,
        recoveryStateActive: Boolean,
    ): Boolean = graphActive || genericStairHoldLatched || recoveryStateActive

    /** The effectors' own foot paths give way while the stair body path (or a pending descent) drives the feet. */
    private fun shouldSuppressGenericStairEffectorFootPaths(
        bodyPathActive: Boolean,
        bodyTakeoverActive: Boolean,
        bodyHoldActive: Boolean,
        bodyRecoveryStateActive: Boolean,
        descentPending: Boolean,
        hasBodyPathPath: Boolean,
    ): Boolean = descentPending ||
        bodyTakeoverActive ||
        bodyHoldActive ||
        bodyRecoveryStateActive ||
        (bodyPathActive && hasBodyPathPath)

    /**
     * The body path drives the visual of its front foot while it has a path and is active or taking
     * over; a descending path drives it only during the takeover.
     */
    private fun shouldUseBodyPathVisualTarget(
        bodyVisualFoot: String?,
        effectorId: String,
        hasBodyPathPath: Boolean,
        bodyPathActive: Boolean,
        bodyTakeoverActive: Boolean,
        bodyProgress: Float?,
        bodyPathDescending: Boolean,
        suppressStairEffectorFootPaths: Boolean,
    ): Boolean {
        if (bodyVisualFoot == null || !bodyVisualFoot.equals(effectorId, ignoreCase = true)) return false
        if (!hasBodyPathPath) return false
        if (bodyTakeoverActive) return true
        if (bodyPathDescending) return false
        val unfinished = (bodyProgress ?: 0f) < 0.999f
        return (bodyPathActive || suppressStairEffectorFootPaths) && unfinished
    }

    /**
     * The visual anchor of the front foot: its pre-body-path projection placed on the stair top;
     * without a projection the older visual target is used.
     */
    private fun resolveStairBodyPathVisualPlanarAnchor(
        preBodyPathTarget: Vec3?,
        bodyStartGround: Vec3?,
        bodyEndGround: Vec3?,
        edgeDistance: Double?,
        legacyVisualTarget: Vec3?,
    ): Vec3? {
        val projected = preBodyPathTarget?.takeIf(::isFiniteVec3)
            ?: return legacyVisualTarget?.takeIf(::isFiniteVec3)
        return resolveStairFrontFootProjectionOnStairTopWorldTarget(
            projectedWorld = projected,
            bodyStart = bodyStartGround,
            bodyEnd = bodyEndGround,
            edgeDistance = edgeDistance,
            previousTarget = legacyVisualTarget,
        ) ?: legacyVisualTarget?.takeIf(::isFiniteVec3)
    }

    /** The body path with its last point moved, in x and z only, onto the planar anchor. */
    private fun resolveBodyPathVisualPathWithPlanarAnchor(
        basePoints: List<Map<String, Any>>,
        anchoredEndGround: Vec3?,
    ): List<Map<String, Any>> {
        val anchor = anchoredEndGround?.takeIf(::isFiniteVec3) ?: return basePoints
        if (basePoints.isEmpty()) return basePoints
        val last = basePoints.last()
        val key = listOf("point_world", "pointWorld", "point").firstOrNull { last.containsKey(it) }
            ?: return basePoints
        val lastPoint = readStairPathPointWorld(last) ?: return basePoints
        val anchoredLast = LinkedHashMap<String, Any>(last)
        anchoredLast[key] = Vec3(anchor.x, lastPoint.y, anchor.z)
        return basePoints.dropLast(1) + anchoredLast
    }

    /** A right front foot holds at 1/3 of the walk cycle; the recovery carries the sample on to the next bound. */
    private fun resolveGenericStairMeshRecoveryWalkSampleTime(
        holdTime: Float,
        recoveryProgress: Float?,
        lowerBound: Float,
        upperBound: Float,
    ): Float {
        val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
        val target = if (holdTime < lowerBound) lowerBound else upperBound
        return holdTime + (target - holdTime) * progress
    }

    /** The first finite candidate, in the given order, tagged with the name of its source. */
    private fun resolveStairFrontFootProjectionWorldCandidate(
        projectionWorld: Vec3?,
        footWorld: Vec3?,
        footFallback: Vec3?,
        supportAnchor: Vec3?,
        launchStart: Vec3?,
        supportGround: Vec3?,
        startGround: Vec3?,
    ): StairFrontFootProjectionWorldTarget? {
        val candidates = listOf(
            projectionWorld to "pre_body_path_projection",
            footWorld to "foot_bone",
            footFallback to "foot_hit",
            supportAnchor to "support_ground_anchor",
            launchStart to "launch_start_ground",
            supportGround to "support_ground",
            startGround to "start_ground",
        )
        for ((point, source) in candidates) {
            if (point != null && isFiniteVec3(point)) {
                return StairFrontFootProjectionWorldTarget(point, source)
            }
        }
        return null
    }

    /** During a takeover the front foot is locked while the body still rises toward the upper step. */
    private fun resolveStairTakeoverAscentLockActive(
        takeoverActive: Boolean,
        takeoverProgress: Float?,
        remainingVerticalDistance: Double?,
    ): Boolean {
        if (!takeoverActive || takeoverProgress == null) return false
        val remaining = remainingVerticalDistance?.takeIf { it.isFinite() } ?: return false
        return remaining > 1.0e-4
    }

    /**
     * Outside a descent the front lock is always ready; on a descending body path it becomes ready
     * once the mesh carries a vertical offset for the locked foot to hold against.
     */
    private fun shouldActivateStairDescentFrontFootLock(
        startGround: Vec3?,
        endGround: Vec3?,
        currentVerticalOffset: Double,
    ): Boolean {
        if (!isGenericStairDescendingBodyPath(startGround, endGround)) return true
        return currentVerticalOffset.isFinite() && abs(currentVerticalOffset) > 1.0e-4
    }

    /** Outside a shown recovery the lock is allowed; inside one it needs the descent readiness, now or latched. */
    private fun shouldAllowStairFrontFootRecoveryLockAfterDescentReady(
        descentReady: Boolean,
        meshRecoveryVisible: Boolean,
        latchedReady: Boolean,
    ): Boolean = !meshRecoveryVisible || descentReady || latchedReady

    /** The rear leg plays its recovery IK while the recovery shows after the takeover, unless it is held for input without a resume. */
    private fun shouldUseGenericStairRearRecoveryIk(
        active: Boolean,
        meshRecoveryVisible: Boolean,
        holdActive: Boolean,
        resumeGranted: Boolean,
    ): Boolean = !active && meshRecoveryVisible && (!holdActive || resumeGranted)

    /** The recovering rear leg: the rear lock side if known, otherwise the foot opposite the front foot. */
    private fun resolveStairRearLegRecoverySide(
        lockFoot: String?,
        currentVisualFoot: String?,
        rearLockFoot: String?,
    ): String? = normalizeSideValue(rearLockFoot)
        ?: oppositeStairForcedFootSide(lockFoot)
        ?: oppositeStairForcedFootSide(currentVisualFoot)

    /**
     * Full weight until [exitBlendStartProgress], then a linear fade to zero at the end of the
     * recovery; on the descent slope the rear leg keeps full weight.
     */
    private fun resolveStairRearRecoveryIkAlpha(
        progress: Float,
        descentSlopeActive: Boolean,
        exitBlendStartProgress: Float,
    ): Float {
        if (descentSlopeActive) return 1f
        return resolveStairRearRecoveryExitBlend(progress, exitBlendStartProgress)
    }

    /** "mesh_recovery" while the rear leg is solved toward its recovery target, otherwise "straight". */
    private fun resolveStairRearLockMode(
        takeoverActive: Boolean,
        meshRecoveryVisible: Boolean,
        rearRecoveryIkActive: Boolean,
        descentSlopeActive: Boolean,
    ): String = if (rearRecoveryIkActive) "mesh_recovery" else "straight"

    /** Which feet are force-locked: the front foot while its lock is active, the rear side while its lock is. */
    private fun resolveStairForcedFootLockSides(
        front: String?,
        rearActive: Boolean,
        frontActive: Boolean,
        rearSide: String?,
    ): StairForcedFootLockSides {
        val frontSide = normalizeStairForcedFootSide(front)?.takeIf { frontActive }
        val rear = normalizeStairForcedFootSide(rearSide)?.takeIf { rearActive }
        return StairForcedFootLockSides(
            left = frontSide == "left" || rear == "left",
            right = frontSide == "right" || rear == "right",
        )
    }

    /**
     * Full weight while the front lock holds; in the last fifth of a shown recovery it fades out,
     * so the foot is released as the mesh settles.
     */
    private fun resolveStairFrontFootRecoveryLockAlpha(
        frontRecoveryLockActive: Boolean,
        meshRecoveryVisible: Boolean,
        progress: Float?,
    ): Float {
        if (!frontRecoveryLockActive) return 0f
        if (!meshRecoveryVisible) return 1f
        val p = progress?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: return 1f
        return if (p <= 0.8f) 1f else ((1f - p) / 0.2f).coerceIn(0f, 1f)
    }

    /** The lock alpha of one side: an active front lock on that side wins over the rear lock. */
    private fun resolveStairForcedFootLockAlphaForSide(
        side: String?,
        rearSide: String?,
        rearAlpha: Float?,
        frontSide: String?,
        frontActive: Boolean,
        frontAlpha: Float,
    ): Float? {
        val normalizedSide = normalizeStairForcedFootSide(side) ?: return null
        if (frontActive && normalizeStairForcedFootSide(frontSide) == normalizedSide) {
            return frontAlpha
        }
        if (normalizeStairForcedFootSide(rearSide) == normalizedSide) {
            return rearAlpha
        }
        return null
    }

    /** On a descending body path, the first path point that lies below the start ground is where the front foot locks. */
    private fun resolveStairFrontFootDescentPathLockTarget(
        path: List<Map<String, Any>>,
        startGround: Vec3?,
        endGround: Vec3?,
    ): Vec3? {
        val points = path.mapNotNull(::readStairPathPointWorld).filter(::isFiniteVec3)
        if (points.size < 2) return null
        val topY = startGround?.y?.takeIf { it.isFinite() } ?: points.first().y
        val descending = isGenericStairDescendingBodyPath(startGround, endGround) ||
            isGenericStairDescendingTrack(points)
        if (!descending) return null
        return points.drop(1).firstOrNull { it.y < topY - 0.05 }
    }

    /** On a descending body path the end ground is the front foot's lock target. */
    private fun resolveStairFrontFootDescentEndGroundLockTarget(
        startGround: Vec3?,
        endGround: Vec3?,
    ): Vec3? {
        if (!isGenericStairDescendingBodyPath(startGround, endGround)) return null
        return endGround?.takeIf(::isFiniteVec3)
    }

    /**
     * The front foot's lock target: a planted front effector's own support ground first, then the
     * retained target, the projected target and the edge fallback.
     */
    private fun resolveStairFrontFootRecoveryLockTarget(
        effectorState: Map<String, Any?>?,
        retainedTarget: Vec3?,
        projectedTarget: Vec3?,
        projectedSource: String,
        edgeTarget: Vec3?,
        edgeProvider: String,
    ): StairFrontFootRecoveryLockTarget? {
        val effectorPlanted = effectorState?.get("supporting") as? Boolean
            ?: (effectorState?.get("phase") == "planted")
        if (effectorState != null && effectorPlanted) {
            val supportGround = readVec3Value(effectorState["support_ground"])?.takeIf(::isFiniteVec3)
            if (supportGround != null) {
                return StairFrontFootRecoveryLockTarget(supportGround, "effector_support_ground")
            }
        }
        retainedTarget?.takeIf(::isFiniteVec3)?.let {
            return StairFrontFootRecoveryLockTarget(it, "retained")
        }
        projectedTarget?.takeIf(::isFiniteVec3)?.let {
            return StairFrontFootRecoveryLockTarget(it, projectedSource)
        }
        edgeTarget?.takeIf(::isFiniteVec3)?.let {
            return StairFrontFootRecoveryLockTarget(it, edgeProvider)
        }
        return null
    }

    /** A target from the descent path replaces a cached one that did not come from the descent path. */
    private fun shouldUpgradeStairFrontFootRecoveryLockTargetToDescentPath(
        currentSource: String?,
        newSource: String?,
    ): Boolean {
        val next = newSource ?: return false
        if (!next.startsWith("descent_path")) return false
        return currentSource == null || !currentSource.startsWith("descent_path")
    }

    /** The cached target follows the live one until the lock (or a recovery pause) holds it. */
    private fun shouldRefreshStairFrontFootRecoveryLockTarget(
        frontRecoveryLockActive: Boolean,
        recoveryPauseActive: Boolean,
        cachedTarget: Vec3?,
    ): Boolean = cachedTarget == null || !(frontRecoveryLockActive || recoveryPauseActive)

    /** A new target is refused when it lies behind the cached one along the body path (start to end ground). */
    private fun shouldAcceptStairFrontFootRecoveryLockTargetRefresh(
        cachedTarget: Vec3?,
        candidateTarget: Vec3,
        startGround: Vec3?,
        endGround: Vec3?,
    ): Boolean {
        if (!isFiniteVec3(candidateTarget)) return false
        val cached = cachedTarget?.takeIf(::isFiniteVec3) ?: return true
        if (startGround == null || endGround == null) return true
        val dx = endGround.x - startGround.x
        val dz = endGround.z - startGround.z
        val length = sqrt(dx * dx + dz * dz)
        if (!length.isFinite() || length <= 1.0E-4) return true
        val cachedDepth = ((cached.x - startGround.x) * dx + (cached.z - startGround.z) * dz) / length
        val candidateDepth = ((candidateTarget.x - startGround.x) * dx + (candidateTarget.z - startGround.z) * dz) / length
        return candidateDepth >= cachedDepth - 0.02
    }

    /** The rear foot's ground point from its IK snapshot: the hit point, or the bone when nothing was hit. */
    private fun resolveStairRearFootLockBoneWorldTarget(rootFootGlobal: IkFootHitInfo?): Vec3? {
        val foot = rootFootGlobal ?: return null
        return foot.worldHitPoint?.takeIf(::isFiniteVec3)
            ?: foot.originalBoneWorld.takeIf(::isFiniteVec3)
    }

    /**
     * The rear lock holds during the takeover (until it has run out), while held or paused for
     * input, and while a shown recovery waits for the descent front lock; never on the descent
     * slope or after a descent.
     */
    private fun resolveStairRearFootLockActive(
        takeoverActive: Boolean,
        holdActive: Boolean,
        recoveryPausedForInput: Boolean,
        meshRecoveryVisible: Boolean,
        takeoverProgress: Float?,
        remainingTakeoverTime: Float?,
        descentFrontLockReady: Boolean = true,
        descentSlopeActive: Boolean,
        postDescentLockSuppressed: Boolean = false,
    ): Boolean {
        if (postDescentLockSuppressed || descentSlopeActive) return false
        val takeoverRunning = takeoverActive &&
            (takeoverProgress == null || takeoverProgress < 0.999f) &&
            (remainingTakeoverTime == null || !remainingTakeoverTime.isFinite() || remainingTakeoverTime > 1.0e-4f)
        return takeoverRunning ||
            holdActive ||
            recoveryPausedForInput ||
            (meshRecoveryVisible && !descentFrontLockReady)
    }

    /** A capture is retried while the takeover or hold runs and nothing is latched yet. */
    private fun shouldRetryStairRearFootLockCapture(
        takeoverActive: Boolean,
        holdActive: Boolean,
        rearFootLockLatched: Boolean,
        postDescentLockSuppressed: Boolean,
    ): Boolean = !rearFootLockLatched && !postDescentLockSuppressed && (takeoverActive || holdActive)

    /** The rear foot is the one opposite the current front foot; without a front foot the latched side stays. */
    private fun resolveStairRearFootLockSideForCurrentFront(
        latchedSide: String?,
        currentFrontFoot: String?,
    ): String? = oppositeStairForcedFootSide(currentFrontFoot) ?: normalizeSideValue(latchedSide)

    private fun resolveStairRearFootLockTargetFromDescentPath(
        descentPathPoints: List<*>,
        currentRearFootWorld: Vec3?,
    ): Vec3? = resolveStairRearFootLockTargetFromDescentPathPoints(
        descentPathPoints = descentPathPoints.mapNotNull(::readStairPathPointWorld),
        currentRearFootWorld = currentRearFootWorld,
    )

    /**
     * On a descending track the rear foot stays on the top tread: its own x and z at the height of
     * the track's first point. Other tracks give no target.
     */
    private fun resolveStairRearFootLockTargetFromDescentPathPoints(
        descentPathPoints: List<Vec3>,
        currentRearFootWorld: Vec3?,
    ): Vec3? {
        if (!isGenericStairDescendingTrack(descentPathPoints)) return null
        val top = descentPathPoints.first().takeIf(::isFiniteVec3) ?: return null
        val foot = currentRearFootWorld?.takeIf(::isFiniteVec3) ?: return top
        return Vec3(foot.x, top.y, foot.z)
    }

    /** The point at [progress] of the path's planar length (by point index when the path has no planar length). */
    private fun sampleStairPathPointWorld(pathPoints: List<*>, progress: Float): Vec3? =
        samplePolylineByPlanarProgress(
            pathPoints.mapNotNull(::readStairPathPointWorld).filter(::isFiniteVec3),
            progress,
        )

    /** Like [sampleStairPathPointWorld], over the slope part of a descent: from the last point at the top height on. */
    private fun sampleStairDescentSlopePathPointWorld(pathPoints: List<*>, progress: Float): Vec3? {
        val points = pathPoints.mapNotNull(::readStairPathPointWorld).filter(::isFiniteVec3)
        if (points.isEmpty()) return null
        val topY = points.first().y
        val firstLower = points.indexOfFirst { it.y < topY - 0.05 }
        val slope = if (firstLower > 0) points.subList(firstLower - 1, points.size) else points
        return samplePolylineByPlanarProgress(slope, progress)
    }

    private fun samplePolylineByPlanarProgress(points: List<Vec3>, progress: Float): Vec3? {
        if (points.isEmpty()) return null
        if (points.size == 1) return points.first()
        val p = progress.takeIf { it.isFinite() }?.coerceIn(0f, 1f)?.toDouble() ?: return null
        val segmentLengths = points.zipWithNext { a, b ->
            sqrt((b.x - a.x) * (b.x - a.x) + (b.z - a.z) * (b.z - a.z))
        }
        val total = segmentLengths.sum()
        if (!total.isFinite() || total <= 1.0e-6) {
            val position = p * (points.size - 1)
            val index = position.toInt().coerceIn(0, points.size - 2)
            val t = position - index
            return lerpVec3(points[index], points[index + 1], t)
        }
        var remaining = p * total
        for (i in segmentLengths.indices) {
            val length = segmentLengths[i]
            if (remaining <= length || i == segmentLengths.lastIndex) {
                val t = if (length <= 1.0e-9) 1.0 else (remaining / length).coerceIn(0.0, 1.0)
                return lerpVec3(points[i], points[i + 1], t)
            }
            remaining -= length
        }
        return points.last()
    }

    private fun lerpVec3(a: Vec3, b: Vec3, t: Double): Vec3 =
        Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t)

    /**
     * The projected foot placed on the stair top: its depth along the body path is kept at least
     * the edge distance (and at most the path length), its sideways offset is kept, and its height
     * is the upper tread's. Without usable body grounds the foot keeps its x and z at the previous
     * target's height.
     */
    private fun resolveStairFrontFootProjectionOnStairTopWorldTarget(
        projectedWorld: Vec3,
        bodyStart: Vec3?,
        bodyEnd: Vec3?,
        edgeDistance: Double?,
        previousTarget: Vec3?,
    ): Vec3? {
        if (!isFiniteVec3(projectedWorld)) return null
        val fallback = previousTarget?.takeIf(::isFiniteVec3)?.let { Vec3(projectedWorld.x, it.y, projectedWorld.z) }
        val start = bodyStart?.takeIf(::isFiniteVec3) ?: return fallback
        val end = bodyEnd?.takeIf(::isFiniteVec3) ?: return fallback
        val dx = end.x - start.x
        val dz = end.z - start.z
        val length = sqrt(dx * dx + dz * dz)
        if (!length.isFinite() || length <= 1.0E-4) return fallback
        val dirX = dx / length
        val dirZ = dz / length
        val depth = (projectedWorld.x - start.x) * dirX + (projectedWorld.z - start.z) * dirZ
        val minDepth = edgeDistance?.takeIf { it.isFinite() && it >= 0.0 }?.coerceAtMost(length) ?: 0.0
        val clampedDepth = depth.coerceIn(minDepth, length)
        val shift = clampedDepth - depth
        return Vec3(
            projectedWorld.x + dirX * shift,
            max(start.y, end.y),
            projectedWorld.z + dirZ * shift,
        ).takeIf(::isFiniteVec3)
    }

    /**
     * The projected foot placed on a path segment: its depth along the segment is clamped to the
     * segment, its sideways offset is kept and its height follows the segment at that depth.
     * Without a usable segment the previous target is returned.
     */
    private fun resolveStairFootProjectionOnPathSegmentWorldTarget(
        projectedWorld: Vec3,
        segmentStart: Vec3?,
        segmentEnd: Vec3?,
        previousTarget: Vec3?,
    ): Vec3? {
        val fallback = previousTarget?.takeIf(::isFiniteVec3)
        if (!isFiniteVec3(projectedWorld)) return fallback
        val start = segmentStart?.takeIf(::isFiniteVec3) ?: return fallback
        val end = segmentEnd?.takeIf(::isFiniteVec3) ?: return fallback
        val dx = end.x - start.x
        val dz = end.z - start.z
        val length = sqrt(dx * dx + dz * dz)
        if (!length.isFinite() || length <= 1.0E-4) return fallback
        val dirX = dx / length
        val dirZ = dz / length
        val depth = (projectedWorld.x - start.x) * dirX + (projectedWorld.z - start.z) * dirZ
        val clampedDepth = depth.coerceIn(0.0, length)
        val shift = clampedDepth - depth
        val t = clampedDepth / length
        return Vec3(
            projectedWorld.x + dirX * shift,
            start.y + (end.y - start.y) * t,
            projectedWorld.z + dirZ * shift,
        ).takeIf(::isFiniteVec3)
    }

    /**
     * The projected foot placed on a descending path: projected onto each segment, the one nearest
     * the foot in the plane wins. Paths that do not descend give no target.
     */
    private fun resolveStairFrontFootProjectionOnDescentPathWorldTarget(
        projectedWorld: Vec3,
        descentPathPoints: List<Map<String, Any>>,
        bodyStart: Vec3?,
        bodyEnd: Vec3?,
    ): Vec3? {
        if (!isFiniteVec3(projectedWorld)) return null
        val points = descentPathPoints.mapNotNull(::readStairPathPointWorld).filter(::isFiniteVec3)
        if (points.size < 2) return null
        val descending = isGenericStairDescendingTrack(points) ||
            isGenericStairDescendingBodyPath(bodyStart, bodyEnd)
        if (!descending) return null
        return points.zipWithNext()
            .mapNotNull { (a, b) ->
                resolveStairFootProjectionOnPathSegmentWorldTarget(projectedWorld, a, b, previousTarget = null)
            }
            .minByOrNull { target ->
                val dx = target.x - projectedWorld.x
                val dz = target.z - projectedWorld.z
                dx * dx + dz * dz
            }
    }

    /** True when the entity stands further than [maxPlanarDistance] (in the plane) from the latched path segment. */
    private fun shouldRejectLatchedStairBodyPathByDistance(
        entityPos: Vec3,
        pathStart: Vec3?,
        pathEnd: Vec3?,
        maxPlanarDistance: Double,
    ): Boolean {
        val start = pathStart ?: pathEnd ?: return false
        val end = pathEnd ?: start
        val dx = end.x - start.x
        val dz = end.z - start.z
        val lengthSq = dx * dx + dz * dz
        val t = if (!lengthSq.isFinite() || lengthSq <= 1.0E-8) {
            0.0
        } else {
            (((entityPos.x - start.x) * dx + (entityPos.z - start.z) * dz) / lengthSq).coerceIn(0.0, 1.0)
        }
        val nearestX = start.x + dx * t
        val nearestZ = start.z + dz * t
        val distance = sqrt((entityPos.x - nearestX) * (entityPos.x - nearestX) + (entityPos.z - nearestZ) * (entityPos.z - nearestZ))
        return distance.isFinite() && distance > maxPlanarDistance
    }

    /** The hold gravity fallback has settled once the mesh offset is back at zero or the recovery is complete. */
    private fun isGenericStairHoldGravityFallbackSettled(recoveryProgress: Float?): Boolean {
        if (abs(animController.meshCompensationOffsetY) <= 1.0E-4) return true
        return recoveryProgress?.takeIf { it.isFinite() }?.let { it >= 0.999f } ?: false
    }

    /** Releasing forward finishes the recovery at once when it has already reached its end. */
    private fun shouldCompleteGenericStairMeshRecoveryOnRelease(
        forwardHeld: Boolean,
        recoveryProgress: Float?,
    ): Boolean {
        if (forwardHeld) return false
        val progress = recoveryProgress?.takeIf { it.isFinite() } ?: return false
        return progress >= 0.999f
    }

    /** Releasing forward in the middle of a shown stair recovery lets the mesh drop by gravity. */
    private fun shouldStartGenericStairHoldGravityFallback(
        forwardHeld: Boolean,
        genericStairActive: Boolean,
        recoveryProgress: Float?,
        recoveryPauseWeight: Float,
    ): Boolean {
        if (forwardHeld || !genericStairActive) return false
        if (!recoveryPauseWeight.isFinite() || recoveryPauseWeight <= 0f) return false
        val progress = recoveryProgress?.takeIf { it.isFinite() } ?: return false
        return progress < 0.999f
    }

    /**
     * A forward press resumes the recovery only while it is fresh: held no longer than
     * [maxGallopForwardHoldGameTimeTicks]. It is named after a release seen before it, or after
     * the press itself starting now; a press that was already held gives no trigger.
     */
    private fun resolveMeshRecoveryResumeTrigger(
        resumeFromHoldWait: Boolean,
        forwardHeld: Boolean,
        previousForwardHeld: Boolean,
        forwardHeldGameTicks: Long,
        maxGallopForwardHoldGameTimeTicks: Long,
    ): String? {
        if (!forwardHeld) return null
        if (forwardHeldGameTicks < 0L || forwardHeldGameTicks > maxGallopForwardHoldGameTimeTicks) return null
        return when {
            resumeFromHoldWait -> "fresh_press_after_release"
            !previousForwardHeld -> "fresh_press"
            else -> null
        }
    }

    private fun publishPredictIkTakeoverState() {
        // Only a live source counts as active. A sticky snapshot can still supply values below,
        // but the "active" flags stay false while it does.
        val activeSource = activePredictIkTakeoverSource()
        val entity = animatable.animatable as? LivingEntity
        val livePublishedState = activeSource?.let { source ->
            predictIkTakeoverStickyPublish = null
            predictIkTakeoverStickyPublishGameTime = Long.MIN_VALUE
            PredictIkTakeoverPublishedState(
                effectorId = source.effectorId,
                pathVersion = source.pathVersion,
                progress = source.progress,
                planarProgress = source.planarProgress,
                traveledPlanarDistance = source.traveledPlanarDistance,
                totalPlanarDistance = source.totalPlanarDistance,
                remainingTimeSec = source.remainingTimeSec,
                currentPlanarSpeed = source.currentPlanarSpeed,
                currentYawDeg = source.currentYawDeg,
                planarClampAfterLift = source.planarClampAfterLift,
                remainingVerticalDistance = source.remainingVerticalDistance,
            )
        }
        val stickyPublishedState = predictIkTakeoverStickyPublish
        // A sticky snapshot is only published while it has not reached a terminal state.
        val publishedState = livePublishedState ?: stickyPublishedState?.takeUnless { state ->
            isPredictIkTakeoverPublishedStateTerminal(state)
        }
        // Mesh sync gets the sticky state even after it turns terminal. The graph parameters below
        // only get non-terminal sticky state, so the two paths can differ for that one call.
        val meshSyncSource = activeSource
        val meshSyncState = livePublishedState ?: stickyPublishedState
        // A sticky snapshot that has turned terminal is dropped here, so it is not reconsidered on
        // later calls.
        if (livePublishedState == null && stickyPublishedState != null && publishedState == null) {
            predictIkTakeoverStickyPublish = null
            predictIkTakeoverStickyPublishGameTime = Long.MIN_VALUE
        }
        val active = activeSource != null
        writeSharedGraphParameter("spark.predict_ik.root_motion_takeover.active", active)
        writeSharedGraphParameter("spark.predict_ik.root_motion_takeover.effector_id", publishedState?.effectorId)
        writeSharedGraphParameter("spark.predict_ik.root_motion_takeover.path_version", publishedState?.pathVersion)
        // Each `abs(x) <= MAX_VALUE` check passes only finite values: NaN fails every comparison,
        // and infinity exceeds MAX_VALUE. Non-finite values are therefore written as null rather
        // than as the number.
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.progress",
            publishedState
                ?.progress
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.planar_progress",
            publishedState
                ?.planarProgress
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.planar_distance",
            publishedState
                ?.traveledPlanarDistance
                ?.takeIf { abs(it) <= Double.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.total_planar_distance",
            publishedState
                ?.totalPlanarDistance
                ?.takeIf { abs(it) <= Double.MAX_VALUE },
        )
        // The Double is narrowed to Float before the check, so a finite Double beyond the Float
        // range becomes infinity and is published as null.
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.remaining_time",
            publishedState
                ?.remainingTimeSec
                ?.toFloat()
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.speed",
            publishedState
                ?.currentPlanarSpeed
                ?.toFloat()
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        // This is a 0/1 switch, not a scaled value: a speed of 0.00005 gives 0.0, and 0.0002 gives
        // 1.0. It is null when there is no snapshot.
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.input_magnitude",
            publishedState?.currentPlanarSpeed?.let { speed -> if (speed > 1.0E-4) 1.0f else 0.0f },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.input_yaw",
            publishedState
                ?.currentYawDeg
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.planar_clamp_after_lift",
            publishedState?.planarClampAfterLift,
        )
        writeSharedGraphParameter(
            "spark.predict_ik.root_motion_takeover.remaining_vertical_distance",
            publishedState
                ?.remainingVerticalDistance
                ?.takeIf { abs(it) <= Double.MAX_VALUE },
        )
        // Only an effector id of "stair" (any case) from a live source counts. A sticky snapshot
        // never activates stair takeover.
        val liveGenericStairTakeoverActive =
            activeSource?.effectorId?.equals("stair", ignoreCase = true) == true
        val genericStairTakeoverActive =
            liveGenericStairTakeoverActive
        // Hold and takeover never hold together: the latch is only consulted while takeover is
        // off.
        val genericStairHoldActive =
            !genericStairTakeoverActive && isGenericStairHoldLatched()
        // The descent phase is only resolved for a live stair takeover. Otherwise it stays null,
        // and all descent_* parameters publish null.
        val genericStairDescentPhaseForMeshSync =
            genericStairTakeoverActive.takeIf { liveGenericStairTakeoverActive }?.let {
                meshSyncSource?.let { source ->
                    resolveGenericStairDescentPhaseForMeshSync(source, entity?.position())
                }
            }
        writeSharedGraphParameter("spark.stair_path.takeover.active", genericStairTakeoverActive)
        writeSharedGraphParameter("spark.stair_path.takeover.live_active", liveGenericStairTakeoverActive)
        // Stair path values are published only while stair takeover is active. Otherwise each one
        // is written as null, so stale values do not linger in the graph.
        writeSharedGraphParameter(
            "spark.stair_path.takeover.path_version",
            genericStairTakeoverActive.takeIf { it }?.let { publishedState?.pathVersion },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.progress",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.planarProgress
                    ?.takeIf { progress -> abs(progress.toDouble()) <= Float.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.distance",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.traveledPlanarDistance
                    ?.takeIf { distance -> abs(distance) <= Double.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.total_distance",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.totalPlanarDistance
                    ?.takeIf { distance -> abs(distance) <= Double.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.remaining_time",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.remainingTimeSec
                    ?.toFloat()
                    ?.takeIf { time -> abs(time.toDouble()) <= Float.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.speed",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.currentPlanarSpeed
                    ?.toFloat()
                    ?.takeIf { speed -> abs(speed.toDouble()) <= Float.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.input_yaw",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.currentYawDeg
                    ?.takeIf { yaw -> abs(yaw.toDouble()) <= Float.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.planar_clamp_after_lift",
            genericStairTakeoverActive.takeIf { it }?.let { publishedState?.planarClampAfterLift },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.remaining_vertical_distance",
            genericStairTakeoverActive.takeIf { it }?.let {
                publishedState
                    ?.remainingVerticalDistance
                    ?.takeIf { remaining -> abs(remaining) <= Double.MAX_VALUE }
            },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.descent_phase",
            genericStairDescentPhaseForMeshSync?.phase,
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.descent_phase_progress",
            genericStairDescentPhaseForMeshSync
                ?.phaseProgress
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.descent_slope_progress",
            genericStairDescentPhaseForMeshSync
                ?.slopeProgress
                ?.takeIf { abs(it.toDouble()) <= Float.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.descent_total_drop_y",
            genericStairDescentPhaseForMeshSync
                ?.totalDropY
                ?.takeIf { abs(it) <= Double.MAX_VALUE },
        )
        writeSharedGraphParameter(
            "spark.stair_path.takeover.descent_sampled_drop_y",
            genericStairDescentPhaseForMeshSync
                ?.sampledDropY
                ?.takeIf { abs(it) <= Double.MAX_VALUE },
        )

        // Per-side parameters: only the side matching the live effector id is active, and the
        // other side gets false and nulls. A "stair" effector leaves both sides inactive.
        listOf("left", "right").forEach { effectorId ->
            val sideActive = activeSource?.effectorId?.equals(effectorId, ignoreCase = true) == true
            writeSharedGraphParameter("spark.predict_ik.$effectorId.root_motion_takeover_active", sideActive)
            writeSharedGraphParameter(
                "spark.predict_ik.$effectorId.root_motion_takeover_path_version",
                sideActive.takeIf { it }?.let { publishedState?.pathVersion },
            )
            writeSharedGraphParameter(
                "spark.predict_ik.$effectorId.root_motion_step_progress",
                sideActive.takeIf { it }?.let {
                    publishedState
                        ?.progress
                        ?.takeIf { progress -> abs(progress.toDouble()) <= Float.MAX_VALUE }
                },
            )
            writeSharedGraphParameter(
                "spark.predict_ik.$effectorId.root_motion_planar_distance",
                sideActive.takeIf { it }?.let {
                    publishedState
                        ?.traveledPlanarDistance
                        ?.takeIf { distance -> abs(distance) <= Double.MAX_VALUE }
                },
            )
            writeSharedGraphParameter(
                "spark.predict_ik.$effectorId.root_motion_total_planar_distance",
                sideActive.takeIf { it }?.let {
                    publishedState
                        ?.totalPlanarDistance
                        ?.takeIf { distance -> abs(distance) <= Double.MAX_VALUE }
                },
            )
        }
        // The last-tick flag is read before the mesh sync and lean update run. Lean only treats it
        // as a prior takeover when hold is latched now.
        val recentlyActiveGenericStairTakeover = genericStairTakeoverWasActiveLastTick
        syncGenericStairMeshCompensation(
            activeSource = meshSyncSource,
            publishedState = meshSyncState,
        )
        updateStairBodyLeanTarget(
            takeoverActive = genericStairTakeoverActive,
            recoveryPausedForInput = genericStairHoldActive,
            meshRecoveryVisible = isMeshRecoveryVisible(),
            recentStairTakeover = recentlyActiveGenericStairTakeover && genericStairHoldActive,
            pathHeightDelta = resolveGenericStairPathHeightDelta(meshSyncSource),
            descentRecoveryBlend = resolveStairBodyLeanDescentRecoveryBlend(genericStairDescentPhaseForMeshSync),
        )
        // Canonical locomotion state is published after every takeover parameter above is written
        // for this call.
        publishCanonicalLocomotionState()
        val traceStage = "controller_takeover_publish"
        // Diagnostics cast to Entity rather than LivingEntity, so recording is not limited to
        // living entities.
        val source = animatable.animatable as? Entity
        if (PredictIkReleaseDiagnostics.shouldRecord(source, traceStage)) {
            // A missing snapshot is traced as effector "null", pathVersion -1 and
            // planarClampAfterLift false, not as omitted fields.
            PredictIkReleaseDiagnostics.record(
                entity = source,
                stage = traceStage,
                detail = "active=$active snapshot=${publishedState != null} effector=${publishedState?.effectorId ?: "null"} suppressedByMeshRecoveryWait=false pathVersion=${publishedState?.pathVersion ?: -1L} progress=${formatDebugScalar(publishedState?.progress?.toDouble())} planarProgress=${formatDebugScalar(publishedState?.planarProgress?.toDouble())} traveledPlanar=${formatDebugScalar(publishedState?.traveledPlanarDistance)} totalPlanar=${formatDebugScalar(publishedState?.totalPlanarDistance)} remainingTime=${formatDebugScalar(publishedState?.remainingTimeSec)} speed=${formatDebugScalar(publishedState?.currentPlanarSpeed)} yaw=${formatDebugScalar(publishedState?.currentYawDeg?.toDouble())} planarClampAfterLift=${publishedState?.planarClampAfterLift ?: false} remainingVertical=${formatDebugScalar(publishedState?.remainingVerticalDistance)}",
            )
        }
    }

	// Drives mesh compensation while a generic stair takeover runs and through the recovery after it ends.
	private fun syncGenericStairMeshCompensation(
		activeSource: PredictIkPathTakeoverSource?,
		publishedState: PredictIkTakeoverPublishedState?,
	) {
		val entity = animatable.animatable as? LivingEntity
		val progress = publishedState?.progress?.coerceIn(0.0f, 1.0f)
		val inputSnapshot = buildStairHoldInputSnapshot(entity)
		if (activeSource != null && activeSource.effectorId.equals("stair", ignoreCase = true)) {
			if (entity != null && shouldCancelGenericStairTakeoverForJumpPresentation(entity, inputSnapshot)) {
				cancelGenericStairTakeoverForJumpPresentation(activeSource, entity, inputSnapshot)
				return
			}
		}
		val forwardHeld = inputSnapshot.forwardAxis > 0.2f
		val moveOverrideIntent = shouldCancelGenericStairInputHoldForMoveOverride(
			inputSnapshot.forwardAxis,
			inputSnapshot.leftAxis,
			0.2f,
		)
		val genericStairActive = activeSource != null &&
			activeSource.effectorId.equals("stair", ignoreCase = true) &&
			publishedState != null &&
			progress != null &&
			progress < 0.999
		if (activeSource != null && activeSource.effectorId.equals("stair", ignoreCase = true)) {
			activeSource.updateGenericStairForwardInput(forwardHeld)
		}
		// True for exactly one tick, the first tick after an active takeover ends. The flag itself
		// is set at the end of each branch.
		val justExitedGenericStairTakeover = genericStairTakeoverWasActiveLastTick && !genericStairActive
		val meshRecoveryPhysicalVisible = isMeshRecoveryVisible()
		val descentRecoveryActive = isGenericStairDescentRecoveryActive()
		val publishedFootSupportWait = readBooleanValue(
			getGraphParameter("spark.mesh_recovery.wait_foot_support"),
		)
		// A foot-support wait is only meaningful during descent recovery. Outside it, both the
		// local flag and the shared parameter are cleared. The restore pause is cleared only when
		// no input pause still needs it.
		if (!descentRecoveryActive && (meshCompRecoveryPausedForFootSupport || publishedFootSupportWait)) {
			meshCompRecoveryPausedForFootSupport = false
			writeSharedGraphParameter("spark.mesh_recovery.wait_foot_support", false)
			if (!meshCompRecoveryPausedForInput) {
				writeSharedGraphParameter("spark.mesh_recovery.restore_pause", false)
			}
		}
		// Read before any hold state is rewritten this tick. Later decisions need to know whether
		// a hold was latched when the tick began.
		val holdLatchedBeforeRecoveryDecision = isGenericStairHoldLatched()
		val completedAscentHandoffActive = currentGenericStairCompletedAscentHandoff() != null
		val meshRecoveryVisible = shouldTreatGenericStairMeshRecoveryVisible(
			physicalVisible = meshRecoveryPhysicalVisible,
			holdLatched = holdLatchedBeforeRecoveryDecision,
			completedAscentHandoffActive = completedAscentHandoffActive,
		)
		val offsetRecoveryProgress = resolveGenericStairMeshRecoveryOffsetProgress()
		// Visibility is recorded once here with the offset-mapped progress. It is recorded again
		// after the timeline update with the timeline progress.
		rememberGenericStairRecoveryVisibility(
			visible = meshRecoveryPhysicalVisible || completedAscentHandoffActive,
			recoveryProgress = offsetRecoveryProgress,
		)
		val continuousStairAscentCandidate = !genericStairActive &&
			justExitedGenericStairTakeover &&
			forwardHeld &&
			!moveOverrideIntent &&
			hasContinuousGenericStairAscentCandidate(publishedState?.pathVersion)
		val continuousStairRecoveryCarry = shouldCarryGenericStairMeshRecoveryAcrossContinuousAscent(
			justExitedGenericStairTakeover = justExitedGenericStairTakeover,
			forwardHeld = forwardHeld,
			moveOverrideIntent = moveOverrideIntent,
			meshRecoveryVisible = meshRecoveryVisible,
			continuousAscentCandidateVisible = continuousStairAscentCandidate,
			descentRecoveryActive = descentRecoveryActive,
			recoveryProgress = offsetRecoveryProgress,
			forwardPressedEnergy = 1.0f,
		)
		if (
			shouldStartGenericStairContinuousAscentProbeGrace(
				justExitedGenericStairTakeover = justExitedGenericStairTakeover,
				forwardHeld = forwardHeld,
				moveOverrideIntent = moveOverrideIntent,
				meshRecoveryVisible = meshRecoveryVisible,
				continuousAscentCandidateVisible = continuousStairAscentCandidate,
				descentRecoveryActive = descentRecoveryActive,
				recoveryProgress = offsetRecoveryProgress,
				forwardPressedEnergy = 1.0f,
			)
		) {
			// Grace lasts four ticks. While it holds, recovery is suppressed so a follow-up ascent
			// can be probed before the mesh starts to restore.
			genericStairContinuousAscentProbeGraceTicks = 4
		}
		val continuousStairProbeGrace = !continuousStairRecoveryCarry &&
			genericStairContinuousAscentProbeGraceTicks > 0 &&
			!genericStairActive &&
			forwardHeld &&
			!moveOverrideIntent &&
			meshRecoveryVisible &&
			!descentRecoveryActive
		// Any tick that fails the grace conditions drops the remaining ticks at once, so grace
		// never resumes after a break.
		if (!continuousStairProbeGrace && genericStairContinuousAscentProbeGraceTicks > 0) {
			genericStairContinuousAscentProbeGraceTicks = 0
		}
		// Carry and probe grace both count as chaining stairs. Every hold, pause, forward push and
		// rear-leg tilt decision below is gated on this flag.
		val suppressGenericStairRecoveryForChain = continuousStairRecoveryCarry || continuousStairProbeGrace
		writeSharedGraphParameter("spark.mesh_recovery.continuous_stair_carry", suppressGenericStairRecoveryForChain)
		writeSharedGraphParameter("spark.mesh_recovery.continuous_stair_probe_grace", continuousStairProbeGrace)
		logStairChainRecoveryGate(
			entity = entity,
			carry = continuousStairRecoveryCarry,
			probeGrace = continuousStairProbeGrace,
			probeGraceTicks = genericStairContinuousAscentProbeGraceTicks,
			nextAscentCandidate = continuousStairAscentCandidate,
			justExitedGenericStairTakeover = justExitedGenericStairTakeover,
			forwardHeld = forwardHeld,
			moveOverrideIntent = moveOverrideIntent,
			meshRecoveryVisible = meshRecoveryVisible,
			recoveryProgress = offsetRecoveryProgress,
			publishedState = publishedState,
		)
		// Includes the shared restore_pause parameter, so a pause published by another writer also
		// counts as previously paused.
		val previousRecoveryPause = meshCompRecoveryPausedForInput ||
			meshCompRecoveryPausedForFootSupport ||
			readBooleanValue(getGraphParameter("spark.mesh_recovery.restore_pause"))
		val footSupportSnapshot = animController.ikEnvironmentSnapshot
		val leftFootGrounded = footSupportSnapshot?.resolveFoot("default", true)?.isGrounded ?: false
		val rightFootGrounded = footSupportSnapshot?.resolveFoot("default", false)?.isGrounded ?: false
		val holdRecoveryForFootSupport = !suppressGenericStairRecoveryForChain &&
			!genericStairActive &&
			shouldHoldGenericStairMeshRecoveryForFootSupport(
				recoveryActive = meshRecoveryVisible,
				leftFootGrounded = leftFootGrounded,
				rightFootGrounded = rightFootGrounded,
				descentRecoveryActive = descentRecoveryActive,
			)
		val pauseRecoveryForFreshPress = !suppressGenericStairRecoveryForChain &&
			resolveMeshRecoveryPauseForFreshForwardPress(
				genericStairActive = genericStairActive,
				meshRecoveryVisible = meshRecoveryVisible,
				forwardHeld = forwardHeld,
				moveOverrideIntent = moveOverrideIntent,
				recoveryProgress = offsetRecoveryProgress,
			)
		val resumeForwardHeldGameTicks = currentMeshRecoveryForwardHoldGameTicks(forwardHeld)
		val holdRecoveryForInput = !suppressGenericStairRecoveryForChain &&
			shouldHoldGenericStairMeshCompRecovery(
				pauseForFreshForwardPress = pauseRecoveryForFreshPress,
				previouslyPausedForInput = previousRecoveryPause,
				meshRecoveryVisible = meshRecoveryVisible,
				resumeGranted = meshCompRecoveryResumeGranted,
				standTakeoverTarget = genericStairTakeoverReleaseTarget == GenericStairTakeoverReleaseTarget.HOLD,
			)
		val recoveryPhaseActive = !genericStairActive &&
			meshRecoveryVisible &&
			!suppressGenericStairRecoveryForChain &&
			!holdRecoveryForInput &&
			!holdRecoveryForFootSupport
		val recoveryPathVersion = resolveGenericStairMeshRecoveryPathVersion(publishedState)
		// The timeline returns null when it has nothing to report. In that case the offset-mapped
		// progress is used instead.
		val recoveryProgress = updateGenericStairMeshRecoveryTimeline(
			active = recoveryPhaseActive,
			pathVersion = recoveryPathVersion,
			retainWhenInactive = !genericStairActive && (meshRecoveryVisible || holdRecoveryForInput),
		) ?: offsetRecoveryProgress
		rememberGenericStairRecoveryVisibility(
			visible = meshRecoveryPhysicalVisible || recoveryPhaseActive || completedAscentHandoffActive,
			recoveryProgress = recoveryProgress,
		)
		if (!genericStairActive) {
			// Always false here, so the recovery pose flag set below is always cleared on this
			// path.
			val playRecoveryPose = false
			val queueRecoveryForwardPush = !suppressGenericStairRecoveryForChain && shouldQueueGenericStairMeshRecoveryForwardPush(
				previouslyPaused = previousRecoveryPause,
				wasHolding = holdLatchedBeforeRecoveryDecision,
				holdActive = holdRecoveryForInput,
				resumeGranted = meshCompRecoveryResumeGranted,
				meshRecoveryVisible = meshRecoveryVisible,
				recoveryProgress = recoveryProgress,
				justExitedGenericStairTakeover = justExitedGenericStairTakeover,
				releaseFacingAligned = !holdRecoveryForFootSupport,
				forwardHeld = forwardHeld && !moveOverrideIntent,
			)
			val playRearLegRecoveryTilt = !suppressGenericStairRecoveryForChain && shouldUseGenericStairRearRecoveryIk(
				active = genericStairActive,
				meshRecoveryVisible = meshRecoveryVisible,
				holdActive = holdRecoveryForInput,
				resumeGranted = meshCompRecoveryResumeGranted,
			)
			logMeshRecoveryForwardPushDecision(
				entity = entity,
				queueRecoveryForwardPush = queueRecoveryForwardPush,
				playRecoveryPose = playRecoveryPose,
				previousRecoveryPause = previousRecoveryPause,
				holdRecoveryForInput = holdRecoveryForInput,
				freezeAfterHoldResume = meshCompRecoveryFreezeAfterHoldResume,
				resumeGranted = meshCompRecoveryResumeGranted,
				meshRecoveryVisible = meshRecoveryVisible,
				forwardAxis = inputSnapshot.forwardAxis,
				leftAxis = inputSnapshot.leftAxis,
				forwardHeld = forwardHeld,
				moveOverrideIntent = moveOverrideIntent,
				forwardHeldGameTicks = resumeForwardHeldGameTicks,
				resumeTrigger = meshCompRecoveryResumeTrigger,
				pauseRecoveryForFreshPress = pauseRecoveryForFreshPress,
				justExitedGenericStairTakeover = justExitedGenericStairTakeover,
				recoveryProgress = recoveryProgress,
				holdRecoveryForFootSupport = holdRecoveryForFootSupport,
				leftFootGrounded = leftFootGrounded,
				rightFootGrounded = rightFootGrounded,
			)
			maybeQueueGenericStairMeshRecoveryForwardPush(
				entity = entity,
				publishedState = publishedState,
				shouldQueueForwardPush = queueRecoveryForwardPush,
			)
			consumeGenericStairHoldBoundaryResidualMotion(
				entity = entity,
				activeSource = activeSource,
				enteringHold = holdRecoveryForInput || holdRecoveryForFootSupport,
			)
			genericStairMeshRecoveryPoseActive = playRecoveryPose
			if (playRearLegRecoveryTilt) {
				startStairRearLegRecoveryTilt()
			} else {
				clearStairRearLegRecoveryTilt()
			}
			// A queued forward push always releases the residual planar lock. Otherwise the lock
			// stays while either hold is active.
			stairResidualPlanarLockActive = if (queueRecoveryForwardPush) {
				false
			} else {
				shouldKeepStairResidualPlanarLock() || holdRecoveryForInput || holdRecoveryForFootSupport
			}
			val keepInputHoldLatched = !suppressGenericStairRecoveryForChain &&
				(
					holdRecoveryForInput ||
				shouldKeepGenericStairHoldLatched(
					previousRecoveryPause = previousRecoveryPause,
					forwardHeld = forwardHeld,
					resumeGranted = meshCompRecoveryResumeGranted,
					recoveryProgress = recoveryProgress,
					meshRecoveryVisible = meshRecoveryVisible,
				)
			)
			meshCompRecoveryPausedForInput = keepInputHoldLatched
			meshCompRecoveryPausedForFootSupport = holdRecoveryForFootSupport
			// With no hold, the release target resets only once resume is granted or recovery is
			// no longer visible. Otherwise the previous target is kept.
			if (!keepInputHoldLatched && !holdRecoveryForFootSupport) {
				if (meshCompRecoveryResumeGranted || !meshRecoveryVisible) {
					genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE
				}
			} else {
				genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.HOLD
			}
			// Pose, freeze and prelock flags are reset only when recovery is neither physically
			// visible nor paused. This avoids dropping them mid-hold.
			if (!meshRecoveryPhysicalVisible && !meshCompRecoveryPausedForInput && !meshCompRecoveryPausedForFootSupport) {
				genericStairMeshRecoveryPoseActive = false
				meshCompRecoveryFreezeAfterHoldResume = false
				meshCompRecoveryActivationPrelock = false
			}
			genericStairTakeoverWasActiveLastTick = false
			writeSharedGraphParameter("spark.mesh_recovery.wait_repress", false)
			writeSharedGraphParameter("spark.mesh_recovery.wait_foot_support", meshCompRecoveryPausedForFootSupport)
			writeSharedGraphParameter(
				"spark.mesh_recovery.restore_pause",
				meshCompRecoveryPausedForInput || meshCompRecoveryPausedForFootSupport,
			)
			publishGroundStateMachinePause(
				meshCompRecoveryPausedForInput || meshCompRecoveryPausedForFootSupport,
				if (meshCompRecoveryPausedForFootSupport) {
					"generic_stair_recovery_wait_foot_support"
				} else {
					"generic_stair_recovery_wait_repress"
				},
			)
			val exitPlan = resolveGenericStairMeshCompExitPlan(
				holdRecoveryForInput = meshCompRecoveryPausedForInput,
				holdRecoveryForFootSupport = meshCompRecoveryPausedForFootSupport,
				currentOffsetY = animController.meshCompensationOffsetY,
				recoveryHoldOffsetY = meshCompRecoveryHoldOffsetY,
				gravityFallbackActive = meshCompRecoveryHoldGravityFallbackActive,
				continuousStairRecoveryCarry = continuousStairRecoveryCarry,
				continuousStairProbeGrace = continuousStairProbeGrace,
			)
			// Two hold ticks keep the mesh offset in place across the gap between chained stair
			// takeovers.
			if (suppressGenericStairRecoveryForChain) {
				applyMeshCompensationCommand(
					entity,
					MeshCompensationCommand.SetHoldTicks(
						holdTicks = 2,
						sourceTag = "body_path_takeover_mesh",
						reason = exitPlan.reason,
					),
				)
			}
			// Grace is decremented only after the commands for this tick are built, so a grace of
			// 4 covers four ticks.
			if (continuousStairProbeGrace) {
				genericStairContinuousAscentProbeGraceTicks =
					(genericStairContinuousAscentProbeGraceTicks - 1).coerceAtLeast(0)
			}
			// The prelock is published before the commands below change the mesh state, so the
			// locomotion state reflects the upcoming restore.
			if (
				shouldPrepublishGenericStairMeshRecoveryRestoreLock(
					meshCompensationAlreadyActive = animController.meshCompensationActive,
					restoreActive = exitPlan.active,
					holdActive = meshCompRecoveryPausedForInput || meshCompRecoveryPausedForFootSupport,
					meshCompensationOffsetY = animController.meshCompensationOffsetY,
					meshRecoveryVisible = meshRecoveryVisible,
				)
			) {
				meshCompRecoveryActivationPrelock = true
				publishCanonicalLocomotionState()
			}
			// Outside an active takeover the authoritative lock is always released. The exit plan
			// decides only the target and the active state.
			applyMeshCompensationCommand(
				entity,
				MeshCompensationCommand.SetAuthoritativeLock(
					locked = false,
					sourceTag = "body_path_takeover_mesh",
					reason = exitPlan.reason,
				),
			)
			applyMeshCompensationCommand(
				entity,
				MeshCompensationCommand.SetTargetOffset(
					offsetY = exitPlan.targetOffsetY,
					reason = exitPlan.reason,
					sourceTag = "body_path_takeover_mesh",
				),
				meshTargetDy = exitPlan.targetOffsetY,
				meshAppliedDy = exitPlan.targetOffsetY,
			)
			applyMeshCompensationCommand(
				entity,
				MeshCompensationCommand.SetActive(
					active = exitPlan.active,
					reason = exitPlan.reason,
					sourceTag = "body_path_takeover_mesh",
				),
			)
			return
		}
		// Only reached with an active stair takeover, so activeSource is non-null here. A new path
		// version drops any horizontal bypass ticks left from a forward push applied to an earlier
		// path.
		if (activeSource!!.pathVersion != meshRecoveryForwardPushAppliedPathVersion) {
			meshRecoveryForwardPushHorizontalBypassTicksRemaining = 0
		}
		genericStairHoldBoundaryConsumed = false
		stairResidualPlanarLockActive = false
		stairResidualPlanarLockTicksRemaining = 0
		genericStairTakeoverWasActiveLastTick = true
		// The path version is recorded when a takeover starts from a latched hold, so later logic
		// can match the resume to this path.
		val activeFromHoldLatch = holdLatchedBeforeRecoveryDecision &&
			activeSource.effectorId.equals("stair", ignoreCase = true)
		if (activeFromHoldLatch) {
			meshCompRecoveryHoldResumePathVersion = activeSource.pathVersion
		}
		// An active takeover supersedes all recovery state. Holds, timeline, tilt and every shared
		// recovery parameter are reset, and the ground state machine is unpaused.
		genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE
		genericStairContinuousAscentProbeGraceTicks = 0
		meshCompRecoveryPausedForInput = false
		meshCompRecoveryPausedForFootSupport = false
		clearMeshRecoveryHoldGravityFallback()
		meshCompRecoveryFreezeAfterHoldResume = false
		genericStairMeshRecoveryPoseActive = false
		clearGenericStairMeshRecoveryTimeline()
		clearStairRearLegRecoveryTilt()
		writeSharedGraphParameter("spark.mesh_recovery.wait_repress", false)
		writeSharedGraphParameter("spark.mesh_recovery.wait_foot_support", false)
		writeSharedGraphParameter("spark.mesh_recovery.restore_pause", false)
		writeSharedGraphParameter("spark.mesh_recovery.continuous_stair_carry", false)
		writeSharedGraphParameter("spark.mesh_recovery.continuous_stair_probe_grace", false)
		publishGroundStateMachinePause(false, "generic_stair_takeover_active")
		// Fewer than two track points give no segment to sample. Compensation is switched off and
		// the lock released instead.
		if (activeSource.trackPointCount() < 2) {
			applyMeshCompensationCommand(
				entity,
				MeshCompensationCommand.SetAuthoritativeLock(
					locked = false,
					sourceTag = "generic_stair_takeover_no_track",
					reason = "body_path_takeover_mesh",
				),
			)
			applyMeshCompensationCommand(
				entity,
				MeshCompensationCommand.SetActive(
					active = false,
					reason = "generic_stair_takeover_no_track",
					sourceTag = "body_path_takeover_mesh",
				),
			)
			return
		}
		val trackPoints = activeSource.trackPointsCopy()
		val startY = activeSource.trackStartY()
		val sampledY = activeSource.currentTrackY()
		// Falls back to the current sampled Y when the track list is empty.
		val endY = trackPoints.lastOrNull()?.y ?: sampledY
		val capsuleY = entity?.position()?.y
		val descentPhase = resolveGenericStairDescentPhaseForMeshSync(activeSource, entity?.position())
		val descentContactDistance = resolveAuthoredStairDescentRemainingContactDistance(
			trackPoints = trackPoints,
			traveledPlanarDistance = activeSource.traveledPlanarDistance,
			currentPreviewDistance = activeSource.initialPlanarDistance,
		)
		// A resolved descent phase uses the two-phase descent target. Otherwise the general
		// takeover target is computed from the track and capsule heights.
		val meshTarget = descentPhase?.let { phase ->
			resolveGenericStairTwoPhaseDescentMeshCompTargetOffset(
				phase = phase,
				maxOffset = animController.meshCompensationMaxOffset,
			)
		} ?: resolveGenericStairTakeoverMeshCompTargetOffset(
			startY = startY,
			currentTrackY = sampledY,
			capsuleY = capsuleY,
			maxOffset = animController.meshCompensationMaxOffset,
			endY = endY,
			planarProgress = activeSource.planarProgress,
			traveledPlanarDistance = activeSource.traveledPlanarDistance,
			totalPlanarDistance = activeSource.totalPlanarDistance,
			pressAheadDistance = readDoubleValue(getGraphParameter("spark.stair_path.descent_press_start_distance"))
				?: readDoubleValue(getGraphParameter("spark.stair_probe.descent_probe_max")) ?: 0.45,
			edgeDistance = readDoubleValue(getGraphParameter("spark.stair_path.edge_distance")),
			remainingPlanarDistance = 0.0,
			descentContactDistance = descentContactDistance,
		)
		val clampedOffsetY = resolveGenericStairDescentTakeoverMeshOffsetY(
			raisePlannedOffsetY = meshTarget.offsetY,
			currentOffsetY = animController.meshCompensationOffsetY,
			descentPhase = descentPhase,
			descentPressAheadLimitY = meshTarget.descentPressAheadLimitY,
		)
		// Only a non-zero, finite offset is stored as the hold offset. A zero or NaN offset leaves
		// the last usable value for the exit plan.
		if (kotlin.math.abs(clampedOffsetY) > 0.0001 && clampedOffsetY.isFinite()) {
			meshCompRecoveryHoldOffsetY = clampedOffsetY
		}
		// Magnitudes at or below 0.0001 count as zero. The same threshold decides SetActive below.
		val willActivateMeshRecovery = kotlin.math.abs(clampedOffsetY) > 0.0001
		// The lock is published ahead of time only when recovery is not yet logically visible, so
		// the state change is announced once.
		val shouldPrepublishMeshRecoveryLock = willActivateMeshRecovery &&
			!isGenericStairMeshRecoveryLogicallyVisible()
		meshCompRecoveryActivationPrelock = willActivateMeshRecovery
		if (shouldPrepublishMeshRecoveryLock) {
			publishCanonicalLocomotionState()
		}
		applyMeshCompensationCommand(
			entity,
			MeshCompensationCommand.SetAuthoritativeLock(
				locked = true,
				sourceTag = "generic_stair_takeover_active",
				reason = "body_path_takeover_mesh",
			),
		)
		applyMeshCompensationCommand(
			entity,
			MeshCompensationCommand.SetTargetOffset(
				offsetY = clampedOffsetY,
				snapCurrent = shouldSnapGenericStairTakeoverMeshCurrent(descentPhase),
				followSpeedOverride = resolveGenericStairTakeoverMeshFollowSpeedOverride(descentPhase),
				reason = "generic_stair_takeover_active",
				sourceTag = "body_path_takeover_mesh",
			),
			meshReqDy = -meshTarget.plannedLiftY,
			meshTargetDy = clampedOffsetY,
			meshAppliedDy = clampedOffsetY,
		)
		applyMeshCompensationCommand(
			entity,
			MeshCompensationCommand.SetActive(
				active = kotlin.math.abs(clampedOffsetY) > 0.0001,
				reason = "generic_stair_takeover_active",
				sourceTag = "body_path_takeover_mesh",
			),
			meshReqDy = -meshTarget.plannedLiftY,
			meshTargetDy = clampedOffsetY,
			meshAppliedDy = clampedOffsetY,
		)
		if (shouldSyncGenericStairTakeoverMeshCurrentToTarget(descentPhase)) {
			animController.syncActiveMeshCompensationCurrentToTarget()
		}
		// Applies only without a descent phase and when no drop is planned (plannedDropY ≤
		// 0.0001). The current down-press then catches up to the target.
		if (
			descentPhase == null &&
			meshTarget.plannedDropY <= 0.0001
		) {
			animController.catchUpActiveMeshCompensationDownPressToTarget()
		}
		maybeLogMeshCompSample(
			entity = entity,
			activeSource = activeSource,
			publishedState = publishedState,
			startY = startY,
			sampledY = sampledY,
			capsuleY = capsuleY,
			plannedLiftY = meshTarget.plannedLiftY,
			capsuleLiftY = meshTarget.capsuleLiftY,
			plannedDropY = meshTarget.plannedDropY,
			descentPressY = meshTarget.descentPressY,
			descentDesiredDropY = meshTarget.descentDesiredDropY,
			descentPressAheadLimitY = meshTarget.descentPressAheadLimitY,
			descentRemainingPlanarDistance = meshTarget.descentRemainingPlanarDistance,
			descentContactDistance = meshTarget.descentContactDistance,
			descentPressStartDistance = meshTarget.descentPressStartDistance,
			descentEdgeDistance = meshTarget.descentEdgeDistance,
			descentContactDelayDistance = meshTarget.descentContactDelayDistance,
			descentPhase = descentPhase?.phase,
			descentPhaseProgress = descentPhase?.phaseProgress,
			descentSlopeProgress = descentPhase?.slopeProgress,
			descentSampledDropY = descentPhase?.sampledDropY,
			descentClipped = meshTarget.clipped,
			targetOffsetY = clampedOffsetY,
		)
	}

    private fun resolveGenericStairDescentPhaseForMeshSync(
        activeSource: PredictIkPathTakeoverSource,
        currentPosWorld: Vec3?,
    ): PredictIkStairDescentTakeoverPhase? {
        return activeSource.genericStairDescentPhase(currentPosWorld)
    }

    private fun resolveGenericStairPathHeightDelta(
        activeSource: PredictIkPathTakeoverSource?,
    ): Double {
        // The stair path's own track points take priority; at least two are needed, and the delta
        // is last.y minus first.y, so a descent gives a negative value.
        activeSource
            ?.takeIf { it.effectorId.equals("stair", ignoreCase = true) }
            ?.trackPointsCopy()
            ?.takeIf { it.size >= 2 }
            ?.let { return it.last().y - it.first().y }

        // The fallback reads the start and end ground points from the graph parameters; if either
        // is missing or the result is not finite, NaN is returned instead of zero.
        val startGround = readVec3Value(getGraphParameter("spark.stair_path.start_ground"))
        val endGround = readVec3Value(getGraphParameter("spark.stair_path.end_ground"))
        val delta = if (startGround != null && endGround != null) endGround.y - startGround.y else Double.NaN
        return delta.takeIf { it.isFinite() } ?: Double.NaN
    }

    private fun consumeGenericStairHoldBoundaryResidualMotion(
        entity: LivingEntity?,
        activeSource: PredictIkPathTakeoverSource?,
        enteringHold: Boolean,
    ) {
        // Runs once per hold entry: it needs enteringHold and returns early if this boundary was
        // already consumed.
        if (!enteringHold || genericStairHoldBoundaryConsumed) {
            return
        }

        val dmBefore = entity?.deltaMovement ?: Vec3.ZERO
        val effector = activeSource?.effectorId
        val pathVersion = activeSource?.pathVersion ?: Long.MIN_VALUE
        val progress = activeSource?.progress
        val traveled = activeSource?.traveledPlanarDistance
        val total = activeSource?.totalPlanarDistance

        // Forward input is released only on a source whose effector id is "stair", ignoring case;
        // other sources keep their input.
        activeSource
            ?.takeIf { it.effectorId.equals("stair", ignoreCase = true) }
            ?.updateGenericStairForwardInput(false)

        // Buffered root-motion translation is dropped before the planar lock starts, so movement
        // accumulated on the path cannot carry the entity past the hold point.
        val rootMotionStateAfter = animController.clearBufferedRootMotionTranslation()
        stairResidualPlanarLockActive = true
        // The residual planar lock lasts 18 ticks from the moment the hold begins.
        stairResidualPlanarLockTicksRemaining = 18

        entity?.let { liveEntity ->
            val dm = liveEntity.deltaMovement
            // Horizontal velocity below 1e-6 per axis is left as it is; anything larger is zeroed
            // while the vertical component is kept, so gravity and stepping still act.
            if (kotlin.math.abs(dm.x) > 1.0e-6 || kotlin.math.abs(dm.z) > 1.0e-6) {
                liveEntity.deltaMovement = Vec3(0.0, dm.y, 0.0)
            }
        }

        val dmAfter = entity?.deltaMovement ?: Vec3.ZERO
        logger.info(
            "[HoldBoundary] side={} id={} tick={} frame={} enteringHold={} effector={} pathVersion={} progress={} traveled={} total={} dmBefore={} dmAfter={} " +
                "clearedPendingRm={} clearedLastRm={} clearedForwardPushPending={} clearedForwardPushQueued={} clearedForwardPushConsumed={} " +
                "lockTicks={} meshVisible={} meshPaused={} meshOffset={} meshTarget={} meshActive={} meshHold={}",
            if (entity == null) "UNKNOWN" else if (entity.level().isClientSide) "CLIENT" else "SERVER",
            entity?.id ?: -1,
            entity?.level()?.gameTime ?: -1L,
            animController.getIkSamplingDebugFrameIndex(),
            enteringHold,
            effector ?: "null",
            pathVersion,
            formatDebugScalar(progress?.toDouble()),
            formatDebugScalar(traveled),
            formatDebugScalar(total),
            formatDebugVec3(dmBefore),
            formatDebugVec3(dmAfter),
            formatDebugVec3(rootMotionStateAfter.pendingDeltaWorld),
            formatDebugVec3(rootMotionStateAfter.lastFrameDeltaWorld),
            formatDebugVec3(rootMotionStateAfter.meshRecoveryForwardPushPendingDeltaWorld),
            formatDebugVec3(rootMotionStateAfter.meshRecoveryForwardPushQueuedTotalWorld),
            formatDebugVec3(rootMotionStateAfter.meshRecoveryForwardPushConsumedTotalWorld),
            stairResidualPlanarLockTicksRemaining,
            isMeshRecoveryVisible(),
            meshCompRecoveryPausedForInput,
            formatDebugScalar(animController.meshCompensationOffsetY),
            formatDebugScalar(animController.meshCompensationTargetOffsetY),
            animController.meshCompensationActive,
            animController.meshCompensationHoldTicks,
        )
        // Set only after the residual motion is cleared and logged, so later calls with
        // enteringHold=true do nothing until the flag is reset elsewhere.
        genericStairHoldBoundaryConsumed = true
    }

    private fun rememberGenericStairRecoveryVisibility(
        visible: Boolean,
        recoveryProgress: Float?,
    ) {
        if (visible) {
            // The time is recorded only on visible frames, so the value stays at the last visible
            // tick and feeds the grace window in shouldKeepGenericStairHoldLatched.
            genericStairRecoveryLastVisibleGameTime = currentPredictIkGameTime()
        }
        recoveryProgress
            ?.takeIf { it.isFinite() }
            ?.let { genericStairRecoveryLastProgress = it.coerceIn(0.0f, 1.0f) }
    }

    private fun shouldKeepGenericStairHoldLatched(
        previousRecoveryPause: Boolean,
        forwardHeld: Boolean,
        resumeGranted: Boolean,
        recoveryProgress: Float?,
        meshRecoveryVisible: Boolean,
    ): Boolean {
        // The latch can only persist when the previous tick was already paused for recovery;
        // forward input or a granted resume always releases it, and that check comes before the
        // visibility checks.
        if (!previousRecoveryPause) {
            return false
        }
        if (forwardHeld || resumeGranted) {
            return false
        }
        if (meshRecoveryVisible) {
            return true
        }

        // A live progress value wins over the remembered one; any finite progress below 1 means
        // recovery is still running and keeps the hold.
        val progress = recoveryProgress ?: genericStairRecoveryLastProgress
        if (progress != null && progress.isFinite() && progress < 1.0f) {
            return true
        }

        // Long.MIN_VALUE means recovery has never been seen as visible, so the grace window cannot
        // apply.
        val lastVisibleTime = genericStairRecoveryLastVisibleGameTime
        if (lastVisibleTime == Long.MIN_VALUE) {
            return false
        }

        val now = currentPredictIkGameTime()
        // Grace window: the hold stays latched for up to 8 game ticks after recovery was last
        // visible. A negative difference, for example after the game time goes backwards, does not
        // count.
        return now - lastVisibleTime in 0L..8L
    }

    private fun maybeLogMeshCompSample(
        entity: LivingEntity?,
        activeSource: PredictIkPathTakeoverSource,
        publishedState: PredictIkTakeoverPublishedState,
        startY: Double,
        sampledY: Double,
        capsuleY: Double?,
        plannedLiftY: Double,
        capsuleLiftY: Double,
        plannedDropY: Double,
        descentPressY: Double,
        descentDesiredDropY: Double,
        descentPressAheadLimitY: Double,
        descentRemainingPlanarDistance: Double,
        descentContactDistance: Double,
        descentPressStartDistance: Double,
        descentEdgeDistance: Double,
        descentContactDelayDistance: Double,
        descentPhase: String? = null,
        descentPhaseProgress: Float? = null,
        descentSlopeProgress: Float? = null,
        descentSampledDropY: Double? = null,
        descentClipped: Boolean = false,
        targetOffsetY: Double,
    ) {
        // Does nothing unless mesh-recovery tracing is enabled and INFO logging is on, so the
        // formatting cost is avoided otherwise.
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) {
            return
        }
        val currentFrame = animController.getIkSamplingDebugFrameIndex()
        // Throttles the trace to at most one line every 2 sampling frames; the first sample after
        // start is always logged.
        if (lastMeshCompSampleLogFrame != Long.MIN_VALUE && currentFrame - lastMeshCompSampleLogFrame < 2L) {
            return
        }
        lastMeshCompSampleLogFrame = currentFrame
        val currentOffset = animController.meshCompensationOffsetY
        val targetValue = animController.meshCompensationTargetOffsetY
        // A positive error means the current mesh offset is still below its target.
        val offsetError = targetValue - currentOffset
        logger.info(
            "[MeshComp-Sample] side={} id={} tick={} frame={} pathVersion={} progress={} traveled={} total={} startY={} sampledY={} capsuleY={} plannedLift={} capsuleLift={} plannedDrop={} descentPress={} desiredDrop={} aheadLimit={} descentRemaining={} descentContact={} pressStart={} descentEdge={} contactDelay={} phase={} phaseProgress={} slopeProgress={} sampledDrop={} clipped={} targetOff={} currentOff={} errorOff={}",
            if (entity == null) "UNKNOWN" else if (entity.level().isClientSide) "CLIENT" else "SERVER",
            entity?.id ?: -1,
            entity?.level()?.gameTime ?: -1L,
            currentFrame,
            activeSource.pathVersion,
            "%.4f".format(Locale.ROOT, publishedState.progress),
            "%.4f".format(Locale.ROOT, activeSource.traveledPlanarDistance),
            "%.4f".format(Locale.ROOT, activeSource.totalPlanarDistance),
            "%.4f".format(Locale.ROOT, startY),
            "%.4f".format(Locale.ROOT, sampledY),
            formatDebugScalar(capsuleY),
            "%.4f".format(Locale.ROOT, plannedLiftY),
            "%.4f".format(Locale.ROOT, capsuleLiftY),
            "%.4f".format(Locale.ROOT, plannedDropY),
            "%.4f".format(Locale.ROOT, descentPressY),
            formatDebugScalar(descentDesiredDropY),
            formatDebugScalar(descentPressAheadLimitY),
            formatDebugScalar(descentRemainingPlanarDistance),
            formatDebugScalar(descentContactDistance),
            formatDebugScalar(descentPressStartDistance),
            formatDebugScalar(descentEdgeDistance),
            formatDebugScalar(descentContactDelayDistance),
            descentPhase ?: "none",
            formatDebugScalar(descentPhaseProgress?.toDouble()),
            formatDebugScalar(descentSlopeProgress?.toDouble()),
            formatDebugScalar(descentSampledDropY),
            descentClipped,
            "%.4f".format(Locale.ROOT, targetOffsetY),
            "%.4f".format(Locale.ROOT, currentOffset),
            "%.4f".format(Locale.ROOT, offsetError),
        )
    }

    private fun resolveCurrentGenericStairMeshRecoveryProgress(): Float? {
        // Timeline-based progress is preferred; the offset-based estimate is used only when the
        // timeline gives null.
        resolveGenericStairMeshRecoveryTimelineProgress()?.let { return it }
        return resolveGenericStairMeshRecoveryOffsetProgress()
    }

    private fun resolveGenericStairMeshRecoveryOffsetProgress(): Float? {
        // The offset captured when the hold began is preferred; the controller's restore-start
        // offset is used only when its magnitude is above 1e-6, otherwise null is passed as the
        // start.
        val startOffset = meshCompRecoveryHoldOffsetY
            ?: animController.meshCompensationRestoreStartOffsetY.takeIf { kotlin.math.abs(it) > 1.0e-6 }
        return resolveGenericStairMeshRecoveryProgress(
            startOffset,
            animController.meshCompensationOffsetY,
        )
    }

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
        val frameIndex = animController.getIkSamplingDebugFrameIndex()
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
                    animController.getIkSamplingDebugFrameIndex(),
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
                animController.getIkSamplingDebugFrameIndex(),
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
                animController.getIkSamplingDebugFrameIndex(),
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

    internal fun predictIkTakeoverTieBreakPriority(effectorId: String): Int {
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

    /**
     * Only a Player animatable can trigger suppression; any other animatable returns false.
     */
    private fun shouldSuppressClientPlayerPredictIkFootTakeoverFallback(
        genericFootTakeoverProtocolPresent: Boolean
    ): Boolean {
        val player = getAnimatable().animatable as? Player ?: return false
        return shouldSuppressClientPlayerPredictIkFootTakeoverFallback(
            isClientLocalPlayer = true,
            isClientSide = player.level().isClientSide,
            genericFootTakeoverProtocolPresent = genericFootTakeoverProtocolPresent
        )
    }

    /**
     * isLocalPlayer is read only on the client side, so server players always pass false for it.
     */
    private fun shouldSuppressClientPlayerPredictIkGenericStairTakeoverSource(
        genericFootTakeoverRequested: Boolean,
        hasActivePredictIkGenericStairTakeoverSource: Boolean
    ): Boolean {
        val player = getAnimatable().animatable as? Player
            ?: return false
        return shouldSuppressClientPlayerPredictIkGenericStairTakeoverSource(
            isClientLocalPlayer = true,
            isClientSide = player.level().isClientSide,
            isLocalPlayer = player.level().isClientSide && player.isLocalPlayer(),
            genericFootTakeoverRequested = genericFootTakeoverRequested,
            hasActivePredictIkGenericStairTakeoverSource = hasActivePredictIkGenericStairTakeoverSource
        )
    }

    private fun resolveGenericStairTakeoverCandidate(
        graph: ParallelGraphInstance,
        activeSource: PredictIkPathTakeoverSource?
    ): PredictIkTakeoverCandidate? {
        // An empty sampled path never yields a candidate; the surrounding stair flags are read
        // only to trace why.
        val path = readPathPoints(graph, "spark.stair_path.path")
            .ifEmpty {
                val stairPathActive = readGraphBoolean(graph, false, "spark.stair_path.active")
                val stairMovementWindowActive = readGraphBoolean(graph, false, "spark.stair_path.movement_window_active")
                val stairPathVersionRaw = readGraphRaw(graph, "spark.stair_path.path_version")
                val stairTakeoverActive = readGraphBoolean(
                    graph,
                    false,
                    "spark.stair_path.takeover.active",
                    "spark.predict_ik.root_motion_takeover.active"
                )
                val stairTakeoverLiveActive = readGraphBoolean(graph, false, "spark.stair_path.takeover.live_active")
                val stairTakeoverPathVersion = readGraphLong(
                    graph,
                    Long.MIN_VALUE,
                    "spark.stair_path.takeover.path_version",
                    "spark.predict_ik.root_motion_takeover.path_version"
                )
                val stairTakeoverProgress = readGraphDouble(
                    graph,
                    Double.NaN,
                    "spark.stair_path.takeover.progress",
                    "spark.predict_ik.root_motion_takeover.progress"
                )
                tracePredictIkRelease(
                    "controller_takeover_candidate",
                    "side=stair accepted=false reason=empty_path_generic stairPathActive=$stairPathActive " +
                        "movementWindow=$stairMovementWindowActive pathVersionRaw=${stairPathVersionRaw ?: "null"} " +
                    "takeoverActive=$stairTakeoverActive takeoverLive=$stairTakeoverLiveActive " +
                        "takeoverPathVersion=$stairTakeoverPathVersion takeoverProgress=${formatDebugScalar(stairTakeoverProgress)}"
                )
                return null
            }
        // Without a published path_version, the path's own hashCode stands in as its version, so
        // the same points keep comparing equal across ticks.
        val pathVersion = readGraphLong(graph, path.hashCode().toLong(), "spark.stair_path.path_version")
        val forwardHeld = isForwardHeldForGenericStairTakeover()
        val pathSignature = computeStairTakeoverPathSignature(path.map { it.pointWorld })
        val targetSignature = computeStairTakeoverTargetSignature(path.map { it.pointWorld })
        // A hold-boundary block rejects the path only when no active source exists at all; any
        // active source, stair or not, lets the path through this check.
        if (shouldRejectGenericStairHoldBoundaryPath(
                sampledPathVersion = pathVersion,
                sampledPathSignature = pathSignature,
                blockedPathVersion = genericStairHoldBoundaryBlockedPathVersion,
                blockedPathSignature = genericStairHoldBoundaryBlockedPathSignature,
                activeSourceMatches = activeSource?.effectorId.equals("stair", ignoreCase = true)
            ) && activeSource == null
        ) {
            tracePredictIkRelease(
                "controller_takeover_candidate",
                "side=stair accepted=false reason=generic_hold_boundary_blocked_path_version " +
                    "pathVersion=$pathVersion pathSize=${path.size} pathSignature=$pathSignature " +
                    "blockedVersion=$genericStairHoldBoundaryBlockedPathVersion " +
                    "blockedSignature=$genericStairHoldBoundaryBlockedPathSignature"
            )
            return null
        }
        // Unlike the hold-boundary check, the jump-presentation block applies whether or not a
        // source is active.
        if (shouldRejectGenericStairJumpPresentationPath(
                sampledPathVersion = pathVersion,
                sampledPathSignature = pathSignature,
                blockedPathVersion = genericStairJumpPresentationBlockedPathVersion,
                blockedPathSignature = genericStairJumpPresentationBlockedPathSignature,
                activeSourceMatches = activeSource?.effectorId.equals("stair", ignoreCase = true)
            )
        ) {
            tracePredictIkRelease(
                "controller_takeover_candidate",
                "side=stair accepted=false reason=generic_jump_presentation_blocked_path " +
                    "pathVersion=$pathVersion pathSize=${path.size} pathSignature=$pathSignature " +
                    "blockedVersion=$genericStairJumpPresentationBlockedPathVersion " +
                    "blockedSignature=$genericStairJumpPresentationBlockedPathSignature"
            )
            return null
        }
        val active = readGraphBoolean(
            graph,
            false,
            "spark.stair_path.active",
            "spark.stair_path.movement_window_active"
        )
        // An active stair source is reused only when its version and track signatures agree with
        // the sampled path; a reused source keeps its traveled distance instead of
        // re-bootstrapping.
        val matchingActiveSource = activeSource?.takeIf {
            it.effectorId.equals("stair", ignoreCase = true) &&
                shouldReuseGenericStairTakeoverSource(
                    candidatePathVersion = pathVersion,
                    candidatePathSignature = pathSignature,
                    candidateTargetSignature = targetSignature,
                    activePathVersion = it.pathVersion,
                    activePathSignature = computeStairTakeoverPathSignature(it.trackPointsCopy()),
                    activeTargetSignature = computeStairTakeoverTargetSignature(
                        it.trackPointsCopy(),
                    )
                )
        }
        // A sticky publish counts only for the same stair path version and while it is not
        // terminal.
        val matchingStickyPublish = predictIkTakeoverStickyPublish
            ?.takeIf {
                it.effectorId.equals("stair", ignoreCase = true) &&
                    it.pathVersion == pathVersion &&
                    !isPredictIkTakeoverPublishedStateTerminal(it)
            }
        val rootMotionPath = resolveGenericStairTakeoverRootMotionPath(path)
        val hasAuthoredLiftGeometry = hasGenericStairAuthoredLiftGeometry(rootMotionPath)
        val genericStairDescentUpperDistance = resolveGenericStairDescentUpperSegmentDistance(rootMotionPath)
        val isGenericStairDescentPath = genericStairDescentUpperDistance != null
        val freshGenericStairDescentInitialDistance = readDoubleValue(
            getGraphParameter("spark.stair_path.descent_initial_planar_distance")
        )
        val totalDistance = measureMovementPathLength(rootMotionPath, hasAuthoredLiftGeometry)
        val authoredTotalDistance = measureMovementPathLength(path, hasGenericStairAuthoredLiftGeometry(path))
        // The planar projection uses the first root-motion point's height as the reference plane;
        // rootMotionPath is non-empty here because an empty path already returned.
        val projectedPath = buildProjectedPlanarPath(
            rootMotionPath,
            rootMotionPath.first().pointWorld.y
        )
        // The entity position is read only for a fresh takeover; with a matched source or sticky
        // publish no fresh projection is computed.
        val freshRootWorld = if (matchingActiveSource == null && matchingStickyPublish == null) {
            (getAnimatable().animatable as? Entity)?.position()
        } else {
            null
        }
        val freshProjection = freshRootWorld?.let { rootWorld ->
            resolvePredictIkFreshTakeoverBootstrapProjection(
                ClippedProjectedPlanarPath(
                    projectedPath,
                    rootMotionPath,
                    1.0f
                ),
                rootWorld
            )
        }
        // Authored-lift bootstrapping runs only for a fresh takeover, where no matching active
        // source or sticky publish exists and the entity position is known; otherwise the
        // carried-over distance wins.
        val authoredLiftInitialDistance = if (hasAuthoredLiftGeometry && freshRootWorld != null && freshProjection != null) {
            resolveAuthoredLiftFreshTakeoverBootstrapDistance(
                rootMotionPath,
                freshRootWorld,
                freshProjection.initialMovementDistance
            )
        } else {
            null
        }
        val projectedTotalDistance = measureMovementPathLength(rootMotionPath)
        val freshInitialMovementDistance = freshProjection?.let { projection ->
            val projectedDistance = projection.initialMovementDistance
            when {
                authoredLiftInitialDistance != null -> authoredLiftInitialDistance
                // The projected distance is a fraction of the planar projected length, so it is
                // rescaled onto the lift-aware total. Example: projected 1.0 of 2.0 with total 3.0
                // gives 0.5 * 3.0 = 1.5. The 0.0001 guards keep the divide away from zero.
                projectedDistance.isFinite() &&
                    projectedTotalDistance > 0.0001 &&
                    totalDistance > 0.0001 -> {
                    (projectedDistance / projectedTotalDistance).coerceIn(0.0, 1.0) * totalDistance
                }

                else -> projectedDistance
            }
        }
        val initialDistance = resolveGenericStairTakeoverInitialPlanarDistance(
            activeSourceDistance = matchingActiveSource?.traveledPlanarDistance,
            stickyPublishDistance = matchingStickyPublish?.traveledPlanarDistance,
            freshInitialMovementDistance = freshInitialMovementDistance,
            isGenericStairDescentPath = isGenericStairDescentPath,
            totalDistance = totalDistance,
            freshGenericStairDescentInitialDistance = freshGenericStairDescentInitialDistance
        )
        // Clamped so an initial distance past the end gives zero remaining rather than a negative
        // value.
        val remainingDistance = (totalDistance - initialDistance).coerceAtLeast(0.0)
        val descentTiming = resolveGenericStairDescentTakeoverTiming(
            rootMotionPath,
            totalDistance,
            remainingDistance
        )
        // Descent timing, when available, overrides the fixed-duration speed and remaining time.
        val targetSpeed = descentTiming?.targetPlanarSpeed
            ?: resolveGenericStairTakeoverFixedDurationSpeed(totalDistance)
        val remainingTime = descentTiming?.remainingTimeSec
            ?: resolveGenericStairTakeoverFixedDurationRemainingTime(totalDistance, remainingDistance)
        // Order matters: the first matching reason is reported. An already active matching source
        // bypasses the forward-input, inactive and consumed checks so an in-progress takeover is
        // not dropped mid-path.
        val rejectionReason = when {
            shouldRejectRecentlyFinishedGenericStairPath(
                sampledPathVersion = pathVersion,
                sampledPathSignature = pathSignature,
                recentlyFinishedPathVersion = lastFinishedGenericStairPathVersion,
                recentlyFinishedPathSignature = lastFinishedGenericStairPathSignature,
                sourceAlreadyActive = matchingActiveSource != null
            ) -> "generic_path_recently_finished"
            !forwardHeld && matchingActiveSource == null -> "generic_path_waiting_forward_input"
            !active && matchingActiveSource == null -> "generic_path_inactive"
            // A one-point path still reaches here, so its measured length is checked after this
            // size test.
            path.size < 2 -> "generic_path_too_short"
            totalDistance <= 0.0001 -> "generic_path_zero_length"
            remainingDistance <= 0.0001 && matchingActiveSource == null ->
                "generic_path_consumed"
            else -> null
        }
        if (rejectionReason != null) {
            tracePredictIkRelease(
                "controller_takeover_candidate",
                "side=stair accepted=false reason=$rejectionReason pathVersion=$pathVersion pathSize=${path.size} " +
                    "rootMotionPathSize=${rootMotionPath.size} total=${formatDebugScalar(totalDistance)} " +
                    "authoredTotal=${formatDebugScalar(authoredTotalDistance)} " +
                    "projectedTotal=${formatDebugScalar(projectedTotalDistance)} " +
                    "freshProjectedInitial=${formatDebugScalar(freshProjection?.initialMovementDistance)} " +
                    "freshAuthoredLiftInitial=${formatDebugScalar(authoredLiftInitialDistance)} " +
                    "freshDescentInitial=${formatDebugScalar(freshGenericStairDescentInitialDistance)} " +
                    "initial=${formatDebugScalar(initialDistance)} remaining=${formatDebugScalar(remainingDistance)} " +
                    "active=$active matchedSource=${matchingActiveSource != null} " +
                    "matchedSticky=${matchingStickyPublish != null} " +
                    "pathSignature=$pathSignature lastFinishedSignature=$lastFinishedGenericStairPathSignature"
            )
            return null
        }
        tracePredictIkRelease(
            "controller_takeover_candidate",
            "side=stair accepted=true mode=generic_stair_path pathVersion=$pathVersion pathSize=${path.size} " +
                "rootMotionPathSize=${rootMotionPath.size} total=${formatDebugScalar(totalDistance)} " +
                "authoredTotal=${formatDebugScalar(authoredTotalDistance)} " +
                "projectedTotal=${formatDebugScalar(projectedTotalDistance)} " +
                "freshProjectedInitial=${formatDebugScalar(freshProjection?.initialMovementDistance)} " +
                "freshAuthoredLiftInitial=${formatDebugScalar(authoredLiftInitialDistance)} " +
                "freshDescentInitial=${formatDebugScalar(freshGenericStairDescentInitialDistance)} " +
                "initial=${formatDebugScalar(initialDistance)} remaining=${formatDebugScalar(remainingDistance)} " +
                "remainingTime=${formatDebugScalar(remainingTime)} speed=${formatDebugScalar(targetSpeed)} " +
                "fixedTicks=10.0 " +
                "descentPressTicks=6.0 " +
                "descentSlopeTicks=6.0 " +
                "descentUpper=${formatDebugScalar(descentTiming?.upperSegmentDistance)} " +
                "active=$active matchedSource=${matchingActiveSource != null} " +
                "matchedSticky=${matchingStickyPublish != null}"
        )
        return PredictIkTakeoverCandidate(
            effectorId = "stair",
            pathVersion = pathVersion,
            pathSignature = pathSignature,
            targetSignature = targetSignature,
            trackPoints = rootMotionPath.map { it.pointWorld },
            totalPlanarDistance = totalDistance,
            remainingSwingSec = remainingTime,
            initialPlanarDistance = initialDistance,
            targetPlanarSpeed = targetSpeed,
            genericStairDescentPhaseDurationSec = descentTiming?.pressDurationSec,
            inputYawDeg = resolvePredictIkTakeoverYaw(path.map { it.pointWorld })
        )
    }

    /**
     * Root motion currently follows the authored path unchanged.
     */
    private fun resolveGenericStairTakeoverRootMotionPath(
        path: List<PredictIkFootPathPoint>
    ): List<PredictIkFootPathPoint> {
        return path
    }

    /**
     * A path has authored lift when it climbs overall and either an interior point reaches the
     * terminal height or any step rises. Endpoints are excluded from the plateau test.
     */
    private fun hasGenericStairAuthoredLiftGeometry(path: List<PredictIkFootPathPoint>): Boolean {
        if (path.size < 2) {
            return false
        }
        val start = path.first().pointWorld
        val terminalY = path.last().pointWorld.y
        // A non-finite or non-rising end, within 0.0001, means no lift, including for descending
        // paths.
        if (!terminalY.isFinite() || terminalY <= start.y + 0.0001) {
            return false
        }
        // Points with non-finite height never count as a plateau.
        return path.drop(1)
            .dropLast(1)
            .any { it.pointWorld.y.isFinite() && it.pointWorld.y >= terminalY - 0.0001 } ||
            path.zipWithNext().any { (previous, current) ->
                current.pointWorld.y > previous.pointWorld.y + 0.0001
            }
    }

    /**
     * Mirror of [hasGenericStairAuthoredLiftGeometry]: the path ends lower than it starts and has a
     * plateau at its end height or a falling step.
     */
    private fun hasGenericStairAuthoredDescentGeometry(path: List<PredictIkFootPathPoint>): Boolean {
        if (path.size < 2) {
            return false
        }
        val start = path.first().pointWorld
        val terminalY = path.last().pointWorld.y
        if (!terminalY.isFinite() || terminalY >= start.y - 0.0001) {
            return false
        }
        return path.drop(1)
            .dropLast(1)
            .any { it.pointWorld.y.isFinite() && it.pointWorld.y <= terminalY + 0.0001 } ||
            path.zipWithNext().any { (previous, current) ->
                current.pointWorld.y < previous.pointWorld.y - 0.0001
            }
    }

    /** A body path descends when its end ground lies lower than its start, by the margin of [isGenericStairDescendingTrack]. */
    private fun isGenericStairDescendingBodyPath(startGround: Vec3?, endGround: Vec3?): Boolean {
        if (startGround == null || endGround == null) return false
        if (!startGround.y.isFinite() || !endGround.y.isFinite()) return false
        return endGround.y < startGround.y - 0.05
    }

    /** Recovery counts as visible while any of the states that show it holds. */
    private fun shouldTreatGenericStairMeshRecoveryVisible(
        physicalVisible: Boolean,
        holdLatched: Boolean,
        completedAscentHandoffActive: Boolean,
        forwardPushSmoothingActive: Boolean = false,
        prelockPending: Boolean = false,
    ): Boolean = physicalVisible || holdLatched || completedAscentHandoffActive ||
        forwardPushSmoothingActive || prelockPending

    /** Input other than forward (backward or sideways beyond [threshold]) overrides a stair hold. */
    private fun shouldCancelGenericStairInputHoldForMoveOverride(
        inputForward: Float,
        inputLeft: Float,
        threshold: Float,
    ): Boolean = inputForward < -threshold || abs(inputLeft) > threshold

    // Prefers the live stair path; falls back to the latched mesh recovery path when it is empty.
    private fun readGenericStairRecoveryPathPoints(): List<PredictIkFootPathPoint> {
        val live = getGraphParameter("spark.stair_path.path")
            .let { value -> (value as? List<*>)?.mapNotNull(::coercePredictIkPathPoint).orEmpty() }
        if (live.isNotEmpty()) {
            return live
        }
        return meshRecoveryLatchedPathOrEmpty().mapNotNull(::coercePredictIkPathPoint)
    }

    private fun isGenericStairDescentRecoveryActive(): Boolean {
        val pathPoints = readGenericStairRecoveryPathPoints()
        if (hasGenericStairAuthoredDescentGeometry(pathPoints)) {
            return true
        }
        // Each ground point tries the stair parameter first, then the body path parameter, then
        // the latched mesh value.
        val startGround = readVec3Value(getGraphParameter("spark.stair_path.start_ground"))
            ?: readVec3Value(getGraphParameter("spark.locomotion.body_path.start_ground"))
            ?: meshRecoveryLatchedStartGroundOrNull()
        val endGround = readVec3Value(getGraphParameter("spark.stair_path.end_ground"))
            ?: readVec3Value(getGraphParameter("spark.locomotion.body_path.end_ground"))
            ?: meshRecoveryLatchedEndGroundOrNull()
        return isGenericStairDescendingBodyPath(startGround, endGround)
    }

    private fun resolveGenericStairTakeoverFixedDurationSpeed(totalDistance: Double): Double {
        val durationSec = genericStairTakeoverDurationSec()
        // Degenerate or non-finite distances fall back to a fixed speed of 3.0. For example, a
        // distance of 1.5 over 0.5 s gives 3.0 as well.
        val safeDistance = totalDistance.takeIf { it.isFinite() && it > 1.0e-4 } ?: return 3.0
        return (safeDistance / durationSec).takeIf { it.isFinite() && it > 1.0e-4 } ?: 3.0
    }

    private fun resolveGenericStairTakeoverFixedDurationRemainingTime(
        totalDistance: Double,
        remainingDistance: Double,
    ): Double {
        if (remainingDistance <= 1.0e-4) {
            return 0.0
        }
        // The time is scaled by the remaining fraction. For example, 0.4 remaining of 1.6 total
        // gives 0.5 * 0.25 = 0.125 s.
        val safeTotalDistance = totalDistance.takeIf { it.isFinite() && it > 1.0e-4 } ?: return 1.0e-4
        val remainingRatio = (remainingDistance / safeTotalDistance).coerceIn(0.0, 1.0)
        // The 1.0e-4 floor keeps an unfinished move from reporting zero time, which is reserved
        // for the finished case above.
        return (genericStairTakeoverDurationSec() * remainingRatio)
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(1.0e-4)
            ?: 1.0e-4
    }

    private fun genericStairTakeoverDurationSec(): Double {
        return 0.5
    }

    // Splits the descent into a flat upper segment and a slope segment, each with its own duration.
    private fun resolveGenericStairDescentTakeoverTiming(
        pathPoints: List<PredictIkFootPathPoint>,
        totalDistance: Double,
        remainingDistance: Double,
    ): GenericStairDescentTakeoverTiming? {
        val upperDistance = resolveGenericStairDescentUpperSegmentDistance(pathPoints)
            ?.takeIf { it.isFinite() && it > 1.0e-4 }
            ?: return null
        val finiteTotalDistance = totalDistance.takeIf { it.isFinite() && it > 1.0e-4 } ?: return null
        // An upper segment longer than the whole path (beyond tolerance) means the geometry does
        // not match the total, so no two-phase timing is produced.
        if (upperDistance > finiteTotalDistance + 1.0e-4) {
            return null
        }
        // Finished or non-finite remaining distance yields zero speed and zero time but keeps the
        // segment data.
        val safeRemainingDistance = remainingDistance.takeIf { it.isFinite() && it > 1.0e-4 }
            ?: return GenericStairDescentTakeoverTiming(
                0.0,
                0.0,
                upperDistance,
                genericStairDescentPressDurationSec(),
                genericStairDescentSlopeDurationSec(),
            )
        val pressDuration = genericStairDescentPressDurationSec().takeIf { it.isFinite() && it > 1.0e-4 } ?: return null
        val slopeDuration = genericStairDescentSlopeDurationSec().takeIf { it.isFinite() && it > 1.0e-4 } ?: return null
        val slopeDistance = (finiteTotalDistance - upperDistance).takeIf { it.isFinite() && it > 1.0e-4 } ?: return null
        // Clamped so overshoot or a remaining distance above the total never gives negative or
        // excess progress.
        val traveledDistance = (finiteTotalDistance - safeRemainingDistance).coerceIn(0.0, finiteTotalDistance)
        val remainingTimeSec = resolveGenericStairDescentTwoPhaseRemainingTime(
            traveledDistance,
            upperDistance,
            slopeDistance,
            pressDuration,
            slopeDuration,
        )
        // Speed follows the phase currently being traveled. For example, an upper segment of 0.6
        // over 0.3 s gives 2.0 until the press phase ends, then slope distance / 0.3.
        val completionSpeed = if (traveledDistance < upperDistance - 1.0e-4) {
            upperDistance / pressDuration
        } else {
            slopeDistance / slopeDuration
        }.takeIf { it.isFinite() && it > 1.0e-4 } ?: return null
        return GenericStairDescentTakeoverTiming(
            completionSpeed,
            remainingTimeSec.takeIf { it.isFinite() }?.coerceAtLeast(1.0e-4) ?: 1.0e-4,
            upperDistance,
            pressDuration,
            slopeDuration,
        )
    }

    /**
     * Upper segment is the horizontal run from the first to the second point. Returns null unless
     * there are at least 3 points, all three y values are finite, the first two share a height
     * within 1.0e-4, and the last point sits more than 0.05 below the start.
     */
    private fun resolveGenericStairDescentUpperSegmentDistance(
        pathPoints: List<PredictIkFootPathPoint>,
    ): Double? {
        if (pathPoints.size < 3) {
            return null
        }
        val start = pathPoints[0].pointWorld
        val second = pathPoints[1].pointWorld
        val last = pathPoints.last().pointWorld
        if (!start.y.isFinite() || !second.y.isFinite() || !last.y.isFinite()) {
            return null
        }
        if (abs(start.y - second.y) > 1.0e-4) {
            return null
        }
        if (last.y >= start.y - 0.05) {
            return null
        }
        val dx = second.x - start.x
        val dz = second.z - start.z
        val distance = sqrt(dx * dx + dz * dz)
        return distance.takeIf { it.isFinite() && it > 1.0e-4 }
    }

    private fun genericStairDescentPressDurationSec(): Double {
        return 0.3
    }

    private fun genericStairDescentSlopeDurationSec(): Double {
        return 0.3
    }

    private fun resolvePredictIkTakeoverCandidateForSide(
        graph: ParallelGraphInstance,
        side: String,
        rawRemainingSwingSec: Float,
        activeSource: PredictIkPathTakeoverSource?
    ): PredictIkTakeoverCandidate? {
        val rawPath = readPredictIkPath(graph, side)
        if (rawPath.isEmpty()) {
            tracePredictIkRelease(
                "controller_takeover_candidate",
                "side=$side accepted=false reason=empty_path rawRemainingSwing=${formatDebugScalar(rawRemainingSwingSec.toDouble())}"
            )
            return null
        }
        val pathVersion = readGraphLong(
            graph,
            rawPath.hashCode().toLong(),
            "spark.predict_ik.$side.path_version",
            "$side.path_version"
        )
        val movementWindowActive = readGraphBoolean(
            graph,
            false,
            "spark.predict_ik.$side.movement_window_active",
            "$side.movement_window_active"
        )
        val clippedTrack = buildClippedProjectedPlanarPath(
            rawPath,
            rawPath.first().pointWorld,
            rawPath.last().pointWorld
        )
        val trackPoints = clippedTrack.movementPoints.map { it.pointWorld }
        val totalPlanarDistance = measureMovementPathLength(clippedTrack.movementPoints)
        // An active source or sticky publish only counts for this side if its path version
        // matches; a new path version makes the takeover fresh again.
        val matchingActiveSource = activeSource
            ?.takeIf { it.effectorId.equals(side, ignoreCase = true) && it.pathVersion == pathVersion }
        val stickyPublishForSide = predictIkTakeoverStickyPublish
            ?.takeIf { it.effectorId.equals(side, ignoreCase = true) && it.pathVersion == pathVersion }
            ?.takeIf { publishedState ->
                !isPredictIkTakeoverPublishedStateTerminal(publishedState)
            }
        val hasExistingTakeoverState = matchingActiveSource != null || stickyPublishForSide != null
        val publishedRemainingSwingSec = readGraphDouble(
            graph,
            0.0,
            "spark.predict_ik.$side.remaining_swing_sec_anim",
            "$side.remaining_swing_sec_anim"
        )
        val publishedSwingTotalSec = readGraphDouble(
            graph,
            0.0,
            "spark.predict_ik.$side.swing_total_sec_anim",
            "$side.swing_total_sec_anim"
        )
        // Remaining swing is taken from the first usable source in order: the matching active
        // source (only while it still has both time and planar distance left), then the
        // graph-published value, then the raw argument. Anything at or below 1e-4 counts as
        // nothing left.
        val observedRemainingSwingSec = when {
            matchingActiveSource != null &&
                matchingActiveSource.remainingTimeSec > 1e-4 &&
                matchingActiveSource.remainingPlanarDistance > 1e-4 ->
                matchingActiveSource.remainingTimeSec
            publishedRemainingSwingSec > 1e-4 -> publishedRemainingSwingSec
            rawRemainingSwingSec.isFinite() && rawRemainingSwingSec > 1e-4 -> rawRemainingSwingSec.toDouble()
            else -> 0.0
        }
        // A fresh takeover starts with a fixed swing budget.
        val normalizedRemainingSwingSec =
            if (!hasExistingTakeoverState && observedRemainingSwingSec > 1e-4) {
                // Only a start with no matching active source and no live sticky publish is reset
                // to 0.33 s; an existing takeover keeps the observed remaining time so its pacing
                // is not restarted each tick.
                0.33
            } else {
                observedRemainingSwingSec
            }
        val publishedStepProgress =
            readGraphDouble(
                graph,
                0.0,
                "spark.predict_ik.$side.step_progress",
                "$side.step_progress"
            ).toFloat().coerceIn(0f, 1f)
        // Swing phase is the elapsed fraction of the published total, e.g. total 0.5 s with 0.2 s
        // left gives 0.6. With no published total it is 0, and it is clamped to 0..1.
        val observedSwingPhase = if (publishedSwingTotalSec > 1e-4) {
            ((publishedSwingTotalSec - normalizedRemainingSwingSec) / publishedSwingTotalSec).toFloat()
        } else {
            0f
        }.coerceIn(0f, 1f)
        val bootstrapProgress = resolvePredictIkTakeoverBootstrapProgress(
            existingActiveProgress = matchingActiveSource?.progress,
            previousStickyProgress = stickyPublishForSide?.progress,
            publishedStepProgress = publishedStepProgress,
            observedSwingPhase = observedSwingPhase,
            observedClippedStepProgressEnd = clippedTrack.observedStepProgressEnd,
            isFreshTakeoverStart = !hasExistingTakeoverState
        )
        // Only a fresh takeover projects the entity's current position onto the track; an existing
        // one keeps its bootstrapped progress so the foot does not jump.
        val freshBootstrapProjection = if (hasExistingTakeoverState) {
            null
        } else {
            val currentRootWorld = (animatable.animatable as? Entity)
                ?.position()
            currentRootWorld?.let { resolvePredictIkFreshTakeoverBootstrapProjection(clippedTrack, it) }
        }
        // The projected distance wins over the progress estimate. With no entity or projection,
        // e.g. a 2.0 track at bootstrap progress 0.25 starts at 0.5, leaving 1.5.
        val initialPlanarDistance = freshBootstrapProjection
            ?.initialMovementDistance
            ?.coerceIn(0.0, totalPlanarDistance)
            ?: (totalPlanarDistance * bootstrapProgress)
                .coerceIn(0.0, totalPlanarDistance)
        // On a degenerate track of near-zero length, progress cannot be derived from distance, so
        // the bootstrap progress is used as is.
        val normalizedProgress = if (totalPlanarDistance > 1e-4) {
            (initialPlanarDistance / totalPlanarDistance).toFloat().coerceIn(0f, 1f)
        } else {
            bootstrapProgress
        }
        val remainingPlanarDistance =
            (totalPlanarDistance - initialPlanarDistance).coerceAtLeast(0.0)
        val targetPlanarSpeed = resolvePredictIkTakeoverTargetPlanarSpeed(
            remainingPlanarDistance = remainingPlanarDistance,
            remainingSwingSec = normalizedRemainingSwingSec,
            epsilon = 1e-4
        )
        val canStartFromPublishedWindow = movementWindowActive && trackPoints.size >= 2 &&
            remainingPlanarDistance > 1e-4
        // Rejection reasons are checked in order and only the first one is reported in the trace.
        val candidateDisabledReason = when {
            normalizedRemainingSwingSec <= 1e-4 -> "no_remaining_swing"
            shouldRejectPredictIkTakeoverConsumed(
                normalizedProgress,
                remainingPlanarDistance,
                hasExistingTakeoverState,
                movementWindowActive,
                publishedRemainingSwingSec,
                trackPoints.size
            ) -> "path_consumed"
            isLateFreshTakeoverStart(
                normalizedProgress,
                normalizedRemainingSwingSec,
                hasExistingTakeoverState
            ) -> "late_fresh_start"
            // A path with an inactive window, fewer than two track points or no planar distance
            // left is still accepted when an active source for the same side and version exists.
            !canStartFromPublishedWindow && matchingActiveSource == null -> "movement_window_inactive"
            else -> null
        }
        if (candidateDisabledReason != null) {
            tracePredictIkRelease(
                "controller_takeover_candidate",
                "side=$side accepted=false reason=$candidateDisabledReason " +
                    "pathSize=${rawPath.size} trackPoints=${trackPoints.size} pathVersion=$pathVersion " +
                    "movementWindow=$movementWindowActive totalPlanar=${formatDebugScalar(totalPlanarDistance)} " +
                    "initialPlanar=${formatDebugScalar(initialPlanarDistance)} remainingPlanar=${formatDebugScalar(remainingPlanarDistance)} " +
                    "normalizedProgress=${formatDebugScalar(normalizedProgress.toDouble())} bootstrapProgress=${formatDebugScalar(bootstrapProgress.toDouble())} projectedProgress=${formatDebugScalar(freshBootstrapProjection?.observedProgress?.toDouble())} " +
                    "stepProgress=${formatDebugScalar(publishedStepProgress.toDouble())} swingPhase=${formatDebugScalar(observedSwingPhase.toDouble())} clippedEnd=${formatDebugScalar(clippedTrack.observedStepProgressEnd.toDouble())} " +
                    "publishedRemaining=${formatDebugScalar(publishedRemainingSwingSec)} observedRemaining=${formatDebugScalar(observedRemainingSwingSec)} rawRemaining=${formatDebugScalar(rawRemainingSwingSec.toDouble())} matchedSource=${matchingActiveSource != null} matchedSticky=${stickyPublishForSide != null}"
            )
            return null
        }
        tracePredictIkRelease(
            "controller_takeover_candidate",
            "side=$side accepted=true pathSize=${rawPath.size} trackPoints=${trackPoints.size} pathVersion=$pathVersion " +
                "movementWindow=$movementWindowActive totalPlanar=${formatDebugScalar(totalPlanarDistance)} initialPlanar=${formatDebugScalar(initialPlanarDistance)} " +
                "remainingPlanar=${formatDebugScalar(remainingPlanarDistance)} normalizedProgress=${formatDebugScalar(normalizedProgress.toDouble())} bootstrapProgress=${formatDebugScalar(bootstrapProgress.toDouble())} projectedProgress=${formatDebugScalar(freshBootstrapProjection?.observedProgress?.toDouble())} " +
                "stepProgress=${formatDebugScalar(publishedStepProgress.toDouble())} swingPhase=${formatDebugScalar(observedSwingPhase.toDouble())} clippedEnd=${formatDebugScalar(clippedTrack.observedStepProgressEnd.toDouble())} " +
                "publishedRemaining=${formatDebugScalar(publishedRemainingSwingSec)} observedRemaining=${formatDebugScalar(observedRemainingSwingSec)} rawRemaining=${formatDebugScalar(rawRemainingSwingSec.toDouble())} resolvedRemaining=${formatDebugScalar(normalizedRemainingSwingSec)} matchedSource=${matchingActiveSource != null} matchedSticky=${stickyPublishForSide != null} speed=${formatDebugScalar(targetPlanarSpeed)} " +
                "yaw=${formatDebugScalar((matchingActiveSource?.currentYawDeg ?: stickyPublishForSide?.currentYawDeg ?: resolvePredictIkTakeoverYaw(trackPoints))?.toDouble())}"
        )
        return PredictIkTakeoverCandidate(
            effectorId = side,
            pathVersion = pathVersion,
            pathSignature = Long.MIN_VALUE,
            targetSignature = Long.MIN_VALUE,
            trackPoints = trackPoints,
            totalPlanarDistance = totalPlanarDistance,
            remainingSwingSec = normalizedRemainingSwingSec,
            initialPlanarDistance = initialPlanarDistance,
            targetPlanarSpeed = targetPlanarSpeed,
            inputYawDeg = matchingActiveSource?.currentYawDeg
                ?: stickyPublishForSide?.currentYawDeg
                ?: resolvePredictIkTakeoverYaw(trackPoints)
        )
    }

    private fun currentPredictIkGameTime(): Long {
        // Long.MIN_VALUE marks "no game time" when the animatable is not an entity or has no
        // level.
        return (animatable.animatable as? Entity)?.level()?.gameTime ?: Long.MIN_VALUE
    }

    private fun readPredictIkPath(graph: ParallelGraphInstance, side: String): List<PredictIkFootPathPoint> =
        readPathPoints(
            graph,
            "spark.predict_ik.$side.path",
            "$side.path"
        )

    private fun readPathPoints(graph: ParallelGraphInstance, vararg keys: String): List<PredictIkFootPathPoint> {
        // A missing key or a value that is not a list yields an empty path; entries that cannot be
        // read are dropped one by one rather than failing the whole path.
        val raw = readGraphRaw(graph, *keys) ?: return emptyList()
        if (raw !is List<*>) {
            return emptyList()
        }
        return raw.mapNotNull { coercePredictIkPathPoint(it) }
    }

    private fun coercePredictIkPathPoint(raw: Any?): PredictIkFootPathPoint? {
        when (raw) {
            is PredictIkFootPathPoint -> return raw
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val map = raw as Map<String, Any?>
                // Snake_case, camelCase and short keys are tried in that order; a map without a
                // readable point is skipped.
                val point = coerceVec3Value(map["point_world"] ?: map["pointWorld"] ?: map["point"]) ?: return null
                return PredictIkFootPathPoint(
                    t = when (val value = map["t"]) {
                        is Number -> value.toFloat()
                        is String -> value.toFloatOrNull() ?: 0f
                        else -> 0f
                    },
                    pointWorld = point,
                    normalWorld = coerceVec3Value(map["normal_world"] ?: map["normalWorld"] ?: map["normal"])
                )
            }
            else -> return null
        }
    }

    /** A stair path entry's world point: a map holding it under a point key, or a vector value itself. */
    private fun readStairPathPointWorld(raw: Any?): Vec3? = when (raw) {
        is Map<*, *> -> coerceVec3Value(raw["point_world"] ?: raw["pointWorld"] ?: raw["point"])
        else -> coerceVec3Value(raw)
    }

    /**
     * Length of a movement path along its points: planar (x/z) distance, plus the rise and fall
     * when the path has authored lift geometry.
     */
    private fun measureMovementPathLength(
        path: List<PredictIkFootPathPoint>,
        includeVertical: Boolean = false,
    ): Double {
        var length = 0.0
        for (i in 1 until path.size) {
            val a = path[i - 1].pointWorld
            val b = path[i].pointWorld
            val dx = b.x - a.x
            val dz = b.z - a.z
            val dy = if (includeVertical) b.y - a.y else 0.0
            length += sqrt(dx * dx + dy * dy + dz * dz)
        }
        return length
    }

    /**
     * A content hash of track points, each coordinate rounded to a millimetre, so the same points
     * compare equal across ticks while float noise does not change the signature.
     */
    private fun computeStairTakeoverPathSignature(points: List<Vec3>): Long {
        var hash = 17L
        for (point in points) {
            hash = hash * 31 + Math.round(point.x * 1000.0)
            hash = hash * 31 + Math.round(point.y * 1000.0)
            hash = hash * 31 + Math.round(point.z * 1000.0)
        }
        return hash
    }

    /** The signature of a track's end point (its target); 0 for an empty track. */
    private fun computeStairTakeoverTargetSignature(points: List<Vec3>): Long =
        points.lastOrNull()?.let { computeStairTakeoverPathSignature(listOf(it)) } ?: 0L

    private fun coerceVec3Value(raw: Any?): Vec3? {
        return when (raw) {
            is Vec3 -> raw
            is List<*> -> {
                // Only the first three elements are read; extra elements are ignored and any
                // missing or non-numeric one rejects the vector.
                val x = (raw.getOrNull(0) as? Number)?.toDouble() ?: return null
                val y = (raw.getOrNull(1) as? Number)?.toDouble() ?: return null
                val z = (raw.getOrNull(2) as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            is Array<*> -> {
                val x = (raw.getOrNull(0) as? Number)?.toDouble() ?: return null
                val y = (raw.getOrNull(1) as? Number)?.toDouble() ?: return null
                val z = (raw.getOrNull(2) as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val map = raw as Map<String, Any?>
                val x = (map["x"] as? Number)?.toDouble() ?: return null
                val y = (map["y"] as? Number)?.toDouble() ?: return null
                val z = (map["z"] as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            else -> null
        }
    }

    private fun resolvePredictIkTakeoverYaw(points: List<Vec3>): Float? {
        for (index in 1 until points.size) {
            val from = points[index - 1]
            val to = points[index]
            val dx = to.x - from.x
            val dz = to.z - from.z
            // Segments with planar length squared at or below 1e-8 are skipped so a repeated point
            // does not yield an arbitrary heading; the negated form also skips NaN lengths.
            if (!(dx * dx + dz * dz <= 1e-8)) {
                // atan2(-dx, dz) gives yaw with +Z as 0 degrees and +X as -90, e.g. a step toward
                // +X gives -90; wrapDegrees maps it into the range -180..180.
                val yaw = Math.toDegrees(kotlin.math.atan2(-dx, dz)).toFloat()
                return Mth.wrapDegrees(yaw)
            }
        }
        return null
    }

    val animatable: AnimationAnimatable<*>
        get() = animController.animatable

    private fun shouldEnableIkSnapshot(definition: ParallelGraphDefinition): Boolean {
        // A rig pass needs the snapshot only when it names a graph; otherwise only IK nodes enable
        // it.
        if (definition.rigPassEnabled && definition.rigPassGraphId != null) {
            return true
        }
        return definition.nodes.any { node ->
            node.implId == "sparkcore:ik" || node.implId == "sparkcore:leg_ik"
        }
    }

        private fun isBlankNpcModel(index: ModelIndex?): Boolean =
            index?.type == "entity" &&
                index.location == ResourceLocation.fromNamespaceAndPath("dbe_npc", "blank_npc")

        private fun graphDeclaredEntityModel(definition: ParallelGraphDefinition): ModelIndex? {
            // A blank or whitespace-only "model_index" counts as absent, and a parsed index whose
            // type is not "entity" is dropped.
            val metadataModel = (definition.metadata["model_index"] as String?)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let(ModelIndex::parse)
                ?.takeIf { it.type == "entity" }
            val skeletonModel = definition.skeletonId?.let { skeletonId ->
                ModelIndex(type = "entity", location = skeletonId)
            }
            // Metadata "model_index" wins over the skeleton id. A candidate is kept only if it is
            // not the blank NPC model itself and ModelOrigin.ORIGINS knows it, so an unregistered
            // id falls through to the next candidate or to null.
            return listOfNotNull(metadataModel, skeletonModel)
                .firstOrNull { !isBlankNpcModel(it) && ModelOrigin.ORIGINS.containsKey(it) }
        }

        private fun promoteBlankNpcModelForGraph(definition: ParallelGraphDefinition) {
            val currentModel = animatable.modelController.model?.index
            // Promotion applies only while the entity still shows the blank NPC entity model; any
            // other model, or no model at all, is left alone.
            if (!isBlankNpcModel(currentModel)) {
                return
            }

            val graphModel = graphDeclaredEntityModel(definition) ?: return
            logger.info(
                "Promoting blank NPC model for graph: graph={} from={} to={} side={}",
                definition.id,
                currentModel,
                graphModel,
                if (isServer) "SERVER" else "CLIENT"
            )
            // The flag is set only around setModel and is cleared in finally, so it does not stay
            // true if setModel throws.
            modelPromotionInProgress = true
            try {
                animatable.modelController.setModel(graphModel)
            } finally {
                modelPromotionInProgress = false
            }

            // Only the server broadcasts the promoted model, to players tracking the entity and to
            // the entity itself. A client that promotes locally changes nothing on other clients.
            val entity = animatable.animatable as? Entity
            if (isServer && entity != null) {
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    entity,
                    ModelIndexSyncPayload(DbeSyncerTypeRegistry.ENTITY.get(), IntSyncData(entity.id), graphModel)
                )
            }
        }

        private fun shouldTraceClientFirstFrame(graphId: ResourceLocation): Boolean {
            if (isServer) return false
            val player = animatable.animatable as? Player ?: return false
            if (!player.isLocalPlayer) return false
            return graphId.toString() == "sparkcore:player_layered_locomotion"
        }

        private fun currentClientScreenName(): String {
            return if (isServer) {
                "server"
            } else {
                PlayerClientRuntimeAccess.currentScreenName()
            }
        }

        private fun startClientFirstFrameTraceIfNeeded(graphId: ResourceLocation, entityId: Int) {
            // A new trace replaces any earlier one on every switch. It becomes null unless this is
            // the local client player on the layered locomotion graph.
            clientFirstFrameTrace = if (shouldTraceClientFirstFrame(graphId)) {
                ClientFirstFrameTrace(
                    graphId = graphId,
                    startNanos = System.nanoTime(),
                    entityId = entityId
                )
            } else {
                null
            }
        }

        private fun logClientFirstFrameMilestone(
            graph: ParallelGraphInstance,
            stage: String,
            detail: () -> String = { "" },
            alreadyLogged: ClientFirstFrameTrace.() -> Boolean,
            markLogged: ClientFirstFrameTrace.() -> Unit
        ) {
            val trace = clientFirstFrameTrace ?: return
            // A milestone counts only for the graph the trace was started for. Each milestone is
            // marked at most once per trace through its own flag.
            if (trace.graphId != graph.definition.id) return
            if (trace.alreadyLogged()) return
            trace.markLogged()
            logger.info(
                "[ClientFirstFrame] stage={} graph={} entity={} elapsedMs={} screen={} {}",
                stage,
                trace.graphId,
                trace.entityId,
                (System.nanoTime() - trace.startNanos) / 1_000_000L,
                currentClientScreenName(),
                detail()
            )
        }

        private fun recordPlayerHeadWarmupGraphStage(
            graph: ParallelGraphInstance,
            stage: String,
            poseHead: AnimationPlaybackKeyData? = null,
            targetHead: AnimationPlaybackKeyData? = null,
            modelHead: AnimationPlaybackKeyData? = null,
            detail: () -> String = { "" }
        ) {
            // Recording happens only when diagnostics are enabled, on the client, for the local
            // player and on the layered locomotion graph.
            if (!PlayerHeadWarmupDiagnostics.enabled()) return
            if (isServer) return
            val player = animatable.animatable as? Player ?: return
            if (!player.isLocalPlayer) return
            if (graph.definition.id.toString() != "sparkcore:player_layered_locomotion") return

            PlayerHeadWarmupDiagnostics.recordGraphStage(
                player = player,
                graph = graph.definition.id.toString(),
                frame = animController.getIkSamplingDebugFrameIndex(),
                stage = stage,
                poseHead = poseHead,
                targetHead = targetHead,
                modelHead = modelHead,
                turnSystemEnabled = turnSystem.enabled,
                alsHeadEnabled = turnSystem.enableAlsHeadRotation,
                headClampEnabled = turnSystem.enableHeadClamp,
                headIsFirstPersonView = turnSystem.headIsFirstPersonView,
                turnHeadYawDeg = turnSystem.headYawAngle,
                turnHeadPitchDeg = turnSystem.headPitchAngle,
                turnViewYawSpeed = turnSystem.viewYawSpeed,
                headInGraph = readBooleanValue(getGraphParameter("als_head_in_graph"), false),
                detail = detail
            )
        }

        fun switchGraph(graphId: ResourceLocation): Boolean {
            val switchStart = System.nanoTime()
            val definitionLookupStart = System.nanoTime()
            // A native model's graph gets the native skill slot beside its own output.
            val definition = GraphRegistry.get(graphId)?.let { NativeSkillPlayback.withReceiver(it, animatable.modelController.model?.index) }
            // The elapsed-time results of these timing calls are discarded. Only the total from
            // switchStart is used, in the first-frame milestone.
            elapsedMillisSince(definitionLookupStart)
            if (definition == null) {
                logger.error("Graph definition not found: $graphId")
                return false
            }
            val entity = animatable.animatable as? Entity
            val entityId = entity?.id ?: -1
            val side = if (isServer) "SERVER" else "CLIENT"
            if (DbeRuntimeDiagnostics.performanceTraceEnabled()) {
                logger.info(
                    "[AnimGraphRigPassTrace] stage=runtime_load side={} entity={} graph={} rigEnabled={} rigGraph={} ikSnapshotBefore={}",
                    side,
                    entityId,
                    definition.id,
                    definition.rigPassEnabled,
                    definition.rigPassGraphId?.toString().orEmpty(),
                    animController.enableIkSnapshot
                )
            }

            val prepareStart = System.nanoTime()
            // The IK snapshot is only ever switched on here, never off, so it stays enabled after
            // switching to a graph that does not need it.
            if (shouldEnableIkSnapshot(definition) && !animController.enableIkSnapshot) {
                animController.enableIkSnapshot = true
            }
            // Promotion runs before the old graph is detached and before the distance curve
            // provider is checked, so the provider below is built against the promoted model
            // index.
            promoteBlankNpcModelForGraph(definition)
            fun detachCurrentGraph() {
                val graphIsChanged = graphInstance?.definition?.id?.let { it != graphId } == true
                clearPredictIkTakeoverSource()
                resetMeshRecoveryGateState()
                graphInstance?.destroy()
                graphInstance = null
                ActionSlotPlaybackRequests.clearController(this)
                rigPassGraphInstance?.destroy()
                rigPassGraphInstance = null
            }

            // Detaching runs under the outgoing graph's lifecycle lock so no graph task sees it
            // half torn down; when there is no current graph, the same steps run unlocked.
            graphInstance?.withLifecycleLock {
                detachCurrentGraph()
            } ?: detachCurrentGraph()
            // Parameters get a fresh map on every switch. The config steps below write into this
            // map, and the new instance receives it as its initial parameters, so values from the
            // previous graph never carry over.
            rootMotionBridge = null
            graphParameters = ConcurrentHashMap()
            elapsedMillisSince(prepareStart)

            try {
                val distanceCurveProviderStart = System.nanoTime()
                val animationAssets = animController.originAnimations
                val currentModelIndex = animatable.modelController.model?.index
                // The provider is rebuilt only when the animation set or the model index differs
                // from the cached one; otherwise it is reused across switches.
                if (distanceCurveProvider?.animationSet != animationAssets ||
                    distanceCurveProvider?.modelIndex != currentModelIndex
                ) {
                    distanceCurveProvider = DistanceCurveProvider(animationAssets, null, currentModelIndex)
                    logger.debug("Creating DistanceCurveProvider for animationSet, modelIndex=$currentModelIndex")
                }
                elapsedMillisSince(distanceCurveProviderStart)

                val rootMotionConfigStart = System.nanoTime()
                applyGraphRootMotionConfig(definition)
                applyGraphHeadLookConfig(definition)
                // These metadata values are passed raw and may be null. Their parsing and defaults
                // belong to the called methods.
                applyGraphBodyFacingMode(
                    bodyFacingMode = definition.metadata["body_facing_mode"] as String?,
                    maxYawOffsetRaw = definition.metadata["game_body_max_yaw_offset"],
                    graphParameters = graphParameters
                )
                applyGraphLegDirectionLagConfig(
                    enabledRaw = definition.metadata["leg_direction_lag_enabled"],
                    groupRaw = definition.metadata["leg_direction_lag_group"],
                    percentRaw = definition.metadata["leg_direction_lag_percent"],
                    speedRaw = definition.metadata["leg_direction_lag_speed_deg_per_second"],
                    graphParameters = graphParameters
                )
                elapsedMillisSince(rootMotionConfigStart)

                val createContextStart = System.nanoTime()
                val context = createGraphContext(definition, isTeleporting = false)
                elapsedMillisSince(createContextStart)

                val graphInstanceStart = System.nanoTime()
                // Slots are declared before the instance is constructed. On failure the catch
                // clears them again together with the physics binding.
                ActionSlotPlaybackRequests.declareGraphSlots(this, definition)
                graphInstance = ParallelGraphInstance(definition, context, taskExecutor, initialParameters = graphParameters)
                graphInstance?.let { installPlayerStallCatcherIfNeeded(it) }
                beginGraphSwitchWarmup(definition.id.toString())
                PhysicsModelCollisionBinder.sync(animatable)
                // Persistent overrides are replayed after construction, so they take precedence
                // over the values the config steps placed in graphParameters.
                replayPersistentGraphParameterOverrides()
                elapsedMillisSince(graphInstanceStart)

                val bridgeStart = System.nanoTime()
                rootMotionBridge = RootMotionBridge(animController)
                elapsedMillisSince(bridgeStart)

                val debugHookStart = System.nanoTime()
                reattachDebugHookIfNeeded()
                elapsedMillisSince(debugHookStart)

                val switchTotalMs = elapsedMillisSince(switchStart)
                logger.info("Switched to graph: $graphId (mode: ${if (isServer) "SERVER" else "CLIENT"})")
                startClientFirstFrameTraceIfNeeded(graphId, entityId)
                graphInstance?.let { graph ->
                    logClientFirstFrameMilestone(
                        graph = graph,
                        stage = "switch_complete",
                        detail = { "switchTotalMs=$switchTotalMs" },
                        alreadyLogged = { switchCompleteLogged },
                        markLogged = { switchCompleteLogged = true }
                    )
                }
                return true
            } catch (e: Exception) {
                ActionSlotPlaybackRequests.clearController(this)
                PhysicsModelCollisionBinder.remove(animatable)
                logger.error("Failed to create graph instance: $graphId", e)
                return false
            }
        }

        private fun applyGraphRootMotionConfig(definition: ParallelGraphDefinition) {
            // The player locomotion graph defaults to root motion on the x and z axes only, with
            // no vertical motion and no yaw. Other graphs start from RootMotionConfig(). Graph
            // metadata can override either default.
            val playerDefault = if (definition.id.toString() == "sparkcore:player_layered_locomotion") {
                RootMotionConfig(
                    true,
                    "root",
                    RootMotionAxisMask(
                        x = true,
                        y = false,
                        z = true,
                        yaw = false
                    ),
                    1.0,
                    1.0,
                    false,
                    RootMotionMode.EVERYTHING,
                    1.0
                )
            } else {
                RootMotionConfig()
            }
            val config = RootMotionConfig.fromGraphMetadata(definition.metadata, defaultConfig = playerDefault)
            animController.configureRootMotion(config)
            // The verbose log is written only when root motion is enabled and both diagnostics and
            // info logging are on. The metadata keys are sorted so the output stays stable.
            if (config.enabled &&
                RootMotionDiagnostics.verboseEnabled() &&
                logger.isInfoEnabled
            ) {
                val policy = config.runtimePolicy
                logger.info(
                    "[RootMotion-GraphConfig] graph={} enabled={} mode={} rootBone={} axisMask=({},{},{},{}) retention={} extracts={} applies={} metadataKeys={}",
                    definition.id,
                    config.enabled,
                    config.rootMotionMode,
                    config.rootBoneName,
                    config.axisMask.x,
                    config.axisMask.y,
                    config.axisMask.z,
                    config.axisMask.yaw,
                    config.vanillaMovementRetention,
                    policy.extractsRootMotion,
                    policy.appliesRootMotion,
                    definition.metadata.keys.sorted()
                )
            }
        }

    private fun applyGraphHeadLookConfig(definition: ParallelGraphDefinition) {
        // Head look stays enabled unless the metadata says otherwise. The max yaw is clamped to
        // 0..180 and defaults to 70 when missing or not finite.
        val enabled = readBooleanValue(definition.metadata["head_look_enabled"], true)
        val maxYawAngle = readFloatValue(definition.metadata["head_look_max_yaw_angle"])
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 180.0f)
            ?: 70.0f
        // An empty or blank group becomes null, which the debug log prints as "auto"; the graph
        // parameter stores it as an empty string.
        val bodyGroup = definition.metadata["head_look_body_group"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // The default 0.25 is applied before the finite check. An explicit NaN or infinite ratio
        // therefore falls back to 0, not 0.25.
        val bodyRatio = (readFloatValue(definition.metadata["head_look_body_ratio"]) ?: 0.25f)
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?: 0.0f
        // Smooth time is clamped to 0..1 and falls back to 0.05.
        val smoothTime = readFloatValue(definition.metadata["head_look_smooth_time"])
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?: 0.05f

        // 头部注视只写入 view 模式，动画权重置零。
        graphParameters["spark.locomotion.head_look_mode"] = "view"
        graphParameters["spark.locomotion.head_look_animation_weight"] = 0.0f
        graphParameters["spark.locomotion.head_look_body_group"] = bodyGroup.orEmpty()
        graphParameters["spark.locomotion.head_look_body_ratio"] = bodyRatio

        turnSystem.applyGraphHeadLookConfig(
            enabled = enabled,
            maxYawAngle = maxYawAngle,
            bodyGroup = bodyGroup,
            yawSmoothingTime = smoothTime
        )

        if (logger.isDebugEnabled) {
            logger.debug(
                "[HeadLook-GraphConfig] graph={} enabled={} maxYawAngle={} bodyGroup={} bodyRatio={} metadataKeys={}",
                definition.id, enabled, maxYawAngle, bodyGroup ?: "auto", bodyRatio,
                definition.metadata.keys.sorted()
            )
        }
    }

    private fun commitPlayerRootMotionVisualYawOnRelease(
        finalPose: PoseData,
        rootMotionConfig: RootMotionConfig
    ) {
        val graphId = graphInstance?.definition?.id?.toString()
        // Only this one graph id takes part in the release commit. Any other graph resets the
        // commit state so it does not carry into a later graph.
        if (graphId != "sparkcore:player_layered_locomotion") {
            playerRootMotionVisualYawReleaseCommit.reset()
            return
        }

        val living = animatable.animatable as? LivingEntity
        if (living == null) {
            playerRootMotionVisualYawReleaseCommit.reset()
            return
        }

        val publisher = graphParameters["spark.locomotion.publisher"]?.toString()
        // Publisher "player" is accepted even when the entity is not a Player instance. Every
        // other non-player case resets the commit state and clears the active flag.
        if (publisher != "player" && living !is Player) {
            playerRootMotionVisualYawReleaseCommit.reset()
            graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
            return
        }

        val intentActive = readBooleanValue(graphParameters["locomotion_intent_active"])
        val releaseTicks = readFloatValue(graphParameters["locomotion_release_ticks"])?.toInt() ?: 0
        val rootMotionBodyYawDeg = readFloatValue(graphParameters["root_motion_body_yaw"])
        val aimYawDeg = readFloatValue(graphParameters["aimYaw"])
        val locomotionDesiredYawDeg = readFloatValue(graphParameters["locomotion_desired_yaw"])
        // The root-motion body yaw only counts as a release candidate when the policy owns yaw
        // rotation; otherwise the target comes from aim or desired yaw alone.
        val rootMotionReleaseYawDeg = rootMotionBodyYawDeg
            .takeIf { rootMotionConfig.runtimePolicy.ownsYawRotation }
        val releaseTargetYawDeg = resolveRootMotionVisualReleaseTargetYaw(
            rootMotionBodyYawDeg = rootMotionReleaseYawDeg,
            aimYawDeg = aimYawDeg,
            locomotionDesiredYawDeg = locomotionDesiredYawDeg
        )
        // Both planar movement and yaw must be owned by root motion. Otherwise the commit state is
        // reset and the active flag is cleared, so a stale hold cannot survive a policy change.
        if (!rootMotionConfig.runtimePolicy.ownsPlanarMovement || !rootMotionConfig.runtimePolicy.ownsYawRotation) {
            logRootMotionYawReferenceTrace(
                living = living,
                stage = "skip_policy",
                config = rootMotionConfig,
                rootMotionBodyYawDeg = rootMotionBodyYawDeg,
                aimYawDeg = aimYawDeg,
                locomotionDesiredYawDeg = locomotionDesiredYawDeg,
                releaseTargetYawDeg = releaseTargetYawDeg,
                intentActive = intentActive,
                releaseTicks = releaseTicks,
                storedVisualYawActive = false,
                storedVisualYawDeg = null,
                sampledVisualYawRad = null,
                committedTargetYawDeg = null
            )
            playerRootMotionVisualYawReleaseCommit.reset()
            graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
            return
        }

        val bodyBoneName = graphInstance?.definition?.metadata?.get("root_motion_visual_yaw_bone")
        // A blank or missing bone name falls back to "root".
        val rootBoneName = bodyBoneName?.takeIf { it.isNotBlank() } ?: "root"
        // If the sign is missing, unparsable or not finite, it falls back to -1. It is applied to
        // the sampled root yaw when the release yaw is resolved.
        val yawSign = graphInstance?.definition?.metadata?.get("root_motion_visual_yaw_sign")
            ?.toFloatOrNull()
            ?.takeIf { it.isFinite() }
            ?: -1.0f
        // A missing bone or a non-finite rotation gives null, which is passed to the commit state
        // unchanged.
        val rootYawRad = finalPose.getBoneTransform(rootBoneName)?.rotation?.y
            ?.takeIf { it.isFinite() }
        val storedVisualYawActive = readBooleanValue(
            graphParameters["locomotion_root_motion_visual_yaw_active"]
        )
        val storedVisualYawDeg = readFloatValue(graphParameters["locomotion_root_motion_visual_yaw"])
        logRootMotionYawReferenceTrace(
            living = living,
            stage = "candidate",
            config = rootMotionConfig,
            rootMotionBodyYawDeg = rootMotionBodyYawDeg,
            aimYawDeg = aimYawDeg,
            locomotionDesiredYawDeg = locomotionDesiredYawDeg,
            releaseTargetYawDeg = releaseTargetYawDeg,
            intentActive = intentActive,
            releaseTicks = releaseTicks,
            storedVisualYawActive = storedVisualYawActive,
            storedVisualYawDeg = storedVisualYawDeg,
            sampledVisualYawRad = rootYawRad,
            committedTargetYawDeg = null
        )
        // While intent is active the stored visual-yaw flag is cleared so the next release can
        // commit again. Once intent ends, an already-committed hold returns early, so one release
        // commits at most once until intent resumes.
        if (intentActive) {
            graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
        } else if (storedVisualYawActive) {
            return
        }

        // The commit state returns null until it has a value to commit; a null result ends the
        // method without writing yaw.
        val commit = playerRootMotionVisualYawReleaseCommit.update(
            intentActive = intentActive,
            releaseTicks = releaseTicks,
            sampledVisualYawRad = rootYawRad,
            bodyYawDeg = living.yBodyRot,
            desiredYawDeg = releaseTargetYawDeg
        ) ?: return

        val targetYawDeg = resolveRootMotionVisualReleaseYaw(
            baseBodyYawDeg = commit.baseBodyYawDeg,
            rootYawRad = commit.visualYawRad,
            yawSign = yawSign,
            desiredYawDeg = commit.desiredYawDeg
        )
        logRootMotionYawReferenceTrace(
            living = living,
            stage = "commit",
            config = rootMotionConfig,
            rootMotionBodyYawDeg = rootMotionBodyYawDeg,
            aimYawDeg = aimYawDeg,
            locomotionDesiredYawDeg = locomotionDesiredYawDeg,
            releaseTargetYawDeg = commit.desiredYawDeg,
            intentActive = intentActive,
            releaseTicks = releaseTicks,
            storedVisualYawActive = storedVisualYawActive,
            storedVisualYawDeg = storedVisualYawDeg,
            sampledVisualYawRad = commit.visualYawRad,
            committedTargetYawDeg = targetYawDeg
        )
        RotationBodyYawWriter.writeRootMotionVisualYawHold(
            entity = living,
            source = "root_motion_visual_yaw_release_commit",
            targetYawDeg = targetYawDeg
        )
        // 转向系统直接对齐当前身体朝向。
        turnSystem.setImmediate(living.yBodyRot)
        // The committed yaw and the active flag are written last. On later ticks without intent,
        // the early return above keeps this hold.
        graphParameters["locomotion_root_motion_visual_yaw"] = targetYawDeg
        graphParameters["locomotion_root_motion_visual_yaw_active"] = 1.0f
    }

    private fun logRootMotionYawReferenceTrace(
        living: LivingEntity,
        stage: String,
        config: RootMotionConfig,
        rootMotionBodyYawDeg: Float?,
        aimYawDeg: Float?,
        locomotionDesiredYawDeg: Float?,
        releaseTargetYawDeg: Float?,
        intentActive: Boolean,
        releaseTicks: Int,
        storedVisualYawActive: Boolean,
        storedVisualYawDeg: Float?,
        sampledVisualYawRad: Double?,
        committedTargetYawDeg: Float?
    ) {
        if (!RootMotionDiagnostics.issueTraceEnabled()) return
        val policy = config.runtimePolicy
        val gameTime = living.level().gameTime
        val tupleKey = listOf(
            living.id,
            stage,
            config.enabled,
            config.axisMask,
            config.vanillaMovementRetention,
            policy.ownsPlanarMovement,
            policy.ownsYawRotation,
            formatDebugScalar(rootMotionBodyYawDeg?.toDouble()),
            formatDebugScalar(aimYawDeg?.toDouble()),
            formatDebugScalar(locomotionDesiredYawDeg?.toDouble()),
            formatDebugScalar(releaseTargetYawDeg?.toDouble()),
            intentActive,
            releaseTicks,
            storedVisualYawActive,
            formatDebugScalar(committedTargetYawDeg?.toDouble())
        ).joinToString("|")
        // An identical tuple key is suppressed for 10 ticks. The key leaves out the sampled visual
        // yaw and the stored visual yaw, so changes in those alone do not count as a new trace
        // within that window.
        if (
            tupleKey == lastRootMotionYawReferenceTraceKey &&
            gameTime - lastRootMotionYawReferenceTraceTick < 10L
        ) {
            return
        }
        // The second gate throttles across all stages: within 5 ticks of the last log, only ticks
        // divisible by 5 pass. Example: last log at tick 100, tick 103 is dropped, tick 105 may
        // log if its key differs.
        if (
            gameTime - lastRootMotionYawReferenceTraceTick < 5L &&
            gameTime % 5L != 0L
        ) {
            return
        }
        lastRootMotionYawReferenceTraceKey = tupleKey
        lastRootMotionYawReferenceTraceTick = gameTime
        logger.info(
            "[RootMotionYawReferenceTrace] side={} entity={} tick={} graph={} stage={} enabled={} axisMask={} axisYaw={} retention={} ownsPlanar={} ownsYaw={} intentActive={} releaseTicks={} rootMotionBodyYaw={} aimYaw={} desiredYaw={} selectedReleaseYaw={} sampledVisualYawRad={} storedVisualYawActive={} storedVisualYaw={} committedTargetYaw={}",
            if (living.level().isClientSide) "CLIENT" else "SERVER",
            living.id,
            gameTime,
            graphInstance?.definition?.id ?: "none",
            stage,
            config.enabled,
            config.axisMask,
            config.axisMask.yaw,
            config.vanillaMovementRetention,
            policy.ownsPlanarMovement,
            policy.ownsYawRotation,
            intentActive,
            releaseTicks,
            formatDebugScalar(rootMotionBodyYawDeg?.toDouble()),
            formatDebugScalar(aimYawDeg?.toDouble()),
            formatDebugScalar(locomotionDesiredYawDeg?.toDouble()),
            formatDebugScalar(releaseTargetYawDeg?.toDouble()),
            formatDebugScalar(sampledVisualYawRad),
            storedVisualYawActive,
            formatDebugScalar(storedVisualYawDeg?.toDouble()),
            formatDebugScalar(committedTargetYawDeg?.toDouble())
        )
    }

    private fun shouldLogRootMotionVisualYawHandoffDiag(
        living: LivingEntity,
        intentActive: Boolean,
        releaseTicks: Int,
        storedVisualYawActive: Boolean
    ): Boolean {
        // Diagnostics always pass during release ticks 1..8 or while a hold is stored. Otherwise
        // they pass every 10 ticks with intent and every 40 without.
        if (releaseTicks in 1..8) return true
        if (storedVisualYawActive) return true
        if (intentActive) return living.level().gameTime % 10L == 0L
        return living.level().gameTime % 40L == 0L
    }

    /**
     * 设置图参数
     * 记录参数变更，并写入当前图实例。
     */
    fun setGraphParameter(name: String, value: Any) {
        val previousGraph = graphInstance
        recordGraphParameterWrite(previousGraph, name, graphParameters[name], value)
        // The write goes to the current instance if there is one. With no instance, only the
        // change metadata is recorded.
        previousGraph?.setParameter(name, value)
        mirrorHeadLookRuntimeParameter("setGraphParameter", previousGraph, name, value)
        if (RootMotionDiagnostics.issueTraceEnabled() && shouldLogAnimationRequestParameter(name)) {
            logAnimationRequestParameterWrite(previousGraph, name, value)
        }
    }

    /**
     * 清除图参数
     */
    fun clearGraphParameter(name: String) {
        val previousGraph = graphInstance
        recordGraphParameterClear(previousGraph, name, graphParameters[name])
        // The value is removed from the local map only; nothing here removes it from the graph
        // instance.
        graphParameters.remove(name)
        mirrorHeadLookRuntimeParameter("clearGraphParameter", previousGraph, name, null)
    }

    /**
     * 设置会话级持久图参数。
     *
     * 名称去除首尾空白后为空时忽略；否则记入持久覆盖并立即写入当前图参数。
     */
    fun setPersistentGraphParameter(name: String, value: Any) {
        // The trimmed name is used for both the override map and the live write, so " a" and "a"
        // refer to the same entry.
        val normalizedName = name.trim()
        if (normalizedName.isEmpty()) {
            return
        }
        // The override is stored before the live write, so it is kept even when no graph instance
        // exists yet, and replay applies it later.
        persistentGraphParameterOverrides[normalizedName] = value
        setGraphParameter(normalizedName, value)
    }

    /**
     * 清除会话级持久图参数，并同步移除当前运行态里对应的参数副本。
     */
    fun clearPersistentGraphParameter(name: String) {
        val normalizedName = name.trim()
        if (normalizedName.isEmpty()) {
            return
        }
        // The override is removed first so that a later replay cannot restore it.
        persistentGraphParameterOverrides.remove(normalizedName)
        clearGraphParameter(normalizedName)
    }

    /**
     * Overrides are applied in the order they were inserted, since the map is linked. With no
     * instance, replay does nothing.
     */
    private fun replayPersistentGraphParameterOverrides() {
        val graph = graphInstance ?: return
        persistentGraphParameterOverrides.forEach { (name, value) ->
            recordGraphParameterWrite(graph, name, graphParameters[name], value)
            graph.setParameter(name, value)
            mirrorHeadLookRuntimeParameter("replayPersistent", graph, name, value)
        }
    }

    /**
     * 获取当前图 ID（诊断用）
     * @return 图 ID，无图时返回空字符串
     */
    fun currentGraphIdForDiagnostics(): String = graphInstance?.definition?.id?.toString() ?: ""

    private fun recordGraphParameterWrite(
        graph: ParallelGraphInstance?,
        name: String,
        oldValue: Any?,
        newValue: Any
    ) {
        // The change metadata is recorded into graphParameters itself, then mirrored to the graph,
        // so the map is updated before the mirror reads it.
        GraphParameterChangeMetadata.recordWrite(graphParameters, name, oldValue, newValue)
        mirrorGraphParameterChangeMetadata(graph, name)
    }

    private fun recordGraphParameterClear(
        graph: ParallelGraphInstance?,
        name: String,
        oldValue: Any?
    ) {
        GraphParameterChangeMetadata.recordClear(graphParameters, name, oldValue)
        mirrorGraphParameterChangeMetadata(graph, name)
    }

    fun getGraphParameter(name: String): Any? = graphInstance?.getParameter(name)

    private fun mirrorGraphParameterChangeMetadata(graph: ParallelGraphInstance?, name: String) {
        // Metadata keys are themselves skipped, so mirroring never recurses into sequence keys of
        // sequence keys. Values come from graphParameters, and keys with no stored value are left
        // untouched on the graph.
        if (graph == null || GraphParameterChangeMetadata.isMetadataKey(name)) return
        GraphParameterChangeMetadata.forEachSequenceKey(name) { key ->
            graphParameters[key]?.let { graph.setParameter(key, it) }
        }
    }

    /**
     * 获取当前网络化参数。
     * 对于标注为 networked 的参数，会直接从图中拉取最新值。
     */
    fun getNetworkedParameters(): Map<String, Any> {
        val g = graphInstance ?: return emptyMap()
        val def = g.definition
        // The list is built only when debug logging is on, so the normal path allocates nothing
        // for diagnostics.
        val requestParams = if (logger.isDebugEnabled) ArrayList<Pair<String, Any>>(ANIMATION_REQUEST_NETWORK_PARAMS.size) else null
        // The capacity is four times the expected parameter count, which leaves room for each name
        // plus its sequence keys without rehashing.
        val result = LinkedHashMap<String, Any>(
            (def.parameters.values.count { it.networked } + ALWAYS_NETWORKED_RUNTIME_PARAMS.size) * 4
        )
        for ((name, paramDef) in def.parameters) {
            if (paramDef.networked) {
                val value = g.getParameter(name)
                value?.let { result[name] = it }
            }
        }
        for (name in ALWAYS_NETWORKED_RUNTIME_PARAMS) {
            g.getParameter(name)?.let {
                result[name] = it
                if (requestParams != null && name in ANIMATION_REQUEST_NETWORK_PARAMS) {
                    requestParams.add(name to it)
                }
            }
        }
        if (requestParams != null) {
            logNetworkedAnimationRequestIfNeeded(g, requestParams)
        }
        // 为已写入结果的参数附带其变更序号元数据。
        for ((name, paramDef) in def.parameters) {
            if (paramDef.networked && result.containsKey(name)) {
                GraphParameterChangeMetadata.forEachSequenceKey(name) { key ->
                    g.getParameter(key)?.let { result[key] = it }
                }
            }
        }
        // Runtime parameters that the definition also marks as networked already had their
        // metadata copied in the loop above. The networked != true check stops them being visited
        // twice.
        for (name in ALWAYS_NETWORKED_RUNTIME_PARAMS) {
            if (result.containsKey(name) && def.parameters[name]?.networked != true) {
                GraphParameterChangeMetadata.forEachSequenceKey(name) { key ->
                    g.getParameter(key)?.let { result[key] = it }
                }
            }
        }
        return result
    }

    fun requestImmediateGraphSwitchWarmup(): Boolean {
        val state = graphSwitchWarmupState ?: return false
        // This is idempotent. Any call that finds a warmup state returns true, and false means no
        // switch warmup is pending.
        if (state.immediate) return true
        state.immediate = true
        return true
    }

    private fun networkedParameterChangeMetadata(
        instance: ParallelGraphInstance,
        names: Iterable<String>,
    ): Map<String, Any> {
        // The size is only known for Collections. Other iterables assume 8 names. The factor of 3
        // allows for the sequence keys that each name produces.
        val collection = names as? Collection<*>
        return buildMap((collection?.size ?: 8) * 3) {
            for (name in names) {
                GraphParameterChangeMetadata.forEachSequenceKey(name) { key ->
                    instance.getParameter(key)?.let { put(key, it) }
                }
            }
        }
    }

    private fun logAnimationRequestParameterWrite(graph: ParallelGraphInstance?, name: String, value: Any?) {
        val entity = animatable.animatable as? Entity
        val stored = graph?.getParameter(name)
        logger.info(
            "[GraphAnimationControllerParam] side={} entity={} gameTick={} graph={} name={} value={} stored={} graphPresent={} thread={}",
            sideOf(entity),
            describeEntity(entity),
            entity?.level()?.gameTime ?: Long.MIN_VALUE,
            graph?.definition?.id ?: "none",
            name,
            describeDiagnosticValue(value),
            describeDiagnosticValue(stored),
            graph != null,
            Thread.currentThread().name
        )
    }

    private fun logNetworkedAnimationRequestIfNeeded(
        instance: ParallelGraphInstance,
        animationRequestParams: List<Pair<String, Any>>,
    ) {
        if (animationRequestParams.isEmpty()) return

        // The nonce is preferred over the request id as the token, and blank strings count as
        // absent. With neither present, nothing is logged.
        val token = requestToken(instance.getParameter("spark.ability.animation.request_nonce"))
            ?: requestToken(instance.getParameter("spark.ability.animation.request_id"))
            ?: return
        if (!logger.isDebugEnabled) return
        // Each request token is logged once. Repeated polls of the same request inside
        // getNetworkedParameters stay silent until the token changes.
        if (token == lastNetworkedAnimationRequestTokenLogged) return
        lastNetworkedAnimationRequestTokenLogged = token

        val entity = animatable.animatable as? Entity
        logger.debug(
            "[GraphAnimationControllerNetworkParams] side={} entity={} gameTick={} graph={} requestName={} requestId={} nonce={} payload={} networkParams={} authoredParamCount={} thread={}",
            sideOf(entity),
            describeEntity(entity),
            entity?.level()?.gameTime ?: Long.MIN_VALUE,
            instance.definition.id,
            describeDiagnosticValue(instance.getParameter("spark.ability.animation.request_name")),
            describeDiagnosticValue(instance.getParameter("spark.ability.animation.request_id")),
            describeDiagnosticValue(instance.getParameter("spark.ability.animation.request_nonce")),
            describeDiagnosticValue(instance.getParameter("spark.ability.animation.payload")),
            animationRequestParams.joinToString(prefix = "{", postfix = "}") { (name, value) ->
                "$name=${describeDiagnosticValue(value)}(${value.javaClass.name})"
            },
            instance.definition.parameters.count { (_, paramDef) -> paramDef.networked },
            Thread.currentThread().name
        )
    }

    private fun requestToken(value: Any?): String? {
        value ?: return null
        return value.toString().trim().takeIf { it.isNotEmpty() }
    }

    private fun sideOf(entity: Entity?): String {
        entity ?: return "unknown"
        return if (entity.level().isClientSide) "CLIENT" else "SERVER"
    }

    private fun describeEntity(entity: Entity?): String {
        entity ?: return "null"
        return "${entity.javaClass.simpleName}#${entity.id}/${entity.uuid}"
    }

    private fun describeDiagnosticValue(value: Any?): String {
        val raw = value?.toString() ?: "null"
        // Values longer than 512 characters are cut to 512 and tagged with their full length. For
        // example, a 2000-character payload logs 512 characters plus "...(len=2000)".
        val limit = 512
        return if (raw.length <= limit) raw else raw.take(limit) + "...(len=${raw.length})"
    }

    /**
     * Returns why this graph cannot run on the five-stage serial path,
     * or null when it can.
     */
    internal fun fiveStageSerialRejectionReason(allowSnapshotWorldQuery: Boolean = false): AnimationBatchAdmissionReason? {
        // The checks run in a fixed order and the first match is the reason reported. Warmup, IK
        // snapshot and rig pass are checked before any node capability.
        val g = graphInstance ?: return AnimationBatchAdmissionReason.GRAPH_UNAVAILABLE
        if (graphSwitchWarmupState != null) return AnimationBatchAdmissionReason.GRAPH_SWITCH_WARMUP
        if (animController.enableIkSnapshot) return AnimationBatchAdmissionReason.IK_SNAPSHOT
        if (g.definition.rigPassEnabled || g.definition.rigPassGraphId != null) {
            return AnimationBatchAdmissionReason.RIG_PASS
        }
        // The potential ids computed from the definition also count, so a graph is rejected even
        // when no live node currently reports the capability.
        val updateQueryIds = potentialImplementationIdsWithCapability(g.definition, NodeCapability.UPDATE_WORLD_QUERY)
        val updateCommandIds = potentialImplementationIdsWithCapability(g.definition, NodeCapability.UPDATE_COMMAND)
        // A world query is allowed only when the caller allows snapshot queries. An update command
        // is always rejected.
        if ((g.hasNodeCapability(NodeCapability.UPDATE_WORLD_QUERY) || updateQueryIds.isNotEmpty()) && !allowSnapshotWorldQuery) {
            return AnimationBatchAdmissionReason.WORLD_QUERY_REQUIRES_SERIAL
        }
        if (g.hasNodeCapability(NodeCapability.UPDATE_COMMAND) || updateCommandIds.isNotEmpty()) {
            return AnimationBatchAdmissionReason.UPDATE_COMMAND
        }
        if (g.debugHook != null) return AnimationBatchAdmissionReason.DEBUG_HOOK
        if (hasActivePredictIkTakeover()) return AnimationBatchAdmissionReason.PREDICT_IK_TAKEOVER
        return null
    }

    /**
     * Implementation ids of the definition's nodes whose node class declares [capability], so a
     * node not instantiated yet still counts. Each implementation's capabilities are read once from
     * a fresh instance and kept.
     */
    private fun potentialImplementationIdsWithCapability(
        definition: ParallelGraphDefinition,
        capability: NodeCapability,
    ): Set<String> = definition.nodes.mapNotNullTo(LinkedHashSet()) { node ->
        val capabilities = IMPLEMENTATION_CAPABILITIES.getOrPut(node.implId) {
            NodeRegistry.create(node.implId)?.capabilities ?: emptySet()
        }
        node.implId.takeIf { capability in capabilities }
    }

    internal fun supportsFiveStageSerial(allowSnapshotWorldQuery: Boolean = false): Boolean =
        fiveStageSerialRejectionReason(allowSnapshotWorldQuery) == null

    internal fun crossEntityQuerySnapshotRejectionReason(): AnimationBatchAdmissionReason? {
        val g = graphInstance ?: return AnimationBatchAdmissionReason.GRAPH_UNAVAILABLE
        // Ids from live nodes and ids possible from the definition are joined, so the route covers
        // both.
        val updateQueryIds = g.implementationIdsWithCapability(NodeCapability.UPDATE_WORLD_QUERY) +
            potentialImplementationIdsWithCapability(g.definition, NodeCapability.UPDATE_WORLD_QUERY)
        return when (classifyAnimationQuerySnapshotRoute(updateQueryIds)) {
            AnimationQuerySnapshotRoute.NO_QUERY -> null
            AnimationQuerySnapshotRoute.SERIAL_ONLY -> {
                AnimationBatchingDiagnostics.recordSnapshotQueryRejectedSerial()
                AnimationBatchAdmissionReason.QUERY_SERIAL_ONLY
            }
            AnimationQuerySnapshotRoute.SNAPSHOT_RAY -> {
                // A snapshot counts as ready only if the animatable is a PhysicsHost and the
                // capture returns non-null. Anything else is rejected as not ready.
                val snapshotReady = (animatable.animatable as? PhysicsHost)
                    ?.let { captureAnimationQuerySnapshot(it.physicsLevel.freshAnimationQueryView()) } != null
                if (!snapshotReady) {
                    AnimationBatchingDiagnostics.recordSnapshotQueryRejectedNotReady()
                }
                if (snapshotReady) null else AnimationBatchAdmissionReason.QUERY_SNAPSHOT_NOT_READY
            }
        }
    }

    internal fun supportsCrossEntityQuerySnapshot(): Boolean =
        crossEntityQuerySnapshotRejectionReason() == null

    internal fun prepareFiveStageUpdate(
        deltaTimeSeconds: Float,
        animationDeltaTimeSeconds: Float,
        requireCapturedQuerySnapshot: Boolean = false,
    ): FiveStageUpdateTicket {
        check(supportsFiveStageSerial(requireCapturedQuerySnapshot)) {
            "graph is not eligible for five-stage execution"
        }
        val graph = checkNotNull(graphInstance)
        val model = checkNotNull(getAnimatable().modelController.model) {
            "model instance missing for five-stage execution"
        }
        val deltaTime = sanitizeGraphDeltaTime(deltaTimeSeconds)
        val animationDeltaTime = sanitizeAnimationDeltaTime(animationDeltaTimeSeconds)
        val animatable = getAnimatable().animatable
        val mcEntity = animatable as? Entity
        val livingEntity = mcEntity as? LivingEntity
        // With a required snapshot, world queries must come from a captured view: serial-only
        // queries are rejected, ray queries need a PhysicsHost and a ready snapshot, and graphs
        // without queries get null.
        val capturedQuerySnapshot = if (requireCapturedQuerySnapshot) {
            // Both the live instance's implementations and those the definition could create are
            // checked, so a query node not yet instantiated still decides the route.
            val serialIds = graph.implementationIdsWithCapability(
                NodeCapability.UPDATE_WORLD_QUERY,
            ) + potentialImplementationIdsWithCapability(
                graph.definition,
                NodeCapability.UPDATE_WORLD_QUERY,
            )
            when (classifyAnimationQuerySnapshotRoute(serialIds)) {
                AnimationQuerySnapshotRoute.NO_QUERY -> null
                AnimationQuerySnapshotRoute.SERIAL_ONLY ->
                    error("graph contains a serial-only world query")
                AnimationQuerySnapshotRoute.SNAPSHOT_RAY -> {
                    val host = livingEntity as? PhysicsHost
                        ?: error("snapshot ray query requires a physics host")
                    val captured = captureAnimationQuerySnapshot(
                        host.physicsLevel.freshAnimationQueryView(),
                    ) ?: error("snapshot ray query is not ready")
                    AnimationBatchingDiagnostics.recordSnapshotQueryAdmitted()
                    captured
                }
            }
        } else {
            null
        }

        val rawViewYaw = resolveTurnSystemViewYaw(livingEntity, mcEntity)
        if (rawViewYaw != null) {
            rotationState.updateViewYaw(rawViewYaw, deltaTime)
        }

        val rootMotionConfig = animController.rootMotionConfig
        val rootMotionPolicy = rootMotionConfig.runtimePolicy
        val locomotionOwnership = rootMotionPolicy.ownership
        val playerControlled = livingEntity is Player
        val programYawWriter = resolveProgramYawWriter(
            graphParameters = graphParameters,
            rootMotionPolicy = rootMotionPolicy,
            playerControlled = playerControlled,
        )
        val turnSystemYawWritesAllowed =
            shouldAllowTurnSystemYawWrites(rootMotionPolicy, programYawWriter)
        // Published as 1.0f/0.0f floats so graph conditions can read ownership like any numeric
        // parameter.
        graphParameters["spark.root_motion.owns_planar"] =
            if (rootMotionPolicy.ownsPlanarMovement) 1.0f else 0.0f
        graphParameters["spark.root_motion.owns_yaw"] =
            if (rootMotionPolicy.ownsYawRotation) 1.0f else 0.0f
        publishLocomotionOwnershipParameters(
            graphParameters = graphParameters,
            ownership = locomotionOwnership,
            programYawWriter = programYawWriter,
            turnSystemYawWritesAllowed = turnSystemYawWritesAllowed,
        )
        // Visual-yaw flag is forced off whenever root motion does not own yaw, so a stale value
        // from an earlier tick cannot keep it active.
        if (!rootMotionPolicy.ownsYawRotation) {
            graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
        }
        val targetLockHeadAngles = resolveTargetLockHeadAngles(livingEntity)
        val targetLockHeadOwner = if (targetLockHeadAngles != null) "aiming" else null
        val actionFacingOwnerActive = hasActionFacingOwner()
        val externalRotationOwner = hasExternalRotationOwner()

        // An external rotation owner takes precedence: the turn system is suppressed and only head
        // facing is refreshed, and preUpdate does not run this tick.
        if (livingEntity != null && turnSystem.enabled && externalRotationOwner) {
            // While an action facing owner is active, only a target-lock head owner counts as
            // explicit; otherwise the turn system decides from graph parameters.
            val explicitHeadFacingOwner = if (actionFacingOwnerActive) {
                targetLockHeadOwner != null
            } else {
                turnSystem.hasExplicitHeadFacingOwner(
                    graphParameters = graphParameters,
                    override = targetLockHeadOwner,
                )
            }
            turnSystem.suppressForExternalRotationOwner(
                bodyYawDeg = livingEntity.yBodyRot,
                graphParameters = graphParameters,
                suppressHead = !explicitHeadFacingOwner,
            )
            if (explicitHeadFacingOwner) {
                val externalHeadViewYaw = targetLockHeadAngles?.first ?: rotationState.viewYawDeg
                // Falls back to body yaw when inputYaw is missing or not a readable float.
                val externalHeadInputYaw = readFloatValue(graphParameters["inputYaw"])
                    ?: livingEntity.yBodyRot
                val externalHeadHasInput = readBooleanValue(graphParameters["locomotion_has_input"])
                turnSystem.refreshHeadForExternalRotationOwner(
                    entity = livingEntity,
                    deltaTime = deltaTime,
                    graphParameters = graphParameters,
                    viewYawDeg = externalHeadViewYaw,
                    inputYawDeg = externalHeadInputYaw,
                    hasInput = externalHeadHasInput,
                    headFacingOwnerOverride = targetLockHeadOwner,
                    headViewYawDeg = targetLockHeadAngles?.first,
                    headPitchDeg = targetLockHeadAngles?.second,
                )
            }
        } else if (livingEntity != null && turnSystem.enabled) {
            // When root motion or another writer holds yaw, the turn system is pinned to the
            // root-motion yaw basis before preUpdate, which then runs with yaw writes disabled.
            if (!turnSystemYawWritesAllowed) {
                val yawBasis = RootMotionYawBasis.resolve(
                    rootMotionConfig,
                    livingEntity is Player,
                    livingEntity.yRot,
                    livingEntity.yBodyRot,
                ) { key -> graphParameters[key] }
                turnSystem.suppressYawWritesForRootMotion(
                    bodyYawDeg = yawBasis.yawDeg,
                    graphParameters = graphParameters,
                )
            }
            turnSystem.preUpdate(
                entity = livingEntity,
                deltaTime = deltaTime,
                graphParameters = graphParameters,
                curves = graph.lastEvaluatedCurves,
                externalViewYawSpeed = rotationState.viewYawSpeed,
                externalViewYawDeg = rotationState.viewYawDeg,
                allowYawWrites = turnSystemYawWritesAllowed,
                headFacingOwnerOverride = targetLockHeadOwner,
                headViewYawDeg = targetLockHeadAngles?.first,
                headPitchDeg = targetLockHeadAngles?.second,
            )
        }
        // Horizontal motion is clamped again after the takeover sync, because
        // syncPredictIkTakeover can change the state the clamp depends on.
        clampHorizontalMotionForMeshRecoveryWait("phys_tick_before_graph")
        val isTeleporting = animController.consumeTeleportFlag()
        syncPredictIkTakeover(graph)
        clampHorizontalMotionForMeshRecoveryWait("execute_after_initial_takeover_sync")
        advanceStairBodyLean(deltaTime.toDouble())
        advanceStairRearLegRecoveryTilt(deltaTime.toDouble())
        // Warmup must stay inactive for the whole preparation; this is checked after the takeover
        // sync and stair steps, which run before it.
        check(graphSwitchWarmupState == null) {
            "graph switch warmup became active during five-stage preparation"
        }
        val updateGraphContext = createPrePoseGraphContext(
            definition = graph.definition,
            isTeleporting = isTeleporting,
            rigPassEnabled = false,
            executionPhase = GraphExecutionPhase.UPDATE,
        )
        val level = livingEntity?.level()
        val updateContext = UpdateContext(
            deltaTime = deltaTime,
            animationDeltaTime = animationDeltaTime,
            isTeleporting = isTeleporting,
            graphContext = updateGraphContext,
            physicsTick = level?.gameTime ?: Long.MIN_VALUE,
            updateMode = GraphUpdateMode.ADVANCE,
            worldQueryService = createGraphWorldQueryService(
                capturedQueryView = capturedQuerySnapshot?.guardedRayView,
                allowLiveFallback = !requireCapturedQuerySnapshot,
            ),
            commandSink = createGraphCommandSink(graph),
        )

        updatePredictIkApproachPhaseAssist(graph)

        return FiveStageUpdateTicket(
            graph = graph,
            model = model,
            deltaTime = deltaTime,
            livingEntity = livingEntity,
            externalRotationOwner = externalRotationOwner,
            turnSystemYawWritesAllowed = turnSystemYawWritesAllowed,
            isTeleporting = isTeleporting,
            updateContext = updateContext,
        )
    }

    /**
     * Runs between prepareFiveStageUpdate and finishFiveStageUpdate; graph and model must still be
     * the ones captured in the ticket, otherwise the prepared context points at a stale instance.
     */
    internal fun updateFiveStage(
        ticket: FiveStageUpdateTicket,
    ): FiveStageUpdatedTicket {
        try {
            check(graphInstance === ticket.graph) {
                "graph instance changed during five-stage update"
            }
            check(getAnimatable().modelController.model === ticket.model) {
                "model instance changed during five-stage update"
            }
            ticket.graph.update(ticket.updateContext)
            // Sync groups run between graph.update and executeUpdatePass, so the update pass sees
            // group-synchronised playback for this tick.
            animController.runSyncGroups(ticket.updateContext.isTeleporting)
            ticket.graph.executeUpdatePass(ticket.updateContext)
            return FiveStageUpdatedTicket(ticket)
        } catch (failure: Throwable) {
            // Deferred graph notify ticks queued by this update would otherwise survive into the
            // next tick after a failed pass; the failure is still rethrown to the caller.
            animController.clearDeferredGraphNotifyTicks()
            throw failure
        }
    }

    internal fun finishFiveStageUpdate(
        updated: FiveStageUpdatedTicket,
    ): FiveStageEvaluateTicket {
        val ticket = updated.prepared
        val graph = ticket.graph
        check(graphInstance === graph) { "graph instance changed before five-stage post-update" }
        check(getAnimatable().modelController.model === ticket.model) {
            "model instance changed before five-stage post-update"
        }
        // The cast assumes the sink built by createGraphCommandSink in preparation is buffered;
        // commands recorded during the update pass are applied here at a committed boundary.
        flushGraphCommands(
            graph = graph,
            sink = ticket.updateContext.commandSink as BufferedGraphCommandSink,
            allowSideEffects = true,
        )
        // Takeover is synced a second time because flushed commands may have changed it.
        syncPredictIkTakeover(graph)
        clampHorizontalMotionForMeshRecoveryWait("execute_after_update_takeover_sync")
        val postUpdateContext = createPrePoseGraphContext(
            definition = graph.definition,
            isTeleporting = ticket.isTeleporting,
            rigPassEnabled = false,
            executionPhase = GraphExecutionPhase.POST_IK,
        )
        // IK lock signals are frozen after the post-update context is built, so evaluation reads
        // one consistent snapshot for this tick.
        animController.freezeIkLockSignalsSnapshotThisTick()
        return FiveStageEvaluateTicket(
            graph = graph,
            model = ticket.model,
            deltaTime = ticket.deltaTime,
            livingEntity = ticket.livingEntity,
            externalRotationOwner = ticket.externalRotationOwner,
            turnSystemYawWritesAllowed = ticket.turnSystemYawWritesAllowed,
            animationDeltaTime = ticket.updateContext.animationDeltaTime,
            postUpdateContext = postUpdateContext,
        )
    }

    /**
     * Evaluation must follow finishFiveStageUpdate; graph and model identity are rechecked because
     * this suspends and other work may swap them.
     */
    internal suspend fun evaluateFiveStage(
        ticket: FiveStageEvaluateTicket,
    ): FiveStageEvaluatedTicket {
        check(graphInstance === ticket.graph) { "graph instance changed during five-stage evaluate" }
        check(getAnimatable().modelController.model === ticket.model) {
            "model instance changed during five-stage evaluate"
        }

        var deferredRootMotion: ParallelGraphInstance.DeferredRootMotionEvaluation? = null
        val output = try {
            val evaluation =
                ticket.graph.evaluateOutputWithDeferredRootMotionAuthorization(ticket.postUpdateContext)
            deferredRootMotion = evaluation
            evaluation.output
        } catch (e: Exception) {
            // Plain pose evaluation without root motion as a fallback.
            logger.warn("five-stage evaluateOutputWithRootMotion failed; falling back to evaluate: ${e.message}")
            val pose = ticket.graph.evaluate(ticket.postUpdateContext)
            NodeOutput(pose = pose)
        }

        // A missing pose becomes an empty pose so callers always get non-null pose data.
        val finalPose = output.pose ?: PoseData.empty()

        return FiveStageEvaluatedTicket(
            prepared = ticket,
            output = output,
            finalPose = finalPose,
            graphRootMotion = output.rootMotion,
            deferredRootMotion = deferredRootMotion,
        )
    }

    /**
     * Samples are recorded only while diagnostics are enabled and never for players; each gets a
     * rising sequence number.
     */
    private fun captureValidationSemantic(
        graphId: String,
        pose: PoseData,
        rootMotion: RootMotionData?,
    ) {
        if (!AnimationParallelValidationDiagnostics.enabled()) return
        if (getAnimatable().animatable is Player) return
        nextValidationSemanticSequence++
        lastValidationSemanticSample = ValidationSemanticSample(
            sequence = nextValidationSemanticSequence,
            graphId = graphId,
            pose = pose,
            rootMotion = rootMotion,
        )
    }

    internal fun recordLastValidationSemantic(route: AnimationValidationRoute) {
        if (!AnimationParallelValidationDiagnostics.enabled()) return
        val sample = lastValidationSemanticSample ?: return
        // The sequence guard ensures each sample is reported at most once, even when several
        // routes call in for the same sample.
        if (sample.sequence == recordedValidationSemanticSequence) return
        recordedValidationSemanticSequence = sample.sequence
        AnimationParallelValidationDiagnostics.recordSemantic(
            route = route,
            entity = getAnimatable().animatable as? Entity,
            graphId = sample.graphId,
            pose = sample.pose,
            rootMotion = sample.rootMotion,
            parameters = getNetworkedParameters(),
        )
    }

    /** Whether the graph drives the animation, or one animation plays with graph evaluation skipped. */
    private enum class AnimationMode {
        GRAPH,
        PURE_ANIMATION,
    }

    /** 初始为图模式 */
    private var mode: AnimationMode = AnimationMode.GRAPH

    /** 纯动画模式下的默认动画路径。例如 "path/to/animation" */
    private val pureAnimationPath: String? = null

    /** 纯动画模式下的播放配置。例如 AnimationPlaybackConfig.DEFAULT */
    private val pureAnimationConfig: AnimationPlaybackConfig = AnimationPlaybackConfig.DEFAULT

    /**
     * Client-only fast state for predict-IK takeover. This mirrors the graph parameters set each
     * frame so owner-entity selection can avoid scanning through GasEffectInstance loops.
     */
    private var predictIkTakeoverDeferredFlag: Boolean = false

    private var predictIkTakeoverTravelSecondsOverride: Float? = null

    private var predictIkTakeoverDurationSecondsOverride: Float? = null

    /** 真实动画时间追踪器（用于补偿减速瞬移） */
    private val stateTimeTracker = StateTimeTracker()

    /** 目标卡住时记录上一 tick 玩家到目标的水平距离，用于检测“无法靠近丢失锁定”。 */
    private var previousTargetHorizontalDistance: Double? = null

    /** 目标无法靠近已持续的累计秒数。 */
    private var targetUnreachableElapsedSeconds: Float = 0.0f

    /** 当前图实例已经成功执行的逻辑 tick 数。 */
    private var graphLogicTickCount: Int = 0

    /** 图切换 warmup 覆盖阶段。 */
    private enum class GraphSwitchWarmupStage {
        FROZEN,
        READY,
        BLENDING,
        RESTORED_SKELETON,
    }

    /**
     * prepared is true exactly when a post-update context was produced. changed is reported
     * independently of that.
     */
    private data class PreprepareExecution(
        val postUpdateContext: GraphContext?,
        val changed: Boolean,
    ) {
        val prepared: Boolean get() = postUpdateContext != null
    }

    /**
     * Captures everything evaluation needs so the commit can check that the graph and model are
     * still the same ones.
     */
    class FiveStageEvaluateTicket internal constructor(
        val graph: ParallelGraphInstance,
        val model: ModelInstance,
        val postUpdateContext: GraphContext,
        val livingEntity: LivingEntity?,
        val externalRotationOwner: Boolean,
        val turnSystemYawWritesAllowed: Boolean,
        val deltaTime: Float,
        val animationDeltaTime: Float,
    )

    class FiveStageEvaluatedTicket internal constructor(
        val prepared: FiveStageEvaluateTicket,
        val finalPose: PoseData,
        val graphRootMotion: RootMotionData?,
        val output: NodeOutput,
        val deferredRootMotion: ParallelGraphInstance.DeferredRootMotionEvaluation?,
    )

    /** Progress of the staged warmup run when switching to another graph. */
    private data class GraphSwitchWarmupState(
        var startedNanos: Long? = null,
        val reason: String = "",
        @Volatile var immediate: Boolean = false,
        var stage: Int = 0,
        var updatePassLayerIndex: Int = 0,
        var updatePassNodeIndex: Int = 0,
        var playerParametersPreloaded: Boolean = false,
        var updatePassComplete: Boolean = false,
        var evaluateComplete: Boolean = false,
        var settlePassesCompleted: Int = 0,
        var settleStage: Int = 0,
        var settleUpdatePassLayerIndex: Int = 0,
        var settleUpdatePassNodeIndex: Int = 0,
        var settleUpdatePassComplete: Boolean = false,
    )

    internal val effectivePredictIkPathEnabled: Boolean
        get() = DbeRequirementFlags.SCOPE_PREDICT_IK.value

    // ========== 动画播放管理 ==========
    /**
     * 播放子动画
     *
     * 请求底层 PlaybackController 在指定状态下播放指定动画。
     * 此方法 <Developer Note>不应直接调用</Developer Note>，
     * 正常应由 AnimEdge.start_animation 或 Playback_Animation 节点触发。
     *
     * @param key 动画键（对应 EncodedAnimationPlaybackData 中的 key）
     * @param stateKey 播放槽位键，决定网络同步时使用的 playbackKey 命名空间。
     *                 默认为 "" 表示根级播放，非空值（如 "righthand_action"）表示栏位播放，
     *                 中括号命名空间不会与根级混淆。
     * @param config 播放配置（混合时间、淡出、速度等）
     */
    fun startAnimation(
        key: String,
        stateKey: String = "",
        config: AnimationPlaybackConfig = AnimationPlaybackConfig.DEFAULT,
    ) {
        animController.requestAnimation(key, stateKey, config)
    }

    /**
     * 将分区继续播放权交给底层播放控制器评估。
     *
     * parallel graph 的默认轮询不再拥有“是否继续循环”的最终权限；
     * Playback 会读取编码时的 loop 元数据和当前 AnimationState，在这里决定播放或停止。
     */
    fun continueAnimationIfAvailable(stateKey: String? = null): Boolean =
        animController.requestContinueAnimation(stateKey)

    /**
     * 请求停止当前正在播放的动画。
     *
     * 底层控制器会按状态槽解析目标 generation，避免旧 stop 命令误停新动画。
     * 默认停止根状态机，传入 stateKey 后停止指定 Mixed 栏位。
     */
    fun stopAnimation(stateKey: String? = null) {
        animController.requestStopAnimation(stateKey)
    }

    /**
     * 切换到纯动画模式
     *
     * 用于内置效果 ID 驱动的动画控制器。
     * 跳过图评估，仅运行子动画状态机和根运动处理。
     *
     * @param pureAnimationPath 纯动画对应的资源路径。例如 "effects/someEffect/animation"
     * @param config 播放配置。例如 AnimationPlaybackConfig.DEFAULT
     */
    @Suppress("UNUSED_PARAMETER") // 保留纯动画模式所需的播放参数
    fun switchToPureAnimation(
        pureAnimationPath: String,
        config: AnimationPlaybackConfig = AnimationPlaybackConfig.DEFAULT,
    ) {
        // The mode is set before the transition runs. Whether a graph existed is captured first,
        // because the window clears the graph's owner effect.
        mode = AnimationMode.PURE_ANIMATION
        val hadGraphInstance = graphInstance != null
        transitionToPureAnimationState(
            hadGraphInstance = hadGraphInstance,
            window = {
                graphInstance?.updateRuntimeOwnerGasEffect(null)
                animController.enterPureAnimationState()
            },
            startAnimation = {
                animController.startAnimation(
                    key = pureAnimationPath,
                    stateKey = DEFAULT_STATE_SLOT,
                    config = config,
                )
            },
        )
    }

    /**
     * 切换到图驱动模式
     */
    fun switchToGraphDriven() {
        // Only the mode flag changes here; no graph instance is created or restored.
        mode = AnimationMode.GRAPH
    }

    // ========== 固定容量 Tick Buffer（方案 C） ==========

    /**
     * 设置父级变换提供者。
     * 必须在第一次 doTick 之前调用。
     * 持有此实例的 renderer 应在 init 中调用：
     *   `controller.setParentOffsetProvider { /* IWorldSpaceEntity rotation */ }`
     */
    fun setParentOffsetProvider(provider: ParentOffsetProvider?) =
        animController.setParentOffsetProvider(provider)

    /**
     * 推入逻辑 tick 所需的真实 deltaTime。
     * 等价于 PlaybackController.setLogicTimeStep()；
     * 首次调用会一次性填充固定容量的 ring buffer。
     */
    fun setLogicTimeStep(timeStep: Float) = animController.setLogicTimeStep(timeStep)

    /**
     * 逻辑 tick 结束后调用：推入 snapshot 并触发 activateTimer。
     * 等价于 PlaybackController.onLogicTickCompleted()。
     */
    fun onLogicTickCompleted() = animController.onLogicTickCompleted()

    /** 配置完全消费旧 buffer 后是否平滑回到正常三槽。 */
    fun setSmoothRecovery(enabled: Boolean) = animController.setSmoothRecovery(enabled)

    /**
     * 渲染帧调用：插值（如 buffer 就绪）+ AnimatableStateUpdate。
     * 等价于 PlaybackController.onRenderFrame()。
     * @param partialTick 当前帧 partialTick
     * @param forceUnpause true=取消暂停（避免 renderTick 内重复推进）
     */
    fun onRenderFrame(partialTick: Float, forceUnpause: Boolean) =
        animController.onRenderFrame(partialTick, forceUnpause)

    /**
     * 修改动画持续时间的统一入口。
     * 所有需要修改 duration 的模块（攻击节点、转身、狩猎等）都通过此方法，
     * 避免直接操作 runtime 导致状态不同步或运行时问题。
     * @param key 子动画键，null 表示主动画
     * @param newDuration 新的持续时间（秒），必须 > 0
     */
    fun modifyAnimationDuration(key: String?, newDuration: Float) {
        animController.modifyDuration(key, newDuration)
    }

    fun markIkRuntimePreview(active: Boolean, entityId: Int, reason: String) {
        animController.markIkRuntimePreview(active, entityId, reason)
    }

    /**
     * 设置攻击命中框时间轴。
     *
     * @return runtime 配置结果；active 不返回 false
     */
    fun setHitboxTimeline(timeline: HitboxWindowTimeline): HitboxTimelineSetResult {
        // When no graph instance exists, the hitbox owner falls back to "attack".
        val owner = graphInstance?.sourceId ?: "attack"
        return animController.setHitboxTimeline(timeline, owner)
    }

    /** 设置图参数。外部系统（AI/战斗/任务）调用此方法向图传递当前状态数据。 */
    fun setGraphParam(key: String, value: Any) {
        graphParameters[key] = value
        // Only a value that is falsy disables root motion, and this suspends it right away.
        // Setting the key back to true does not resume it here. Strings are read as strict
        // "true"/"false" first, then as numbers, and anything else counts as false. For example,
        // "0.0" disables and "1" is ignored.
        if (key == "spark.root_motion.enabled") {
            val rootMotionEnabled = when (value) {
                is Boolean -> value
                is Number -> value.toDouble() != 0.0
                is String -> value.toBooleanStrictOrNull() ?: value.toDoubleOrNull()?.let { it != 0.0 } ?: false
                else -> false
            }
            if (!rootMotionEnabled) {
                animController.suspendRootMotionForNonEffectRuntime()
            }
        }
    }

    fun commitPredictIkPathRuntimeState(
        requestedRuntime: Boolean,
        activeRuntime: Boolean,
    ) {
        // Predict-IK constraints are cleared whenever the runtime is not requested, even if it is
        // still active. Deferred and timing state is reset only once the runtime is no longer
        // active.
        val clearPredictConstraints = !requestedRuntime
        graphInstance?.setRuntimeConstraintSourceClear(ConstraintSource.PREDICT_IK, clearPredictConstraints)

        if (!activeRuntime) {
            predictIkTakeoverDeferredFlag = false
            predictIkTakeoverTravelSecondsOverride = null
            predictIkTakeoverDurationSecondsOverride = null
            graphParameters.remove(cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_DEFERRED)
            graphParameters.remove(cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_TRAVEL_SECONDS)
            graphParameters.remove(cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_DURATION_SECONDS)
        }
    }

    fun bindFootIkRuntimeForEffect(definition: cn.velvatec.gas.effect_def.GasEffectDefinition) {
        val graphContext = graphInstance?.ikEvaluator?.getContext()
        if (graphContext != null) {
            PredictIkRuntimeEffectManager.ensureForEffect(definition, graphContext)
        }
        if (definition.usesPredictIkRuntime) {
            // Effects that use the predict-IK runtime start with the takeover flag at 0.0 (not
            // deferred) until updatePredictIkTakeover sets it.
            graphParameters[cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_DEFERRED] = 0.0f
        }
    }

    fun updatePredictIkTakeover(
        predictDeferred: Boolean,
        steadyStartTravel: Float?,
        steadyDuration: Float?,
    ) {
        predictIkTakeoverDeferredFlag = predictDeferred
        predictIkTakeoverTravelSecondsOverride = steadyStartTravel
        predictIkTakeoverDurationSecondsOverride = steadyDuration
        // Graph parameters are floats, so the flag is stored as 1.0/0.0. When an override is null,
        // its key is removed rather than kept, so the graph does not read a stale value.
        graphParameters[cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_DEFERRED] =
            if (predictDeferred) 1.0f else 0.0f
        if (steadyStartTravel != null) {
            graphParameters[cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_TRAVEL_SECONDS] = steadyStartTravel
        } else {
            graphParameters.remove(cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_TRAVEL_SECONDS)
        }
        if (steadyDuration != null) {
            graphParameters[cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_DURATION_SECONDS] = steadyDuration
        } else {
            graphParameters.remove(cn.velvatec.animation.root_motion.runtime.RootMotionPredictIkTakeover.PARAM_PREDICT_IK_DURATION_SECONDS)
        }
    }

    fun setPredictIkTakeoverSource(source: PredictIkPathTakeoverSource?) {
        // A source that is already terminal is dropped on arrival instead of being held for one
        // commit.
        predictIkTakeoverSource = source?.takeIf { !isPredictIkTakeoverSourceTerminal(it) }
    }

    internal fun commitFiveStage(evaluated: FiveStageEvaluatedTicket) {
        val graph = evaluated.prepared.graph
        val model = evaluated.prepared.model
        // The ticket was built against a specific graph and model, and committing it after either
        // was swapped would write a stale pose onto the wrong instance, so both identities are
        // checked by reference before anything is applied.
        if (graphInstance !== graph) {
            throw IllegalStateException("graph instance changed before five-stage commit")
        }
        if (getAnimatable().modelController.model !== model) {
            throw IllegalStateException("model instance changed before five-stage commit")
        }
        // Deferred root motion authorization is applied first, against the same post-update
        // context the ticket was evaluated with, so that the root motion handled later in this
        // commit sees the authorization.
        evaluated.deferredRootMotion?.let {
            graph.applyDeferredRootMotionAuthorization(evaluated.prepared.postUpdateContext, it)
        }

        applyOutputHeadLookControl(graph, evaluated.output)
        val finalPose = evaluated.finalPose
        val graphRootMotion = evaluated.graphRootMotion
        if (AnimationParallelValidationDiagnostics.enabled()) {
            captureValidationSemantic(graph.definition.id.toString(), finalPose, graphRootMotion)
        }

        PoseApplicator.validatePose(finalPose, model)
        val targetPose = linkedMapOf<String, AnimationPlaybackKeyData>()

        logStairRearFinalPoseFootTrace(graph, evaluated.prepared.postUpdateContext, finalPose)
        PoseApplicator.applyPoseToModel(finalPose, model, targetPose)
        HitboxWindowRuntime.refreshAttachedSensors((getAnimatable().animatable as? Entity))

        val rootMotionConfig = animController.rootMotionConfig
        val rootMotionPolicy = rootMotionConfig.runtimePolicy
        commitPlayerRootMotionVisualYawOnRelease(finalPose, rootMotionConfig)

        val rootMotionOwner = graph.findPrimaryAnimationInstanceForRootMotionModifiers()
        val rootMotionOwnerBoneName = animController.resolveRootMotionBoneName(model.origin, rootMotionOwner)
        // Root translation is stripped from the pose by default only when the runtime policy
        // extracts root motion and no turn animation is playing; during a turn the root bone keeps
        // its animated motion. A graph parameter can override this default either way.
        val defaultStripRootMotionPose =
            rootMotionPolicy.extractsRootMotion && !(turnSystem.enabled && turnSystem.isPlayingTurnAnimation)
        val shouldStripRootMotionPose = readBooleanGraphParameter(
            graph,
            "strip_root_motion_pose",
            "spark.strip_root_motion_pose",
            defaultStripRootMotionPose,
        )

        // The strip root is resolved in order: the primary animation used for root motion
        // modifiers, then the primary root motion animation for the owner's bone, then the
        // configured root bone. When an animation is found, its own resolved bone name wins over
        // the name tried.
        if (shouldStripRootMotionPose) {
            var strippedRootBoneName = rootMotionOwnerBoneName
            var rootMotionRootAnim = rootMotionOwner
            if (rootMotionRootAnim == null) {
                rootMotionRootAnim = graph.findPrimaryRootMotionAnimationInstance(strippedRootBoneName)
            }
            if (rootMotionRootAnim == null && strippedRootBoneName != rootMotionConfig.rootBoneName) {
                rootMotionRootAnim = graph.findPrimaryRootMotionAnimationInstance(rootMotionConfig.rootBoneName)
                if (rootMotionRootAnim != null) {
                    strippedRootBoneName = rootMotionConfig.rootBoneName
                }
            }
            if (rootMotionRootAnim != null) {
                strippedRootBoneName = animController.resolveRootMotionBoneName(model.origin, rootMotionRootAnim)
            }
            // The axis mask from the graph's root motion takes precedence; the config mask is used
            // only when the graph produced no root motion this tick.
            val stripAxisMask = graphRootMotion?.effectiveAxisMask ?: rootMotionConfig.axisMask
            var currentRootBone = model.origin.getBone(strippedRootBoneName)
            // Stripping walks from the strip root up through every ancestor, so a parent bone
            // cannot reintroduce the translation removed from its child. Bones without an entry in
            // the target pose are skipped.
            while (currentRootBone != null) {
                val boneName = currentRootBone.name
                val transform = targetPose[boneName]
                if (transform != null) {
                    targetPose[boneName] = RootMotionPoseStripper.stripTransform(transform, stripAxisMask)
                }
                currentRootBone = currentRootBone.parent
            }
        }

        logRootMotionScaleTraceIfNeeded(graph, finalPose, targetPose, graphRootMotion, rootMotionConfig)

        // Every bone of the model gets a pose entry created here, but only bones present in the
        // target pose are overwritten. Bones the graph did not write keep their previous values.
        for (boneName in model.origin.bones.keys) {
            val pose = model.pose.getBonePoseOrCreateEmpty(boneName)
            targetPose[boneName]?.let(pose::updateInternal)
        }

        // Whether a takeover was active is sampled before root motion is handled, because handling
        // root motion can change that state this tick.
        val predictTakeoverBeforeExecute = hasActivePredictIkTakeover()
        handleGraphRootMotion(finalPose, graphRootMotion, predictTakeoverBeforeExecute)
        if (predictIkTakeoverSource != null) {
            // Reading the source once into a local gives a stable non-null value for the checks
            // below; the takeover is cleared when the source finished, was marked for removal or
            // is terminal.
            val source = predictIkTakeoverSource!!
            val finished = source.isFinished || source.status.markedForRemoval || isPredictIkTakeoverSourceTerminal(source)
            if (finished) {
                clearPredictIkTakeoverSource("finished_or_marked")
            }
        }
        publishPredictIkTakeoverState()
        // Horizontal motion is clamped again after the takeover state is published, since
        // publishing can change the movement this clamp limits.
        clampHorizontalMotionForMeshRecoveryWait("execute_after_publish_takeover")

        emitFootPlantedEvents(evaluated.prepared.postUpdateContext)
        applyIkPelvisCollisionHeight(graph, evaluated.prepared.postUpdateContext)

        // Once the graph reports too many consecutive failures, parallel graph playback is
        // disabled on the playback controller. Disabling it does not stop the rest of this commit.
        if (graph.shouldFallbackToLegacy()) {
            logger.error(
                "ParallelGraph exceeded consecutive failure limit: graphId=${graph.definition.id}. Clearing the current graph instance",
            )
            animController.disableParallelGraph()
        }

        val livingEntity = evaluated.prepared.livingEntity
        // Curve-driven turning is applied only when no external rotation owner exists, so the two
        // never write yaw in the same tick.
        if (livingEntity != null && turnSystem.enabled && !evaluated.prepared.externalRotationOwner) {
            turnSystem.postApplyCurve(
                livingEntity,
                evaluated.prepared.deltaTime,
                graph.lastEvaluatedCurves,
                evaluated.prepared.turnSystemYawWritesAllowed,
            )
        }
        clampHorizontalMotionForMeshRecoveryWait("phys_tick_after_graph")
    }

    /**
     * Returns right away without a graph instance. Both deltas are sanitized before use, and the
     * animation delta defaults to the physics delta.
     */
    fun physTick(deltaTimeSeconds: Float = 1.0f / 60.0f, animationDeltaTimeSeconds: Float = deltaTimeSeconds) {
        val graph = graphInstance ?: return
        val physTickStartNanos = System.nanoTime()
        var preExecuteNanos = 0L
        var executeNanos = 0L
        var postTurnNanos = 0L
        logClientFirstFrameMilestone(
            graph = graph,
            stage = "phys_tick_start",
            detail = {
                "delta=$deltaTimeSeconds animationDelta=$animationDeltaTimeSeconds"
            },
            alreadyLogged = { physTickStartLogged },
            markLogged = { physTickStartLogged = true },
        )
        recordPlayerHeadWarmupGraphStage(graph, "phys_tick_start") {
            "delta=$deltaTimeSeconds animationDelta=$animationDeltaTimeSeconds"
        }
        if (currentClientScreenName() == "none") {
            logClientFirstFrameMilestone(
                graph = graph,
                stage = "game_screen_tick",
                detail = { "clientScreenCleared=true" },
                alreadyLogged = { gameScreenTickLogged },
                markLogged = { gameScreenTickLogged = true },
            )
            recordPlayerHeadWarmupGraphStage(graph, "game_screen_tick") {
                "clientScreenCleared=true"
            }
        }
        val deltaTime = sanitizeGraphDeltaTime(deltaTimeSeconds)
        val animationDeltaTime = sanitizeAnimationDeltaTime(animationDeltaTimeSeconds)
        val entity = getAnimatable().animatable as? Entity
        val preExecuteStartNanos = System.nanoTime()
        val livingEntity = entity as? LivingEntity
        resolveTurnSystemViewYaw(livingEntity, entity)?.let {
            rotationState.updateViewYaw(it, deltaTime)
        }
        val rootMotionConfig = animController.rootMotionConfig
        val rootMotionPolicy = rootMotionConfig.runtimePolicy
        val locomotionOwnership = rootMotionPolicy.ownership
        val ownerIsPlayer = livingEntity is Player
        // The ownership flags are published as 1/0 floats every tick so the graph reads the
        // current root motion policy. When the policy does not own yaw, the visual-yaw flag is
        // forced to 0.
        val programYawWriter = resolveProgramYawWriter(graphParameters, rootMotionPolicy, ownerIsPlayer)
        val turnSystemYawWritesAllowed = shouldAllowTurnSystemYawWrites(rootMotionPolicy, programYawWriter)
        graphParameters["spark.root_motion.owns_planar"] = if (rootMotionPolicy.ownsPlanarMovement) 1f else 0f
        graphParameters["spark.root_motion.owns_yaw"] = if (rootMotionPolicy.ownsYawRotation) 1f else 0f
        publishLocomotionOwnershipParameters(
            graphParameters = graphParameters,
            ownership = locomotionOwnership,
            programYawWriter = programYawWriter,
            turnSystemYawWritesAllowed = turnSystemYawWritesAllowed,
        )
        if (!rootMotionPolicy.ownsYawRotation) {
            graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
        }
        val targetRotationAngle = resolveTargetLockHeadAngles(livingEntity)
        val aiTargetHeadSourceActive = targetRotationAngle != null
        val targetRotationSourceId = if (aiTargetHeadSourceActive) "aiming" else null
        val actionFacingOwnerActive = hasActionFacingOwner()
        val externalRotationOwner = hasExternalRotationOwner()
        // With an external rotation owner, the turn system is suppressed at the current body yaw.
        // The head is cleared unless something explicitly owns head facing. An active
        // action-facing owner counts as head owner only when an AI target angle exists.
        if (livingEntity != null && turnSystem.enabled && externalRotationOwner) {
            val explicitHeadFacingOwner = if (actionFacingOwnerActive) {
                aiTargetHeadSourceActive
            } else {
                turnSystem.hasExplicitHeadFacingOwner(
                    graphParameters = graphParameters,
                    override = targetRotationSourceId,
                )
            }
            turnSystem.suppressForExternalRotationOwner(livingEntity.yBodyRot, graphParameters, suppressHead = !explicitHeadFacingOwner)
            if (explicitHeadFacingOwner) {
                // The head yaw falls back from the target-lock yaw to the tracked view yaw. Input
                // yaw falls back to body yaw when the parameter is absent or unreadable.
                val headViewYaw = targetRotationAngle?.first?.toFloat() ?: rotationState.viewYawDeg
                val fallbackInputYaw = readFloatValue(graphParameters["inputYaw"]) ?: livingEntity.yBodyRot
                val inputHasInput = readBooleanValue(graphParameters["locomotion_has_input"])
                turnSystem.refreshHeadForExternalRotationOwner(
                    entity = livingEntity,
                    deltaTime = deltaTime,
                    graphParameters = graphParameters,
                    viewYawDeg = headViewYaw,
                    inputYawDeg = fallbackInputYaw,
                    hasInput = inputHasInput,
                    headFacingOwnerOverride = targetRotationSourceId,
                    headViewYawDeg = targetRotationAngle?.first,
                    headPitchDeg = targetRotationAngle?.second,
                )
            }
        } else {
            if (livingEntity != null && turnSystem.enabled) {
                // When the turn system may not write yaw, it is pinned to the yaw basis chosen by
                // the root motion config, so it does not fight root motion.
                if (!turnSystemYawWritesAllowed) {
                    val yawBasis = RootMotionYawBasis.resolve(
                        rootMotionConfig,
                        entityIsPlayer = livingEntity is Player,
                        programYawDeg = livingEntity.yRot,
                        visualYawDeg = livingEntity.yBodyRot,
                    ) { name -> graphParameters[name] }
                    turnSystem.suppressYawWritesForRootMotion(yawBasis.yawDeg, graphParameters)
                }
                turnSystem.preUpdate(
                    entity = livingEntity,
                    deltaTime = deltaTime,
                    graphParameters = graphParameters,
                    curves = graph.lastEvaluatedCurves,
                    externalViewYawSpeed = rotationState.viewYawSpeed,
                    externalViewYawDeg = rotationState.viewYawDeg,
                    allowYawWrites = turnSystemYawWritesAllowed,
                    headFacingOwnerOverride = targetRotationSourceId,
                    headViewYawDeg = targetRotationAngle?.first,
                    headPitchDeg = targetRotationAngle?.second,
                )
            }
        }
        preExecuteNanos = System.nanoTime() - preExecuteStartNanos
        // A graph failure is logged and swallowed, so post-turn processing still runs on the
        // curves from the last good evaluation. In that case the execute time is derived as the
        // total elapsed time minus the pre-execute time.
        try {
            val executeStartNanos = System.nanoTime()
            clampHorizontalMotionForMeshRecoveryWait("phys_tick_before_graph")
            executeGraph(graph, deltaTime, animationDeltaTime)
            clampHorizontalMotionForMeshRecoveryWait("phys_tick_after_graph")
            executeNanos = System.nanoTime() - executeStartNanos
        } catch (e: Exception) {
            executeNanos = System.nanoTime() - physTickStartNanos - preExecuteNanos
            logger.error("Graph execution failed", e)
        }
        val postTurnStartNanos = System.nanoTime()
        if (livingEntity != null && turnSystem.enabled && !externalRotationOwner) {
            turnSystem.postApplyCurve(
                livingEntity,
                deltaTime,
                graph.lastEvaluatedCurves,
                turnSystemYawWritesAllowed,
            )
        }
        postTurnNanos = System.nanoTime() - postTurnStartNanos
        val totalNanos = System.nanoTime() - physTickStartNanos
        val player = entity as? Player
        // The slow-tick log fires only for players, with tracing enabled, when a tick takes at
        // least 50 ms (50_000_000 ns). The substep index is printed 1-based.
        if (
            player != null &&
            DbeRuntimeDiagnostics.performanceTraceEnabled() &&
            totalNanos >= 50_000_000L
        ) {
            logger.info(
                "[GraphPhysTickDiag] side={} entity={} graph={} substep={}/{} total={}ms preExecute={}ms execute={}ms postTurn={}ms delta={} animDelta={} rootMotionPlanar={} rootMotionYaw={} externalRotationOwner={} turnSystem={} gameTick={} frame={}",
                if (player.level().isClientSide) "CLIENT" else "SERVER",
                "${player.type.descriptionId}#${player.id}",
                graph.definition.id,
                animController.getPhysicsSubstepIndexForDiagnostics() + 1,
                animController.getPhysicsSubstepCountForDiagnostics(),
                totalNanos / 1_000_000L,
                preExecuteNanos / 1_000_000L,
                executeNanos / 1_000_000L,
                postTurnNanos / 1_000_000L,
                deltaTime,
                animationDeltaTime,
                rootMotionPolicy.ownsPlanarMovement,
                rootMotionPolicy.ownsYawRotation,
                externalRotationOwner,
                turnSystem.enabled,
                player.level().gameTime,
                animController.getIkSamplingDebugFrameIndex(),
            )
        }
    }

    /** 开始图切换 warmup：重置 warmup 状态并清除该图已记录的正式合成帧数。 */
    private fun beginGraphSwitchWarmup(graphId: String) {
        // The previously recorded formal frames for this graph are dropped, so commands wait for
        // fresh formal frames after a rebuild.
        graphSwitchWarmupState = GraphSwitchWarmupState()
        formalTraceFramesByGraph.remove(graphId)
        logGraphSwitchWarmup(graphId, -1, 0L, 0L, false, "begin", "graph_instance_created")
    }

    private var skeletonTrace: SkeletonPostProgramTrace? = null

    private var ikSourceTrace: IkRuntimeSourceTrace? = null

    /** 图切换 warmup：当前 tick 的 Graph 输出姿态。 */
    private var warmupIncomingGraphPose: PoseData? = null

    /** 图切换 warmup：当前 tick 经过 Rig 后的最终姿态。 */
    private var warmupIncomingFinalPose: PoseData? = null

    /** 图切换 warmup：最近一次正常执行得到的曲线，用于首次复用时对齐本体效果。 */
    private var warmupLatestCurves: Map<String, Float> = emptyMap()

    /** 图切换 warmup：最近一次正常执行得到的导出布料数据，用于首次复用时对齐物理模型。 */
    private var warmupLatestCloths: Map<String, Map<String, Map<String, Float>>> = emptyMap()

    /** 图切换 warmup：记录本次重建实例是否应用 Rig 后处理。 */
    private var warmupRigPassEnabled: Boolean = false

    /** 图切换 warmup：实例创建后的最大骨架锁定时间。 */
    private val graphSwitchWarmupDurationNanos: Long = GRAPH_SWITCH_WARMUP_DURATION_NANOS

    private class ClientFirstFrameTrace(
        val graphId: ResourceLocation,
        val startNanos: Long,
        val entityId: Int,
    ) {
        var physTickLogged: Boolean = false
        var switchCompleteLogged: Boolean = false
        var updateLogged: Boolean = false
        var prePoseLogged: Boolean = false
        var finalPoseLogged: Boolean = false
        var applyPoseLogged: Boolean = false
        var physTickStartLogged: Boolean = false
        var gameScreenTickLogged: Boolean = false
        var processingLogged: Boolean = false
        var graphExecuteStartLogged: Boolean = false
        var graphExecuteEndLogged: Boolean = false
        var pendingExecuteLogged: Boolean = false
        var bindPlanLogged: Boolean = false
        var compiledFramePlanLogged: Boolean = false
        var screenFlushStartLogged: Boolean = false
        var screenFlushEndLogged: Boolean = false
        var completedLogged: Boolean = false
        var pendingExecuteCacheHits: Int = 0
        var graphExecutions: Int = 0
        var attempts: Int = 0
    }

    private fun clientFirstFrameStartFlag(trace: ClientFirstFrameTrace): Boolean = trace.physTickStartLogged

    private fun clientFirstFrameStartDone(trace: ClientFirstFrameTrace) {
        trace.physTickStartLogged = true
    }

    private fun clientFirstFrameScreenFlag(trace: ClientFirstFrameTrace): Boolean = trace.screenFlushEndLogged

    private fun clientFirstFrameScreenDone(trace: ClientFirstFrameTrace) {
        trace.screenFlushEndLogged = true
    }

    private var modelStabilizationStartTime: Long? = null

    private var modelStabilizationFrameCount: Int = 0

    /** 预缓存指令队列：到达 tick 后始终入队，forward 后执行。 */
    private data class PendingExecuteCommand(
        val effectId: String,
        val graphId: String,
        val stageId: String?,
        val params: Map<String, Float>,
        val executeTicks: IntArray,
        var executed: Boolean = false,
    )

    private val pendingExecuteQueue: MutableList<PendingExecuteCommand> = mutableListOf()

    class StartGraphCommand(
        val graphId: String,
        val effectId: String,
        params: Map<String, Any?>,
        val rootMotionMask: RootMotionAxisMask,
        val publishArtifactToClient: Boolean,
    ) {
        // Params are copied into a new map on construction, so later changes to the caller's map
        // are not seen.
        val params: Map<String, Any?> = params.toMap()
    }

    class ExecuteGraphCommand(
        val effectId: String,
        val graphId: String,
        val stageId: String?,
        params: Map<String, Any?>,
        val executeTicks: IntArray,
    ) {
        /**
         * Params are copied into a new map on construction, as in StartGraphCommand.
         */
        val params: Map<String, Any?> = params.toMap()
    }

    class StopGraphCommand(
        val effectId: String,
        val graphId: String?,
        val redirectToState: String?,
    )

    class ConfigureHitboxCommand(
        val timeline: HitboxWindowTimeline,
    )

    class AuthoritativeGasEffectHandles(
        val runtimeEffect: cn.velvatec.gas.effect.GasEffectInstance,
        val ownerEffect: cn.velvatec.gas.effect.GasEffectInstance,
    )

    private fun runGraphSwitchWarmupSlice(
        graph: ParallelGraphInstance,
        rigPassEnabled: Boolean,
    ): Boolean {
        // Returns false when no warmup is pending, so callers fall through to normal graph
        // execution; true means this frame was spent on warmup work.
        val state = graphSwitchWarmupState ?: return false
        val nowNanos = System.nanoTime()
        // The first slice stamps the start time and logs "activate"; its elapsed time is therefore
        // 0, and later slices measure from this stamp.
        val startedNanos = state.startedNanos ?: run {
            state.startedNanos = nowNanos
            logGraphSwitchWarmup(
                graph = graph.definition.id.toString(),
                stage = state.stage,
                durationNanos = 0L,
                elapsedNanos = 0L,
                rigPassEnabled = rigPassEnabled,
                event = "activate",
                reason = state.reason,
            )
            nowNanos
        }
        val elapsedNanos = nowNanos - startedNanos
        // Hard cap of two seconds across all slices: a warmup still running after that is dropped
        // and the caller goes back to normal execution.
        if (elapsedNanos >= 2_000_000_000L) {
            logGraphSwitchWarmup(
                graph = graph.definition.id.toString(),
                stage = state.stage,
                durationNanos = 0L,
                elapsedNanos = elapsedNanos,
                rigPassEnabled = rigPassEnabled,
                event = "timeout",
                reason = state.reason,
            )
            graphSwitchWarmupState = null
            return false
        }

        val animatable = getAnimatable().animatable
        val gameTime = (animatable as? LivingEntity)
            ?.level()
            ?.gameTime
            ?: Long.MIN_VALUE
        val stage = state.stage
        // Each slice gets a 5 ms budget from the start of this call; the graph's sliced warmup
        // calls are expected to stop at this deadline and report partial progress.
        val deadlineNanos = nowNanos + 5_000_000L
        // Warmup update context: zero delta time with REUSE mode and isWarmup set, and commands go
        // to the no-op sink so warmup emits no gameplay commands.
        val warmupContext = UpdateContext(
            deltaTime = 0f,
            graphContext = createPrePoseGraphContext(
                definition = graph.definition,
                isTeleporting = false,
                rigPassEnabled = rigPassEnabled,
                executionPhase = GraphExecutionPhase.UPDATE,
            ),
            physicsTick = gameTime,
            updateMode = GraphUpdateMode.REUSE,
            warmupPreload = true,
            warmupDeadlineNanos = deadlineNanos,
            commandSink = NoopGraphCommandSink,
        )
        val stageStartedAt = System.nanoTime()
        var eventMessage = "stage"
        var advanceStage = true
        try {
            when (stage) {
                GRAPH_SWITCH_WARMUP_STAGE_PLAYER_PROVIDERS -> {
                    // Player parameter preload runs at most once per warmup, even if the provider
                    // stage needs several slices; a failed preload is logged and still marked
                    // done.
                    if (!state.playerParametersPreloaded) {
                        try {
                            (getAnimatable().animatable as? Player)?.let { player ->
                                PlayerParallelGraphParameters.preloadGraphParameters(player, this)
                            }
                        } catch (e: Exception) {
                            logger.debug(
                                "Player graph parameter preload failed; continuing graph warmup",
                                e,
                            )
                        }
                        state.playerParametersPreloaded = true
                    }
                    val result = graph.warmup(warmupContext)
                    // An incomplete warmup keeps the stage unchanged so the next slice resumes it.
                    if (!result.complete) {
                        eventMessage = "slice_update_${result.processedNodes}"
                        advanceStage = false
                    }
                }
                GRAPH_SWITCH_WARMUP_STAGE_UPDATE_NODES -> {
                    if (!state.updatePassComplete) {
                        val updatePassResult = graph.executeUpdatePassWarmupSlice(
                            warmupContext,
                            state.updatePassLayerIndex,
                            state.updatePassNodeIndex,
                            5_000_000L,
                        )
                        // The layer and node cursor is stored in the state so the next slice
                        // continues the update pass where this one stopped.
                        state.updatePassLayerIndex = updatePassResult.nextLayerIndex
                        state.updatePassNodeIndex = updatePassResult.nextNodeIndex
                        state.updatePassComplete = updatePassResult.complete
                        if (!updatePassResult.complete) {
                            eventMessage = "slice_nodes_${updatePassResult.processedNodes}_more"
                            advanceStage = false
                        } else {
                            eventMessage = "slice_nodes_${updatePassResult.processedNodes}_done"
                        }
                    }
                }
                GRAPH_SWITCH_WARMUP_STAGE_EVALUATE -> {
                    if (!state.evaluateComplete) {
                        val evaluateContext = createPrePoseGraphContext(
                            definition = graph.definition,
                            isTeleporting = false,
                            rigPassEnabled = rigPassEnabled,
                            executionPhase = if (rigPassEnabled) {
                                GraphExecutionPhase.PRE_POSE
                            } else {
                                GraphExecutionPhase.POST_IK
                            },
                        )
                        // The evaluate cache is cleared first so this evaluation computes fresh
                        // results instead of returning stale ones.
                        graph.clearEvaluateCache()
                        // Evaluation is suspending; runBlocking keeps the whole evaluate on this
                        // thread within one slice.
                        runBlocking {
                            graph.evaluate(evaluateContext)
                        }
                        state.evaluateComplete = true
                        eventMessage = "evaluate"
                    }
                }
                GRAPH_SWITCH_WARMUP_STAGE_UPDATE_PASS -> {
                    eventMessage = runGraphSwitchWarmupSettleSlice(graph, state, gameTime, rigPassEnabled)
                    // Immediate warmups settle once; otherwise settle while inside the window, up to eight passes.
                    val remainingSettlePasses =
                        state.settlePassesCompleted < 8
                    val hasRemainingSettleSlice = if (state.immediate) {
                        state.settlePassesCompleted < 1
                    } else {
                        // Non-immediate example: 300 ms after the start with 3 settle passes done,
                        // settling continues; once 500 ms pass or 8 passes complete, the stage
                        // advances.
                        elapsedNanos < 500_000_000L && remainingSettlePasses
                    }
                    advanceStage = !hasRemainingSettleSlice
                }
                else -> {
                    graphSwitchWarmupState = null
                    val durationNanos = System.nanoTime() - stageStartedAt
                    logGraphSwitchWarmup(
                        graph = graph.definition.id.toString(),
                        stage = stage,
                        durationNanos = durationNanos,
                        elapsedNanos = System.nanoTime() - startedNanos,
                        rigPassEnabled = rigPassEnabled,
                        event = "complete",
                        reason = state.reason,
                    )
                    return true
                }
            }
        } catch (e: Exception) {
            graphSwitchWarmupState = null
            val durationNanos = System.nanoTime() - stageStartedAt
            logGraphSwitchWarmup(
                graph = graph.definition.id.toString(),
                stage = stage,
                durationNanos = durationNanos,
                elapsedNanos = System.nanoTime() - startedNanos,
                rigPassEnabled = rigPassEnabled,
                event = "failed",
                reason = state.reason,
            )
            logger.warn(
                "Graph switch warmup failed; falling back to normal execution: stage={} graph={}",
                stage,
                graph.definition.id,
                e,
            )
            return false
        }

        if (advanceStage) {
            state.stage = stage + 1
        }
        // Stage UPDATE_PASS is the last real stage, so stepping past it ends the warmup: the state
        // is dropped and the post-warmup trace is armed for the next frames.
        if (state.stage > GRAPH_SWITCH_WARMUP_STAGE_UPDATE_PASS) {
            eventMessage = "complete"
            graphSwitchWarmupState = null
            armPostWarmupTrace(state.reason)
        }
        val durationNanos = System.nanoTime() - stageStartedAt
        logGraphSwitchWarmup(
            graph = graph.definition.id.toString(),
            stage = stage,
            durationNanos = durationNanos,
            elapsedNanos = System.nanoTime() - startedNanos,
            rigPassEnabled = rigPassEnabled,
            event = eventMessage,
            reason = state.reason,
        )
        return true
    }

    /**
     * Non-immediate warmups run one slice per call; immediate ones loop within a 12 ms budget.
     */
    private fun consumeGraphSwitchWarmup(
        graph: ParallelGraphInstance,
        rigPassEnabled: Boolean,
    ): Boolean {
        val state = graphSwitchWarmupState ?: return false
        if (!state.immediate) {
            return runGraphSwitchWarmupSlice(graph, rigPassEnabled)
        }
        // Immediate warmups keep slicing until they finish, fail or use up the time budget.
        val deadlineNanos = System.nanoTime() + 12_000_000L
        do {
            if (!runGraphSwitchWarmupSlice(graph, rigPassEnabled)) {
                return false
            }
            // A slice that finished the warmup clears the state but still returns true; this check
            // stops the loop and returns false, so the caller goes on with normal execution.
            if (graphSwitchWarmupState == null) {
                return false
            }
        } while (System.nanoTime() < deadlineNanos)
        return true
    }

    /**
     * Runs one step of a settle pass and returns the event label for logging; progress lives in
     * state.settleStage and the settle cursors.
     */
    private fun runGraphSwitchWarmupSettleSlice(
        graph: ParallelGraphInstance,
        state: GraphSwitchWarmupState,
        gameTime: Long,
        rigPassEnabled: Boolean,
    ): String {
        val graphContext = createPrePoseGraphContext(
            definition = graph.definition,
            isTeleporting = false,
            rigPassEnabled = rigPassEnabled,
            executionPhase = GraphExecutionPhase.UPDATE,
        )
        val queryService = createGraphWorldQueryService()
        val deadlineNanos = System.nanoTime() + 5_000_000L
        // Unlike the warmup slices, settling advances the graph at a 60 Hz delta (1/60 s) with
        // isWarmup false and a world query service, so the settle passes behave like real frames.
        val settleContext = UpdateContext(
            deltaTime = 1f / 60f,
            graphContext = graphContext,
            physicsTick = gameTime,
            updateMode = GraphUpdateMode.ADVANCE,
            warmupPreload = false,
            warmupDeadlineNanos = deadlineNanos,
            worldQueryService = queryService,
            commandSink = NoopGraphCommandSink,
        )
        // Each settle pass runs a full update, then a sliced update pass, then records completion.
        return when (state.settleStage) {
            0 -> {
                graph.update(settleContext)
                state.settleStage = 1
                "settle_update_${state.settlePassesCompleted + 1}"
            }
            1 -> {
                // The settle update pass is sliced too; an unfinished pass returns early and keeps
                // settleStage at 1 so the next slice resumes from the saved cursor.
                if (!state.settleUpdatePassComplete) {
                    val updatePassResult = graph.executeUpdatePassWarmupSlice(
                        settleContext,
                        state.settleUpdatePassLayerIndex,
                        state.settleUpdatePassNodeIndex,
                        5_000_000L,
                    )
                    state.settleUpdatePassLayerIndex = updatePassResult.nextLayerIndex
                    state.settleUpdatePassNodeIndex = updatePassResult.nextNodeIndex
                    state.settleUpdatePassComplete = updatePassResult.complete
                    if (!updatePassResult.complete) {
                        return "settle_update_pass_${state.settlePassesCompleted + 1}_" +
                            "${updatePassResult.processedNodes}_more"
                    }
                }
                state.settleStage = 2
                "settle_update_pass_${state.settlePassesCompleted + 1}_done"
            }
            else -> {
                // Finishing a pass resets the stage and cursor so the next settle pass starts from
                // a full update again.
                state.settlePassesCompleted += 1
                state.settleStage = 0
                state.settleUpdatePassLayerIndex = 0
                state.settleUpdatePassNodeIndex = 0
                state.settleUpdatePassComplete = false
                "settle_complete_${state.settlePassesCompleted}"
            }
        }
    }

    /**
     * With diagnostics off, the trace counters are zeroed so no post-warmup frames get traced.
     */
    private fun armPostWarmupTrace(reason: String) {
        if (!graphWarmupDiagnosticsEnabled()) {
            postWarmupTraceFramesRemaining = 0
            postWarmupTraceFrameIndex = 0
            postWarmupTraceReason = ""
            return
        }
        postWarmupTraceFramesRemaining = POST_WARMUP_TRACE_FRAMES
        postWarmupTraceFrameIndex = 0
        postWarmupTraceReason = reason
    }

    private fun logGraphSwitchWarmupProbe(
        graph: ParallelGraphInstance,
        rigPassEnabled: Boolean,
        event: String,
    ) {
        if (!graphSwitchWarmupVerboseLogs()) return
        val player = getAnimatable().animatable as? Player ?: return
        val frameIndex = animController.getIkSamplingDebugFrameIndex()
        // After the first three debug frames, probes are logged only while a warmup is still
        // pending.
        if (frameIndex > 3L && graphSwitchWarmupState == null) return
        val state = graphSwitchWarmupState
        logger.info(
            "[GraphSwitchWarmupChainDiag] side={} entity={} graph={} event={} state={} stage={} frame={} gameTick={} rigPass={} screen={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            "${player.type.descriptionId}#${player.id}",
            graph.definition.id,
            event,
            if (state == null) "missing" else "present",
            state?.stage ?: -1,
            frameIndex,
            player.level().gameTime,
            rigPassEnabled,
            currentClientScreenName(),
        )
    }

    private fun logGraphSwitchWarmupClear(reason: String) {
        if (!graphWarmupDiagnosticsEnabled()) return
        val state = graphSwitchWarmupState ?: return
        val player = getAnimatable().animatable as? Player
        logger.info(
            "[GraphSwitchWarmupChainDiag] side={} entity={} event=clear reason={} state=present stage={} elapsed={}ms frame={} gameTick={} screen={}",
            player?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" }
                ?: if (isServer) "SERVER" else "CLIENT",
            player?.let { "${it.type.descriptionId}#${it.id}" } ?: "unknown",
            reason,
            state.stage,
            state.startedNanos?.let { (System.nanoTime() - it) / 1_000_000L } ?: 0L,
            animController.getIkSamplingDebugFrameIndex(),
            player?.level()?.gameTime ?: -1L,
            currentClientScreenName(),
        )
    }

    private fun logGraphSwitchWarmupPreserve(reason: String) {
        if (!graphWarmupDiagnosticsEnabled()) return
        val state = graphSwitchWarmupState ?: return
        val player = getAnimatable().animatable as? Player
        logger.info(
            "[GraphSwitchWarmupChainDiag] side={} entity={} event=preserve reason={} state=present stage={} elapsed={}ms frame={} gameTick={} screen={}",
            player?.level()?.let { if (it.isClientSide) "CLIENT" else "SERVER" }
                ?: if (isServer) "SERVER" else "CLIENT",
            player?.let { "${it.type.descriptionId}#${it.id}" } ?: "unknown",
            reason,
            state.stage,
            state.startedNanos?.let { (System.nanoTime() - it) / 1_000_000L } ?: 0L,
            animController.getIkSamplingDebugFrameIndex(),
            player?.level()?.gameTime ?: -1L,
            currentClientScreenName(),
        )
    }

    private fun logGraphSwitchWarmup(
        graph: String,
        stage: Int,
        durationNanos: Long,
        elapsedNanos: Long,
        rigPassEnabled: Boolean,
        event: String,
        reason: String,
    ) {
        if (!graphWarmupDiagnosticsEnabled()) return
        // Without verbose logging, the frequent "gate" and partial "_more" events are dropped;
        // other events are still logged whenever diagnostics are on.
        if (!graphSwitchWarmupVerboseLogs() && (event == "gate" || event.endsWith("_more"))) return
        // Arms the trace before the player check below, so a "complete" event arms it even for
        // non-player entities.
        if (event == "complete") {
            armPostWarmupTrace(reason)
        }
        // Only player entities are logged.
        val player = getAnimatable().animatable as? Player ?: return
        logger.info(
            "[GraphSwitchWarmupDiag] side={} entity={} graph={} event={} reason={} stage={} duration={}ms elapsed={}ms frame={} gameTick={} rigPass={} screen={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            "${player.type.descriptionId}#${player.id}",
            graph,
            event,
            reason,
            stage,
            durationNanos / 1_000_000L,
            elapsedNanos / 1_000_000L,
            animController.getIkSamplingDebugFrameIndex(),
            player.level().gameTime,
            rigPassEnabled,
            currentClientScreenName(),
        )
    }

    /**
     * Read from a JVM system property on every call, so it can be toggled at runtime with
     * System.setProperty.
     */
    private fun graphSwitchWarmupVerboseLogs(): Boolean =
        java.lang.Boolean.getBoolean("dbe.graph_switch_warmup_verbose")

    private fun graphWarmupDiagnosticsEnabled(): Boolean =
        graphSwitchWarmupVerboseLogs() || DbeRuntimeDiagnostics.performanceTraceEnabled()

    private fun hasExternalRotationOwner(): Boolean {
        val entity = getAnimatable().animatable as? LivingEntity
        if (hasActionFacingOwner()) return true
        val owner = graphParameters["spark.npc.rotation_owner"]
        // A rotation_owner parameter counts as external unless it is blank, "none", "auto" or
        // "turn_system", compared trimmed and lowercased in the root locale.
        return owner != null && owner.toString().trim().lowercase(Locale.ROOT).let { it.isNotEmpty() && it != "none" && it != "auto" && it != "turn_system" }
    }

    // ---- Members called from the stair mesh sync, takeover candidates, graph config and yaw ownership ----

    /** Target of the stair takeover mesh compensation, with the intermediate values the sample trace logs. */
    private data class GenericStairMeshCompTarget(
        val offsetY: Double,
        val plannedLiftY: Double,
        val capsuleLiftY: Double,
        val plannedDropY: Double,
        val descentPressY: Double,
        val descentDesiredDropY: Double,
        val descentPressAheadLimitY: Double,
        val descentRemainingPlanarDistance: Double,
        val descentContactDistance: Double,
        val descentPressStartDistance: Double,
        val descentEdgeDistance: Double,
        val descentContactDelayDistance: Double,
        val clipped: Boolean,
    )

    /** What the mesh compensation does once a stair takeover is over: target offset, active flag and why. */
    private data class GenericStairMeshCompExitPlan(
        val targetOffsetY: Double,
        val active: Boolean,
        val reason: String,
    )

    /** Where the entity stands on a fresh takeover track: distance along it and the matching progress. */
    private data class PredictIkFreshTakeoverBootstrapProjection(
        val initialMovementDistance: Double,
        val observedProgress: Float,
    )

    private fun Double.finiteOrZero(): Double = if (isFinite()) this else 0.0

    /**
     * Clamps a mesh offset to the range the controller accepts, -maxOffset..0; a max offset that
     * is not finite or not above zero sets no lower limit.
     */
    private fun clampGenericStairMeshOffset(offsetY: Double, maxOffset: Double): Pair<Double, Boolean> {
        val raw = if (offsetY.isFinite()) offsetY.coerceAtMost(0.0) else 0.0
        if (!maxOffset.isFinite() || maxOffset <= 1.0e-6) return raw to false
        val clamped = raw.coerceAtLeast(-maxOffset)
        return clamped to (clamped != raw)
    }

    /**
     * The mesh recovery carries over into the next stair when the takeover just ended with
     * forward still held, no other move intent, no descent recovery, and the next ascent already
     * in view while the recovery is still unfinished.
     */
    private fun shouldCarryGenericStairMeshRecoveryAcrossContinuousAscent(
        justExitedGenericStairTakeover: Boolean,
        forwardHeld: Boolean,
        moveOverrideIntent: Boolean,
        meshRecoveryVisible: Boolean,
        continuousAscentCandidateVisible: Boolean,
        descentRecoveryActive: Boolean,
        recoveryProgress: Float?,
        forwardPressedEnergy: Float,
    ): Boolean {
        if (!justExitedGenericStairTakeover || !forwardHeld || moveOverrideIntent || descentRecoveryActive) return false
        if (!continuousAscentCandidateVisible || !meshRecoveryVisible) return false
        if (!forwardPressedEnergy.isFinite() || forwardPressedEnergy <= 0.5f) return false
        val progress = recoveryProgress?.takeIf { it.isFinite() } ?: 0.0f
        return progress < 1.0f
    }

    /**
     * Probe grace starts under the same conditions as the carry, except that the next ascent is
     * not in view yet: recovery waits a few ticks for it to show up.
     */
    private fun shouldStartGenericStairContinuousAscentProbeGrace(
        justExitedGenericStairTakeover: Boolean,
        forwardHeld: Boolean,
        moveOverrideIntent: Boolean,
        meshRecoveryVisible: Boolean,
        continuousAscentCandidateVisible: Boolean,
        descentRecoveryActive: Boolean,
        recoveryProgress: Float?,
        forwardPressedEnergy: Float,
    ): Boolean {
        if (!justExitedGenericStairTakeover || !forwardHeld || moveOverrideIntent || descentRecoveryActive) return false
        if (continuousAscentCandidateVisible || !meshRecoveryVisible) return false
        if (!forwardPressedEnergy.isFinite() || forwardPressedEnergy <= 0.5f) return false
        val progress = recoveryProgress?.takeIf { it.isFinite() } ?: 0.0f
        return progress < 1.0f
    }

    /** During a descent recovery the mesh waits while neither foot has ground under it. */
    private fun shouldHoldGenericStairMeshRecoveryForFootSupport(
        recoveryActive: Boolean,
        leftFootGrounded: Boolean,
        rightFootGrounded: Boolean,
        descentRecoveryActive: Boolean,
    ): Boolean = recoveryActive && descentRecoveryActive && !leftFootGrounded && !rightFootGrounded

    /**
     * The visible recovery holds for input on a fresh forward press, while an earlier input pause
     * lasts, or when the takeover was released into a hold; a granted resume always ends it.
     */
    private fun shouldHoldGenericStairMeshCompRecovery(
        pauseForFreshForwardPress: Boolean,
        previouslyPausedForInput: Boolean,
        meshRecoveryVisible: Boolean,
        resumeGranted: Boolean,
        standTakeoverTarget: Boolean,
    ): Boolean {
        if (!meshRecoveryVisible || resumeGranted) return false
        return pauseForFreshForwardPress || previouslyPausedForInput || standTakeoverTarget
    }

    /**
     * The forward push is queued once the recovery is over (no longer visible, or progress at 1)
     * with forward held and facing aligned; no hold may be active, and a recovery that was paused
     * or held needs a granted resume first.
     */
    private fun shouldQueueGenericStairMeshRecoveryForwardPush(
        previouslyPaused: Boolean,
        wasHolding: Boolean,
        holdActive: Boolean,
        resumeGranted: Boolean,
        meshRecoveryVisible: Boolean,
        recoveryProgress: Float?,
        justExitedGenericStairTakeover: Boolean,
        releaseFacingAligned: Boolean,
        forwardHeld: Boolean,
    ): Boolean {
        if (holdActive || !releaseFacingAligned || !forwardHeld) return false
        if ((previouslyPaused || wasHolding) && !resumeGranted) return false
        // Only a stair takeover or its recovery gives a push; plain walking never does.
        if (!justExitedGenericStairTakeover && !meshRecoveryVisible && !previouslyPaused && !wasHolding) return false
        if (!meshRecoveryVisible) return true
        val progress = recoveryProgress?.takeIf { it.isFinite() } ?: return false
        return progress >= 0.999f
    }

    /**
     * After a takeover: a stair chain keeps the current offset, a hold keeps the offset captured
     * at the hold (the current one under gravity fallback), and otherwise the mesh restores to 0.
     */
    private fun resolveGenericStairMeshCompExitPlan(
        holdRecoveryForInput: Boolean,
        holdRecoveryForFootSupport: Boolean,
        currentOffsetY: Double,
        recoveryHoldOffsetY: Double?,
        gravityFallbackActive: Boolean,
        continuousStairRecoveryCarry: Boolean,
        continuousStairProbeGrace: Boolean,
    ): GenericStairMeshCompExitPlan {
        val current = currentOffsetY.takeIf { it.isFinite() } ?: 0.0
        if (continuousStairRecoveryCarry || continuousStairProbeGrace) {
            return GenericStairMeshCompExitPlan(
                targetOffsetY = current,
                active = abs(current) > 0.0001,
                reason = if (continuousStairRecoveryCarry) {
                    "generic_stair_continuous_ascent_carry"
                } else {
                    "generic_stair_continuous_ascent_probe_grace"
                },
            )
        }
        if (holdRecoveryForInput || holdRecoveryForFootSupport) {
            val holdOffset = if (gravityFallbackActive) {
                current
            } else {
                recoveryHoldOffsetY?.takeIf { it.isFinite() } ?: current
            }
            return GenericStairMeshCompExitPlan(
                targetOffsetY = holdOffset,
                active = abs(holdOffset) > 0.0001,
                reason = if (holdRecoveryForFootSupport) {
                    "generic_stair_recovery_wait_foot_support"
                } else {
                    "generic_stair_recovery_wait_repress"
                },
            )
        }
        return GenericStairMeshCompExitPlan(
            targetOffsetY = 0.0,
            active = abs(current) > 0.0001,
            reason = "generic_stair_recovery_restore",
        )
    }

    /**
     * The restore lock is published ahead only for a restore that is about to start: compensation
     * not yet active, no hold, an offset left to restore, and recovery not yet visible.
     */
    private fun shouldPrepublishGenericStairMeshRecoveryRestoreLock(
        meshCompensationAlreadyActive: Boolean,
        restoreActive: Boolean,
        holdActive: Boolean,
        meshCompensationOffsetY: Double,
        meshRecoveryVisible: Boolean,
    ): Boolean = restoreActive &&
        !meshCompensationAlreadyActive &&
        !holdActive &&
        !meshRecoveryVisible &&
        meshCompensationOffsetY.isFinite() &&
        abs(meshCompensationOffsetY) > 0.0001

    /**
     * Planar distance still to go until the track reaches its lower end height (the foot contact
     * of a descent); NaN when the track does not descend.
     */
    private fun resolveAuthoredStairDescentRemainingContactDistance(
        trackPoints: List<Vec3>,
        traveledPlanarDistance: Double,
        currentPreviewDistance: Double,
    ): Double {
        if (!isGenericStairDescendingTrack(trackPoints)) return Double.NaN
        val endY = trackPoints.last().y
        var contactDistance = 0.0
        for (index in 1 until trackPoints.size) {
            contactDistance += measurePredictIkPrealignPlanarDistance(trackPoints[index - 1], trackPoints[index])
            if (trackPoints[index].y <= endY + 0.0001) break
        }
        val traveled = maxOf(traveledPlanarDistance.finiteOrZero(), currentPreviewDistance.finiteOrZero())
        return (contactDistance - traveled).coerceAtLeast(0.0)
    }

    /**
     * Two-phase descent: the mesh is pressed down by the whole drop over the press phase and
     * released as the slope phase carries the capsule down.
     */
    private fun resolveGenericStairTwoPhaseDescentMeshCompTargetOffset(
        phase: PredictIkStairDescentTakeoverPhase,
        maxOffset: Double,
    ): GenericStairMeshCompTarget {
        val totalDrop = phase.totalDropY.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        val pressFraction = when {
            phase.inPressPhase -> phase.phaseProgress.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
            phase.inSlopePhase -> 1.0f - (phase.slopeProgress.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f)
            else -> 0f
        }
        val pressY = totalDrop * pressFraction
        val (offsetY, clipped) = clampGenericStairMeshOffset(-pressY, maxOffset)
        return GenericStairMeshCompTarget(
            offsetY = offsetY,
            plannedLiftY = 0.0,
            capsuleLiftY = 0.0,
            plannedDropY = totalDrop,
            descentPressY = pressY,
            descentDesiredDropY = phase.sampledDropY,
            descentPressAheadLimitY = -totalDrop,
            descentRemainingPlanarDistance = Double.NaN,
            descentContactDistance = Double.NaN,
            descentPressStartDistance = Double.NaN,
            descentEdgeDistance = Double.NaN,
            descentContactDelayDistance = Double.NaN,
            clipped = clipped,
        )
    }

    /**
     * Mesh offset for a stair takeover without a descent phase. Climbing, the capsule is already
     * up while the track still rises, so the mesh is lowered to the track. Descending, the mesh is
     * pressed down toward the track, and within the press-ahead distance of the contact point
     * down by the share of the whole drop that the approach has covered, never below the end
     * ground.
     */
    private fun resolveGenericStairTakeoverMeshCompTargetOffset(
        startY: Double,
        currentTrackY: Double,
        capsuleY: Double?,
        maxOffset: Double,
        endY: Double,
        planarProgress: Float,
        traveledPlanarDistance: Double,
        totalPlanarDistance: Double,
        pressAheadDistance: Double,
        edgeDistance: Double?,
        remainingPlanarDistance: Double,
        descentContactDistance: Double,
    ): GenericStairMeshCompTarget {
        val trackY = currentTrackY.takeIf { it.isFinite() } ?: startY
        val capsule = capsuleY?.takeIf { it.isFinite() }
        val capsuleLiftY = capsule?.let { (it - startY).coerceAtLeast(0.0) } ?: 0.0
        val ascending = endY.isFinite() && endY > startY + 0.0001
        val descending = endY.isFinite() && endY < startY - 0.0001
        val plannedLiftY = if (ascending) {
            ((capsule ?: endY) - trackY).coerceAtLeast(0.0)
        } else {
            0.0
        }
        val plannedDropY = if (descending) (startY - endY) else 0.0
        val remaining = maxOf(
            remainingPlanarDistance.finiteOrZero(),
            (totalPlanarDistance - traveledPlanarDistance).finiteOrZero(),
        ).coerceAtLeast(0.0)
        val desiredDropY = if (descending) ((capsule ?: startY) - trackY).coerceAtLeast(0.0) else 0.0
        val pressFraction = when {
            !descending -> 0.0
            !descentContactDistance.isFinite() -> planarProgress.toDouble().takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0
            pressAheadDistance.isFinite() && pressAheadDistance > 1.0e-4 ->
                (1.0 - descentContactDistance / pressAheadDistance).coerceIn(0.0, 1.0)
            else -> if (descentContactDistance <= 1.0e-4) 1.0 else 0.0
        }
        // The press never reaches below the end ground: once the capsule has come down, so has the press.
        val pressY = minOf(plannedDropY * pressFraction, ((capsule ?: startY) - endY).coerceAtLeast(0.0))
        val rawOffset = when {
            ascending -> -plannedLiftY
            descending -> -maxOf(desiredDropY, pressY)
            capsule != null -> (trackY - capsule).coerceAtMost(0.0)
            else -> 0.0
        }
        val (offsetY, clipped) = clampGenericStairMeshOffset(rawOffset, maxOffset)
        return GenericStairMeshCompTarget(
            offsetY = offsetY,
            plannedLiftY = plannedLiftY,
            capsuleLiftY = capsuleLiftY,
            plannedDropY = plannedDropY,
            descentPressY = pressY,
            descentDesiredDropY = desiredDropY,
            descentPressAheadLimitY = if (descending) -plannedDropY else Double.NaN,
            descentRemainingPlanarDistance = remaining,
            descentContactDistance = descentContactDistance,
            descentPressStartDistance = pressAheadDistance,
            descentEdgeDistance = edgeDistance ?: Double.NaN,
            descentContactDelayDistance = if (descentContactDistance.isFinite() && pressAheadDistance.isFinite()) {
                (descentContactDistance - pressAheadDistance).coerceAtLeast(0.0)
            } else {
                Double.NaN
            },
            clipped = clipped,
        )
    }

    /**
     * The planned offset never goes below the press-ahead limit; in the press phase of a descent
     * the press only deepens, so a planned offset above the current one keeps the current one.
     */
    private fun resolveGenericStairDescentTakeoverMeshOffsetY(
        raisePlannedOffsetY: Double,
        currentOffsetY: Double,
        descentPhase: PredictIkStairDescentTakeoverPhase?,
        descentPressAheadLimitY: Double,
    ): Double {
        var offsetY = raisePlannedOffsetY.takeIf { it.isFinite() } ?: 0.0
        if (descentPressAheadLimitY.isFinite()) {
            offsetY = offsetY.coerceAtLeast(descentPressAheadLimitY)
        }
        if (descentPhase?.inPressPhase == true && currentOffsetY.isFinite() && currentOffsetY < offsetY) {
            offsetY = currentOffsetY
        }
        return offsetY
    }

    /** In the slope phase the capsule drops with the path, so the mesh current snaps to its target. */
    private fun shouldSnapGenericStairTakeoverMeshCurrent(
        descentPhase: PredictIkStairDescentTakeoverPhase?,
    ): Boolean = descentPhase?.inSlopePhase == true

    /** A descent phase moves the mesh by the whole drop within the phase's duration. */
    private fun resolveGenericStairTakeoverMeshFollowSpeedOverride(
        descentPhase: PredictIkStairDescentTakeoverPhase?,
    ): Double? {
        val phase = descentPhase ?: return null
        val drop = phase.totalDropY.takeIf { it.isFinite() }?.let { abs(it) } ?: return null
        val durationSec = if (phase.inPressPhase) {
            genericStairDescentPressDurationSec()
        } else {
            genericStairDescentSlopeDurationSec()
        }
        return (drop / durationSec).takeIf { it.isFinite() && it > 1.0e-4 }
    }

    private fun shouldSyncGenericStairTakeoverMeshCurrentToTarget(
        descentPhase: PredictIkStairDescentTakeoverPhase?,
    ): Boolean = descentPhase?.inSlopePhase == true

    /** Recovery progress 0..1 as the share of the start offset already restored; null without a start offset. */
    private fun resolveGenericStairMeshRecoveryProgress(startOffset: Double?, currentOffset: Double): Float? {
        val start = startOffset?.takeIf { it.isFinite() && abs(it) > 1.0e-6 } ?: return null
        val current = currentOffset.takeIf { it.isFinite() } ?: return null
        return (1.0 - current / start).toFloat().coerceIn(0f, 1f)
    }

    /**
     * The forward push after a stair recovery: half the entity's widest box side along the planar
     * direction from the start ground to the end ground; null when a ground is missing or the
     * direction degenerates.
     */
    private fun resolveStairMeshRecoveryForwardPushDelta(
        startGround: Vec3?,
        endGround: Vec3?,
        boxXSize: Double,
        boxZSize: Double,
    ): Vec3? {
        val start = startGround ?: return null
        val end = endGround ?: return null
        val dx = end.x - start.x
        val dz = end.z - start.z
        val length = sqrt(dx * dx + dz * dz)
        if (!length.isFinite() || length <= 1.0e-4) return null
        val distance = maxOf(boxXSize.finiteOrZero(), boxZSize.finiteOrZero()) * 0.5
        if (distance <= 1.0e-6) return null
        return Vec3(dx / length * distance, 0.0, dz / length * distance)
    }

    /**
     * A stair source is reused for the same path version when the track is unchanged or at least
     * ends on the same target.
     */
    private fun shouldReuseGenericStairTakeoverSource(
        candidatePathVersion: Long,
        candidatePathSignature: Long,
        candidateTargetSignature: Long,
        activePathVersion: Long,
        activePathSignature: Long,
        activeTargetSignature: Long,
    ): Boolean = candidatePathVersion == activePathVersion &&
        (candidatePathSignature == activePathSignature || candidateTargetSignature == activeTargetSignature)

    /**
     * A graph speaks the generic stair protocol when its metadata says so
     * ("generic_stair_takeover"), or otherwise when it declares the stair path parameter or holds a
     * node that publishes the stair path state.
     */
    private fun graphDefinitionHasGenericStairTakeoverProtocol(definition: ParallelGraphDefinition): Boolean {
        definition.metadata["generic_stair_takeover"]?.trim()?.lowercase(Locale.ROOT)?.toBooleanStrictOrNull()?.let {
            return it
        }
        if (definition.parameters.containsKey("spark.stair_path.path")) return true
        return definition.nodes.any {
            it.implId == "sparkcore:step_up_template_stair_path_state" ||
                it.implId == "sparkcore:step_down_template_stair_path_state"
        }
    }

    /** A client player does not fall back to per-foot takeover when no generic stair protocol is present. */
    private fun shouldSuppressClientPlayerPredictIkFootTakeoverFallback(
        isClientLocalPlayer: Boolean,
        isClientSide: Boolean,
        genericFootTakeoverProtocolPresent: Boolean,
    ): Boolean = isClientLocalPlayer && isClientSide && !genericFootTakeoverProtocolPresent

    /**
     * On the client only the local player runs its own stair takeover; another player's is
     * suppressed whenever one is requested or active.
     */
    private fun shouldSuppressClientPlayerPredictIkGenericStairTakeoverSource(
        isClientLocalPlayer: Boolean,
        isClientSide: Boolean,
        isLocalPlayer: Boolean,
        genericFootTakeoverRequested: Boolean,
        hasActivePredictIkGenericStairTakeoverSource: Boolean,
    ): Boolean = isClientLocalPlayer && isClientSide && !isLocalPlayer &&
        (genericFootTakeoverRequested || hasActivePredictIkGenericStairTakeoverSource)

    /** A path blocked at the hold boundary stays blocked for the same version and track, unless a matching source runs. */
    private fun shouldRejectGenericStairHoldBoundaryPath(
        sampledPathVersion: Long,
        sampledPathSignature: Long,
        blockedPathVersion: Long,
        blockedPathSignature: Long,
        activeSourceMatches: Boolean,
    ): Boolean = !activeSourceMatches &&
        blockedPathVersion != Long.MIN_VALUE &&
        sampledPathVersion == blockedPathVersion &&
        sampledPathSignature == blockedPathSignature

    /** A path cancelled for a jump stays blocked for the same version and track, unless a matching source runs. */
    private fun shouldRejectGenericStairJumpPresentationPath(
        sampledPathVersion: Long,
        sampledPathSignature: Long,
        blockedPathVersion: Long,
        blockedPathSignature: Long,
        activeSourceMatches: Boolean,
    ): Boolean = shouldRejectGenericStairHoldBoundaryPath(
        sampledPathVersion, sampledPathSignature, blockedPathVersion, blockedPathSignature, activeSourceMatches,
    )

    /** A completed stair path is not taken over again while it is still sampled, unless its source still runs. */
    private fun shouldRejectRecentlyFinishedGenericStairPath(
        sampledPathVersion: Long,
        sampledPathSignature: Long,
        recentlyFinishedPathVersion: Long,
        recentlyFinishedPathSignature: Long,
        sourceAlreadyActive: Boolean,
    ): Boolean = shouldRejectGenericStairHoldBoundaryPath(
        sampledPathVersion, sampledPathSignature, recentlyFinishedPathVersion, recentlyFinishedPathSignature, sourceAlreadyActive,
    )

    /** The path with every point moved to height [referenceY], for planar measures. */
    private fun buildProjectedPlanarPath(
        path: List<PredictIkFootPathPoint>,
        referenceY: Double,
    ): List<PredictIkFootPathPoint> = path.map { point ->
        point.copy(pointWorld = Vec3(point.pointWorld.x, referenceY, point.pointWorld.z))
    }

    /**
     * A foot path clipped to its movement: points that repeat the previous one in plan are
     * dropped, and the planar copy lies at the start height; the step progress ends at the last
     * point's t.
     */
    private fun buildClippedProjectedPlanarPath(
        path: List<PredictIkFootPathPoint>,
        startWorld: Vec3,
        endWorld: Vec3,
    ): ClippedProjectedPlanarPath {
        val movementPoints = ArrayList<PredictIkFootPathPoint>(path.size)
        for (point in path) {
            val previous = movementPoints.lastOrNull()
            if (previous == null || measurePredictIkPrealignPlanarDistance(previous.pointWorld, point.pointWorld) > 1.0e-6) {
                movementPoints += point
            }
        }
        // A path that ends off its last point in plan gets the end point appended.
        val last = movementPoints.lastOrNull()
        if (last != null && measurePredictIkPrealignPlanarDistance(last.pointWorld, endWorld) > 1.0e-6) {
            movementPoints += PredictIkFootPathPoint(1.0f, endWorld, last.normalWorld)
        }
        val observedEnd = path.lastOrNull()?.t?.takeIf { it.isFinite() && it > 1.0e-4 }?.coerceIn(0f, 1f) ?: 1.0f
        return ClippedProjectedPlanarPath(
            points = buildProjectedPlanarPath(movementPoints, startWorld.y),
            movementPoints = movementPoints,
            observedStepProgressEnd = observedEnd,
        )
    }

    /**
     * Projects the entity onto the clipped track in plan: the planar distance along the track to
     * the nearest point, and that distance as a share of the track length.
     */
    private fun resolvePredictIkFreshTakeoverBootstrapProjection(
        clipped: ClippedProjectedPlanarPath,
        rootWorld: Vec3,
    ): PredictIkFreshTakeoverBootstrapProjection? {
        val points = clipped.points.ifEmpty { clipped.movementPoints }.map { it.pointWorld }
        if (points.size < 2) return null
        var traveled = 0.0
        var bestDistanceSqr = Double.MAX_VALUE
        var bestAlong = 0.0
        for (index in 1 until points.size) {
            val a = points[index - 1]
            val b = points[index]
            val sx = b.x - a.x
            val sz = b.z - a.z
            val segmentLengthSqr = sx * sx + sz * sz
            val segmentLength = sqrt(segmentLengthSqr)
            val t = if (segmentLengthSqr > 1.0e-12) {
                (((rootWorld.x - a.x) * sx + (rootWorld.z - a.z) * sz) / segmentLengthSqr).coerceIn(0.0, 1.0)
            } else {
                0.0
            }
            val px = a.x + sx * t - rootWorld.x
            val pz = a.z + sz * t - rootWorld.z
            val distanceSqr = px * px + pz * pz
            if (distanceSqr < bestDistanceSqr) {
                bestDistanceSqr = distanceSqr
                bestAlong = traveled + segmentLength * t
            }
            traveled += segmentLength
        }
        if (!bestAlong.isFinite()) return null
        val progress = if (traveled > 1.0e-4) (bestAlong / traveled).toFloat().coerceIn(0f, 1f) else 0f
        return PredictIkFreshTakeoverBootstrapProjection(bestAlong, progress)
    }

    /**
     * For a path with authored lift, the lift-aware distance (rise included) up to the planar
     * distance the entity was projected at; null when that distance is not usable.
     */
    private fun resolveAuthoredLiftFreshTakeoverBootstrapDistance(
        path: List<PredictIkFootPathPoint>,
        rootWorld: Vec3,
        projectedPlanarDistance: Double,
    ): Double? {
        if (path.size < 2 || !projectedPlanarDistance.isFinite() || !rootWorld.y.isFinite()) return null
        var remainingPlanar = projectedPlanarDistance.coerceAtLeast(0.0)
        var distance = 0.0
        for (index in 1 until path.size) {
            val a = path[index - 1].pointWorld
            val b = path[index].pointWorld
            val planar = measurePredictIkPrealignPlanarDistance(a, b)
            val full = a.distanceTo(b)
            if (planar <= 1.0e-9) {
                // A vertical segment counts once the entity stands at or above its top.
                if (rootWorld.y >= maxOf(a.y, b.y) - 1.0e-4) distance += full else return distance
                continue
            }
            if (remainingPlanar <= planar) {
                return distance + full * (remainingPlanar / planar)
            }
            remainingPlanar -= planar
            distance += full
        }
        return distance
    }

    /** A takeover starts at the active source's distance, else the sticky one, else the fresh projection (or the descent's published start). */
    private fun resolveGenericStairTakeoverInitialPlanarDistance(
        activeSourceDistance: Double?,
        stickyPublishDistance: Double?,
        freshInitialMovementDistance: Double?,
        isGenericStairDescentPath: Boolean,
        totalDistance: Double,
        freshGenericStairDescentInitialDistance: Double?,
    ): Double {
        val distance = activeSourceDistance?.takeIf { it.isFinite() }
            ?: stickyPublishDistance?.takeIf { it.isFinite() }
            ?: freshGenericStairDescentInitialDistance?.takeIf { isGenericStairDescentPath && it.isFinite() }
            ?: freshInitialMovementDistance?.takeIf { it.isFinite() }
            ?: 0.0
        val total = totalDistance.takeIf { it.isFinite() && it > 0.0 } ?: return 0.0
        return distance.coerceIn(0.0, total)
    }

    /** Time left in a two-phase descent: the rest of the press phase plus the whole slope, or the rest of the slope. */
    private fun resolveGenericStairDescentTwoPhaseRemainingTime(
        traveledDistance: Double,
        upperDistance: Double,
        slopeDistance: Double,
        pressDurationSec: Double,
        slopeDurationSec: Double,
    ): Double {
        if (traveledDistance < upperDistance - 1.0e-4) {
            val pressRemaining = ((upperDistance - traveledDistance) / upperDistance).coerceIn(0.0, 1.0)
            return pressRemaining * pressDurationSec + slopeDurationSec
        }
        val slopeTraveled = ((traveledDistance - upperDistance) / slopeDistance).coerceIn(0.0, 1.0)
        return (1.0 - slopeTraveled) * slopeDurationSec
    }

    /**
     * An existing takeover keeps its own progress (active source, then sticky publish); a fresh one
     * starts at the furthest observed step progress, measured against the clipped step end.
     */
    private fun resolvePredictIkTakeoverBootstrapProgress(
        existingActiveProgress: Float?,
        previousStickyProgress: Float?,
        publishedStepProgress: Float,
        observedSwingPhase: Float,
        observedClippedStepProgressEnd: Float,
        isFreshTakeoverStart: Boolean,
    ): Float {
        if (!isFreshTakeoverStart) {
            (existingActiveProgress ?: previousStickyProgress)?.takeIf { it.isFinite() }?.let { return it.coerceIn(0f, 1f) }
        }
        val observed = maxOf(
            publishedStepProgress.takeIf { it.isFinite() } ?: 0f,
            observedSwingPhase.takeIf { it.isFinite() } ?: 0f,
        )
        val end = observedClippedStepProgressEnd.takeIf { it.isFinite() && it > 1.0e-4 } ?: 1.0f
        return (observed / end).coerceIn(0f, 1f)
    }

    private fun resolvePredictIkTakeoverTargetPlanarSpeed(
        remainingPlanarDistance: Double,
        remainingSwingSec: Double,
        epsilon: Double,
    ): Double {
        if (!remainingPlanarDistance.isFinite() || remainingPlanarDistance <= epsilon) return 0.0
        if (!remainingSwingSec.isFinite() || remainingSwingSec <= epsilon) return 0.0
        return remainingPlanarDistance / remainingSwingSec
    }

    /** A fresh takeover is refused on a track that is already used up or too short to move along. */
    private fun shouldRejectPredictIkTakeoverConsumed(
        normalizedProgress: Float,
        remainingPlanarDistance: Double,
        hasExistingTakeoverState: Boolean,
        movementWindowActive: Boolean,
        publishedRemainingSwingSec: Double,
        trackPointCount: Int,
    ): Boolean {
        if (hasExistingTakeoverState) return false
        if (trackPointCount < 2) return true
        if (normalizedProgress >= 0.999f || remainingPlanarDistance <= 1.0e-4) return true
        // Outside the movement window a swing with no published time left is over as well.
        return !movementWindowActive && publishedRemainingSwingSec <= 1.0e-4
    }

    /** A fresh takeover is too late once the step is past 80% or has almost no swing time left. */
    private fun isLateFreshTakeoverStart(
        normalizedProgress: Float,
        normalizedRemainingSwingSec: Double,
        hasExistingTakeoverState: Boolean,
    ): Boolean = !hasExistingTakeoverState &&
        (normalizedProgress >= 0.8f || normalizedRemainingSwingSec <= 0.05)

    /**
     * Publishes the graph's body facing mode ("game" or "turn_system", lower case, blank for none)
     * and the game body's max yaw offset for [gameBodyMaxYawOffsetOrNull].
     */
    private fun applyGraphBodyFacingMode(
        bodyFacingMode: String?,
        maxYawOffsetRaw: Any?,
        graphParameters: MutableMap<String, Any>,
    ) {
        val mode = bodyFacingMode?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (mode.isEmpty()) {
            graphParameters.remove("spark.locomotion.body_facing_mode")
        } else {
            graphParameters["spark.locomotion.body_facing_mode"] = mode
        }
        val maxYawOffset = readFloatValue(maxYawOffsetRaw)?.takeIf { it.isFinite() }
        if (maxYawOffset == null) {
            graphParameters.remove("spark.locomotion.game_body_max_yaw_offset")
        } else {
            graphParameters["spark.locomotion.game_body_max_yaw_offset"] = maxYawOffset
        }
    }

    /**
     * Publishes the graph's leg-direction lag settings under "spark.locomotion.leg_direction_lag_*"
     * (enabled, group, percent, speed_deg_per_second); a missing value removes its key.
     */
    private fun applyGraphLegDirectionLagConfig(
        enabledRaw: Any?,
        groupRaw: Any?,
        percentRaw: Any?,
        speedRaw: Any?,
        graphParameters: MutableMap<String, Any>,
    ) {
        val values = linkedMapOf<String, Any?>(
            "spark.locomotion.leg_direction_lag_enabled" to enabledRaw?.let { readBooleanValue(it) },
            "spark.locomotion.leg_direction_lag_group" to groupRaw?.toString()?.trim()?.takeIf { it.isNotEmpty() },
            "spark.locomotion.leg_direction_lag_percent" to readFloatValue(percentRaw)?.takeIf { it.isFinite() },
            "spark.locomotion.leg_direction_lag_speed_deg_per_second" to readFloatValue(speedRaw)?.takeIf { it.isFinite() },
        )
        for ((key, value) in values) {
            if (value == null) graphParameters.remove(key) else graphParameters[key] = value
        }
    }

    /** The yaw a visual-yaw release turns to: root-motion body yaw, else aim yaw, else the desired locomotion yaw. */
    private fun resolveRootMotionVisualReleaseTargetYaw(
        rootMotionBodyYawDeg: Float?,
        aimYawDeg: Float?,
        locomotionDesiredYawDeg: Float?,
    ): Float? = listOf(rootMotionBodyYawDeg, aimYawDeg, locomotionDesiredYawDeg)
        .firstOrNull { it != null && it.isFinite() }
        ?.let(Mth::wrapDegrees)

    /**
     * The committed body yaw: the desired yaw when there is one, otherwise the body yaw of the
     * episode turned by the sampled visual root yaw (signed by [yawSign]).
     */
    private fun resolveRootMotionVisualReleaseYaw(
        baseBodyYawDeg: Float,
        rootYawRad: Double,
        yawSign: Float,
        desiredYawDeg: Float?,
    ): Float {
        desiredYawDeg?.takeIf { it.isFinite() }?.let { return Mth.wrapDegrees(it) }
        val visualDeltaDeg = Math.toDegrees(rootYawRad).toFloat() * yawSign
        return Mth.wrapDegrees(baseBodyYawDeg + (visualDeltaDeg.takeIf { it.isFinite() } ?: 0.0f))
    }

    /**
     * Who writes yaw besides root motion: the "spark.locomotion.program_yaw_writer" the publishers
     * set on the graph ("turn_system", "driver" or "none"), otherwise "turn_system" for players and
     * "none" for other entities, which keep their own body rotation.
     */
    private fun resolveProgramYawWriter(
        graphParameters: Map<String, Any>,
        rootMotionPolicy: cn.velvatec.animation.root_motion.policy.RootMotionRuntimePolicy,
        playerControlled: Boolean,
    ): String {
        val published = (getGraphParameter("spark.locomotion.program_yaw_writer")
            ?: graphParameters["spark.locomotion.program_yaw_writer"])
            ?.toString()
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }
        if (published != null) return published
        if (!rootMotionPolicy.ownership.turnSystemYawWritesAllowed) return "none"
        return if (playerControlled) "turn_system" else "none"
    }

    /** The turn system writes yaw only when the ownership policy allows it and it is the program yaw writer. */
    private fun shouldAllowTurnSystemYawWrites(
        rootMotionPolicy: cn.velvatec.animation.root_motion.policy.RootMotionRuntimePolicy,
        programYawWriter: String,
    ): Boolean = rootMotionPolicy.ownership.turnSystemYawWritesAllowed && programYawWriter == "turn_system"

    /**
     * Publishes who owns planar, yaw and vertical locomotion, the resolved program yaw writer
     * (apart from the requested one the publishers write) and whether the turn system may write yaw.
     */
    private fun publishLocomotionOwnershipParameters(
        graphParameters: MutableMap<String, Any>,
        ownership: cn.velvatec.animation.root_motion.policy.RootMotionLocomotionOwnershipPolicy,
        programYawWriter: String,
        turnSystemYawWritesAllowed: Boolean,
    ) {
        graphParameters["spark.locomotion.planar_owner"] = ownership.planarOwner.name.lowercase(Locale.ROOT)
        graphParameters["spark.locomotion.yaw_owner"] = ownership.yawOwner.name.lowercase(Locale.ROOT)
        graphParameters["spark.locomotion.vertical_owner"] = ownership.verticalOwner.name.lowercase(Locale.ROOT)
        graphParameters["spark.locomotion.program_yaw_writer_resolved"] = programYawWriter
        graphParameters["spark.locomotion.turn_system_yaw_writes_allowed"] = if (turnSystemYawWritesAllowed) 1.0f else 0.0f
    }

    /**
     * Switching to pure animation: the window runs first (the graph's owner effect is dropped and
     * the playback enters pure animation), then the animation starts.
     */
    private fun transitionToPureAnimationState(
        hadGraphInstance: Boolean,
        window: () -> Unit,
        startAnimation: () -> Unit,
    ) {
        window()
        startAnimation()
        logger.debug("[PureAnimation] switched hadGraphInstance={}", hadGraphInstance)
    }

    /**
     * Facing is owned by an action when a gameplay alignment is active or the cached camera state
     * locks action facing; non-living animatables never qualify.
     */
    private fun hasActionFacingOwner(): Boolean {
        val livingEntity = getAnimatable().animatable as? LivingEntity ?: return false
        val entityUuid = livingEntity.uuid
        if (ActionWindowGameplayEffectState.currentAlignment(entityUuid) != null) return true
        return CameraControlService.cachedState(livingEntity.id)?.actionFacingLocked == true
    }

    /**
     * Returns (yaw, pitch) from this entity's eyes to the camera's locked target, or null when
     * there is no lock, no living target, or no usable direction.
     */
    private fun resolveTargetLockHeadAngles(entity: LivingEntity?): Pair<Float, Float>? {
        val livingEntity = entity ?: return null
        val cameraState = CameraControlService.cachedState(livingEntity.id) ?: return null
        if (!cameraState.targetLocked || cameraState.targetEntityId < 0) return null
        val target = livingEntity.level().getEntity(cameraState.targetEntityId) as? LivingEntity ?: return null
        val delta = target.eyePosition.subtract(livingEntity.eyePosition)
        val dx = delta.x
        val dy = delta.y
        val dz = delta.z
        val horizontalDistance = sqrt(dx * dx + dz * dz)
        // A target almost directly above or below leaves yaw undefined, so no angles are returned
        // rather than a jittering heading; NaN positions also stop here.
        if (!horizontalDistance.isFinite() || horizontalDistance <= 1.0e-4) return null
        // Minecraft yaw is zero along +Z, while atan2(dz, dx) is zero along +X, hence the 90
        // degree shift; a target straight ahead at dz=1, dx=0 gives 90-90=0.
        val rawYaw = Math.toDegrees(atan2(dz, dx)).toFloat() - 90.0f
        val yaw = Mth.wrapDegrees(rawYaw)
        // Pitch is negated because Minecraft pitch is positive when looking down; a target one
        // block up at one block away gives -45.
        val pitch = (-Math.toDegrees(atan2(dy, horizontalDistance)).toFloat())
            .coerceIn(-90.0f, 90.0f)
        return yaw to pitch
    }

    fun shouldSuppressVanillaBodyRotation(): Boolean =
        turnSystem.enabled && shouldSuppressVanillaBodyRotation(
            graphParameters["spark.locomotion.body_facing_mode"],
            animController.rootMotionConfig.runtimePolicy.ownsYawRotation,
            hasExternalRotationOwner()
        )

    /**
     * A maximum body yaw offset applies only in "game" body facing mode with the turn system on;
     * otherwise null means no limit from the graph.
     */
    fun gameBodyMaxYawOffsetOrNull(): Float? =
        if (turnSystem.enabled &&
            graphParameters["spark.locomotion.body_facing_mode"] == "game"
        ) {
            resolveGameBodyMaxYawOffset(
                graphParameters["spark.locomotion.game_body_max_yaw_offset"]
            )
        } else {
            null
        }

    internal fun legDirectionLagConfig(): GraphLegDirectionLagConfig =
        resolveGraphLegDirectionLagConfig(graphParameters)

    private fun resolveTurnSystemViewYaw(livingEntity: LivingEntity?, entity: Entity?): Float? {
        // NPC publishers drive facing through the aimYaw graph parameter; if it is missing or
        // unreadable the view yaw is used instead.
        if (livingEntity != null && graphParameters["spark.locomotion.publisher"] == "npc") {
            readFloatValue(graphParameters["aimYaw"])?.let { return it }
        }
        return livingEntity?.getViewYRot(1.0f) ?: entity?.yRot
    }

    private fun resolveDispatcherFromPhysicsLevel(): CoroutineDispatcher? {
        val host = getAnimatable().animatable as? PhysicsHost
        return host?.physicsLevel?.animGraphDispatcher
    }

    private fun executeGraph(
        graph: ParallelGraphInstance,
        deltaTime: Float,
        animationDeltaTime: Float
    ) {
        // Running under the graph's lifecycle lock keeps execution from overlapping a lifecycle
        // change of the same graph.
        graph.withLifecycleLock {
            executeGraphLocked(graph, deltaTime, animationDeltaTime)
        }
    }

    /**
     * 执行并行图：更新图、计算 pre-pose 与 post-IK pose，写入模型并处理 root motion。
     * @param animationDeltaTime 传给图执行的动画 dt
     */
    private fun executeGraphLocked(
        graph: ParallelGraphInstance,
        deltaTime: Float,
        animationDeltaTime: Float
    ) {
        val model = animatable.modelController.model ?: run {
            logger.trace("Model instance missing; skipping graph execution")
            return
        }
        val localPlayer = if (!isServer) (animatable.animatable as? Player)?.takeIf { it.isLocalPlayer } else null
        val graphStartNs = System.nanoTime()

        // The teleport flag is consumed here, once per execution, and the same value is reused for
        // every context built this call.
        val isTeleporting = animController.consumeTeleportFlag()
        // Takeover sync and the horizontal clamp run before the update and again after command
        // flush, because the update pass can start or end a takeover.
        syncPredictIkTakeover(graph)
        clampHorizontalMotionForMeshRecoveryWait("execute_after_initial_takeover_sync")
        advanceStairBodyLean(deltaTime.toDouble())
        advanceStairRearLegRecoveryTilt(deltaTime.toDouble())

        val rigPassEnabled = graph.definition.rigPassEnabled && graph.definition.rigPassGraphId != null && animController.enableIkSnapshot
        val effectiveRigPass = rigPassEnabled
        logGraphSwitchWarmupProbe(graph, effectiveRigPass, "before_slice")
        // A warmup slice may consume this whole call; nothing is updated or applied to the model
        // in that case.
        if (consumeGraphSwitchWarmup(graph, effectiveRigPass)) {
            return
        }
        logGraphSwitchWarmupProbe(graph, effectiveRigPass, "after_slice_miss")
        val graphIdText = graph.definition.id.toString()
        val warmupDiagnostics = graphWarmupDiagnosticsEnabled()
        val postWarmupFrame = warmupDiagnostics && postWarmupTraceFramesRemaining > 0
        val formalTraceFrameCount = formalTraceFramesByGraph.getOrDefault(graphIdText, 0)
        // Formal-entry tracing covers at most 5 frames per graph id, only while the IK sampling
        // frame index is at most 40, and never on a post-warmup trace frame.
        val formalTraceFrame = warmupDiagnostics &&
            !postWarmupFrame &&
            formalTraceFrameCount < 5 &&
            animController.getIkSamplingDebugFrameIndex() <= 40L
        val traceFrame = postWarmupFrame || formalTraceFrame
        // Trace frame numbers are 1-based: post-warmup frames continue from the running counter,
        // formal frames from the per-graph count.
        val postWarmupFrameIndex = when {
            postWarmupFrame -> postWarmupTraceFrameIndex + 1
            formalTraceFrame -> formalTraceFrameCount + 1
            else -> 0
        }
        val postWarmupReason = when {
            postWarmupFrame -> postWarmupTraceReason.ifBlank { "warmup_complete" }
            formalTraceFrame -> "formal_entry"
            else -> ""
        }
        val postWarmupStageNanos = linkedMapOf<String, Long>()

        // 仅在诊断帧记录各阶段耗时
        fun <T> tracePostWarmupStage(stageName: String, block: () -> T): T {
            if (!traceFrame) {
                return block()
            }
            val stageStartNs = System.nanoTime()
            try {
                return block()
            } finally {
                postWarmupStageNanos[stageName] = System.nanoTime() - stageStartNs
            }
        }

        // ========== UPDATE 阶段上下文 ==========
        val updateGraphContext = createPrePoseGraphContext(graph.definition, isTeleporting, effectiveRigPass, GraphExecutionPhase.UPDATE)

        // ========== 构建 UpdateContext ==========
        if (effectiveRigPass && animController.enableIkSnapshot) {
            // Marks that IK sampling this tick comes from the graph's Rig Pass, before the update
            // runs.
            animController.markIkSamplingFromGraphRigPassThisTick()
        }

        val updateContext = UpdateContext(
            deltaTime = deltaTime,
            animationDeltaTime = animationDeltaTime,
            isTeleporting = isTeleporting,
            graphContext = updateGraphContext,
            physicsTick = (animatable.animatable as? LivingEntity)?.let { entity ->
                if (entity.level() != null) entity.level().gameTime else Long.MIN_VALUE
            } ?: Long.MIN_VALUE,
            updateMode = GraphUpdateMode.ADVANCE,
            worldQueryService = createGraphWorldQueryService(),
            commandSink = createGraphCommandSink(graph)
        )

        updatePredictIkApproachPhaseAssist(graph)

        try {
            // ========== 执行 Update Pass ==========
            val graphUpdateStartNs = System.nanoTime()
            try {
                tracePostWarmupStage("graph.update") {
                    // The 50 ms stall threshold timing wraps graph.update only on the client with
                    // performance tracing enabled.
                    if (isServer || !DbeRuntimeDiagnostics.performanceTraceEnabled()) {
                        graph.update(updateContext)
                    } else {
                        val startNs = System.nanoTime()
                        try {
                            graph.update(updateContext)
                        } finally {
                            val elapsedNs = System.nanoTime() - startNs
                            if (elapsedNs >= 50_000_000L) {
                                PlayerAnimationStallDiagnostics.recordDurationLocalPlayer(
                                    localPlayer,
                                    graph.definition.id,
                                    "controller.graph.update",
                                    elapsedNs,
                                    "frame=${animController.getIkSamplingDebugFrameIndex()} rigPass=$effectiveRigPass dt=$deltaTime animDt=$animationDeltaTime"
                                )
                            }
                        }
                    }
                }
            } catch (error: Throwable) {
                // On a failed update the deferred notify ticks are dropped before rethrowing.
                animController.clearDeferredGraphNotifyTicks()
                throw error
            }
            logPlayerAnimGraphStage(graph, "graph.update", System.nanoTime() - graphUpdateStartNs, "rigPass=$rigPassEnabled dt=$deltaTime animDt=$animationDeltaTime")
            logClientFirstFrameMilestone(
                graph = graph,
                stage = "update_complete",
                detail = { "lastUpdateMs=${graph.getLastUpdateTime() / 1_000_000}" },
                alreadyLogged = { isUpdateLogged(this) },
                markLogged = { markUpdateLogged(this) }
            )
            recordPlayerHeadWarmupGraphStage(graph, "update_complete") {
                "lastUpdateMs=${graph.getLastUpdateTime() / 1_000_000}"
            }

            tracePostWarmupStage("syncGroups") {
                measureBridgeStage(graph, "syncGroups") {
                    animController.runSyncGroups(updateContext.isTeleporting)
                }
            }

            tracePostWarmupStage("updatePass") {
                measureBridgeStage(graph, "updatePass") {
                    graph.executeUpdatePass(updateContext)
                }
            }

            tracePostWarmupStage("flushCommands") {
                measureBridgeStage(graph, "flushCommands") {
                    // The cast holds because the context's sink was built by
                    // createGraphCommandSink just above.
                    val commands = updateContext.commandSink as BufferedGraphCommandSink
                    flushGraphCommands(graph, commands, true)
                }
            }

            tracePostWarmupStage("predictIkTakeover") {
                measureBridgeStage(graph, "predictIkTakeover") {
                    syncPredictIkTakeover(graph)
                }
            }
            tracePostWarmupStage("meshRecoveryClamp") {
                measureBridgeStage(graph, "meshRecoveryClamp") {
                    clampHorizontalMotionForMeshRecoveryWait("execute_after_update_takeover_sync")
                }
            }
            // ========== 执行 PRE_POSE ==========
            val prePoseContext = tracePostWarmupStage("prePoseContext") {
                measureBridgeStage(graph, "prePoseContext") {
                    // 如果启用 Rig Pass，Pass 1 使用 PRE_POSE 阶段；否则直接使用 POST_IK
                    if (effectiveRigPass) {
                        createPrePoseGraphContext(
                            definition = graph.definition,
                            isTeleporting = isTeleporting,
                            rigPassEnabled = true,
                            executionPhase = GraphExecutionPhase.PRE_POSE
                        )
                    } else {
                        createPrePoseGraphContext(
                            definition = graph.definition,
                            isTeleporting = isTeleporting,
                            rigPassEnabled = false,
                            executionPhase = GraphExecutionPhase.POST_IK
                        )
                    }
                }
            }
            run {
                tracePostWarmupStage("freezeIkLock") {
                    measureBridgeStage(graph, "freezeIkLock") {
                        // IK lock signals are frozen after the update pass and before pre-pose
                        // evaluation, so the pre-pose and post-IK evaluations read the same
                        // snapshot.
                        animController.freezeIkLockSignalsSnapshotThisTick()
                    }
                }
            }

            // The debug hook is handed to pre-pose evaluation only when Rig Pass is on.
            val debugHookBeforePrePose = if (rigPassEnabled) graph.debugHook else null
            val debugHookDuringPrePose = retainPrePoseObservableDebugHook(debugHookBeforePrePose)
            val (prePose, prePoseRootMotion) = tracePostWarmupStage("prePoseEvaluate") {
                measureBridgeStage(graph, "prePoseEvaluate") {
                    evaluatePrePose(
                        debugHookBeforePrePose = debugHookBeforePrePose,
                        graph = graph,
                        debugHookDuringPrePose = debugHookDuringPrePose,
                        prePoseContext = prePoseContext,
                        controller = this@GraphAnimationController
                    )
                }
            }
            logClientFirstFrameMilestone(
                graph = graph,
                stage = "pre_pose_evaluated",
                detail = { "poseBones=${prePose.boneTransforms.size} rootMotion=${prePoseRootMotion != null}" },
                alreadyLogged = { isPrePoseLogged(this) },
                markLogged = { markPrePoseLogged(this) }
            )
            recordPlayerHeadWarmupGraphStage(graph, "pre_pose_evaluated", prePose.getBoneTransform("head")) {
                "poseBones=${prePose.boneTransforms.size} rootMotion=${prePoseRootMotion != null}"
            }

            // ========== Rig Pass（如果启用） ==========
            val postIkContext = if (effectiveRigPass) {
                val ikEnvSnapshot = tracePostWarmupStage("rigPass") {
                    measureBridgeStage(graph, "rigPass") {
                        executeRigPass(graph.definition, isTeleporting, prePose, prePoseContext)
                    }
                }

                // 将 IK 环境快照注入到 Context，切换到 POST_IK 阶段
                prePoseContext.withIkEnv(ikEnvSnapshot, GraphExecutionPhase.POST_IK)
            } else {
                prePoseContext
            }

            // 获取 POST_IK 阶段的 Pose（如果 postIkContext 与 prePoseContext 是同一个对象，复用之前的结果）
            // 仅当本帧执行过 Rig Pass 时，才清理依赖 POST_IK 上下文的缓存后重新 evaluate。
            val (finalPose, rootMotionData) = if (postIkContext === prePoseContext) {
                Pair(prePose, prePoseRootMotion)
            } else {
                // Rig Pass output differs from the pre-pose, so nodes whose results depend on the
                // POST_IK context, and everything downstream of them, must drop their cached
                // evaluate results; otherwise the second evaluate would return the stale pre-pose
                // values.
                graph.clearEvaluateCacheForImplementationsAndDependents(POST_IK_CONTEXT_DEPENDENT_IMPL_IDS)

                tracePostWarmupStage("postIkEvaluate") {
                    measureBridgeStage(graph, "postIkEvaluate") {
                        runBlocking {
                            executeGraphLockedPostIk(graph, this@GraphAnimationController, postIkContext)
                        }
                    }
                }
            }
            if (AnimationParallelValidationDiagnostics.enabled()) {
                captureValidationSemantic(graph.definition.id.toString(), finalPose, rootMotionData)
            }
            logClientFirstFrameMilestone(
                graph = graph,
                stage = "final_pose_ready",
                detail = {
                    "poseBones=${finalPose.boneTransforms.size} rootMotion=${rootMotionData != null} postIk=${postIkContext !== prePoseContext}"
                },
                alreadyLogged = { isFinalPoseLogged(this) },
                markLogged = { markFinalPoseLogged(this) }
            )
            recordPlayerHeadWarmupGraphStage(graph, "final_pose_ready", finalPose.getBoneTransform("head")) {
                "poseBones=${finalPose.boneTransforms.size} rootMotion=${rootMotionData != null} postIk=${postIkContext !== prePoseContext}"
            }

            // Validate pose before applying to model
            val poseValidation = PoseApplicator.validatePose(finalPose, model)
            val validPose = poseValidation.first

            if (logger.isDebugEnabled) {
                val importantBones = listOf("root", animController.leftFootBoneNameForIk, animController.rightFootBoneNameForIk, "leftLeg", "leftForeLeg", "leftFoot", "rightLeg", "rightForeLeg", "rightFoot")
                val bonePresence = importantBones.associateWith { finalPose.boneTransforms.containsKey(it) }

            }

            // Filled by applyPoseToModel, then edited by root-motion stripping before being
            // written into the bone poses.
            val finalTransformsMap = mutableMapOf<String, AnimationPlaybackKeyData>()

            logStairRearFinalPoseFootTrace(graph, postIkContext, finalPose)
            tracePostWarmupStage("poseApply") {
                measureBridgeStage(graph, "poseApply") {
                    PoseApplicator.applyPoseToModel(finalPose, model, finalTransformsMap)
                }
            }

            // ========== 应用 Root Motion ==========
            val thirdPartyInstance = animatable.animatable
            HitboxWindowRuntime.refreshAttachedSensors(
                thirdPartyInstance as? Entity,
            )
            // Root motion counts as present when translation length squared exceeds 1e-9 or the
            // rotation differs from identity (x, y, z near 0 and w near 1); tiny float noise is
            // ignored.
            val hasGraphRootMotion = rootMotionData?.let { rm ->
                rm.translation.lengthSqr() > 1e-9 ||
                    abs(rm.rotation.x) + abs(rm.rotation.y) + abs(rm.rotation.z) > 1e-6 ||
                    abs(rm.rotation.w - 1f) > 1e-6
            } ?: false
            val hasPredictIkTakeover = hasActivePredictIkTakeover()
            val rootMotionConfig = animController.rootMotionConfig
            // Graph publishes root motion (or a predict-IK takeover is active) but the policy does
            // not extract it, so that motion is not applied; logged only when game time is a
            // multiple of 40 to limit spam.
            if ((hasGraphRootMotion || hasPredictIkTakeover) && !rootMotionConfig.runtimePolicy.extractsRootMotion) {
                val explicitConfigGameTime = (animatable.animatable as? LivingEntity)?.let { entity ->
                    if (entity.level() != null) entity.level().gameTime else 0L
                } ?: 0L
                if (explicitConfigGameTime % 40L == 0L) {
                    logger.debug(
                        "[RootMotion-ExplicitConfig] graph={} publishesRootMotion={} predictIkTakeover={} extractionDisabled=true enabled={} mode={} rootBone={} axisMask=({},{},{},{}) retention={} graphTranslation={} graphBlendWeight={} add RootMotion node or enable its settings",
                        graph.definition.id,
                        hasGraphRootMotion,
                        hasPredictIkTakeover,
                        rootMotionConfig.enabled,
                        rootMotionConfig.rootMotionMode,
                        rootMotionConfig.rootBoneName,
                        rootMotionConfig.axisMask.x,
                        rootMotionConfig.axisMask.y,
                        rootMotionConfig.axisMask.z,
                        rootMotionConfig.axisMask.yaw,
                        rootMotionConfig.vanillaMovementRetention,
                        formatDebugVec3(rootMotionData?.translation),
                        formatDebugScalar(rootMotionData?.blendWeight?.toDouble())
                    )
                }
            }
            val rootMotionPolicy = rootMotionConfig.runtimePolicy

            commitPlayerRootMotionVisualYawOnRelease(finalPose, rootMotionConfig)

            // Skip root motion pose stripping when turn animation is running.
            val stripRootMotionPrimaryInstance = graph.findPrimaryAnimationInstanceForRootMotionModifiers()
            val stripRootMotionRootBone = animController.resolveRootMotionBoneName(model.origin, stripRootMotionPrimaryInstance)
            // Stripping defaults to on whenever the policy extracts root motion, except while a
            // turn animation plays; a graph parameter under either of the two names can override
            // this default.
            val defaultStripRootMotionPose = rootMotionPolicy.extractsRootMotion &&
                !(turnSystem.enabled && turnSystem.isPlayingTurnAnimation)
            val shouldStripRootMotionPose = readBooleanGraphParameter(
                graph,
                "strip_root_motion_pose",
                "spark.strip_root_motion_pose",
                defaultStripRootMotionPose
            )
            if (shouldStripRootMotionPose) {
                var resolvedRootInstance = stripRootMotionPrimaryInstance
                    ?: graph.findPrimaryRootMotionAnimationInstance(stripRootMotionRootBone)
                var stripRootBoneName = stripRootMotionRootBone
                // 兜底：若建议名字上没找到，退到配置 rootBoneName，避免因模型骨骼命名差异错过 strip。
                if (resolvedRootInstance == null && stripRootMotionRootBone != rootMotionConfig.rootBoneName) {
                    resolvedRootInstance = graph.findPrimaryRootMotionAnimationInstance(rootMotionConfig.rootBoneName)
                    if (resolvedRootInstance != null) {
                        stripRootBoneName = rootMotionConfig.rootBoneName
                    }
                }
                // Once an instance is found, the bone name is resolved again against that
                // instance, so the strip follows the bone that instance actually drives.
                if (resolvedRootInstance != null) {
                    stripRootBoneName = animController.resolveRootMotionBoneName(model.origin, resolvedRootInstance)
                }

                val axisMask = rootMotionData?.effectiveAxisMask ?: rootMotionConfig.axisMask
                var currentBone = model.origin.getBone(stripRootBoneName)
                // Walks from the root-motion bone up through every ancestor, stripping each
                // animated transform on the chosen axes, so translation carried by a parent cannot
                // reintroduce the motion that root motion already moves the entity by.
                while (currentBone != null) {
                    val animTransform = finalTransformsMap[currentBone.name]
                    if (animTransform != null) {
                        finalTransformsMap[currentBone.name] = RootMotionPoseStripper.stripTransform(animTransform, axisMask)
                    }
                    currentBone = currentBone.parent
                }
            }
            logRootMotionScaleTraceIfNeeded(
                graph = graph,
                finalPose = finalPose,
                targetPose = finalTransformsMap,
                rootMotion = rootMotionData,
                config = rootMotionConfig
            )
            // Every model bone gets a pose entry, even when the final pose has no transform for
            // it; only bones with a transform are updated.
            model.origin.bones.forEach { (boneName, _) ->
                val bonePose = model.pose.getBonePoseOrCreateEmpty(boneName)
                finalTransformsMap[boneName]?.let { transform ->
                    bonePose.updateInternal(transform)
                }
            }
            if (!isServer && PlayerAnimationWarmupDiagnostics.enabled()) {
                val localPlayer = (animatable.animatable as? Player)?.takeIf { it.isLocalPlayer }
                if (localPlayer != null) {
                    PlayerAnimationWarmupDiagnostics.recordPoseApplication(
                        localPlayer,
                        graph.definition.id.toString(),
                        animController.getIkSamplingDebugFrameIndex(),
                        finalPose,
                        finalTransformsMap,
                        PlayerAnimationWarmupDiagnostics.TRACE_BONES.associateWith { boneName ->
                            model.pose.bonePoses[boneName]?.internalTransform
                        },
                        model.origin.bones.size,
                        "postModelCommit"
                    )
                }
            }
            recordPlayerHeadWarmupGraphStage(graph, "model_pose_committed", finalPose.getBoneTransform("head"), finalTransformsMap["head"], model.pose.bonePoses["head"]?.internalTransform) {
                "targetBones=${finalTransformsMap.size} modelBones=${model.origin.bones.size}"
            }
            logClientFirstFrameMilestone(
                graph = graph,
                stage = "model_pose_committed",
                detail = {
                    "targetBones=${finalTransformsMap.size} modelBones=${model.origin.bones.size}"
                },
                alreadyLogged = { isApplyPoseLogged(this) },
                markLogged = { markApplyPoseLogged(this) }
            )

            tracePostWarmupStage("rootMotionHandle") {
                measureBridgeStage(graph, "rootMotionHandle") {
                    handleGraphRootMotion(
                        poseData = finalPose,
                        rootMotion = rootMotionData,
                        forcePredictIkTakeover = hasPredictIkTakeover
                    )
                }
            }

            // A finished, removal-marked or terminal takeover source is cleared before its state
            // is published.
            predictIkTakeoverSource?.let { source ->
                if (source.isFinished || source.status.markedForRemoval || isPredictIkTakeoverSourceTerminal(source)) {
                    clearPredictIkTakeoverSource("finished_or_marked")
                }
            }

            publishPredictIkTakeoverState()
            clampHorizontalMotionForMeshRecoveryWait("execute_after_publish_takeover")
            emitFootPlantedEvents(postIkContext)

            applyIkPelvisCollisionHeight(graph, postIkContext)

            // After too many consecutive failures the parallel graph is disabled; the current call
            // still completes.
            if (graph.shouldFallbackToLegacy()) {
                logger.error("ParallelGraph exceeded consecutive failure limit: graphId=${graph.definition.id.toString()}. Clearing the current graph instance")
                animController.disableParallelGraph()
            }

        } finally {
            val graphTraceNs = System.nanoTime() - graphStartNs
            if (traceFrame) {
                logPostWarmupFrame(
                    graph = graph,
                    frameIndex = postWarmupFrameIndex,
                    durationNanos = graphTraceNs,
                    rigPassEnabled = rigPassEnabled,
                    stages = postWarmupStageNanos,
                    reason = postWarmupReason
                )
                // Post-warmup counters advance only on post-warmup trace frames; the reason resets
                // when the remaining count reaches 0, never dropping below 0.
                if (postWarmupFrame) {
                    postWarmupTraceFrameIndex++
                    postWarmupTraceFramesRemaining = (postWarmupTraceFramesRemaining - 1).coerceAtLeast(0)
                    if (postWarmupTraceFramesRemaining == 0) {
                        postWarmupTraceReason = ""
                    }
                } else if (formalTraceFrame) {
                    formalTraceFramesByGraph[graphIdText] = formalTraceFrameCount + 1
                }
            }
            logPlayerAnimGraphStage(graph, "executeGraph.total", graphTraceNs, "rigPass=$rigPassEnabled dt=$deltaTime animDt=$animationDeltaTime")
            if (!isServer) {
                val elapsedNs = System.nanoTime() - graphStartNs
                // Total-duration stall recording on the client uses the same 50 ms threshold and
                // runs even when the execution threw.
                if (elapsedNs >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationLocalPlayer(
                        localPlayer,
                        graph.definition.id,
                        "controller.executeGraph.total",
                        elapsedNs,
                        "frame=${animController.getIkSamplingDebugFrameIndex()} rigPass=$rigPassEnabled dt=$deltaTime animDt=$animationDeltaTime"
                    )
                }
            }
        }
    }

    private fun logPlayerAnimGraphStage(
        graph: ParallelGraphInstance,
        stage: String,
        durationNanos: Long,
        detail: String = ""
    ) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) return
        // Only stages that took at least 50 ms are reported.
        if (durationNanos < 50_000_000L) return
        val player = getAnimatable().animatable as? Player ?: return
        logger.info(
            "[PlayerAnimGraphDiag] side={} entity={} stage={} duration={}ms graph={} frame={} gameTick={} detail={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            "${player.type.descriptionId}#${player.id}",
            stage,
            durationNanos / 1_000_000L,
            graph.definition.id,
            animController.getIkSamplingDebugFrameIndex(),
            player.level().gameTime,
            detail,
        )
    }

    private fun logPostWarmupFrame(
        graph: ParallelGraphInstance,
        frameIndex: Int,
        durationNanos: Long,
        rigPassEnabled: Boolean,
        stages: Map<String, Long>,
        reason: String
    ) {
        val player = getAnimatable().animatable as? Player ?: return
        // Stages are listed slowest first in whole milliseconds, for example "ik=12ms|pose=3ms";
        // an empty map prints "-".
        val stageSummary = stages.entries
            .sortedByDescending { it.value }
            .joinToString("|") { "${it.key}=${it.value / 1_000_000L}ms" }
            .ifBlank { "-" }
        logger.info(
            "[PlayerAnimPostWarmupDiag] side={} entity={} graph={} frameIndex={}/{} total={}ms rigPass={} frame={} gameTick={} reason={} stages={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            "${player.type.descriptionId}#${player.id}",
            graph.definition.id,
            frameIndex,
            5,
            durationNanos / 1_000_000L,
            rigPassEnabled,
            animController.getIkSamplingDebugFrameIndex(),
            player.level().gameTime,
            reason.ifBlank { "-" },
            stageSummary,
        )
    }

    private inline fun <T> measureBridgeStage(
        graph: ParallelGraphInstance,
        stageName: String,
        block: () -> T
    ): T {
        val startNanos = System.nanoTime()
        // The finally block runs on success and on exceptions alike, so a stage that throws still
        // reports its duration to the hook, the stage log and the stall diagnostics before the
        // exception reaches the caller.
        return try {
            block()
        } finally {
            val durationNanos = System.nanoTime() - startNanos
            // A failing debug hook is logged at debug level and swallowed, so it cannot replace an
            // exception from block() or stop the stage logging after it.
            try {
                graph.debugHook?.onBridgeStageEnd(graph, stageName, durationNanos)
            } catch (e: Exception) {
                logger.debug("DebugHook.onBridgeStageEnd failed for stage: $stageName", e)
            }
            logPlayerAnimGraphStage(graph, "bridge.$stageName", durationNanos)
            // Stall diagnostics are recorded only off the server, and only for the local player;
            // other entities pass null.
            if (!isServer) {
                PlayerAnimationStallDiagnostics.recordDurationLocalPlayer(
                    (getAnimatable().animatable as? Player)?.takeIf { it.isLocalPlayer },
                    graph.definition.id,
                    "controller.bridge.$stageName",
                    durationNanos,
                ) { "frame=${animController.getIkSamplingDebugFrameIndex()}" }
            }
        }
    }

    private fun createPrePoseGraphContext(
        definition: ParallelGraphDefinition,
        isTeleporting: Boolean,
        rigPassEnabled: Boolean,
        executionPhase: GraphExecutionPhase = GraphExecutionPhase.POST_IK,
    ): GraphContext {
        val baseContext = createGraphContext(definition, isTeleporting)
        // With the rig pass on, the IK environment is cleared to null for this phase; otherwise
        // the base context is copied with only the execution phase changed.
        return if (rigPassEnabled) {
            baseContext.withIkEnv(null, executionPhase)
        } else {
            baseContext.copyWith(executionPhase = executionPhase)
        }
    }

    /**
     * Keeps only hooks that can observe the pre-pose pass. A composite is filtered down: no match
     * gives null, one match is returned bare, and several are wrapped in a new CompositeDebugHook.
     */
    private fun retainPrePoseObservableDebugHook(hook: DebugHook?): DebugHook? {
        if (hook == null) return null
        if (hook is PrePoseObservableDebugHook) return hook
        return when (hook) {
            is CompositeDebugHook -> hook.hooks
                .filterIsInstance<PrePoseObservableDebugHook>()
                .let { candidates ->
                    when (candidates.size) {
                        0 -> null
                        1 -> candidates.first()
                        else -> CompositeDebugHook(candidates)
                    }
                }
            else -> null
        }
    }

    private fun logStairRearFinalPoseFootTrace(
        graph: ParallelGraphInstance,
        context: GraphContext,
        finalPose: PoseData,
    ) {
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) return
        val rearLockActive = readGraphBoolean(graph, false, "spark.stair_path.rear_lock_active")
        // Non-finite alpha values (NaN or infinity) fall back to 0.0, and finite ones are clamped
        // to 0..1, so 1.7 becomes 1.0.
        val rearRecoveryAlphaRaw = readGraphDouble(
            graph,
            0.0,
            "spark.stair_path.rear_recovery_ik_alpha",
        ).takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0
        val rearRecoverySide = normalizeSideValue(
            readGraphString(
                graph,
                "",
                "spark.stair_path.rear_recovery_side",
            )
        )
        // A recovery target is used only while the recovery alpha is above 1e-3. Below that it
        // reads as null, and the trace returns unless a rear lock is active.
        val rearRecoveryTarget = readGraphVec3(
            graph,
            "spark.stair_path.rear_recovery_target",
        )?.takeIf { rearRecoveryAlphaRaw > 1.0e-3 }
        // An active rear lock takes precedence over the recovery side. If the chosen side does not
        // normalize to a value, nothing is logged.
        val rearSide = if (rearLockActive) {
            normalizeSideValue(
                readGraphString(
                    graph,
                    "",
                    "spark.stair_path.rear_lock_side",
                )
            )
        } else {
            rearRecoverySide
        } ?: return
        val targetWorld = when {
            rearLockActive -> {
                readGraphVec3(
                    graph,
                    "spark.leg_ik.$rearSide.force_lock_world_target",
                )
            }

            // A recovery target counts only when it was recorded for the same side as the current
            // rear side.
            rearRecoveryTarget != null && rearRecoverySide == rearSide -> rearRecoveryTarget
            else -> null
        } ?: return
        val targetSource = when {
            rearLockActive -> "force_lock"
            else -> "rear_recovery"
        }
        // A blank IK foot bone name falls back to the default bone name for that side. Any side
        // other than "left" or "right" ends the trace.
        val footBoneName = when (rearSide) {
            "left" -> animController.leftFootBoneNameForIk.ifBlank { "leftFoot" }
            "right" -> animController.rightFootBoneNameForIk.ifBlank { "rightFoot" }
            else -> return
        }
        val chainBoneNames = when (rearSide) {
            "left" -> listOf("leftLeg", "leftForeLeg", footBoneName)
            "right" -> listOf("rightLeg", "rightForeLeg", footBoneName)
            else -> return
        }
        val finalFootWorld = resolveFinalPoseBoneWorld(context, finalPose, footBoneName) ?: return
        val finalChainWorld = resolveFinalPoseChainWorld(context, finalPose, chainBoneNames)
        // Measures how far the final chain points stray from the straight line running from the
        // chain's first point to the target. NaN stands for a chain that could not be resolved.
        val chainLineError = finalChainWorld?.let { points ->
            maxDistanceFromLine(points, points.firstOrNull(), targetWorld)
        } ?: Double.NaN
        val errorVector = targetWorld.subtract(finalFootWorld)
        val errorDistance = errorVector.length()
        // Error in the XZ plane only. A foot 0.3 above and 0.4 beside its target has
        // errorHorizontal 0.4 and error 0.5.
        val errorHorizontal = sqrt(
            ((targetWorld.x - finalFootWorld.x) * (targetWorld.x - finalFootWorld.x)) +
                ((targetWorld.z - finalFootWorld.z) * (targetWorld.z - finalFootWorld.z))
        )
        val frameIndex = animController.getIkSamplingDebugFrameIndex()
        // Logs every frame while the foot misses its target by more than 0.01 world units;
        // otherwise it logs only every fifth frame (frameIndex 10 logs, 11 does not), which keeps
        // the trace from flooding the log.
        val shouldLog = errorDistance > 1.0e-2 || frameIndex % 5L == 0L
        if (!shouldLog) return
        val entity = getAnimatable().animatable as? Entity
        val level = entity?.level()
        logger.info(
            "[StairRearFinalPoseFootTrace] endpoint={} entityId={} tick={} frame={} graph={} rearSide={} mode={} targetSource={} takeoverActive={} takeoverProgress={} holdActive={} recoveryAlpha={} targetWorld={} finalFootWorld={} error={} errorY={} errorHorizontal={} footBone={} finalChainWorld={} chainLineError={} poseSpace={} componentTranslation={} meshOffsetY={}",
            when {
                level?.isClientSide == true -> "CLIENT"
                level != null -> "SERVER"
                else -> "UNKNOWN"
            },
            entity?.id ?: -1,
            level?.gameTime ?: (animController.getIkSamplingDebugLastGameTime() ?: Long.MIN_VALUE),
            frameIndex,
            graph.definition.id,
            rearSide,
            readGraphString(
            graph,
            "null", "spark.stair_path.rear_lock_mode"),
            targetSource,
            readGraphBoolean(
            graph,
            false, "spark.stair_path.takeover.active"),
            String.format(
                Locale.ROOT,
                "%.4f",
                readGraphDouble(graph, Double.NaN, "spark.stair_path.takeover.progress")
            ),
            readGraphBoolean(
            graph,
            false, "spark.stair_path.hold.active"),
            String.format(Locale.ROOT, "%.4f", rearRecoveryAlphaRaw),
            targetWorld,
            finalFootWorld,
            String.format(Locale.ROOT, "%.6f", errorDistance),
            String.format(Locale.ROOT, "%.6f", kotlin.math.abs(errorVector.y)),
            String.format(Locale.ROOT, "%.6f", errorHorizontal),
            footBoneName,
            finalChainWorld,
            String.format(Locale.ROOT, "%.6f", chainLineError),
            finalPose.space,
            formatDebugVec3(context.componentTranslation),
            String.format(Locale.ROOT, "%.6f", animController.meshTranslationOffset.y),
        )
    }

    private fun resolveFinalPoseBoneWorld(
        context: GraphContext,
        finalPose: PoseData,
        boneName: String,
    ): Vec3? {
        val model: ModelInstance = context.modelController.model ?: return null
        val origin: ModelOrigin = model.origin ?: return null
        // A fresh map is passed on each call, so no transforms are cached between calls. A missing
        // model, origin or bone transform yields null.
        val transform = IkSpaceSolver.computeGlobalTransform(
            finalPose,
            boneName,
            origin,
            mutableMapOf(),
        )
        val componentPosition = transform?.pivotPosition ?: return null
        return graphComponentToWorld(context, componentPosition)
    }

    /**
     * Returns null as soon as any bone or its pivot cannot be resolved, so the result is either
     * complete and in bone order or absent.
     */
    private fun resolveFinalPoseChainWorld(
        context: GraphContext,
        finalPose: PoseData,
        boneNames: List<String>,
    ): List<Vec3>? {
        val modelOrigin = context.modelController.model?.origin ?: return null
        // One cache is shared across the chain, so parent transforms are computed once for bones
        // that share ancestors.
        val globalTransformCache = mutableMapOf<String, Matrix4f>()
        return boneNames.map { boneName ->
            val boneTransform = IkSpaceSolver.computeGlobalTransform(
                pose = finalPose,
                boneName = boneName,
                model = modelOrigin,
                cache = globalTransformCache,
            ) ?: return null
            val componentPosition = boneTransform.pivotPosition ?: return null
            graphComponentToWorld(context, componentPosition)
        }
    }

    /**
     * Returns the largest perpendicular distance from the points to the infinite line through
     * start and end. It uses |(p - start) × (end - start)| / |end - start|. For example, with
     * start (0,0,0), end (2,0,0) and point (1,3,0), the cross product has length 6, so the
     * distance is 6 / 2 = 3.
     */
    private fun maxDistanceFromLine(points: List<Vec3>, lineStart: Vec3?, lineEnd: Vec3?): Double {
        val start = lineStart ?: return Double.NaN
        val end = lineEnd ?: return Double.NaN
        val dx = end.x - start.x
        val dy = end.y - start.y
        val dz = end.z - start.z
        val lineLength = sqrt(dx * dx + dy * dy + dz * dz)
        // A zero-length or non-finite line has no direction, so NaN is returned instead of
        // dividing by almost zero.
        if (!lineLength.isFinite() || lineLength <= LINE_LENGTH_EPSILON) {
            return Double.NaN
        }
        // An empty point list also gives NaN, so callers must treat NaN as "no measurement".
        return points.maxOfOrNull { point ->
            val px = point.x - start.x
            val py = point.y - start.y
            val pz = point.z - start.z
            val cx = py * dz - pz * dy
            val cy = pz * dx - px * dz
            val cz = px * dy - py * dx
            sqrt(cx * cx + cy * cy + cz * cz) / lineLength
        } ?: Double.NaN
    }

    /**
     * Prefers the context's component translation, with its optional rotation, over the
     * animatable's world matrix. If neither is available, the position is returned unchanged in
     * component space.
     */
    private fun graphComponentToWorld(context: GraphContext, componentPosition: Vec3): Vec3 {
        context.componentTranslation?.let { translation ->
            val worldPosition = Vector3f(
                componentPosition.x.toFloat(),
                componentPosition.y.toFloat(),
                componentPosition.z.toFloat(),
            )
            // With no rotation, the position is only translated.
            context.componentRotation?.transform(worldPosition)
            return Vec3(
                translation.x + worldPosition.x,
                translation.y + worldPosition.y,
                translation.z + worldPosition.z,
            )
        }
        // Any failure while reading the world matrix falls back to the untransformed position
        // instead of propagating.
        val model = try {
            getAnimatable().getWorldPositionMatrix(1.0f)
        } catch (e: Exception) {
            null
        } ?: return componentPosition
        val worldPosition = Vector3f(
            componentPosition.x.toFloat(),
            componentPosition.y.toFloat(),
            componentPosition.z.toFloat(),
        )
        model.transformPosition(worldPosition)
        return Vec3(worldPosition.x.toDouble(), worldPosition.y.toDouble(), worldPosition.z.toDouble())
    }

    private fun mirrorGraphParameterWrite(
        parameterStorage: MutableMap<String, Any>,
        graph: ParallelGraphInstance?,
        name: String,
        value: Any?,
    ) {
        // Per-scope payload writes are folded into one map parameter per command collection.
        Regex("^spark\\.command\\.([^.]+)\\.payloads\\.(.+)$").matchEntire(name)?.let { match ->
            val collectionKey = "spark.command." + match.groupValues[1] + ".payloads"
            val payloadKey = match.groupValues[2]
            // The stored collection is copied into a fresh mutable map with string keys, so the
            // map handed to the graph on the previous write is never mutated in place.
            val existing = (parameterStorage[collectionKey] as? Map<*, *>)
                ?.entries
                ?.associate { (key, payload) -> key.toString() to payload }
                ?.toMutableMap()
                ?: mutableMapOf()
            if (value == null) {
                existing.remove(payloadKey)
            } else {
                existing[payloadKey] = value
            }
            // An emptied collection is removed from local storage, but the graph still receives an
            // empty map rather than nothing, so it does not keep the last non-empty payloads.
            if (existing.isEmpty()) {
                parameterStorage.remove(collectionKey)
                graph?.setParameter(collectionKey, emptyMap<String, Any>())
            } else {
                parameterStorage[collectionKey] = existing
                graph?.setParameter(collectionKey, existing)
            }
            return
        }
        // For plain names a null value only clears local storage. The graph is not told, because
        // setParameter is only called with non-null values, so the graph keeps its previous value.
        if (value == null) {
            parameterStorage.remove(name)
        } else {
            parameterStorage[name] = value
        }
        // Runs before the graph write. It sees null values as well, so the turn system also hears
        // about a cleared head-look flag.
        mirrorHeadLookRuntimeParameter("graphCommand", graph, name, value)
        value?.let { graph?.setParameter(name, it) }
    }

    private fun applyOutputHeadLookControl(graph: ParallelGraphInstance, output: NodeOutput) {
        // A graph that contains the head_look_control node but emits no control still gets a
        // zero-weight control, so it is put in additive mode rather than view mode.
        val headLookControl = output.headLookControl ?: defaultHeadLookControlIfGraphUsesNode(graph)
        // Non-finite or missing weights become 0, and finite ones are clamped to 0..1. For
        // example, 1.7 becomes 1.0 and NaN becomes 0.0.
        val headLookAnimWeight = headLookControl?.animationWeight?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0f
        // Head look is always switched on here. Only the mode and the weight depend on the node
        // output.
        mirrorGraphParameterWrite(
            parameterStorage = graphParameters,
            graph = graph,
            name = ANIMATION_HEAD_LOOK_ENABLED_PARAMETER,
            value = true,
        )
        mirrorGraphParameterWrite(
            parameterStorage = graphParameters,
            graph = graph,
            name = GRAPH_HEAD_LOOK_MODE_PARAMETER,
            value = if (headLookControl != null) HEAD_LOOK_MODE_ADDITIVE else HEAD_LOOK_MODE_VIEW,
        )
        mirrorGraphParameterWrite(
            parameterStorage = graphParameters,
            graph = graph,
            name = GRAPH_HEAD_LOOK_ANIMATION_WEIGHT_PARAMETER,
            value = headLookAnimWeight,
        )
    }

    private fun defaultHeadLookControlIfGraphUsesNode(graph: ParallelGraphInstance): HeadLookControlData? {
        val hasNode = graph.definition.nodes.any { node ->
            node.implId == "sparkcore:head_look_control"
        }
        return if (hasNode) {
            HeadLookControlData(0.0f)
        } else {
            null
        }
    }

    private fun mirrorHeadLookRuntimeParameter(source: String, graph: ParallelGraphInstance?, name: String, value: Any?) {
        // Only the enabled flag reaches the turn system. The other head-look names match the
        // branch but do nothing there.
        when (name) {
            ANIMATION_HEAD_LOOK_ENABLED_PARAMETER,
            GRAPH_HEAD_FACING_OWNER_PARAMETER,
            GRAPH_HEAD_LOOK_MODE_PARAMETER,
            GRAPH_HEAD_LOOK_ANIMATION_WEIGHT_PARAMETER,
            -> {
                if (name == ANIMATION_HEAD_LOOK_ENABLED_PARAMETER) {
                    turnSystem.updateGraphHeadLookParameter(value)
                }
            }
        }
    }

    private fun createGraphCommandSink(
        graph: ParallelGraphInstance,
        parameterStorage: MutableMap<String, Any> = graphParameters,
    ): BufferedGraphCommandSink = BufferedGraphCommandSink { write: GraphCommand.WriteParameter ->
        mirrorGraphParameterWrite(parameterStorage, graph, write.name, write.value)
    }

    /**
     * Returns null when the animatable is not a living entity, so no queries are possible for it.
     */
    private fun createGraphWorldQueryService(
        capturedQueryView: PhysicsQueryTypes? = null,
        allowLiveFallback: Boolean = true,
    ): GraphWorldQueryService? {
        val living = getAnimatable().animatable as? net.minecraft.world.entity.LivingEntity ?: return null
        return GraphWorldQueryServiceImpl(living, capturedQueryView, allowLiveFallback)
    }

    private fun flushGraphCommands(
        graph: ParallelGraphInstance,
        sink: BufferedGraphCommandSink,
        allowSideEffects: Boolean
    ) {
        // Commands go through GraphCommandDispatchPlan.canonicalize before dispatch, so this loop
        // sees them in that plan's order, not in the order they were buffered. The sink is drained
        // even when allowSideEffects is false, so skipped commands are dropped, not kept for a
        // later flush.
        for (command in GraphCommandDispatchPlan.canonicalize(sink.drain())) {
            // Every branch except WriteParameter starts by checking allowSideEffects. With it
            // false, nothing is applied, no typed state changes and nothing is mirrored into the
            // graph parameters.
            when (command) {
                is GraphCommand.WriteParameter -> {}
                is GraphCommand.ResetSyncGroupPhase -> {
                    // A reset with enabled false is consumed here and has no effect.
                    if (!allowSideEffects) continue
                    if (command.enabled) {
                        animController.resetSyncGroupPhase(command.syncGroupName)
                        // Resetting the sync group phase also drops the phase-align history: the
                        // active flag, the speed EMA and any pending predict-IK pre-start
                        // root-motion lock. Later alignment then starts from zero instead of
                        // blending from the old phase.
                        phaseAlignActiveLastTick = false
                        phaseAlignSpeedEma = 0.0
                        predictIkPreStartRootMotionLockState = null
                    }
                    continue
                }

                is GraphCommand.SetMeshCompensation -> {
                    if (!allowSideEffects) continue
                    // Graph mesh output is always tagged "stair_episode_graph". It is checked
                    // against the generic stair takeover, and when suppressed the command is only
                    // logged and neither the offset nor the active flag changes.
                    if (shouldSuppressGraphMeshCommandDuringGenericStairTakeover("stair_episode_graph")) {
                        logSuppressedGraphMeshCommandDuringTakeover(
                            commandName = "SetMeshCompensation",
                            sourceTag = "stair_episode_graph",
                            reason = "graph_mesh_comp_output",
                            active = command.active,
                            offsetY = command.offsetY
                        )
                        continue
                    }
                    // The target offset is applied before SetActive, so the offset is already set
                    // when compensation turns on. When the animatable is not a LivingEntity the
                    // entity argument is null.
                    applyMeshCompensationCommand(
                        entity = animatable.animatable as? LivingEntity,
                        command = MeshCompensationCommand.SetTargetOffset(
                            offsetY = command.offsetY,
                            reason = "graph_mesh_comp_output",
                            sourceTag = "stair_episode_graph"
                        )
                    )
                    applyMeshCompensationCommand(
                        entity = animatable.animatable as? LivingEntity,
                        command = MeshCompensationCommand.SetActive(
                            active = command.active,
                            reason = "graph_mesh_comp_output",
                            sourceTag = "stair_episode_graph"
                        )
                    )
                    continue
                }

                GraphCommand.ClearMeshCompensation -> {
                    if (!allowSideEffects) continue
                    if (shouldSuppressGraphMeshCommandDuringGenericStairTakeover("stair_episode_graph")) {
                        logSuppressedGraphMeshCommandDuringTakeover(
                            commandName = "ClearMeshCompensation",
                            sourceTag = "stair_episode_graph",
                            reason = "graph_mesh_comp_output"
                        )
                        continue
                    }
                    applyMeshCompensationCommand(
                        entity = animatable.animatable as? LivingEntity,
                        command = MeshCompensationCommand.Clear(
                            reason = "graph_mesh_comp_output",
                            sourceTag = "stair_episode_graph"
                        )
                    )
                    continue
                }

                is GraphCommand.SetMeshRecovery -> {
                    if (!allowSideEffects) continue
                    // A blank source or reason falls back to a fixed recovery tag. The suppression
                    // check then uses the same tag that the applied command carries.
                    val regularSourceTag = command.source.ifBlank { "graph_mesh_recovery" }
                    val recoveryReason = command.reason.ifBlank { "graph_mesh_recovery_output" }
                    if (shouldSuppressGraphMeshCommandDuringGenericStairTakeover(regularSourceTag)) {
                        logSuppressedGraphMeshCommandDuringTakeover(
                            commandName = "SetMeshRecovery",
                            sourceTag = regularSourceTag,
                            reason = recoveryReason,
                            active = command.active,
                            offsetY = command.offsetY
                        )
                        continue
                    }
                    // As with SetMeshCompensation, the offset is applied before the active flag.
                    applyMeshCompensationCommand(
                        entity = animatable.animatable as? LivingEntity,
                        command = MeshCompensationCommand.SetTargetOffset(
                            offsetY = command.offsetY,
                            reason = recoveryReason,
                            sourceTag = regularSourceTag
                        )
                    )
                    applyMeshCompensationCommand(
                        entity = animatable.animatable as? LivingEntity,
                        command = MeshCompensationCommand.SetActive(
                            active = command.active,
                            reason = recoveryReason,
                            sourceTag = regularSourceTag
                        )
                    )
                    continue
                }

                is GraphCommand.ClearRootMotionOverride -> {
                    if (!allowSideEffects) continue
                    // Clearing the typed root motion override ends the predict-IK takeover source,
                    // then mirrors the clear into the graph parameters.
                    clearTypedRootMotionOverride()
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetRootMotionOverride -> {
                    if (!allowSideEffects) continue
                    applyTypedRootMotionOverride(command.payload)
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearMovementConstraint -> {
                    if (!allowSideEffects) continue
                    typedMovementConstraint = null
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetMovementConstraint -> {
                    if (!allowSideEffects) continue
                    typedMovementConstraint = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearFootLock -> {
                    if (!allowSideEffects) continue
                    // Side keys are trimmed and lowercased, and a blank side maps to "default".
                    // For example " Left " and "left" use the same slot, so a clear removes the
                    // entry stored by a matching set.
                    typedFootLocks.remove(command.side.trim().lowercase().ifBlank { "default" })
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetFootLock -> {
                    if (!allowSideEffects) continue
                    // This uses the same side normalization as ClearFootLock; a later set for the
                    // same side replaces the earlier payload.
                    val side = command.payload.side.trim().lowercase().ifBlank { "default" }
                    typedFootLocks[side] = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearIkTarget -> {
                    if (!allowSideEffects) continue
                    // IK targets use the same side normalization as foot locks.
                    typedIkTargets.remove(command.side.trim().lowercase().ifBlank { "default" })
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetIkTarget -> {
                    if (!allowSideEffects) continue
                    val side = command.payload.side.trim().lowercase().ifBlank { "default" }
                    typedIkTargets[side] = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearEntityHeightOverride -> {
                    if (!allowSideEffects) continue
                    // The typed state is cleared even when the animatable is not a LivingEntity;
                    // only the entity-side clear is skipped then.
                    typedEntityHeightOverride = null
                    (animatable.animatable as? LivingEntity)?.let { entity ->
                        EntityHeightOverride.clear(entity)
                    }
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetEntityHeightOverride -> {
                    if (!allowSideEffects) continue
                    // The payload is stored even when there is no LivingEntity to apply it to.
                    typedEntityHeightOverride = command.payload
                    (animatable.animatable as? LivingEntity)?.let { entity ->
                        val payload = command.payload
                        val targetHeight = payload.targetHeight
                        // An absolute targetHeight takes priority. heightDelta is used only when
                        // targetHeight is null, so a payload with both applies only the absolute
                        // height.
                        if (targetHeight != null) {
                            EntityHeightOverride.setHeight(
                                entity = entity,
                                targetHeight = targetHeight,
                                keepTop = payload.keepTop,
                                smoothSeconds = payload.smoothSeconds
                            )
                        } else {
                            EntityHeightOverride.setHeightDelta(
                                entity = entity,
                                heightDelta = payload.heightDelta,
                                keepTop = payload.keepTop,
                                smoothSeconds = payload.smoothSeconds
                            )
                        }
                    }
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearPlayRate -> {
                    if (!allowSideEffects) continue
                    // Play rates, stride scales and sample times are keyed by
                    // normalizedTypedCommandScope. A clear must pass a scope that normalizes to
                    // the same key as the set it removes.
                    typedPlayRates.remove(normalizedTypedCommandScope(command.scope))
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetPlayRate -> {
                    if (!allowSideEffects) continue
                    typedPlayRates[normalizedTypedCommandScope(command.payload.scope)] = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearStrideScale -> {
                    if (!allowSideEffects) continue
                    typedStrideScales.remove(normalizedTypedCommandScope(command.scope))
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetStrideScale -> {
                    if (!allowSideEffects) continue
                    typedStrideScales[normalizedTypedCommandScope(command.payload.scope)] = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearSampleTime -> {
                    if (!allowSideEffects) continue
                    typedSampleTimes.remove(normalizedTypedCommandScope(command.scope))
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetSampleTime -> {
                    if (!allowSideEffects) continue
                    typedSampleTimes[normalizedTypedCommandScope(command.payload.scope)] = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.EmitGameplayEvent -> {
                    // Gameplay events, prediction channels, debug draws and telemetry keep no
                    // typed state here; they reach the graph only through the parameter mirror.
                    if (!allowSideEffects) continue
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetPredictionChannel -> {
                    if (!allowSideEffects) continue
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.EmitDebugDraw -> {
                    if (!allowSideEffects) continue
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.EmitTelemetry -> {
                    if (!allowSideEffects) continue
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetLocomotionState -> {
                    if (!allowSideEffects) continue
                    // Locomotion state is a single @Volatile slot, so a later set in the same
                    // flush replaces an earlier one.
                    typedLocomotionState = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearLocomotionState -> {
                    if (!allowSideEffects) continue
                    typedLocomotionState = null
                    mirrorGraphCommand(graph, command)
                    continue
                }
            }
        }
    }

    /**
     * GraphCommandParameterMirror translates each command into parameter name/value pairs, and
     * each pair is written to the graph. This is how typed commands become visible as graph
     * parameters.
     */
    private fun mirrorGraphCommand(
        graph: ParallelGraphInstance,
        command: GraphCommand
    ) {
        GraphCommandParameterMirror.mirror(command) { name, value ->
            graph.writeParameter(name, value)
        }
    }

    private fun clearTypedRootMotionOverride() {
        clearPredictIkTakeoverSource("typed_command_clear")
    }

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
            animController.getIkSamplingDebugFrameIndex(),
            commandName,
            sourceTag,
            reason,
            active,
            formatDebugScalar(offsetY),
            takeoverSource?.pathVersion ?: Long.MIN_VALUE,
            formatDebugScalar(takeoverSource?.progress?.toDouble()),
            formatDebugScalar(takeoverSource?.planarProgress?.toDouble()),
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
                tick = entity?.level()?.gameTime ?: -1L,
                frameIndex = animController.getIkSamplingDebugFrameIndex(),
                reqDy = meshReqDy,
                targetDy = meshTargetDy,
                appliedDy = meshAppliedDy,
            ),
        )
    }

    private fun updatePredictIkApproachPhaseAssist(graph: ParallelGraphInstance) {
        val detectDistance = readGraphDouble(
            graph,
            1.2,
            "predict_ik_path_detect_distance",
            "spark.predict_ik.path_detect_distance",
        ).coerceAtLeast(0.0)
        val pathStartDistance = readGraphDouble(
            graph,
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
        val legacyStepTargetEnabled = readGraphBoolean(
            graph,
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
            detectionDistance = context.detectionDistance,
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
            holdingTarget = preStartAlignTarget == null,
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
                publishReason = "missing_living",
                playRateReason = "predict_ik_prealign_missing_living",
                details = "living=null",
            )
            return null
        }
        // Prealign never runs alongside an active takeover; the takeover owns root motion.
        if (hasActivePredictIkTakeover()) {
            deactivatePredictIkPrealign(
                publishReason = "takeover_active",
                playRateReason = "predict_ik_prealign_takeover_active",
                details = "reason=takeover_active detect=${formatDebugScalar(detectDistance)} " +
                    "start=${formatDebugScalar(pathStartDistance)}",
            )
            return null
        }
        val wantsMove = resolveWantsMove(graph, living)
        // Near-zero movement input counts as no input and ends the prealign.
        if (wantsMove < 0.001f) {
            deactivatePredictIkPrealign(
                publishReason = "no_move_input",
                playRateReason = "predict_ik_prealign_no_move",
                details = "reason=no_move_input wantsMove=${formatDebugScalar(wantsMove.toDouble())} " +
                    "detect=${formatDebugScalar(detectDistance)} start=${formatDebugScalar(pathStartDistance)}",
            )
            return null
        }
        val scaleMinRaw = readGraphDouble(
            graph,
            0.60f.toDouble(),
            "predict_ik_prealign_root_motion_scale_min",
            "spark.predict_ik.prealign_root_motion_scale_min",
        ).toFloat()
        val scaleMaxRaw = readGraphDouble(
            graph,
            (20.0f / 17.0f).toDouble(),
            "predict_ik_prealign_root_motion_scale_max",
            "spark.predict_ik.prealign_root_motion_scale_max",
        ).toFloat()
        val phaseMinSpeed = readGraphDouble(
            graph,
            0.20,
            "step_target_phase_min_speed",
            "spark.step_target_phase_min_speed",
        ).coerceAtLeast(1.0e-4)
        val phaseSpeedEmaAlpha = readGraphDouble(
            graph,
            0.30,
            "step_target_phase_speed_ema_alpha",
            "spark.step_target_phase_speed_ema_alpha",
        ).coerceIn(0.01, 1.0)
        val currentSpeed = resolvePhaseAlignSpeed(
            living = living,
            phaseMinSpeed = phaseMinSpeed,
            phaseSpeedEmaAlpha = phaseSpeedEmaAlpha,
        )
        val scaleDeadzone = readGraphDouble(
            graph,
            0.03f.toDouble(),
            "predict_ik_prealign_root_motion_scale_deadzone",
            "spark.predict_ik.prealign_root_motion_scale_deadzone",
        ).toFloat().coerceAtLeast(0.0f)
        val lockGraceTicks = readGraphDouble(
            graph,
            8.0,
            "predict_ik_prealign_root_motion_lock_grace_ticks",
            "spark.predict_ik.prealign_root_motion_lock_grace_ticks",
        ).toInt().coerceAtLeast(0)
        return PredictIkPrealignContext(
            graph = graph,
            living = living,
            detectionDistance = detectDistance,
            pathStartDistance = pathStartDistance,
            rootMotionScaleMin = if (scaleMinRaw <= scaleMaxRaw) scaleMinRaw else scaleMaxRaw,
            rootMotionScaleMax = if (scaleMaxRaw >= scaleMinRaw) scaleMaxRaw else scaleMinRaw,
            rootMotionScaleDeadZone = scaleDeadzone,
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
        val horizontalSpeed = sqrt(movement.x * movement.x + movement.z * movement.z) * MINECRAFT_TICKS_PER_SECOND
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
        val speedHint = readGraphDouble(
            graph,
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
                target = targetCandidate,
                lockState = currentState,
            )
        }
        // A new lock is only created when none exists; if creation fails the whole tick is
        // abandoned without deactivating.
        if (currentState == null && targetCandidate != null) {
            currentState = createPredictIkPreStartLockState(
                context = context,
                target = targetCandidate,
            ) ?: return null
        }
        if (currentState == null) {
            deactivatePredictIkPrealign(
                publishReason = "no_raised_target",
                playRateReason = "predict_ik_prealign_inactive",
                details = "reason=no_raised_target current=${formatDebugVec3(context.living.position())} " +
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
                    publishReason = "no_raised_target",
                    playRateReason = "predict_ik_prealign_inactive",
                    details = "reason=no_raised_target current=${formatDebugVec3(context.living.position())} " +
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

    /**
     * Builds a new root-motion lock for the target side, or returns null after deactivating
     * prealign when markers or a landing choice are unavailable.
     */
    private fun createPredictIkPreStartLockState(
        context: PredictIkPrealignContext,
        target: PredictIkPreStartAlignTarget
    ): PredictIkPreStartRootMotionLockState? {
        val markerTimes = resolveMarkerNextStepTimesFromSync(context.graph)
        // Without marker step times no landing foot can be chosen, so prealign is deactivated
        // while keeping any existing lock state for the next tick.
        if (markerTimes == null) {
            deactivatePredictIkPrealign(
                publishReason = "missing_markers",
                playRateReason = "predict_ik_prealign_missing_markers",
                details = "side=${target.side} target=${formatDebugVec3(target.targetGround)} " +
                    "current=${formatDebugVec3(context.living.position())} " +
                    "remaining=${formatDebugScalar(target.remainingForwardDistance)}",
                side = target.side,
                targetGround = target.targetGround,
                remainingDistance = target.remainingForwardDistance,
                clearLockState = false
            )
            return null
        }

        val input = PredictIkPreStartRootMotionLockInput(
            rawRemainingDistance = (target.remainingForwardDistance - context.pathStartDistance).coerceAtLeast(0.0),
            stableSpeed = context.stableApproachSpeed,
            leftMarkerNextStepSec = markerTimes.left.takeIf { it > 0.0001 },
            rightMarkerNextStepSec = markerTimes.right.takeIf { it > 0.0001 },
            cycleDurationSec = markerTimes.cycleDurationSec,
            rootMotionScaleMin = context.rootMotionScaleMin,
            rootMotionScaleMax = context.rootMotionScaleMax,
            rootMotionScaleDeadZone = context.rootMotionScaleDeadZone,
            phaseMinSpeed = context.phaseMinSpeed,
            maxCycleOffset = 1
        )
        val result = computePredictIkPreStartRootMotionLock(input)
        val chosenFoot = result.chosenFoot
        val chosenLandingTimeSec = result.chosenLandingTimeSec

        // Both a foot and a landing time are needed to build a lock; if either is missing the
        // result's reason is published and no lock is created.
        if (chosenFoot == null || chosenLandingTimeSec == null) {
            deactivatePredictIkPrealign(
                publishReason = result.reason,
                playRateReason = result.reason,
                details = "side=${target.side} target=${formatDebugVec3(target.targetGround)} " +
                    "current=${formatDebugVec3(context.living.position())} " +
                    "remaining=${formatDebugScalar(target.remainingForwardDistance)} " +
                    "reason=${result.reason}",
                side = target.side,
                targetGround = target.targetGround,
                remainingDistance = target.remainingForwardDistance,
                lockFoot = chosenFoot,
                lockRemainingSec = chosenLandingTimeSec,
                lockInitialSec = chosenLandingTimeSec,
                clearLockState = false
            )
            return null
        }

        return PredictIkPreStartRootMotionLockState(
            targetSide = target.side,
            chosenFoot = chosenFoot,
            initialLandingTimeSec = chosenLandingTimeSec,
            remainingLandingTimeSec = chosenLandingTimeSec,
            graceTicksRemaining = context.lockGraceTicks,
            targetGround = target.targetGround,
            startGround = target.startGround,
            heightDelta = target.heightDelta,
            lastKnownRemainingForwardDistance = target.remainingForwardDistance,
            lastArrivalErrorSec = result.arrivalErrorSec ?: 0.0
        ).also {
            tracePredictIkRelease(
                "controller_prealign_root_motion_lock_enter",
                "side=${target.side} chosenFoot=${chosenFoot} chosenLanding=${formatDebugScalar(chosenLandingTimeSec)} " +
                    "distanceToStart=${formatDebugScalar(input.rawRemainingDistance)} " +
                    "rootMotionScale=${formatDebugScalar(result.rootMotionScale)} " +
                    "requiredSpeed=${formatDebugScalar(result.requiredSpeed)} " +
                    "cycleOffset=${result.cycleOffset}"
            )
        }
    }

    /**
     * Updates an existing lock each tick from live markers and may switch it to a better foot or
     * landing; it never returns null.
     */
    private fun refreshPredictIkPreStartLockState(
        context: PredictIkPrealignContext,
        target: PredictIkPreStartAlignTarget,
        lockState: PredictIkPreStartRootMotionLockState
    ): PredictIkPreStartRootMotionLockState {
        val markerTimes = resolveMarkerNextStepTimesFromSync(context.graph) ?: return lockState
        val currentMarkerLandingTime = resolvePredictIkMarkerLandingTimeForFoot(
            markerTimes = markerTimes,
            foot = lockState.chosenFoot,
            minimumUsableTimeSec = context.deltaTimeSec
        )
        // The chosen foot's live marker time replaces the stored landing time before comparison,
        // so the refresh decision is made against current timing rather than the countdown.
        var refreshedLockState = if (currentMarkerLandingTime != null) {
            val currentScaleResult = computePredictIkPreStartRootMotionScale(
                PredictIkPreStartRootMotionScaleInput(
                    rawRemainingDistance = (target.remainingForwardDistance - context.pathStartDistance).coerceAtLeast(0.0),
                    predictedSimSpeed = context.stableApproachSpeed,
                    nextStepDeltaSec = currentMarkerLandingTime.coerceAtLeast(0.0001),
                    rootMotionScaleMin = context.rootMotionScaleMin,
                    rootMotionScaleMax = context.rootMotionScaleMax,
                    rootMotionScaleDeadZone = context.rootMotionScaleDeadZone,
                    phaseMinSpeed = context.phaseMinSpeed
                )
            )
            lockState.copy(
                remainingLandingTimeSec = currentMarkerLandingTime,
                lastArrivalErrorSec = currentScaleResult.resolvedArrivalTimeSec?.let {
                    it - currentMarkerLandingTime
                } ?: lockState.lastArrivalErrorSec
            )
        } else {
            lockState
        }

        val result = computePredictIkPreStartRootMotionLock(
            PredictIkPreStartRootMotionLockInput(
                rawRemainingDistance = (target.remainingForwardDistance - context.pathStartDistance).coerceAtLeast(0.0),
                stableSpeed = context.stableApproachSpeed,
                leftMarkerNextStepSec = markerTimes.left.takeIf { it > 0.0001 },
                rightMarkerNextStepSec = markerTimes.right.takeIf { it > 0.0001 },
                cycleDurationSec = markerTimes.cycleDurationSec,
                rootMotionScaleMin = context.rootMotionScaleMin,
                rootMotionScaleMax = context.rootMotionScaleMax,
                rootMotionScaleDeadZone = context.rootMotionScaleDeadZone,
                phaseMinSpeed = context.phaseMinSpeed,
                currentLockFoot = lockState.chosenFoot,
                leftRightSwitchHysteresisSec = 0.05,
                maxCycleOffset = 1
            )
        )
        // If the candidate computation has no foot or landing time, the previous lock state is
        // returned unchanged, dropping the marker refresh made just above.
        val chosenFoot = result.chosenFoot ?: return lockState
        val chosenLandingTimeSec = result.chosenLandingTimeSec ?: return lockState
        // The lock switches to the candidate only when the refresh rule accepts it, using 0.05 s
        // hysteresis between feet, 0.18 s as the tolerated arrival error and 0.05 s as the
        // landing-change threshold; otherwise the marker-updated state is kept.
        if (
            !shouldRefreshPredictIkPreStartRootMotionLock(
                currentLockFoot = refreshedLockState.chosenFoot,
                currentRemainingLandingTimeSec = refreshedLockState.remainingLandingTimeSec,
                currentArrivalErrorSec = refreshedLockState.lastArrivalErrorSec,
                candidateLockFoot = chosenFoot,
                candidateRemainingLandingTimeSec = chosenLandingTimeSec,
                candidateArrivalErrorSec = result.arrivalErrorSec,
                maxArrivalErrorSec = 0.18,
                landingUpdateThresholdSec = 0.05
            )
        ) {
            return refreshedLockState
        }

        tracePredictIkRelease(
            "controller_prealign_root_motion_lock_refresh",
            "side=${target.side} oldFoot=${refreshedLockState.chosenFoot} newFoot=$chosenFoot " +
                "oldLanding=${formatDebugScalar(refreshedLockState.remainingLandingTimeSec)} " +
                "newLanding=${formatDebugScalar(chosenLandingTimeSec)} " +
                "oldError=${formatDebugScalar(refreshedLockState.lastArrivalErrorSec)} " +
                "newError=${formatDebugScalar(result.arrivalErrorSec)} " +
                "stableSpeed=${formatDebugScalar(context.stableApproachSpeed)}"
        )
        // A refresh restarts the lock as a fresh entry: initial and remaining landing times are
        // set equal and the grace counter is reset to the context value.
        refreshedLockState = refreshedLockState.copy(
            chosenFoot = chosenFoot,
            initialLandingTimeSec = chosenLandingTimeSec,
            remainingLandingTimeSec = chosenLandingTimeSec,
            graceTicksRemaining = context.lockGraceTicks,
            targetGround = target.targetGround,
            startGround = target.startGround,
            heightDelta = target.heightDelta,
            lastKnownRemainingForwardDistance = target.remainingForwardDistance,
            lastArrivalErrorSec = result.arrivalErrorSec ?: 0.0
        )
        return refreshedLockState
    }

    private fun resolvePredictIkMarkerLandingTimeForFoot(
        markerTimes: MarkerNextStepTimes,
        foot: String,
        minimumUsableTimeSec: Double
    ): Double? {
        // Only "left" and "right" (in any case) are recognised; any other foot name, or a negative
        // or non-finite marker time, gives null.
        val currentMarkerTime = when (foot.lowercase(Locale.ROOT)) {
            "left" -> markerTimes.left.toDouble()
            "right" -> markerTimes.right.toDouble()
            else -> return null
        }.takeIf { it.isFinite() && it >= 0.0 } ?: return null

        // A marker time at or below one frame's delta would land before the next tick can act on
        // it, so it is treated as already passed and the next cycle's landing is used instead;
        // with times 0.01 and cycle 0.8 and delta 0.05 this gives 0.81.
        if (currentMarkerTime > minimumUsableTimeSec) {
            return currentMarkerTime
        }

        val cycleDurationSec = markerTimes.cycleDurationSec
            ?.toDouble()
            ?.takeIf { it.isFinite() && it > 0.0001 }
        if (cycleDurationSec != null) {
            return currentMarkerTime + cycleDurationSec
        }

        // Without a usable cycle duration the near-zero marker time is still returned if it
        // exceeds the epsilon, otherwise the foot yields no landing time.
        return currentMarkerTime.takeIf { it > 0.0001 }
    }

    /**
     * Drives root-motion scale toward the locked landing time this tick and publishes the active
     * state; the lock state is changed in place.
     */
    private fun applyPredictIkPreStartLockState(
        context: PredictIkPrealignContext,
        lockState: PredictIkPreStartRootMotionLockState,
        holdingTarget: Boolean
    ) {
        val markerTimes = resolveMarkerNextStepTimesFromSync(context.graph)
        // Set when the live marker supplied the landing time this tick, so no manual countdown is needed
        var markerDrivenLock = false
        if (markerTimes != null) {
            val currentMarkerLandingTime = resolvePredictIkMarkerLandingTimeForFoot(
                markerTimes = markerTimes,
                foot = lockState.chosenFoot,
                minimumUsableTimeSec = context.deltaTimeSec
            )
            if (currentMarkerLandingTime != null) {
                markerDrivenLock = true
                lockState.remainingLandingTimeSec = currentMarkerLandingTime
            }
        }

        val currentPos = context.living.position()
        val visibleStartGround = resolvePredictIkPrealignEntityStartGround(
            currentPos = currentPos,
            startGround = lockState.startGround
        )
        // Travel distance uses the last known remaining distance stored in the lock, not the
        // target's live value, so it keeps working while the target is being held.
        val entityTravelDistance = (
            lockState.lastKnownRemainingForwardDistance - context.pathStartDistance
        ).coerceAtLeast(0.0)
        val visibleEntryGround = resolvePredictIkPrealignEntryGround(
            entityStartGround = visibleStartGround,
            targetGround = lockState.targetGround,
            remainingDistance = lockState.lastKnownRemainingForwardDistance,
            pathStartDistance = context.pathStartDistance
        )
        val scaleResult = computePredictIkPreStartRootMotionScale(
            PredictIkPreStartRootMotionScaleInput(
                rawRemainingDistance = entityTravelDistance,
                predictedSimSpeed = context.currentSpeed,
                nextStepDeltaSec = lockState.remainingLandingTimeSec.coerceAtLeast(0.0001),
                rootMotionScaleMin = context.rootMotionScaleMin,
                rootMotionScaleMax = context.rootMotionScaleMax,
                rootMotionScaleDeadZone = context.rootMotionScaleDeadZone,
                phaseMinSpeed = context.phaseMinSpeed
            )
        )
        // Marked before publishing so the flag matches the active state published this tick.
        phaseAlignActiveLastTick = true
        val details = "side=${lockState.targetSide} current=${formatDebugVec3(currentPos)} " +
            "target=${formatDebugVec3(lockState.targetGround)} " +
            "startGround=${formatDebugVec3(lockState.startGround)} " +
            "heightDelta=${formatDebugScalar(lockState.heightDelta)} " +
            "remaining=${formatDebugScalar(lockState.lastKnownRemainingForwardDistance)} " +
            "pathStart=${formatDebugScalar(context.pathStartDistance)} " +
            "distanceToStart=${formatDebugScalar(entityTravelDistance)} " +
            "detect=${formatDebugScalar(context.detectionDistance)} " +
            "speed=${formatDebugScalar(context.currentSpeed)} " +
            "rootMotionScale=${formatDebugScalar(scaleResult.rootMotionScale.toDouble())} " +
            "desiredArrival=${formatDebugScalar(scaleResult.desiredArrivalTimeSec)} " +
            "resolvedArrival=${formatDebugScalar(scaleResult.resolvedArrivalTimeSec)} " +
            "requiredSpeed=${formatDebugScalar(scaleResult.requiredSpeed)} " +
            "lockFoot=${lockState.chosenFoot} " +
            "lockLanding=${formatDebugScalar(lockState.remainingLandingTimeSec)} " +
            "lockInitial=${formatDebugScalar(lockState.initialLandingTimeSec)} " +
            "grace=${lockState.graceTicksRemaining} holding=$holdingTarget"
        tracePredictIkRelease("controller_prealign_root_motion", details)
        applyStepTargetPhaseRootMotionScale(scaleResult.rootMotionScale)
        publishPredictIkPrealignState(
            active = true,
            side = lockState.targetSide,
            reason = scaleResult.reason,
            playRate = 1.0f,
            rootMotionScale = scaleResult.rootMotionScale,
            startGround = lockState.startGround,
            entityStartGround = visibleStartGround,
            entryGround = visibleEntryGround,
            targetGround = lockState.targetGround,
            remainingDistance = lockState.lastKnownRemainingForwardDistance,
            lockFoot = lockState.chosenFoot,
            lockRemainingSec = lockState.remainingLandingTimeSec,
            lockInitialSec = lockState.initialLandingTimeSec,
            resolvedArrivalSec = scaleResult.resolvedArrivalTimeSec,
            arrivalErrorSec =
                scaleResult.resolvedArrivalTimeSec?.let { it - lockState.remainingLandingTimeSec }
        )
        applyStepTargetPhasePlayRate(
            playRate = 1.0f,
            reason = scaleResult.reason,
            details = details
        )
        lockState.lastArrivalErrorSec =
            scaleResult.resolvedArrivalTimeSec?.let { it - lockState.remainingLandingTimeSec }
                ?: lockState.lastArrivalErrorSec
        // When the live marker set the landing time this tick it will be re-read next tick, so
        // only the fallback value is counted down by the frame delta, clamped at zero so it never
        // goes negative.
        if (!markerDrivenLock) {
            lockState.remainingLandingTimeSec = (
                lockState.remainingLandingTimeSec - context.deltaTimeSec
            ).coerceAtLeast(0.0)
        }
    }

    private fun deactivatePredictIkPrealign(
        publishReason: String,
        playRateReason: String,
        details: String,
        side: String? = null,
        targetGround: Vec3? = null,
        remainingDistance: Double? = null,
        lockFoot: String? = null,
        lockRemainingSec: Double? = null,
        lockInitialSec: Double? = null,
        clearLockState: Boolean = true
    ) {
        // Scale and play rate are reset to 1.0 so no prealign correction stays applied after
        // deactivation.
        phaseAlignActiveLastTick = false
        // Callers pass false when a lock state exists only for this tick's failed attempt and
        // should not be discarded.
        if (clearLockState) {
            predictIkPreStartRootMotionLockState = null
        }
        applyStepTargetPhaseRootMotionScale(1.0f)
        publishPredictIkPrealignState(
            active = false,
            side = side,
            reason = publishReason,
            targetGround = targetGround,
            remainingDistance = remainingDistance,
            lockFoot = lockFoot,
            lockRemainingSec = lockRemainingSec,
            lockInitialSec = lockInitialSec
        )
        applyStepTargetPhasePlayRate(
            playRate = 1.0f,
            reason = playRateReason,
            details = details
        )
    }

    private fun resolvePredictIkPrealignEntityStartGround(
        currentPos: Vec3,
        startGround: Vec3?
    ): Vec3? {
        if (startGround == null) {
            return null
        }
        // Keeps the entity's horizontal position but takes the start ground's height, so the
        // marker sits on the start ground level under the entity.
        return Vec3(currentPos.x, startGround.y, currentPos.z)
    }

    private fun resolvePredictIkPrealignEntryGround(
        entityStartGround: Vec3?,
        targetGround: Vec3?,
        remainingDistance: Double?,
        pathStartDistance: Double
    ): Vec3? {
        if (entityStartGround == null || targetGround == null) {
            return null
        }
        // The supplied remaining distance is preferred; the straight planar distance is used only
        // when it is missing, non-finite or about zero.
        val totalDistance = remainingDistance
            ?.takeIf { it.isFinite() && it > 0.0001 }
            ?: measurePredictIkPrealignPlanarDistance(entityStartGround, targetGround)
        if (totalDistance <= 0.0001) {
            return null
        }
        // The entry point lies this far from the entity toward the target; for a remaining 5.0 and
        // path start 1.5 it is 3.5 along the XZ direction.
        val rawRemainingDistance = (totalDistance - pathStartDistance).coerceAtLeast(0.0)
        if (rawRemainingDistance <= 0.0001) {
            return null
        }
        val directionX = targetGround.x - entityStartGround.x
        val directionZ = targetGround.z - entityStartGround.z
        val directionLength = sqrt(directionX * directionX + directionZ * directionZ)
        // An entity directly above or below the target has no horizontal direction, so no entry
        // point is produced.
        if (directionLength <= 0.0001) {
            return null
        }
        val normalizedDirectionX = directionX / directionLength
        val normalizedDirectionZ = directionZ / directionLength
        return Vec3(
            entityStartGround.x + normalizedDirectionX * rawRemainingDistance,
            entityStartGround.y,
            entityStartGround.z + normalizedDirectionZ * rawRemainingDistance
        )
    }

    /**
     * Horizontal distance only: Y is ignored so height differences do not lengthen the path.
     */
    private fun measurePredictIkPrealignPlanarDistance(start: Vec3, end: Vec3): Double {
        val dx = end.x - start.x
        val dz = end.z - start.z
        return sqrt(dx * dx + dz * dz)
    }

    private fun resolvePredictIkPreStartAlignTarget(
        graph: ParallelGraphInstance,
        living: LivingEntity,
        detectionDistance: Double,
        pathStartDistance: Double,
    ): PredictIkPreStartAlignTarget? {
        // A detection window no wider than the path start distance cannot hold any target, because
        // every candidate must satisfy pathStartDistance < distance <= detectionDistance. The
        // 0.0001 slack keeps the bounds consistent with the checks below.
        if (detectionDistance <= pathStartDistance + 0.0001) {
            return null
        }
        val currentPos = living.position()
        val genericTargetGround = readGraphVec3(
            graph,
            "spark.stair_probe.prealign.target_ground",
            "spark.stair_probe.target_ground",
            "spark.stair_path.end_ground",
        )
        val genericStairsDetected = readGraphBoolean(
            graph,
            false,
            "spark.stair_probe.prealign.stairs_detected",
            "spark.stair_probe.stairs_detected",
        )
        // The stair probe wins over step targets whenever it finds a target at least 0.08 above
        // the entity inside the window. Only when it does not do the per-side step targets get
        // considered.
        if (genericStairsDetected && genericTargetGround != null) {
            val delta = genericTargetGround.subtract(currentPos)
            val horizontalDistance = sqrt(delta.x * delta.x + delta.z * delta.z)
            val groundDelta = genericTargetGround.y - currentPos.y
            if (horizontalDistance.isFinite() &&
                groundDelta.isFinite() &&
                groundDelta >= 0.08 &&
                horizontalDistance > pathStartDistance + 0.0001 &&
                horizontalDistance <= detectionDistance + 0.0001
            ) {
                return PredictIkPreStartAlignTarget(
                    "stair",
                    genericTargetGround,
                    currentPos,
                    horizontalDistance,
                    groundDelta,
                    "stair_probe",
                )
            }
        }

        // Otherwise take the nearest step target among the sides the stair probe is not handling.
        return listOf("left", "right")
            .asSequence()
            .filterNot { side ->
                val stairActive = readGraphBoolean(graph, false, "spark.stair_probe.$side.active")
                stairActive
            }
            .mapNotNull { side ->
                val hasStep = readGraphBoolean(
                    graph,
                    false,
                    "spark.step_preplant.$side.has_step",
                )
                if (!hasStep) return@mapNotNull null
                val surfaceNormal = readGraphVec3(
                    graph,
                    "spark.step_preplant.$side.surface_normal",
                ) ?: Vec3.ZERO
                val horizontalNormalLengthSq = surfaceNormal.x * surfaceNormal.x + surfaceNormal.z * surfaceNormal.z
                // A nearly vertical normal has no usable horizontal direction to measure forward
                // distance along, so that side is dropped. A missing normal falls back to
                // Vec3.ZERO and is dropped here as well.
                if (horizontalNormalLengthSq < PredictIkParams.STEP_PREALIGN_NORMAL_HORIZONTAL_MIN) {
                    return@mapNotNull null
                }
                // Horizontal tangent of the surface normal, rotated 90 degrees in the XZ plane:
                // (x, z) -> (z, -x). Projecting a position onto it gives a signed distance along
                // that axis.
                val forwardX = surfaceNormal.z
                val forwardZ = -surfaceNormal.x
                val forwardDistance = forwardX * currentPos.x + forwardZ * currentPos.z
                val targetPoint = readGraphVec3(
                    graph,
                    "spark.step_preplant.$side.target",
                    "spark.step_preplant.$side.point",
                ) ?: return@mapNotNull null
                if (!targetPoint.x.isFinite() || !targetPoint.z.isFinite()) {
                    return@mapNotNull null
                }
                val forwardTargetDistance = forwardX * targetPoint.x + forwardZ * targetPoint.z
                // Remaining distance is the entity's projection minus the target's projection.
                // Example: forward (0, -1), entity z = 5, target z = 2 gives -5 - -2 = -3, which
                // fails the pathStartDistance check, so the axis sign decides which side of the
                // target counts as ahead.
                val remainingForwardDistance = forwardDistance - forwardTargetDistance
                val groundDelta = targetPoint.y - currentPos.y
                if (!remainingForwardDistance.isFinite() ||
                    !groundDelta.isFinite() ||
                    groundDelta < PredictIkParams.STEP_PREALIGN_GROUND_DELTA_MIN ||
                    remainingForwardDistance <= pathStartDistance + 0.0001 ||
                    remainingForwardDistance > detectionDistance + 0.0001
                ) {
                    return@mapNotNull null
                }
                PredictIkPreStartAlignTarget(
                    "step",
                    targetPoint,
                    currentPos,
                    remainingForwardDistance,
                    groundDelta,
                    "step_preplant",
                )
            }
            .minByOrNull { it.remainingForwardDistance }
    }

    private fun applyStepTargetPhasePlayRate(
        playRate: Float,
        reason: String,
        details: String? = null,
    ) {
        // Non-finite rates fall back to 1.0. Finite rates are clamped to at least 0.001, so the
        // graph never receives zero or a negative play rate.
        val resolved = playRate.takeIf { it.isFinite() }?.coerceAtLeast(0.001f) ?: 1.0f
        setGraphParameter("step_target_phase_play_rate", resolved)
        // Logging happens only when the rate moves by more than 0.001 or the reason changes, which
        // keeps the per-frame trace quiet while the value holds steady.
        val changed = kotlin.math.abs(resolved - stepTargetPhasePlayRateLast) > 0.001f ||
            reason != stepTargetPhasePlayRateLastReason
        if (changed &&
            DbeRuntimeDiagnostics.stepTargetTraceEnabled() &&
            logger.isDebugEnabled
        ) {
            val side = if (isServer) "SERVER" else "CLIENT"
            logger.debug(
                "[StepTargetPhase] side={} playRate={} reason={} details={}",
                side,
                String.format(Locale.ROOT, "%.3f", resolved),
                reason,
                details ?: "n/a",
            )
        }
        // The last value and reason are always recorded, even when tracing is off, so change
        // detection stays correct once tracing is enabled later.
        stepTargetPhasePlayRateLast = resolved
        stepTargetPhasePlayRateLastReason = reason
    }

    private fun applyStepTargetPhaseRootMotionScale(scale: Float) {
        // Unlike the play rate, a scale of zero or below is replaced by 1.0 instead of being
        // clamped.
        val resolved = scale.takeIf { it.isFinite() && it > 0.0f } ?: 1.0f
        setGraphParameter(
            "step_target_phase_root_motion_scale",
            resolved,
        )
    }

    /**
     * Every key is written on each call. Omitted or non-finite arguments are written as null, so a
     * call with only active = false clears all of the previous prealign state.
     */
    private fun publishPredictIkPrealignState(
        active: Boolean,
        side: String? = null,
        reason: String? = null,
        playRate: Float? = null,
        rootMotionScale: Float? = null,
        startGround: Vec3? = null,
        entityStartGround: Vec3? = null,
        entryGround: Vec3? = null,
        targetGround: Vec3? = null,
        remainingDistance: Double? = null,
        lockFoot: String? = null,
        lockRemainingSec: Double? = null,
        lockInitialSec: Double? = null,
        resolvedArrivalSec: Double? = null,
        arrivalErrorSec: Double? = null,
    ) {
        writeSharedGraphParameter("spark.predict_ik.prealign.active", active)
        writeSharedGraphParameter("spark.predict_ik.prealign.side", side)
        writeSharedGraphParameter("spark.predict_ik.prealign.reason", reason)
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.play_rate",
            playRate?.takeIf { it.isFinite() },
        )
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.root_motion_scale",
            rootMotionScale?.takeIf { it.isFinite() },
        )
        writeSharedGraphParameter("spark.predict_ik.prealign.start_ground", startGround)
        writeSharedGraphParameter("spark.predict_ik.prealign.entity_start_ground", entityStartGround)
        writeSharedGraphParameter("spark.predict_ik.prealign.entry_ground", entryGround)
        writeSharedGraphParameter("spark.predict_ik.prealign.target_ground", targetGround)
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.remaining_distance",
            remainingDistance?.takeIf { it.isFinite() }?.toFloat(),
        )
        writeSharedGraphParameter("spark.predict_ik.prealign.lock_foot", lockFoot)
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.lock_remaining_sec",
            lockRemainingSec?.takeIf { it.isFinite() }?.toFloat(),
        )
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.lock_initial_sec",
            lockInitialSec?.takeIf { it.isFinite() }?.toFloat(),
        )
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.resolved_arrival_sec",
            resolvedArrivalSec?.takeIf { it.isFinite() }?.toFloat(),
        )
        writeSharedGraphParameter(
            "spark.predict_ik.prealign.arrival_error_sec",
            arrivalErrorSec?.takeIf { it.isFinite() }?.toFloat(),
        )
    }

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
            curve.averageSpeed.toDouble().coerceAtLeast(1.0e-4)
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
            val markers = phase?.leader?.origin?.syncMarkers
                ?: animController.originAnimations.getAnimation(animationName)?.syncMarkers
            val markerFraction = markerPosition?.positionBetweenMarkers?.coerceIn(0f, 1f) ?: 0f
            if (markers.isNullOrEmpty()) {
                fallbackNextStepDistance
            } else {
                val duration = phase?.leader?.maxLength ?: curve.animationLength
                val loop = phase?.leader?.effectiveLoop ?: AnimationLoop.TRUE
                // Without a sync phase, every marker name in the clip is treated as valid.
                val validMarkers = phase?.validMarkers ?: markers.asSequence().map { it.markerName }.toSet()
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
            val currentSpeed = sqrt(velX * velX + velZ * velZ) * MINECRAFT_TICKS_PER_SECOND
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

    private fun applyStepTargetStrideDecision(
        decision: TargetStrideAlignDecision,
        frontIsLeft: Boolean,
        debugDetails: String? = null
    ) {
        // A null inactive reason means the decision is active, and this reason is also written as
        // the gate parameter.
        val reason = decision.inactiveReason ?: "active"
        setGraphParameter("step_target_stride_scale_mode", decision.strideScaleMode)
        setGraphParameter("step_target_manual_stride_scale", decision.manualStrideScale)
        // Boolean flags are published as 1.0/0.0 floats for graph consumption.
        setGraphParameter("step_target_active", if (decision.active) 1.0f else 0.0f)
        setGraphParameter("step_target_remaining_distance", decision.remainingDistance)
        setGraphParameter("step_target_next_step_distance", decision.nextStepDistance)
        setGraphParameter("step_target_detection_window", decision.detectionWindow)
        setGraphParameter("step_target_front_foot_in_window", if (decision.frontFootInWindow) 1.0f else 0.0f)
        setGraphParameter("step_target_front_is_left", if (frontIsLeft) 1.0f else 0.0f)
        setGraphParameter("step_target_gate_reason", reason)

        // Traces only on a change of active state or gate reason, so a steady state does not log
        // every frame. The previous state is updated below whether or not tracing is enabled.
        val shouldTrace = decision.active != stepTargetAlignWasActive || reason != stepTargetAlignLastReason
        if (shouldTrace && DbeRuntimeDiagnostics.stepTargetTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[StepTargetAlign] side={} active={} reason={} mode={} scale={} remaining={} nextStep={} frontInWindow={} front={} details={}",
                if (isServer) "SERVER" else "CLIENT",
                decision.active,
                reason,
                decision.strideScaleMode,
                "%.3f".format(java.util.Locale.ROOT, decision.manualStrideScale),
                "%.3f".format(java.util.Locale.ROOT, decision.remainingDistance),
                "%.3f".format(java.util.Locale.ROOT, decision.nextStepDistance),
                decision.frontFootInWindow,
                if (frontIsLeft) "L" else "R",
                debugDetails ?: "n/a"
            )
        }

        // Stored after the comparison above so that the next call compares against this decision.
        stepTargetAlignWasActive = decision.active
        stepTargetAlignLastReason = reason
    }

    private fun resolveNextMarkerTime(
        markers: List<AnimationSyncMarker>,
        markerName: String,
        currentTimeSec: Float,
        loopMode: AnimationLoop
    ): Float? {
        // Marker names match case-insensitively, and times are sorted so that the first match
        // after the current time is the nearest upcoming one.
        val candidateTimes = markers
            .asSequence()
            .filter { it.markerName.equals(markerName, ignoreCase = true) }
            .map { it.time }
            .sorted()
            .toList()
        if (candidateTimes.isEmpty()) {
            return null
        }
        // Takes the first marker strictly after the current time; the 1e-6 margin keeps a marker
        // sitting exactly at the current time from counting as next. With no later marker, a
        // looping clip wraps to its earliest marker, while a non-looping clip holds on its last
        // marker.
        return candidateTimes.firstOrNull { it > currentTimeSec + 1e-6f }
            ?: if (loopMode == AnimationLoop.TRUE) candidateTimes.first() else candidateTimes.last()
    }

    private fun resolveMarkerNextStepTimesFromPhase(
        phase: AnimationPlaybackController.SyncGroupPhase
    ): MarkerNextStepTimes? {
        val markerPosition = phase.markerPosition ?: return null
        val previousMarkerName = markerPosition.previousMarkerName ?: return null
        val nextMarkerName = markerPosition.nextMarkerName ?: return null
        // A blank marker name cannot be matched against clip markers, so it is treated as no
        // marker position.
        if (previousMarkerName.isBlank() || nextMarkerName.isBlank()) {
            return null
        }
        val leaderClip = phase.leader?.origin
        // Uses the leader's own clip markers first, then looks the clip up by animation index
        // name; either path failing or yielding no markers gives no result.
        val markers = leaderClip?.syncMarkers ?: run {
            val clipIndex = phase.leader?.animIndex?.name ?: return null
            animController.originAnimations.getAnimation(clipIndex)?.syncMarkers
        } ?: return null
        if (markers.isEmpty()) {
            return null
        }

        // Clamped because the phase position may sit slightly outside 0..1.
        val positionBetweenMarkers = markerPosition.positionBetweenMarkers.coerceIn(0.0f, 1.0f)
        // Falls back to the latest marker time when the leader length is missing, non-finite or
        // effectively zero; with no length at all the phase cannot be turned into a time.
        val clipDurationSec = phase.leader?.maxLength
            ?.takeIf { it.isFinite() && it > 1e-6f }
            ?: markers.maxOfOrNull { it.time }
            ?: return null
        // Without a leader, the phase is treated as looping.
        val loopMode = phase.leader?.effectiveLoop ?: AnimationLoop.TRUE
        // When the phase gives no valid-marker set, every marker name in the clip counts as valid.
        val validMarkers = phase.validMarkers
            ?: markers.asSequence().map { it.markerName }.toSet()
        val currentTimeSec = AnimationSyncMarkerMath.computeTimeFromMarkerPosition(
            syncMarkers = markers,
            validMarkers = validMarkers,
            markerPosition = AnimationSyncMarkerPosition(
                previousMarkerName = previousMarkerName,
                nextMarkerName = nextMarkerName,
                positionBetweenMarkers = positionBetweenMarkers
            ),
            maxLength = clipDurationSec,
            loop = loopMode
        ) ?: return null

        // 当前时间到目标时间的时长；循环播放时跨越片段末尾
        fun deltaTo(nextTime: Float): Float =
            if (loopMode == AnimationLoop.TRUE && nextTime <= currentTimeSec) {
                // Wraps across the clip end. Example: clip 1.0s, current time 0.8s, next marker at
                // 0.2s gives 0.2 + 1.0 - 0.8 = 0.4s.
                nextTime + clipDurationSec - currentTimeSec
            } else {
                nextTime - currentTimeSec
            }

        val nextLeftStepTime = resolveNextMarkerTime(markers, "LeftFootDown", currentTimeSec, loopMode)
            ?: return null
        val nextRightStepTime = resolveNextMarkerTime(markers, "RightFootDown", currentTimeSec, loopMode)
            ?: return null
        // Clamped at zero so that a non-looping clip whose last marker is already behind the
        // current time yields 0 rather than a negative delay.
        val leftUntilLeftStepSec = deltaTo(nextLeftStepTime)
            .coerceAtLeast(0.0f)
        val rightUntilRightStepSec = deltaTo(nextRightStepTime)
            .coerceAtLeast(0.0f)
        // A non-finite clip length or marker time would spread NaN or infinity into the step
        // targets, so the whole result is dropped instead.
        if (!leftUntilLeftStepSec.isFinite() || !rightUntilRightStepSec.isFinite()) {
            return null
        }

        return MarkerNextStepTimes(
            leftUntilLeftStepSec,
            rightUntilRightStepSec,
            clipDurationSec.coerceAtLeast(0.0f),
            previousMarkerName,
            nextMarkerName
        )
    }

    private fun resolveMarkerNextStepTimesFromSync(graph: ParallelGraphInstance): MarkerNextStepTimes? {
        val syncGroup = readGraphString(
            graph,
            "locomotion",
            "step_target_sync_group",
            "spark.step_target_sync_group"
        )
        val phase = animController.getSyncGroupPhase(syncGroup) ?: return null
        return resolveMarkerNextStepTimesFromPhase(phase)
    }

    private fun resolveMarkerNextStepTimesFromGraphParameters(
        graphParametersSnapshot: Map<String, Any?>
    ): MarkerNextStepTimes? {
        // The predict IK group name is tried first, then the step target names; the first
        // non-blank value wins, and "locomotion" is the default.
        val syncGroup = readGraphParameterString(
            graphParametersSnapshot,
            "locomotion",
            "predict_ik_sync_group",
            "step_target_sync_group",
            "spark.step_target_sync_group"
        )
        val phase = animController.getSyncGroupPhase(syncGroup) ?: return null
        return resolveMarkerNextStepTimesFromPhase(phase)
    }

    private fun synthesizeFootPlantedCurvesFromSync(
        graphParametersSnapshot: Map<String, Any>
    ): MarkerFootPlantedCurves? {
        // Left and right curves are derived only from the time until each foot's next down marker.
        val markerTimes = resolveMarkerNextStepTimesFromGraphParameters(graphParametersSnapshot) ?: return null
        val (leftByMarker, rightByMarker) = synthesizePredictIkFootPlantedCurves(
            markerTimes.left,
            markerTimes.right
        )
        return MarkerFootPlantedCurves(
            leftByMarker,
            rightByMarker
        )
    }

    /**
     * Non-string values are turned into text so that numeric or boolean parameters can still name
     * a group; a blank string is skipped so a later name or the fallback applies.
     */
    private fun readGraphParameterString(
        graphParametersSnapshot: Map<String, Any?>,
        fallback: String,
        vararg names: String
    ): String = names.asSequence()
        .mapNotNull { name ->
            when (val value = graphParametersSnapshot[name]) {
                is String -> value.takeIf { it.isNotBlank() }
                is Double -> value.toString()
                is Float -> value.toString()
                is Int -> value.toString()
                is Long -> value.toString()
                is Boolean -> if (value) "1" else "0"
                else -> null
            }
        }
        .firstOrNull() ?: fallback

    /**
     * IK 运行后发射脚着地事件
     *
     * 当 IK 检测到脚着地时，向 GAS 发送事件。
     */
    private fun emitFootPlantedEvents(context: GraphContext) {
        // Events go out only when the animated entity is a LivingEntity that is also an
        // AbilityHost.
        val animatableWithHost = getAnimatable().animatable as? LivingEntity ?: return
        val host = animatableWithHost as? AbilityHost ?: return

        // 获取 IK 快照（优先从 context，回退到 controller）
        val ikSnapshot = context.ikEnv ?: animController.ikEnvironmentSnapshot ?: return
        // An invalid snapshot carries no usable foot hits, so no events are sent.
        if (!ikSnapshot.isValid) return

        emitFootPlantedEventsCore(
            animatableWithHost,
            host,
            ikSnapshot,
            context.curves,
            footPlantDetector,
            footPlantedTag,
            footPlantedLeftTag,
            footPlantedRightTag,
            { curves, isLeft, hitInfo ->
                resolveFootLockAlpha(curves, isLeft, hitInfo)
            }
        )
    }

    /**
     * 解析足锁对齐权重
     *
     * @param curves 动画曲线数据
     * @param isLeft true=左脚，false=右脚
     * @param hitInfo IK 碰撞命中结果
     * @return 锁权重
     */
    private fun resolveFootLockAlpha(
        curves: Map<String, Float>,
        isLeft: Boolean,
        hitInfo: IkFootHitInfo
    ): Float = resolveFootLockAlphaCore(
        curves,
        isLeft,
        hitInfo,
        animController.leftFootBoneNameForIk,
        animController.rightFootBoneNameForIk,
        animController.getIkLockSignalsSnapshot()
    )

    /**
     * 执行 Rig Pass
     *
     * @return IK 环境快照
     */
    private fun executeRigPass(
        definition: ParallelGraphDefinition,
        isTeleporting: Boolean,
        prePose: PoseData,
        baseGraphContext: GraphContext?
    ): IkEnvironmentSnapshot? = executeRigPassCore(
        definition,
        isTeleporting,
        prePose,
        taskExecutor,
        graphParameters,
        rigPassGraphInstance,
        { graph -> rigPassGraphInstance = graph },
        animController,
        logger,
        getAnimatable().animatable as? Entity,
        { def, teleporting -> createGraphContext(def, teleporting) },
        { def, parameters -> createParameterResolver(def, parameters) },
        baseGraphContext,
        { createGraphWorldQueryService() },
        { curves -> normalizeCurves(curves) }
    )

    // ========== 图驱动的移动执行 ==========

    /**
     * 将图 RootMotion 输出应用到实体
     *
     * @param poseData 含旋转的姿态输出
     * @param rootMotion 图输出的根骨骼运动
     * @param forcePredictIkTakeover 为 true 时由 Predict IK 接管，只提交零位移
     */
    private fun handleGraphRootMotion(
        poseData: PoseData,
        rootMotion: RootMotionData?,
        forcePredictIkTakeover: Boolean = false
    ) {
        // 阶梯残差平面锁启用时只保留竖直位移
        val correctedRootMotion =
            if (stairResidualPlanarLockActive && rootMotion != null) {
                // Horizontal translation is zeroed while the stair residual lock is on, and only Y
                // is kept. Example: (0.3, 0.1, -0.2) becomes (0, 0.1, 0).
                rootMotion.copy(
                    translation = Vec3(0.0, rootMotion.translation.y, 0.0)
                )
            } else {
                rootMotion
            }
        // The trace records both the raw graph translation and the clamped one so that the lock's
        // effect can be seen.
        tracePredictIkRelease(
            stage = "controller_graph_root_motion",
            details = "forceTakeover=$forcePredictIkTakeover graphTranslation=${formatDebugVec3(rootMotion?.translation)} " +
                "clampedTranslation=${formatDebugVec3(correctedRootMotion?.translation)} " +
                "stairResidualPlanarLock=$stairResidualPlanarLockActive graphBlendWeight=${formatDebugScalar(rootMotion?.blendWeight?.toDouble())} " +
                "poseBones=${poseData.boneTransforms.size}"
        )
        logRootMotionGraphOutput(rootMotion, correctedRootMotion, forcePredictIkTakeover)
        if (forcePredictIkTakeover) {
            // While takeover is on, a zero delta is still submitted instead of skipping
            // submission, so the controller still receives this frame's root motion input. The
            // graph motion is discarded.
            animController.handleRootMotionDeltaFromGraph(
                RootMotionData.ZERO,
                "PREDICT_IK_PATH_TAKEOVER",
                null
            )
            return
        }
        handleGraphRootMotionCore(
            poseData,
            correctedRootMotion,
            animController,
            rootMotionBridge,
            graphInstance
        )
    }

    /**
     * Returns every mesh recovery gate, stair hold and lean field to its idle value.
     * Long.MIN_VALUE marks "no path version or signature recorded", so any real version compares
     * as different.
     */
    private fun resetMeshRecoveryGateState() {
        clearStairFrontFootRecoveryLockState()
        meshCompRecoveryForceLockLastSide = null
        meshCompRecoveryPausedForInput = false
        meshCompRecoveryPausedForFootSupport = false
        meshCompRecoveryAwaitingFreshPress = false
        meshCompRecoveryReleaseObserved = false
        meshCompRecoveryResumeGranted = false
        meshCompRecoveryFreezeAfterHoldResume = false
        meshCompRecoveryForwardHeldLastTick = false
        meshCompRecoveryForwardHoldStartGameTime = Long.MIN_VALUE
        meshCompRecoveryResumeTrigger = null
        meshCompRecoveryHoldOffsetY = null
        meshCompRecoveryHoldResumePathVersion = Long.MIN_VALUE
        clearMeshRecoveryHoldGravityFallback()
        genericStairMeshRecoveryPoseActive = false
        clearGenericStairMeshRecoveryTimeline()
        clearMeshRecoveryBodyPathLatch()
        meshRecoveryFootLockRestoreClampWasActive = false
        genericStairHoldBoundaryConsumed = false
        stairResidualPlanarLockActive = false
        genericStairTakeoverWasActiveLastTick = false
        genericStairContinuousAscentProbeGraceTicks = 0
        stairResidualPlanarLockTicksRemaining = 0
        genericStairHoldBoundaryBlockedPathVersion = Long.MIN_VALUE
        genericStairHoldBoundaryBlockedPathSignature = Long.MIN_VALUE
        genericStairJumpPresentationBlockedPathVersion = Long.MIN_VALUE
        genericStairJumpPresentationBlockedPathSignature = Long.MIN_VALUE
        genericStairStepUpHandoff = null
        meshRecoveryForwardPushAppliedPathVersion = Long.MIN_VALUE
        meshRecoveryForwardPushHorizontalBypassTicksRemaining = 0
        genericStairRecoveryLastVisibleGameTime = Long.MIN_VALUE
        genericStairRecoveryLastProgress = null
        clearStairRearRecoveryTargetLatch()
        lastGenericStairHoldPoseLogKey = null
        stairBodyLeanPitchDeg = 0.0
        stairBodyLeanTargetPitchDeg = 0.0
        stairHeadDescentPitchDeg = 0.0
        stairHeadDescentTargetPitchDeg = 0.0
        stairBodyLeanDescentRecoveryBlend = null
        genericStairBodyLeanDescending = false
        // Unlike the plain field resets above, this call also publishes the cleared tilt to the
        // graph.
        clearStairRearLegRecoveryTilt()
        lastFinishedGenericStairPathVersion = Long.MIN_VALUE
        lastFinishedGenericStairPathSignature = Long.MIN_VALUE
    }

    private fun logRootMotionGraphOutput(graphRootMotion: RootMotionData?, clampedGraphRootMotion: RootMotionData?, forcePredictIkTakeover: Boolean) {
        if (!RootMotionDiagnostics.issueTraceEnabled()) {
            return
        }
        val entity = animatable.animatable as? Entity ?: return
        val tick = entity.level().gameTime
        // Logs at most once per entity per game tick, and only on ticks that are multiples of 10,
        // so a trace every half second at 20 ticks per second. The map entry is written only after
        // the signal check passes, so a skipped tick leaves the previous tick recorded.
        if (lastRootMotionGraphOutputLogTickByEntity[entity.id] == tick || tick % 10L != 0L) {
            return
        }

        val raw = graphRootMotion?.translation
        val clamped = clampedGraphRootMotion?.translation
        // Any non-null graph output counts as signal even with zero translation, so the length
        // checks only matter when both inputs are null. In that case only a forced takeover
        // produces a log line.
        val hasSignal = (raw?.lengthSqr() ?: 0.0) > 1.0E-10
                || (clamped?.lengthSqr() ?: 0.0) > 1.0E-10
                || graphRootMotion != null
                || clampedGraphRootMotion != null
                || forcePredictIkTakeover
        if (!hasSignal) {
            return
        }

        lastRootMotionGraphOutputLogTickByEntity[entity.id] = tick
        val config = animController.rootMotionConfig
        val policy = config.runtimePolicy
        logger.info(
            "[RootMotionGraphOut] side={} id={} tick={} graph={} forceTakeover={} raw={} clamped={} rawBlend={} clampedBlend={} enabled={} mode={} axisMask=({},{},{},{}) retention={} applies={} extracts={}",
            if (entity.level().isClientSide) "CLIENT" else "SERVER",
            entity.id,
            tick,
            graphInstance?.definition?.id,
            forcePredictIkTakeover,
            formatDebugVec3(raw),
            formatDebugVec3(clamped),
            formatDebugScalar(graphRootMotion?.blendWeight?.toDouble()),
            formatDebugScalar(clampedGraphRootMotion?.blendWeight?.toDouble()),
            config.enabled,
            config.rootMotionMode,
            config.axisMask.x,
            config.axisMask.y,
            config.axisMask.z,
            config.axisMask.yaw,
            config.vanillaMovementRetention,
            policy.appliesRootMotion,
            policy.extractsRootMotion,
        )
    }

    /**
     * Computes new body and head pitch targets and publishes them at once. The published pitch
     * only moves toward the targets in advanceStairBodyLean, so the graph sees the old smoothed
     * angle until the next advance.
     */
    private fun updateStairBodyLeanTarget(
        takeoverActive: Boolean,
        recoveryPausedForInput: Boolean,
        meshRecoveryVisible: Boolean,
        recentStairTakeover: Boolean,
        pathHeightDelta: Double,
        descentRecoveryBlend: Float? = null,
    ) {
        // Kotlin binds && tighter than ||, so this reads takeover OR paused OR (recent takeover
        // AND recovery visible). A recent takeover alone does not open the window.
        val leanWindowActive = takeoverActive
                || recoveryPausedForInput
                || recentStairTakeover && meshRecoveryVisible
        // Outside the lean window the descending latch is cleared. A later window therefore starts
        // from ascent until a fresh finite delta below -0.05 arrives.
        val descentLeanActive = if (leanWindowActive) {
            resolveGenericStairBodyLeanDescentState(pathHeightDelta)
        } else {
            genericStairBodyLeanDescending = false
            false
        }
        // Stored even when null so that publishing clears the graph parameter once the slope phase
        // ends.
        stairBodyLeanDescentRecoveryBlend = descentRecoveryBlend
        stairBodyLeanTargetPitchDeg = resolveStairBodyLeanPitchTarget(
            takeoverActive = takeoverActive,
            recoveryPausedForInput = recoveryPausedForInput,
            meshRecoveryVisible = meshRecoveryVisible,
            recentStairTakeover = recentStairTakeover,
            activePitchDeg = -16.0,
            pathHeightDelta = pathHeightDelta,
            ascentPitchDeg = 12.0,
            descentLeanActive = descentLeanActive,
            descentRecoveryBlend = descentRecoveryBlend,
        )
        stairHeadDescentTargetPitchDeg = resolveStairHeadDescentPitchTarget(
            leanWindowActive = leanWindowActive,
            descentLeanActive = descentLeanActive,
            pathHeightDelta = pathHeightDelta,
            headDescentPitchDeg = -18.0,
            descentRecoveryBlend = descentRecoveryBlend,
        )
        publishStairBodyLeanParameters()
    }

    private fun resolveGenericStairBodyLeanDescentState(pathHeightDelta: Double): Boolean {
        // A NaN or infinite delta keeps the previous descending decision instead of resetting it.
        // The flag therefore latches across frames with unusable path data.
        if (pathHeightDelta.isFinite()) {
            // Descent needs a drop of more than 0.05, so small negative noise on flat or ascending
            // paths does not flip to the descent lean.
            genericStairBodyLeanDescending = pathHeightDelta < -0.05
        }
        return genericStairBodyLeanDescending
    }

    /**
     * Both pitches share the same response times, 0.1 s toward ascent and 0.16 s toward descent,
     * so head and body settle together. Publishing runs every call, even when deltaTimeSec is
     * zero.
     */
    private fun advanceStairBodyLean(deltaTimeSec: Double) {
        stairBodyLeanPitchDeg = smoothStairBodyLeanPitch(
            currentPitchDeg = stairBodyLeanPitchDeg,
            targetPitchDeg = stairBodyLeanTargetPitchDeg,
            deltaTimeSec = deltaTimeSec,
            ascentResponseSec = 0.1,
            descentResponseSec = 0.16,
        )
        stairHeadDescentPitchDeg = smoothStairBodyLeanPitch(
            currentPitchDeg = stairHeadDescentPitchDeg,
            targetPitchDeg = stairHeadDescentTargetPitchDeg,
            deltaTimeSec = deltaTimeSec,
            ascentResponseSec = 0.1,
            descentResponseSec = 0.16,
        )
        publishStairBodyLeanParameters()
    }

    private fun publishStairBodyLeanParameters() {
        // Non-finite pitches are published as 0 so a bad smoothing step cannot push NaN into the
        // graph. The stored field keeps its value and can recover on a later step.
        val safePitch = stairBodyLeanPitchDeg.takeIf { it.isFinite() } ?: 0.0
        val safeHeadPitch = stairHeadDescentPitchDeg.takeIf { it.isFinite() } ?: 0.0
        writeSharedGraphParameter("spark.stair_path.body_lean_pitch_deg", safePitch.toFloat())
        // The pitch is also published as an X-only rotation vector, in degrees, for nodes that
        // take a rotation instead of a scalar.
        writeSharedGraphParameter("spark.stair_path.body_lean_rotation", Vec3(safePitch, 0.0, 0.0))
        writeSharedGraphParameter("spark.stair_path.head_descent_pitch_deg", safeHeadPitch.toFloat())
        writeSharedGraphParameter("spark.stair_path.head_descent_rotation", Vec3(safeHeadPitch, 0.0, 0.0))
        writeSharedGraphParameter(
            STAIR_BODY_LEAN_DESCENT_RECOVERY_BLEND_PARAM,
            stairBodyLeanDescentRecoveryBlend,
        )
        logStairBodyLeanIfChanged(safePitch, safeHeadPitch)
    }

    /**
     * Targets and current values are both zeroed, so the lean snaps back instead of easing out,
     * and the zero state is published immediately.
     */
    private fun clearStairBodyLean() {
        stairBodyLeanTargetPitchDeg = 0.0
        stairBodyLeanPitchDeg = 0.0
        stairHeadDescentTargetPitchDeg = 0.0
        stairHeadDescentPitchDeg = 0.0
        stairBodyLeanDescentRecoveryBlend = null
        genericStairBodyLeanDescending = false
        publishStairBodyLeanParameters()
    }

    private fun resolveStairBodyLeanDescentRecoveryBlend(
        descentPhase: PredictIkStairDescentTakeoverPhase?,
    ): Float? {
        // Only the slope part of a descent takeover yields a blend. Any other phase returns null,
        // which clears the blend parameter when published.
        if (descentPhase == null || !descentPhase.inSlopePhase) {
            return null
        }
        // Hands off to the overload that takes the slope progress value.
        return resolveStairBodyLeanDescentRecoveryBlend(descentPhase.slopeProgress)
    }

    /**
     * Does nothing unless a rear foot lock side is latched and normalizes to a valid side. The
     * elapsed timer restarts only when the side changes, so repeated calls on the same side keep
     * the tilt running instead of replaying its entry.
     */
    private fun startStairRearLegRecoveryTilt() {
        val latchedSide = stairRearFootLockLatchedSide ?: return
        val side = normalizeSideValue(latchedSide) ?: return
        val currentSide = stairRearLegRecoveryTiltSide
            ?.let { normalizeSideValue(it) }
        if (currentSide != side) {
            stairRearLegRecoveryTiltElapsedSec = 0.0
            stairRearLegRecoveryTiltSide = side
        }
        publishStairRearLegRecoveryTiltParameters()
    }

    private fun advanceStairRearLegRecoveryTilt(deltaTimeSec: Double) {
        // With no active tilt side this returns before the visibility check, so nothing is
        // republished while idle.
        val side = stairRearLegRecoveryTiltSide?.let(::normalizeSideValue) ?: return
        // The tilt lives only while mesh recovery is visible. Once it is hidden, the side and
        // timer are cleared and zeros are published.
        if (!isMeshRecoveryVisible()) {
            clearStairRearLegRecoveryTilt()
            return
        }
        // Zero, negative or non-finite frame times leave the timer unchanged, so it never runs
        // backward or becomes NaN.
        if (deltaTimeSec.isFinite() && deltaTimeSec > 0.0) {
            stairRearLegRecoveryTiltElapsedSec += deltaTimeSec
        }
        publishStairRearLegRecoveryTiltParameters()
    }

    private fun resolveStairRearLegRecoveryTiltPitchProgress(): Float? {
        // Falls back to the last rear recovery progress when no live progress exists. Non-finite
        // values become null, and others are clamped to 0..1.
        return (resolveCurrentGenericStairMeshRecoveryProgress() ?: stairRearRecoveryLastProgress)
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
    }

    private fun resolveStairRearLegRecoveryTiltPitchDeg(progress: Float?): Double {
        // When progress is known, the pitch follows recovery progress, scaled by an exit blend
        // with 0.5 as its second argument. Otherwise it follows elapsed time with no entry pose
        // offset.
        return if (progress != null) {
            val exitBlend = resolveStairRearRecoveryExitBlend(progress, 0.5f)
            resolveStairRearLegRecoveryTiltPitchDegFromProgress(
                targetPitchDeg = -18.0,
                progress = progress,
            ) * exitBlend
        } else {
            resolveStairRearLegRecoveryTiltPitchDeg(
                targetPitchDeg = -18.0,
                elapsedSec = stairRearLegRecoveryTiltElapsedSec,
                entryPoseBlendSeconds = 0.0,
                entryPosePoseProgress = 0.0,
            )
        }
    }

    private fun publishStairRearLegRecoveryPitchParameters(effectivePitchDeg: Double, progress: Float?) {
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_deg", effectivePitchDeg.toFloat())
        // The target and the takeover hold pitch are published as the Double -18.0, while the
        // effective pitch is published as a Float.
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_target_deg", -18.0)
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_elapsed_sec", stairRearLegRecoveryTiltElapsedSec)
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_progress", progress)
        writeSharedGraphParameter("spark.stair_path.rear_takeover_hold_leg_pitch_deg", -18.0)
    }

    private fun clearStairRearLegRecoveryPitchParameters() {
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_deg", 0.0f)
        // The cleared state still publishes the -18 degree target and hold values, so only the
        // effective pitch, elapsed time and progress return to rest.
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_target_deg", -18.0)
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_elapsed_sec", 0.0)
        writeSharedGraphParameter("spark.stair_path.rear_recovery_leg_pitch_progress", null)
        writeSharedGraphParameter("spark.stair_path.rear_takeover_hold_leg_pitch_deg", -18.0)
    }

    private fun publishStairRearLegRecoveryTiltParameters() {
        val side = stairRearLegRecoveryTiltSide?.let(::normalizeSideValue)
        // With no valid side, progress and pitch are never resolved, and both leg rotations come
        // from a null side with zero pitch.
        val pitchProgress = if (side != null) resolveStairRearLegRecoveryTiltPitchProgress() else null
        val pitchDeg = if (side != null) resolveStairRearLegRecoveryTiltPitchDeg(pitchProgress) else 0.0
        val rotations = resolveStairRearLegRecoveryTiltRotations(side, pitchDeg)
        writeSharedGraphParameter("spark.stair_path.rear_leg_tilt_left_rotation", rotations.left)
        writeSharedGraphParameter("spark.stair_path.rear_leg_tilt_right_rotation", rotations.right)
        writeSharedGraphParameter("spark.stair_path.rear_leg_recovery_side", side)
        // The side is written before the pitch set, so null always comes with the cleared pitch
        // parameters.
        if (side == null) {
            clearStairRearLegRecoveryPitchParameters()
        } else {
            publishStairRearLegRecoveryPitchParameters(pitchDeg, pitchProgress)
        }
    }

    /**
     * Resets state first, then publishes, so the graph receives the null side and the zero
     * rotations.
     */
    private fun clearStairRearLegRecoveryTilt() {
        stairRearLegRecoveryTiltSide = null
        stairRearLegRecoveryTiltElapsedSec = 0.0
        publishStairRearLegRecoveryTiltParameters()
    }

    private fun logStairBodyLeanIfChanged(pitch: Double, headPitch: Double) {
        // Non-finite targets are treated as 0, so NaN never reaches the key and never forces a new
        // log line each frame.
        val target = stairBodyLeanTargetPitchDeg.takeIf { it.isFinite() } ?: 0.0
        val headTarget = stairHeadDescentTargetPitchDeg.takeIf { it.isFinite() } ?: 0.0
        val descentRecoveryBlend = stairBodyLeanDescentRecoveryBlend
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
        // 按分桶后的数值去重，避免每帧重复输出
        val pitchBucket = (pitch * 10.0).toInt()
        val targetBucket = (target * 10.0).toInt()
        val headPitchBucket = (headPitch * 10.0).toInt()
        val headTargetBucket = (headTarget * 10.0).toInt()
        // A null blend maps to bucket -100, which no clamped 0..1 value can reach. Null therefore
        // always differs from a real blend in the key.
        val blendBucket = ((descentRecoveryBlend ?: -1f) * 100f).toInt()
        val key = "$pitchBucket|$targetBucket|$headPitchBucket|$headTargetBucket|$blendBucket"
        if (key == lastStairBodyLeanLogKey) {
            return
        }
        lastStairBodyLeanLogKey = key
        logger.debug(
            "[StairBodyLean] tick={} frame={} pitchDeg={} targetDeg={} headPitchDeg={} headTargetDeg={} descentRecoveryBlend={}",
            currentPredictIkGameTime(),
            animController.getIkSamplingDebugFrameIndex(),
            formatDebugScalar(pitch),
            formatDebugScalar(target),
            formatDebugScalar(headPitch),
            formatDebugScalar(headTarget),
            formatDebugScalar(descentRecoveryBlend?.toDouble())
        )
    }

    private fun logRootMotionScaleTraceIfNeeded(
        graph: ParallelGraphInstance,
        finalPose: PoseData,
        targetPose: Map<String, AnimationPlaybackKeyData>,
        rootMotion: RootMotionData?,
        config: RootMotionConfig
    ) {
        if (!RootMotionDiagnostics.issueTraceEnabled()) {
            return
        }
        // Tracing needs a level for the game time and the side, so animatables that are not
        // entities are skipped.
        val entity = animatable.animatable as? Entity ?: return
        val watchedBones = listOf("root", "motion_root", "rootMotion", "body", "waist")
        val poseScales = watchedBones.mapNotNull { bone ->
            finalPose.getBoneTransform(bone)
                ?.takeIf { scaleAbnormal(it) }
                ?.let { "$bone=${formatScale(it)}" }
        }
        val targetScales = watchedBones.mapNotNull { bone ->
            targetPose[bone]
                ?.takeIf { scaleAbnormal(it) }
                ?.let { "$bone=${formatScale(it)}" }
        }
        val rootMotionScale = rootMotion?.scale ?: 1f
        // Root motion without data counts as scale 1, so a missing RootMotionData never triggers
        // the trace on its own.
        val rootMotionScaleAbnormal = abs(rootMotionScale - 1f) > 0.0001f
        // Nothing is logged unless some scale differs from identity. A frame with every watched
        // bone at scale 1 produces no output.
        if (!rootMotionScaleAbnormal && poseScales.isEmpty() && targetScales.isEmpty()) {
            return
        }
        val tick = entity.level().gameTime
        val key = listOf(
            entity.id,
            graph.definition.id,
            formatDebugScalar(rootMotionScale.toDouble()),
            poseScales.joinToString(","),
            targetScales.joinToString(","),
            config.enabled,
            config.axisMask,
            config.vanillaMovementRetention
        ).joinToString("|")
        // 相同内容 20 tick 内不重复输出；内容变化时也只在整 20 tick 处输出
        if (key == lastRootMotionScaleTraceKey && tick - lastRootMotionScaleTraceTick < 20L) {
            return
        }
        // Throttles output even when the key changed. A new key inside the 20-tick window is only
        // logged on a tick divisible by 20. Example: the last log was at tick 105 and a change
        // arrives at 110; it waits until tick 120.
        if (tick - lastRootMotionScaleTraceTick < 20L && tick % 20L != 0L) {
            return
        }
        lastRootMotionScaleTraceKey = key
        lastRootMotionScaleTraceTick = tick
        logger.info(
            "[RootMotionScaleTrace] side={} entity={} tick={} graph={} rmScale={} rmTranslation={} rmConfigEnabled={} axisMask={} retention={} finalPoseScales={} targetPoseScales={}",
            if (entity.level().isClientSide) "CLIENT" else "SERVER",
            entity.id,
            tick,
            graph.definition.id,
            formatDebugScalar(rootMotionScale.toDouble()),
            formatDebugVec3(rootMotion?.translation),
            config.enabled,
            config.axisMask,
            config.vanillaMovementRetention,
            poseScales.joinToString(",").ifBlank { "-" },
            targetScales.joinToString(",").ifBlank { "-" }
        )
    }

    /**
     * The tolerance is 0.001 per axis on bone scales. This is looser than the 0.0001 used for the
     * root motion scale.
     */
    private fun scaleAbnormal(transform: AnimationPlaybackKeyData): Boolean {
        return abs(transform.scale.x - 1.0) > 0.001 ||
            abs(transform.scale.y - 1.0) > 0.001 ||
            abs(transform.scale.z - 1.0) > 0.001
    }

    private fun formatScale(transform: AnimationPlaybackKeyData): String {
        return "(" + formatDebugScalar(transform.scale.x) + "," +
            formatDebugScalar(transform.scale.y) + "," +
            formatDebugScalar(transform.scale.z) + ")"
    }

    /**
     * Input source priority: client-side runtime input first, then synced server input, then a
     * fallback with zero axes. Non-players get InputSnapshot.EMPTY.
     */
    private fun buildInputSnapshot(entity: Entity?): InputSnapshot {
        val player = entity as? Player ?: return InputSnapshot.EMPTY
        if (player.level().isClientSide) {
            val resolvedInput: ClientPlayerInputSnapshot? = PlayerClientRuntimeAccess.readInput(player)
            if (resolvedInput != null) {
                val forwardAxis = resolvedInput.forwardImpulse
                val inputSource = resolvedInput.source
                traceMeshRecovery("controller_input_snapshot") {
                    "source=" + inputSource +
                        " forward=" + formatDebugScalar(forwardAxis.toDouble()) +
                        " rawForward=" + formatDebugScalar(resolvedInput.forwardImpulse.toDouble()) +
                        " left=" + formatDebugScalar(resolvedInput.leftImpulse.toDouble()) +
                        " jump=" + resolvedInput.jumping +
                        " sprint=" + player.isSprinting
                }
                return InputSnapshot(
                    forwardAxis,
                    resolvedInput.leftImpulse,
                    resolvedInput.up || forwardAxis > 0.0001f,
                    resolvedInput.down,
                    resolvedInput.left,
                    resolvedInput.right,
                    resolvedInput.jumping,
                    resolvedInput.shiftKeyDown,
                    player.isSprinting
                )
            }
        }
        val serverInput: PredictIkResolvedServerInput? = PlayerInputSyncPayload.resolveServerInput(player)
        if (serverInput != null) {
            val forward = serverInput.forwardImpulse
            val left = serverInput.leftImpulse
            val sprinting = serverInput.isSprinting
            // Impulses within ±0.0001 count as no direction. For example, forward 0.00005 sets
            // neither up nor down.
            val threshold = 0.0001f
            traceMeshRecovery("controller_input_snapshot") {
                "source=" + serverInput.source +
                    " forward=" + formatDebugScalar(forward.toDouble()) +
                    " left=" + formatDebugScalar(left.toDouble()) +
                    " jump=false sprint=" + sprinting
            }
            return InputSnapshot(
                forward,
                left,
                forward > threshold,
                forward < -threshold,
                left > threshold,
                left < -threshold,
                false,
                player.isCrouching,
                sprinting
            )
        }
        traceMeshRecovery("controller_input_snapshot") {
            "source=fallback forward=0.0000 left=0.0000 jump=false sprint=" + player.isSprinting
        }
        val sprinting = player.isSprinting
        val crouching = player.isCrouching
        // The fallback keeps only the sprint and crouch state read from the player; all movement
        // axes and flags are off.
        return InputSnapshot(0f, 0f, false, false, false, false, false, crouching, sprinting)
    }

    /**
     * On the server this prefers the current server input over the value resolveServerInput
     * returns. When the current input is missing, it falls back to the normal snapshot path.
     * Clients always use the normal path.
     */
    private fun buildStairHoldInputSnapshot(entity: Entity?): InputSnapshot {
        val player = entity as? Player ?: return InputSnapshot.EMPTY
        if (player.level().isClientSide) {
            return buildInputSnapshot(player)
        }
        val currentServerInput: PredictIkResolvedServerInput =
            PlayerInputSyncPayload.resolveCurrentServerInput(player) ?: return buildInputSnapshot(player)
        val forward = currentServerInput.forwardImpulse
        val left = currentServerInput.leftImpulse
        val threshold = 0.0001f
        traceMeshRecovery("controller_stair_hold_input_snapshot") {
            "source=" + currentServerInput.source +
                " forward=" + formatDebugScalar(forward.toDouble()) +
                " left=" + formatDebugScalar(left.toDouble()) +
                " sprint=" + currentServerInput.isSprinting
        }
        // The direction flags are derived the same way as in buildInputSnapshot's server branch,
        // with jumping forced to false.
        return InputSnapshot(
            forward,
            left,
            forward > threshold,
            forward < -threshold,
            left > threshold,
            left < -threshold,
            false,
            player.isCrouching,
            currentServerInput.isSprinting
        )
    }

    /**
     * Returns the resolved wants-move value and discards the source details.
     */
    private fun resolveWantsMove(
        graph: ParallelGraphInstance,
        entity: LivingEntity
    ): Float = resolveWantsMoveResolution(graph, entity).value

    private fun resolveWantsMoveResolution(
        graph: ParallelGraphInstance,
        entity: LivingEntity
    ): WantsMoveResolution {
        val inputMag = (graph.getParameter("inputMagnitude") as? Number)
            ?.toFloat()
        val graphSpeed = (graph.getParameter("speed") as? Number)
            ?.toFloat()
        val inputSnapshot = buildInputSnapshot(entity)
        // Vertical motion is dropped, so falling or jumping never counts as wanting to move.
        val planarVelocity = entity.deltaMovement.let { Vec3(it.x, 0.0, it.z) }
        val planarVelocityMagnitude = kotlin.math.sqrt(planarVelocity.lengthSqr()).toFloat()
        val serverInput = (entity as? Player)?.let { PlayerInputSyncPayload.resolveServerInput(it) }

        // Prefer the larger positive graph value; otherwise fall back to input, stair lock, then planar velocity.
        val (source, value) = listOfNotNull(
            inputMag?.takeIf { it.isFinite() && it > 1.0e-6f }?.let { "graph_inputMagnitude" to it },
            graphSpeed?.takeIf { it.isFinite() && it > 1.0e-6f }?.let { "graph_speed" to it }
        ).maxByOrNull { it.second } ?: when {
            inputSnapshot.magnitude > 1.0e-6f -> "input_snapshot" to inputSnapshot.magnitude
            // An active stair residual lock forces a wants-move value of 0 even when the entity
            // still has planar velocity, but only when there is no graph value and no input.
            this.stairResidualPlanarLockActive -> "stair_residual_lock" to 0.0f
            // Reached only when no graph value, no input and no stair lock apply; this test passes
            // for any finite magnitude and fails for NaN or infinity, which then give source
            // "none" and 0.
            Math.abs(planarVelocityMagnitude) <= Float.MAX_VALUE -> {
                "planar_velocity" to planarVelocityMagnitude.coerceAtLeast(0.0f)
            }
            else -> "none" to 0.0f
        }
        // The value is clamped to at least 0 again, so every branch yields a non-negative result;
        // a non-finite planar magnitude is stored as 0 for the trace.
        val resolution = WantsMoveResolution(
            value = value.coerceAtLeast(0.0f),
            source = source,
            graphInputMagnitude = inputMag,
            graphSpeed = graphSpeed,
            inputMagnitude = inputSnapshot.magnitude,
            inputForwardAxis = inputSnapshot.forwardAxis,
            inputLeftAxis = inputSnapshot.leftAxis,
            planarVelocityMagnitude = if (planarVelocityMagnitude.isFinite()) planarVelocityMagnitude.coerceAtLeast(0.0f) else 0.0f,
            serverForwardAxis = serverInput?.forwardImpulse,
            serverLeftAxis = serverInput?.leftImpulse,
        )
        tracePredictIkRelease(
            "controller_wants_move",
            "source=${resolution.source} value=${formatDebugScalar(resolution.value.toDouble())} " +
                "graphInputMagnitude=${formatDebugScalar(resolution.graphInputMagnitude?.toDouble())} " +
                "graphSpeed=${formatDebugScalar(resolution.graphSpeed?.toDouble())} " +
                "inputMagnitude=${formatDebugScalar(resolution.inputMagnitude.toDouble())} " +
                "inputForward=${formatDebugScalar(resolution.inputForwardAxis.toDouble())} " +
                "inputLeft=${formatDebugScalar(resolution.inputLeftAxis.toDouble())} " +
                "planarVelocityMagnitude=${formatDebugScalar(resolution.planarVelocityMagnitude.toDouble())} " +
                "serverForward=${formatDebugScalar(resolution.serverForwardAxis?.toDouble())} " +
                "serverLeft=${formatDebugScalar(resolution.serverLeftAxis?.toDouble())}"
        )
        return resolution
    }

    private fun resolvePlanarMoveDirFromAxes(entity: LivingEntity, forwardAxis: Float, leftAxis: Float): Vec3? {
        // Non-finite axes return null rather than a NaN direction.
        if (!forwardAxis.toDouble().isFinite() || !leftAxis.toDouble().isFinite()) {
            return null
        }
        // Axes within 0.0001 of zero count as no input.
        if (Math.abs(forwardAxis.toDouble()) <= 0.0001 && Math.abs(leftAxis.toDouble()) <= 0.0001) {
            return null
        }
        val yawRad = Math.toRadians(entity.yRot.toDouble())
        // Yaw 0 faces +Z and yaw 90 faces -X, so forward is (-sin yaw, 0, cos yaw).
        val forward = Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad))
        // This is the forward vector rotated a quarter turn about Y; with yaw 0, forward is
        // (0,0,1) and this vector is (-1,0,0).
        val right = Vec3(-forward.z, 0.0, forward.x)
        val dir = forward.scale(forwardAxis.toDouble()).add(right.scale(leftAxis.toDouble()))
        // Null when the axes cancel to near-zero length, so callers never normalize a zero vector;
        // otherwise a unit vector, e.g. forward 1 and left 1 give length 1, not about 1.41.
        return dir.takeIf { it.lengthSqr() > 1.0e-6 }?.normalize()
    }

    private fun applyIkPelvisCollisionHeight(graph: ParallelGraphInstance, context: GraphContext) {
        val entity = getAnimatable().animatable as? LivingEntity ?: return
        // Only the server side applies pelvis collision height; on the client and for non-living
        // animatables this does nothing.
        if (entity.level().isClientSide) return
        applyIkPelvisCollisionHeightCore(
            graph = graph,
            context = context,
            entity = entity,
            ikEnvironmentSnapshot = animController.ikEnvironmentSnapshot,
        )
    }

    private fun maybeLogGraphContextMeshPhase(
        definition: ParallelGraphDefinition,
        componentTranslation: Vec3?,
        capsuleTranslation: Vec3?,
    ) {
        // The checks are ordered so that nothing is formatted unless the diagnostic flag and INFO
        // logging are both enabled.
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) {
            return
        }

        val visible = (graphParameters["spark.mesh_recovery.visible"] as? Boolean) ?: false
        // Logs only while some compensation is visible, active, held or has an offset above 1e-4,
        // so idle ticks stay silent.
        val hasCompensation = visible ||
            animController.meshCompensationActive ||
            animController.meshCompensationHoldTicks > 0 ||
            kotlin.math.abs(animController.meshCompensationOffsetY) > 1.0e-4 ||
            kotlin.math.abs(animController.meshTranslationOffset.y) > 1.0e-4
        if (!hasCompensation) {
            return
        }

        val entity = getAnimatable().animatable as? Entity
        val level = entity?.level()
        // UNKNOWN marks an animatable that is not an Entity, so the fields that depend on the
        // entity fall back to -1, false or null.
        val side = level?.let { if (it.isClientSide) "CLIENT" else "SERVER" } ?: "UNKNOWN"
        // Null when either translation is missing; the delta is component Y minus capsule Y.
        val contextCapsuleDeltaY = if (componentTranslation != null && capsuleTranslation != null) {
            componentTranslation.y - capsuleTranslation.y
        } else {
            null
        }

        // Placeholders and arguments are matched by position, so any field added or removed must
        // change both lists together.
        logger.info(
            "[MeshComp-GraphContext] endpoint={} entityId={} tick={} frame={} graph={} visible={} active={} hold={} target={} current={} liveY={} renderPrevY={} renderCurY={} entityPos={} deltaMovement={} onGround={} componentTranslation={} capsuleTranslation={} contextCapsuleDeltaY={} frontLockActive={} frontLockSide={} rearLockActive={} rearLockSide={} forcedLockLabel={}",
            side,
            entity?.id ?: -1,
            level?.gameTime ?: -1L,
            this.animController.getIkSamplingDebugFrameIndex(),
            definition.id,
            visible,
            animController.meshCompensationActive,
            animController.meshCompensationHoldTicks,
            String.format(Locale.ROOT, "%.4f", animController.meshCompensationTargetOffsetY),
            String.format(Locale.ROOT, "%.4f", animController.meshCompensationOffsetY),
            String.format(Locale.ROOT, "%.4f", animController.meshTranslationOffset.y),
            String.format(Locale.ROOT, "%.4f", animController.meshTranslationOffsetRenderPrevForDebug().y),
            String.format(Locale.ROOT, "%.4f", animController.meshTranslationOffsetRenderCurrentForDebug().y),
            formatDebugVec3(entity?.position()),
            formatDebugVec3(entity?.deltaMovement),
            entity?.onGround() ?: false,
            formatDebugVec3(componentTranslation),
            formatDebugVec3(capsuleTranslation),
            formatDebugScalar(contextCapsuleDeltaY),
            (graphParameters["spark.stair_path.front_lock_active"] as? Boolean) ?: false,
            graphParameters["spark.stair_path.front_lock_side"] ?: "null",
            (graphParameters["spark.stair_path.rear_lock_active"] as? Boolean) ?: false,
            graphParameters["spark.stair_path.rear_lock_side"] ?: "null",
            graphParameters["spark.stair_path.forced_lock_label"] ?: "null",
        )
    }

    private fun createGraphContext(definition: ParallelGraphDefinition, isTeleporting: Boolean = false): GraphContext {
        val entity = animatable.animatable as? LivingEntity

        // Non-living entities still supply position, velocity and rotation through this broader
        // cast.
        val mcEntity = animatable.animatable as? Entity
        val model = animatable.modelController.getModel()
        val frameCache = model?.renderFrameCache

        // Seeding from the entity id makes the sequence the same for a given entity on every
        // context build, so graph random choices repeat per entity rather than varying per frame;
        // entities that are not LivingEntity all share seed 0.
        val random = entity?.let { RandomSource.create(it.id.toLong()) } ?: RandomSource.create(0)

        val bodyRot = entity?.yBodyRot ?: 0f
        val position = mcEntity?.position()
        val velocity = mcEntity?.deltaMovement
        // Entity casts to LivingEntity only succeed when entity is already non-null, so this
        // resolves to entity's look angle or null.
        val lookDirection = (entity ?: mcEntity as? LivingEntity)?.lookAngle
        val yawDegree = mcEntity?.yRot
        val pitchDegree = mcEntity?.xRot
        val onGround = mcEntity?.onGround()
        val vehicle = mcEntity?.vehicle
        // 有载具时以最高位标记载具 id 作为移动基座 id，否则为 -1
        val movementBaseId: Long = if (vehicle == null) -1L else Long.MIN_VALUE or (vehicle.id.toLong() and Int.MAX_VALUE.toLong())

        // 本帧缓存中的头部/躯干角度
        val headdeg = frameCache?.headDeg
        val bodydeg = frameCache?.bodyDeg
        // 本帧缓存中的本地朝向角度
        val localdeg = frameCache?.localDeg
        val localrad = frameCache?.localRad

        // 获取精确身体旋转角度（partialTick = 1）
        val smoothBodyRot = entity?.getPreciseBodyRotation(1.0f)

        // 从 animController 获取运动数据快照
        val warpTargetsSnapshot = animController.warpTargets.toMap()
        val rootMotionTargetYawSnapshot = animController.getRootMotionTargetYaw()
        val ikEnvironmentSnapshot = animController.ikEnvironmentSnapshot
        // 从 AbilitySystemComponent 取运行时状态
        val gasSnapshot = try {
            val abilityHost = animatable.animatable as? AbilityHost
            GasSnapshot.from(abilityHost?.abilitySystemComponent)
        } catch (e: Exception) {
            logger.debug("Failed to build GasSnapshot; using EMPTY fallback", e)
            GasSnapshot.EMPTY
        }

        // 在构造 ParameterResolver 之前注入 Gameplay Tags 快照
        val parametersForContext = GameplayTagsDataSourceRegistry.withSnapshot(graphParameters, entity)
        val parameterResolverForContext = createParameterResolver(definition, parametersForContext)

        // Copied to a set so later changes to the controller's animation map do not alter this
        // frame's context.
        val animationNamesSnapshot = animController.originAnimations.animations.keys.toSet()

        // Curves come from bones named with the "_curve." prefix, the value being the x scale of
        // the bone's local pose transform. A bone "_curve.foot_lock" at scale x 0.25 yields entry
        // "foot_lock" to 0.25. Any exception yields an empty map instead of failing the frame.
        val rawCurves: Map<String, Float> = try {
            val origin = model?.origin
            val pose = model?.getPose()
            if (origin != null && pose != null) {
                origin.bones.values
                    .mapNotNull { bone ->
                        val boneName = bone.name
                        if (!boneName.startsWith("_curve.")) {
                            null
                        } else {
                            val value = pose.getBonePoseOrCreateEmpty(boneName).getLocalTransform().scale.x.toFloat()
                            boneName.removePrefix("_curve.") to value
                        }
                    }
                    .toMap()
            } else {
                emptyMap()
            }
        } catch (e: Exception) {
            logger.debug("Failed to build GraphContext.curves; using emptyMap fallback", e)
            emptyMap()
        }
        val normalizedCurves = normalizeCurves(rawCurves, parametersForContext)

        // 构造本帧输入快照
        val inputSnapshot = buildInputSnapshot(mcEntity)

        // Either world matrix lookup may throw; a failure yields null rather than aborting context
        // creation, and the component matrix then falls back to the plain world position matrix.
        val capsuleWorldMatrix = try {
            animatable.getCapsuleWorldPositionMatrix(1f)
        } catch (e: Exception) {
            null
        }
        // The evaluation matrix derived from the capsule wins; the world position matrix is used
        // only when that derivation returns null.
        val componentWorldMatrix = buildGraphEvaluationComponentWorldMatrix(capsuleWorldMatrix)
            ?: try {
                animatable.getWorldPositionMatrix(1f)
            } catch (e: Exception) {
                null
            }
        // Normalized rotation strips scale from the matrix before extracting the quaternion.
        val componentWorldRotation = componentWorldMatrix?.let { matrix ->
            Quaternionf().also { matrix.getNormalizedRotation(it) }
        }
        val componentTranslation = extractMatrixTranslation(componentWorldMatrix)
        val capsuleTranslation = extractMatrixTranslation(capsuleWorldMatrix)
        maybeLogGraphContextMeshPhase(definition, componentTranslation, capsuleTranslation)

        // deltaTime is fixed at 1/60 of a second regardless of actual frame timing.
        return GraphContext(
            animatable = animatable,
            animController = animController,
            modelController = animatable.modelController,
            graphDefinition = definition,
            randomSource = random,
            bodyYawDeg = bodyRot,
            graphParameters = parametersForContext,
            animationNames = animationNamesSnapshot,
            parameterResolver = parameterResolverForContext,
            entityPosition = position,
            entityVelocity = velocity,
            entityLookDirection = lookDirection,
            entityYawDeg = yawDegree,
            entityPitchDeg = pitchDegree,
            entityOnGround = onGround,
            headYawDeg = headdeg,
            bodyYawDegFromCache = bodydeg,
            localYawDeg = localdeg,
            localYawRad = localrad?.toFloat(),
            preciseBodyYawDeg = smoothBodyRot,
            warpTargetsSnapshot = warpTargetsSnapshot,
            rootMotionTargetYawSnapshot = rootMotionTargetYawSnapshot,
            curves = normalizedCurves,
            ikEnv = ikEnvironmentSnapshot,
            gasSnapshot = gasSnapshot,
            actorYawRad = entity?.let { Math.toRadians(it.yBodyRot.toDouble()).toFloat() },
            componentRotation = componentWorldRotation,
            componentTranslation = componentTranslation,
            viewYawDeg = rotationState.viewYawDeg,
            viewYawSpeed = rotationState.viewYawSpeed,
            // 水平速度（忽略 y 分量）
            horizontalSpeed = velocity?.let { Math.sqrt(it.x * it.x + it.z * it.z).toFloat() },
            inputSnapshot = inputSnapshot,
            distanceCurveProvider = distanceCurveProvider,
            deltaTime = 1f / 60f,
            isTeleporting = isTeleporting,
            movementBaseId = movementBaseId
        )
    }

    private fun normalizeCurves(
        raw: Map<String, Float>,
        graphParametersSnapshot: Map<String, Any?> = graphParameters.toMap(),
    ): Map<String, Float> {
        val normalized = raw.toMutableMap()
        // Source labels feed only the trace output; a side counts as "authored" when the raw curve
        // map already carries the canonical planted name.
        var leftPlantedSource: String? = raw["spark_foot_planted_left"]?.let { "authored" }
        var rightPlantedSource: String? = raw["spark_foot_planted_right"]?.let { "authored" }
        val legacyFootPlanted = raw["FootPlanted"]

        // Copies a curve value under its canonical name when that name is not already present.
        fun alias(from: String, to: String) {
            // An existing canonical value is never overwritten, so the first alias that supplies a
            // name wins and later ones for the same target do nothing.
            if (normalized.containsKey(to)) return
            normalized[from]?.let { normalized[to] = it }
        }

        alias("FootLeftIk", "spark_foot_ik_left")
        alias("FootRightIk", "spark_foot_ik_right")
        alias("FootLeftLock", "spark_foot_lock_left")
        alias("FootRightLock", "spark_foot_lock_right")
        alias("RotationYawSpeed", "spark_rotation_yaw_speed")
        // Self-aliases always return early when the name is present and copy nothing when it is
        // absent, so they never change the map.
        alias("spark_foot_ik_left", "spark_foot_ik_left")
        alias("spark_foot_ik_right", "spark_foot_ik_right")
        alias("spark_foot_lock_left", "spark_foot_lock_left")
        alias("spark_foot_lock_right", "spark_foot_lock_right")
        alias("spark_foot_planted_left", "spark_foot_planted_left")
        alias("spark_foot_planted_right", "spark_foot_planted_right")
        alias("spark_feet_crossing", "spark_feet_crossing")
        alias("spark_rotation_yaw_speed", "spark_rotation_yaw_speed")

        // Legacy FootPlanted is a single signed value: below -0.5 plants the left foot, above 0.5
        // plants the right, and anything between leaves both at 0. It only fills sides that
        // neither an authored curve nor an alias has set, so authored values win.
        if (!normalized.containsKey("spark_foot_planted_left") || !normalized.containsKey("spark_foot_planted_right")) {
            val planted = legacyFootPlanted
            if (planted != null) {
                val left = if (planted < -0.5f) 1f else 0f
                val right = if (planted > 0.5f) 1f else 0f
                if (!normalized.containsKey("spark_foot_planted_left")) {
                    normalized["spark_foot_planted_left"] = left
                    leftPlantedSource = "legacy_foot_planted"
                }
                if (!normalized.containsKey("spark_foot_planted_right")) {
                    normalized["spark_foot_planted_right"] = right
                    rightPlantedSource = "legacy_foot_planted"
                }
            }
        }

        val markerNextStepTimes = resolveMarkerNextStepTimesFromGraphParameters(graphParametersSnapshot)
        val markerSynthesized = markerNextStepTimes?.let {
            synthesizePredictIkFootPlantedCurves(it.left, it.right)
        }
        // Marker-synthesized values come last and only fill sides still missing after aliasing and
        // the legacy fallback, giving the order authored, then alias, then legacy, then sync
        // marker.
        if (markerSynthesized != null) {
            if (!normalized.containsKey("spark_foot_planted_left")) {
                normalized["spark_foot_planted_left"] = markerSynthesized.first
                leftPlantedSource = "sync_marker"
            }
            if (!normalized.containsKey("spark_foot_planted_right")) {
                normalized["spark_foot_planted_right"] = markerSynthesized.second
                rightPlantedSource = "sync_marker"
            }
        }

        val postLeftPlanted = normalized["spark_foot_planted_left"]
        val postRightPlanted = normalized["spark_foot_planted_right"]
        // "unknown" means a planted value exists without any recorded source; "missing" means the
        // side has no planted value at all.
        val finalLeftSource = when {
            leftPlantedSource != null -> leftPlantedSource!!
            postLeftPlanted != null -> "unknown"
            else -> "missing"
        }
        val finalRightSource = when {
            rightPlantedSource != null -> rightPlantedSource!!
            postRightPlanted != null -> "unknown"
            else -> "missing"
        }
        // Publish the finite marker remaining times as shared graph parameters.
        val leftPlantedSeedHoldSeconds =
            markerNextStepTimes?.left?.takeIf { it.isFinite() }
        writeSharedGraphParameter(
            "spark.predict_ik.foot_phase.marker_left_remaining_sec",
            leftPlantedSeedHoldSeconds,
        )
        val rightPlantedSeedHoldSeconds =
            markerNextStepTimes?.right?.takeIf { it.isFinite() }
        writeSharedGraphParameter(
            "spark.predict_ik.foot_phase.marker_right_remaining_sec",
            rightPlantedSeedHoldSeconds,
        )
        // The trace only fires when some foot-phase input or result exists, so graphs without any
        // planted data produce no trace.
        if (postLeftPlanted != null || postRightPlanted != null || legacyFootPlanted != null || markerNextStepTimes != null) {
            val postLeftText = formatDebugScalar(postLeftPlanted?.toDouble())
            val postRightText = formatDebugScalar(postRightPlanted?.toDouble())
            val legacyText = formatDebugScalar(legacyFootPlanted?.toDouble())
            val markerPrevName = markerNextStepTimes?.previousMarkerName ?: "null"
            val markerNextName = markerNextStepTimes?.nextMarkerName ?: "null"
            tracePredictIkRelease(
                stage = "predict_ik_foot_phase",
                details =
                    "leftPlanted=$postLeftText rightPlanted=$postRightText " +
                            "leftSource=$finalLeftSource rightSource=$finalRightSource " +
                            "legacyFootPlanted=$legacyText markerPrev=$markerPrevName markerNext=$markerNextName " +
                            "markerLeftRemaining=${formatDebugScalar(markerNextStepTimes?.left?.toDouble())} " +
                            "markerRightRemaining=${formatDebugScalar(markerNextStepTimes?.right?.toDouble())} " +
                            "markerSynthLeft=${formatDebugScalar(markerSynthesized?.first?.toDouble())} " +
                            "markerSynthRight=${formatDebugScalar(markerSynthesized?.second?.toDouble())}",
            )
        }

        return normalized
    }

    /**
     * Create the parameter resolver. Override this method to provide a custom resolver.
     *
     * The default implementation wraps the given parameters map in a [DefaultParameterResolver].
     *
     * @param definition the parallel graph definition (for node reference resolution context)
     * @param parameters the parameters map
     * @return a parameter resolver for the graph
     */
    protected open fun createParameterResolver(definition: ParallelGraphDefinition, parameters: Map<String, Any?>): ParameterResolver {
        return DefaultParameterResolver(parameters, definition)
    }

    /**
     * Prepare for model change - destroy the old graph instance.
     * This method is called before switching to a new model to ensure graph nodes
     * can reinitialize with the new animatable.
     */
    fun prepareForModelChange() {
        // During a model promotion, or while a preview graph's entity is being previewed, the
        // graph is kept, and no rebind ID is saved.
        if (modelPromotionInProgress || shouldPreserveGraphDuringModelChange()) {
            return
        }

        // The definition ID is saved before the instance is destroyed so it can be read back with
        // consumeGraphIdForModelChangeRebind after the switch.
        graphIdForModelChangeRebind = graphInstance?.definition?.id
        logGraphSwitchWarmupClear("modelChange")
        graphSwitchWarmupState = null
        clearPredictIkTakeoverSource()
        clearTypedCommandState()
        resetMeshRecoveryGateState()
        publishPredictIkTakeoverState()
        graphInstance?.destroy()
        graphInstance = null
        rigPassGraphInstance?.destroy()
        rigPassGraphInstance = null
        rootMotionBridge?.reset()
        rootMotionBridge = null
        playerRootMotionVisualYawReleaseCommit.reset()
    }

    /**
     * Get the graph definition ID saved during model change (for re-initialization after switch).
     */
    fun consumeGraphIdForModelChangeRebind(): ResourceLocation? {
        // The saved ID is returned at most once; later calls give null until the next model change
        // stores one again.
        val id = graphIdForModelChangeRebind
        graphIdForModelChangeRebind = null
        return id
    }

    /**
     * Preview graphs are kept across model changes while the preview for their entity is active.
     */
    fun shouldPreserveGraphDuringModelChange(): Boolean {
        // Only entity animatables can have an active preview, so any other animatable never keeps
        // its graph.
        val entity = getAnimatable().animatable as? net.minecraft.world.entity.Entity ?: return false
        val metadata = graphInstance?.definition?.metadata
        val isPreviewGraph = metadata?.get("preview") == "true"
        return isPreviewGraph && cn.velvatec.animation_graph.debug.PreviewStateRegistry.isPreviewActive(entity.id)
    }

    /**
     * Reset the graph state.
     *
     * This does not destroy/recreate the graph instance; it only resets per-entity state.
     */
    fun resetGraph() {
        logGraphSwitchWarmupPreserve("resetGraph")
        clearPredictIkTakeoverSource()
        clearTypedCommandState()
        resetMeshRecoveryGateState()
        publishPredictIkTakeoverState()
        rootMotionBridge?.reset()
        graphInstance?.reset()
        rigPassGraphInstance?.reset()
        playerRootMotionVisualYawReleaseCommit.reset()
        // The visual-yaw flag is cleared together with the yaw release commit so the graph does
        // not read an active flag left over from before the reset.
        graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
        val animated = getAnimatable()
        val entity = animated.animatable as? LivingEntity
        // A player's body yaw is rebased to the view branch before the turn system takes it; a
        // missing living entity resets the turn system to yaw 0.
        val currentBodyYaw = when (entity) {
            is Player -> RotationBodyYawWriter.rebaseBodyYawToViewBranch(entity, "graph_reset")
            null -> 0f
            else -> entity.yBodyRot
        }
        // Rotation state is cleared before the turn system is reset to the current body yaw.
        rotationState.reset()
        turnSystem.reset(yaw = currentBodyYaw)
        logger.debug("Reset graph state bodyYaw={}", currentBodyYaw)
    }

    /**
     * Handle a teleport: reset the rotation state and snap the turn system to the given yaw.
     *
     * @param yaw target yaw
     */
    fun onTeleport(yaw: Float) {
        // Clearing rotation state first means no turn carried over from before the teleport is
        // blended toward the new yaw.
        rotationState.reset()
        turnSystem.setImmediate(yaw)
        logger.debug("Processing teleport yaw={}", yaw)
    }

    /**
     * Release all resources and destroy the graph instance.
     */
    fun cleanup() {
        logGraphSwitchWarmupClear("cleanup")
        graphSwitchWarmupState = null
        graphIdForModelChangeRebind = null
        clearPredictIkTakeoverSource()
        clearTypedCommandState()
        resetMeshRecoveryGateState()
        publishPredictIkTakeoverState()
        // Clean up the graph instance if it was created
        graphInstance?.destroy()
        graphInstance = null
        rigPassGraphInstance?.destroy()
        rigPassGraphInstance = null
        // Unlike prepareForModelChange, cleanup also removes physics collision bindings, shuts
        // down the task executor and unregisters the controller, so the controller is not meant to
        // be used again afterward.
        PhysicsModelCollisionBinder.remove(getAnimatable())
        rootMotionBridge = null
        playerRootMotionVisualYawReleaseCommit.reset()
        taskExecutor.shutdown()

        // Unregister from the controller registry
        GraphAnimationControllerRegistry.unregister(this)
    }

    private fun clearTypedCommandState() {
        typedMovementConstraint = null
        typedEntityHeightOverride = null
        typedLocomotionState = null
        typedFootLocks.clear()
        typedIkTargets.clear()
        typedPlayRates.clear()
        typedStrideScales.clear()
        typedSampleTimes.clear()
    }

    /**
     * Adds a player stall catcher to the instance's debug hook while performance tracing is enabled
     * and the animatable is a player.
     */
    private fun installPlayerStallCatcherIfNeeded(instance: ParallelGraphInstance) {
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) return
        if (getAnimatable().animatable !is Player) return

        val current = instance.debugHook
        // Adding a catcher is idempotent: an existing catcher, on its own or inside a composite,
        // is never added twice, and any other hook is wrapped together with it.
        when {
            current == null -> instance.debugHook = PlayerAnimationGraphStallCatcher()
            current is PlayerAnimationGraphStallCatcher -> Unit
            current is CompositeDebugHook -> {
                if (current.hooks.none { it is PlayerAnimationGraphStallCatcher }) {
                    current.addHook(PlayerAnimationGraphStallCatcher())
                }
            }
            else -> instance.debugHook =
                CompositeDebugHook(listOf(current, PlayerAnimationGraphStallCatcher()))
        }
    }

    /**
     * On the client, refreshes the debug bridge hook when the overlay or remote clients target
     * this graph instance but the bridge hook is not attached to it.
     */
    protected open fun reattachDebugHookIfNeeded() {
        if (isServer) {
            return
        }
        val instance = graphInstance ?: return
        try {
            val debugBridge = DebugBridge
            if (debugBridge.overlayVisible || debugBridge.hasRemoteClients()) {
                val targetGraph = debugBridge.getTargetGraphInstance()
                // The hook is refreshed only when the bridge is targeting this exact instance,
                // compared by identity, and the hook is not attached to it, as happens after the
                // instance is recreated.
                if (targetGraph === instance && !debugBridge.isBridgeHookAttached(instance)) {
                    debugBridge.refreshDebugHook()
                    logger.debug("Debug handle already rebound to the new graph instance")
                }
            }
        } catch (e: Exception) {
            // A failed refresh only loses debug output, so it is logged and ignored and the
            // animation update goes on.
            logger.debug("Failed to refresh debug handle; safe to ignore", e)
        }
    }

    private fun sanitizeGraphDeltaTime(deltaTimeSeconds: Float): Float {
        // Zero, negative, NaN and infinite deltas fall back to a 1/60 s step; larger valid deltas
        // are capped at 0.05 s, so a 0.2 s frame hitch advances the graph by 0.05 s.
        return if (deltaTimeSeconds.isFinite() && deltaTimeSeconds > 0.0f) {
            deltaTimeSeconds.coerceAtMost(MAX_DELTA_TIME)
        } else {
            FIXED_TIMESTEP
        }
    }

    private fun sanitizeAnimationDeltaTime(deltaTimeSeconds: Float): Float {
        // Same rules as the graph delta: an invalid delta becomes 1/60 s and valid deltas are
        // capped at 0.05 s.
        return if (deltaTimeSeconds.isFinite() && deltaTimeSeconds > 0.0f) {
            deltaTimeSeconds.coerceAtMost(MAX_DELTA_TIME)
        } else {
            FIXED_TIMESTEP
        }
    }

    /**
     * 左右脚各自的下一步时间。
     */
    private data class CurveNextStepTimes(
        val left: Float,
        val right: Float
    ) {
        /** 返回领先脚对侧（跟随脚）的下一步时间。 */
        fun trailNextStepTime(leadIsLeft: Boolean): Float =
            if (leadIsLeft) right else left
    }

    /**
     * Carries one update's inputs; livingEntity is nullable, so the update can run without an
     * entity.
     */
    data class FiveStageUpdateTicket(
        val graph: ParallelGraphInstance,
        val model: ModelInstance,
        val deltaTime: Float,
        val livingEntity: LivingEntity?,
        val externalRotationOwner: Boolean,
        val turnSystemYawWritesAllowed: Boolean,
        val isTeleporting: Boolean,
        val updateContext: UpdateContext
    )

    /**
     * Wraps the prepared ticket so a finished update is a distinct type from one not yet run.
     */
    data class FiveStageUpdatedTicket(
        val prepared: FiveStageUpdateTicket
    )

    private data class GenericStairDescentTakeoverTiming(
        val targetPlanarSpeed: Double,
        val remainingTimeSec: Double,
        val upperSegmentDistance: Double,
        val pressDurationSec: Double,
        val slopeDurationSec: Double
    )

    /**
     * pathVersion and the game-time bounds tie a handoff to one path and a window of ticks;
     * targetY may be null.
     */
    private data class GenericStairStepUpHandoff(
        val pathVersion: Long,
        val startedGameTime: Long,
        val suppressUntilGameTime: Long,
        val releaseReason: String,
        val releaseTarget: GenericStairTakeoverReleaseTarget,
        val progress: Float,
        val planarProgress: Float,
        val targetY: Double?,
        val heightDelta: Double
    )

    /** Planted-foot curve values for the left and right foot. */
    private data class MarkerFootPlantedCurves(
        val left: Float,
        val right: Float,
    )

    /**
     * Times of the next left and right step, with the cycle duration and the names of the
     * markers around the current position.
     */
    private data class MarkerNextStepTimes(
        val left: Float,
        val right: Float,
        val cycleDurationSec: Float = 0f,
        val previousMarkerName: String? = null,
        val nextMarkerName: String? = null,
    )

    /**
     * A ray hit stores the fraction of the ray travelled before contact together with the surface
     * normal at that point.
     */
    internal data class PhysicsRayHit(
        val fraction: Double,
        val normal: Vec3,
    )

    // Data holders for the IK pre-start alignment of a foot target and the root motion lock state.
    private data class PredictIkPreStartAlignTarget(
        val side: String,
        val targetGround: Vec3,
        val startGround: Vec3,
        val remainingForwardDistance: Double,
        val heightDelta: Double,
        val source: String = "foot_target"
    )

    // Candidate state for handing an effector over to predictive IK along a tracked path.
    internal data class PredictIkTakeoverCandidate(
        val effectorId: String,
        val pathVersion: Long,
        val pathSignature: Long,
        val targetSignature: Long,
        val trackPoints: List<Vec3>,
        val totalPlanarDistance: Double,
        val remainingSwingSec: Double,
        val initialPlanarDistance: Double,
        val targetPlanarSpeed: Double,
        val genericStairDescentPhaseDurationSec: Double? = null,
        val inputYawDeg: Float?
    )

    // Settings and per-tick state used for predictive IK prealignment.
    private data class PredictIkPrealignContext(
        val graph: ParallelGraphInstance,
        val living: LivingEntity,
        val detectionDistance: Double,
        val pathStartDistance: Double,
        val rootMotionScaleMin: Float,
        val rootMotionScaleMax: Float,
        val rootMotionScaleDeadZone: Float,
        val phaseMinSpeed: Double,
        val lockGraceTicks: Int,
        val deltaTimeSec: Double,
        val currentSpeed: Double,
        val stableApproachSpeed: Double
    )

    /**
     * Pairs a pose with an optional root motion under a sequence number and graph id.
     */
    private data class ValidationSemanticSample(
        val sequence: Long,
        val graphId: String,
        val pose: PoseData,
        val rootMotion: RootMotionData?
    )

    /**
     * Keeps the chosen value with its source and every input considered; nullable fields may be
     * absent, while the plain input axes are always present.
     */
    private data class WantsMoveResolution(
        val value: Float,
        val source: String,
        val graphInputMagnitude: Float?,
        val graphSpeed: Float?,
        val inputMagnitude: Float,
        val inputForwardAxis: Float,
        val inputLeftAxis: Float,
        val planarVelocityMagnitude: Float,
        val serverForwardAxis: Float?,
        val serverLeftAxis: Float?
    )

    // ========== Stair descent lean blend and rear leg tilt over time ==========

    /** The descent lean recovers as the slope is travelled: the blend is the slope progress, 0..1. */
    private fun resolveStairBodyLeanDescentRecoveryBlend(slopeProgress: Float): Float? =
        slopeProgress.takeIf { it.isFinite() }?.coerceIn(0f, 1f)

    /**
     * The rear leg tilts in over time: from the entry pose progress over [entryPoseBlendSeconds]
     * when given, else over a fixed 0.2 s tilt-in, eased with a smoothstep.
     */
    private fun resolveStairRearLegRecoveryTiltPitchDeg(
        targetPitchDeg: Double,
        elapsedSec: Double,
        entryPoseBlendSeconds: Double,
        entryPosePoseProgress: Double,
    ): Double {
        val elapsed = elapsedSec.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        val progress = if (entryPoseBlendSeconds.isFinite() && entryPoseBlendSeconds > 1.0e-6) {
            val entry = entryPosePoseProgress.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0
            entry + (1.0 - entry) * (elapsed / entryPoseBlendSeconds)
        } else {
            elapsed / 0.2
        }
        val t = progress.coerceIn(0.0, 1.0)
        return targetPitchDeg * (t * t * (3.0 - 2.0 * t))
    }

    companion object {
        /** Playback slot of the root state: pure animation plays there. */
        private const val DEFAULT_STATE_SLOT = ""

        /** Longest time the skeleton stays locked after a graph switch creates the new instance (250 ms). */
        private const val GRAPH_SWITCH_WARMUP_DURATION_NANOS: Long = 250_000_000L

        private const val ANIMATION_REQUEST_ID_PARAM = "spark.ability.animation.request_id"

        private const val ANIMATION_REQUEST_NAME_PARAM = "spark.ability.animation.request_name"

        private const val ANIMATION_REQUEST_NONCE_PARAM = "spark.ability.animation.request_nonce"

        private const val ANIMATION_REQUEST_PAYLOAD_PARAM = "spark.ability.animation.payload"

        private const val ATTACK_UPPER_BODY_WEIGHT_PARAM = "spark.attack.upper_body_weight"

        /**
         * Request id, name and nonce go over the network. The payload parameter is not in this
         * list, although it is logged as a diagnostic.
         */
        private val ANIMATION_REQUEST_NETWORK_PARAMS: List<String> = listOf(
            ANIMATION_REQUEST_ID_PARAM,
            ANIMATION_REQUEST_NAME_PARAM,
            ANIMATION_REQUEST_NONCE_PARAM
        )

        /**
         * The request parameters plus the leg-direction lag rotation make up the runtime
         * parameters that are always networked.
         */
        private val ALWAYS_NETWORKED_RUNTIME_PARAMS: List<String> =
            ANIMATION_REQUEST_NETWORK_PARAMS + "locomotion_leg_direction_lag_rotation"

        /**
         * A superset of the networked request parameters that adds payload and attack upper-body
         * weight. Only names in this set are logged as animation-request parameters.
         */
        private val ANIMATION_REQUEST_DIAGNOSTIC_PARAMS: Set<String> = setOf(
            ANIMATION_REQUEST_ID_PARAM,
            ANIMATION_REQUEST_NAME_PARAM,
            ANIMATION_REQUEST_NONCE_PARAM,
            ANIMATION_REQUEST_PAYLOAD_PARAM,
            ATTACK_UPPER_BODY_WEIGHT_PARAM
        )

        private const val GENERIC_STAIR_TAKEOVER_ID = "stair"

        private const val STAIR_REAR_LEG_RECOVERY_PRE_IK_NODE_ID = "stair_ik_curve_override"

        private const val STAIR_REAR_LEG_RECOVERY_POST_IK_NODE_ID = "right_leg_ik"

        private val POST_IK_CONTEXT_DEPENDENT_IMPL_IDS = setOf(
            "graph.pose.set",
            "graph.output.final_pose",
            "graph.animation.sync_track",
            "graph.animation.sync_marker",
            "graph.animation.sequence"
        )

        private const val GENERIC_STAIR_TAKEOVER_MIN_SPEED = 3.0

        private const val GENERIC_STAIR_TAKEOVER_DURATION_TICKS = 10.0

        private const val GENERIC_STAIR_DESCENT_PRESS_TICKS = 6.0

        private const val GENERIC_STAIR_DESCENT_SLOPE_TICKS = 6.0

        /**
         * Converts ticks to seconds. For example, the 10-tick takeover duration is 10 / 20 = 0.5
         * s.
         */
        private const val MINECRAFT_TICKS_PER_SECOND = 20.0

        private const val MESH_RECOVERY_RESUME_FORWARD_THRESHOLD = 0.2f

        private const val MESH_RECOVERY_RESUME_CONFIRM_TICKS = 2L

        /**
         * A progress value of 0.5 marks the midpoint hold, and 1.0 marks the mesh-recovery commit
         * at the end.
         */
        private const val GENERIC_STAIR_TAKEOVER_HOLD_PROGRESS = 0.5f

        private const val GENERIC_STAIR_MESH_RECOVERY_COMMIT_PROGRESS = 1.0f

        private const val GENERIC_STAIR_RECOVERY_LOCK_GRACE_TICKS = 2

        private const val GENERIC_STAIR_RECOVERY_RELEASE_GRACE_TICKS = 8L

        private const val GENERIC_STAIR_CHAIN_MESH_RECOVERY_CARRY_HOLD_TICKS = 2

        private const val GENERIC_STAIR_CHAIN_PROBE_GRACE_TICKS = 4

        private const val GENERIC_STAIR_POST_TAKEOVER_STEP_UP_SUPPRESSION_TICKS = 12L

        private const val GENERIC_STAIR_POST_DESCENT_LOCK_SUPPRESSION_TICKS = 20L

        /**
         * Left and right hold times sit half a walk cycle apart: 0.3333 is about half of 0.6667 s.
         */
        private const val GENERIC_STAIR_HOLD_LEFT_FOOT_WALK_TIME = 0.0f

        private const val GENERIC_STAIR_HOLD_RIGHT_FOOT_WALK_TIME = 0.3333f

        /**
         * One mesh-recovery walk segment equals half of GENERIC_STAIR_WALK_CYCLE_SEC.
         */
        private const val GENERIC_STAIR_MESH_RECOVERY_WALK_SEGMENT_SEC = 0.3333f

        private const val GENERIC_STAIR_WALK_CYCLE_SEC = 0.6667f

        private const val PREDICT_IK_TAKEOVER_DISTANCE_EPSILON = 0.0001

        private const val PREDICT_IK_TAKEOVER_TIME_EPSILON = 0.0001

        private const val PREDICT_IK_TAKEOVER_ASCENT_EPSILON = 0.04

        private const val PREDICT_IK_FIXED_FRESH_TAKEOVER_DURATION_SEC = 0.33

        private const val PREDICT_IK_PRESTART_MIN_STEP_RISE = 0.08

        private const val PREDICT_IK_PRESTART_DETECTION_DISTANCE_DEFAULT = 1.2

        private const val PREDICT_IK_PATH_START_DISTANCE_DEFAULT = 0.6

        private const val PREDICT_IK_PRESTART_ROOT_MOTION_SCALE_MIN_DEFAULT = 0.6f

        /**
         * 1.1764706 is 1 / 0.85, so this default maximum scale is the reciprocal of 0.85.
         */
        private const val PREDICT_IK_PRESTART_ROOT_MOTION_SCALE_MAX_DEFAULT = 1.1764706f

        private const val PREDICT_IK_PRESTART_ROOT_MOTION_SCALE_DEADZONE_DEFAULT = 0.03f

        private const val PREDICT_IK_PRESTART_ROOT_MOTION_LOCK_GRACE_TICKS_DEFAULT = 8

        private const val VANILLA_STEP_UP_SUPPRESSION_FORWARD_PROBE = 0.75

        private const val VANILLA_STEP_UP_SUPPRESSION_MIN_MOVE_INTENT = 0.05f

        private const val VANILLA_STEP_UP_SUPPRESSION_MIN_STEP_HEIGHT = 0.05

        /**
         * Both this rise threshold and the pre-start one are 0.08. The step-height window runs
         * from 0.05 to 0.6.
         */
        private const val VANILLA_STEP_UP_SUPPRESSION_MIN_STEP_RISE = 0.08

        private const val VANILLA_STEP_UP_SUPPRESSION_MAX_STEP_HEIGHT = 0.6

        private const val STAIR_RESIDUAL_PLANAR_LOCK_TICKS = 18

        /**
         * Ascent lean and head descent pitch are negative while descent body lean is positive, so
         * the sign gives the direction of pitch.
         */
        private const val STAIR_BODY_LEAN_PITCH_DEG = -16.0

        private const val STAIR_BODY_DESCENT_LEAN_PITCH_DEG = 12.0

        private const val STAIR_HEAD_DESCENT_PITCH_DEG = -18.0

        private const val STAIR_BODY_LEAN_ATTACK_SEC = 0.1

        private const val STAIR_BODY_LEAN_RELEASE_SEC = 0.16

        private const val STAIR_REAR_TAKEOVER_HOLD_LEG_PITCH_DEG = -18.0

        private const val STAIR_REAR_RECOVERY_LEG_PITCH_DEG = -18.0

        private const val STAIR_REAR_RECOVERY_EXIT_FADE_START_PROGRESS = 0.5f

        /**
         * With zero delay and zero ease-in, the rear-leg recovery tilt applies at once. Any code
         * that divides by the ease-in time must guard against zero.
         */
        private const val STAIR_REAR_LEG_RECOVERY_TILT_DELAY_SEC = 0.0

        private const val STAIR_REAR_LEG_RECOVERY_TILT_EASE_IN_SEC = 0.0

        private const val MESH_RECOVERY_FOOT_LOCK_RESTORE_SPEED = 3.0

        private const val STAIR_BODY_PATH_LATCH_MAX_PLANAR_DISTANCE = 0.85

        private fun shouldLogAnimationRequestParameter(name: String): Boolean {
            return ANIMATION_REQUEST_DIAGNOSTIC_PARAMS.contains(name)
        }

        private const val MESH_RECOVERY_RESTORE_PAUSE_PARAM = "spark.mesh_recovery.restore_pause"

        /**
         * Largest number of game ticks forward may already be held and still count as a fresh
         * press to resume from a hold.
         */
        private const val MESH_RECOVERY_HOLD_RESUME_MAX_FORWARD_TICKS = 2L

        /** Node capabilities by implementation id, read once per implementation. */
        private val IMPLEMENTATION_CAPABILITIES = ConcurrentHashMap<String, Set<NodeCapability>>()

        const val GRAPH_SWITCH_WARMUP_STAGE_PLAYER_PROVIDERS = 0

        const val GRAPH_SWITCH_WARMUP_STAGE_UPDATE_NODES = 1

        const val GRAPH_SWITCH_WARMUP_STAGE_EVALUATE = 2

        const val GRAPH_SWITCH_WARMUP_STAGE_UPDATE_PASS = 3

        const val POST_WARMUP_TRACE_FRAMES = 5

        const val LINE_LENGTH_EPSILON = 1.0e-9

        const val ANIMATION_HEAD_LOOK_ENABLED_PARAMETER = "spark.locomotion.head_look_enabled"

        const val GRAPH_HEAD_LOOK_MODE_PARAMETER = "spark.locomotion.head_look_mode"

        const val GRAPH_HEAD_LOOK_ANIMATION_WEIGHT_PARAMETER = "spark.locomotion.head_look_animation_weight"

        const val GRAPH_HEAD_FACING_OWNER_PARAMETER = "spark.locomotion.head_facing_owner"

        const val HEAD_LOOK_MODE_ADDITIVE = "additive"

        const val HEAD_LOOK_MODE_VIEW = "view"

        private const val STAIR_BODY_LEAN_DESCENT_RECOVERY_BLEND_PARAM =
            "spark.stair_path.body_lean_descent_recovery_blend"

        private const val FIXED_TIMESTEP = 1f / 60f

        private const val MAX_DELTA_TIME = 0.05f

        private fun markPhysTickLogged(trace: ClientFirstFrameTrace) {
            trace.physTickLogged = true

        }

        private fun isGameScreenTickLogged(trace: ClientFirstFrameTrace): Boolean {
            return trace.gameScreenTickLogged

        }

        private fun markGameScreenTickLogged(trace: ClientFirstFrameTrace) {
            trace.gameScreenTickLogged = true

        }

        private fun readGraphParameterForPhysTick(
            controller: GraphAnimationController,
            name: String,
        ): Any? {
            return controller.getGraphParameter(name)

        }

        private fun <T> tracePostWarmupStage(
            tracePostWarmupFrame: Boolean,
            tracePostWarmupStages: LinkedHashMap<String, Long>,
            stage: String,
            block: () -> T,
        ): T {
            val startedAt = System.nanoTime()
            return try {
                block()
            } finally {
                if (tracePostWarmupFrame) {
                    // Elapsed nanoseconds are recorded in the finally block, so a stage that
                    // throws still gets a timing entry; nothing is recorded unless
                    // tracePostWarmupFrame is set.
                    tracePostWarmupStages[stage] = System.nanoTime() - startedAt
                }
            }
        }

        private fun isUpdateLogged(trace: ClientFirstFrameTrace): Boolean {
            return trace.updateLogged

        }

        private fun markUpdateLogged(trace: ClientFirstFrameTrace) {
            trace.updateLogged = true

        }

        /**
         * A failed output evaluation is logged under fallbackLabel and retried with plain
         * evaluate, which yields no root motion, so callers must accept a null second element.
         */
        internal suspend fun evaluateGraphOutput(
            graph: ParallelGraphInstance,
            controller: GraphAnimationController,
            evaluateContext: GraphContext,
            fallbackLabel: String,
        ): Pair<PoseData, RootMotionData?> {
            return try {
                val output = graph.evaluateOutputWithRootMotion(evaluateContext)
                controller.applyOutputHeadLookControl(graph, output)
                // A missing pose becomes PoseData.empty() rather than null, so callers always
                // receive a pose object.
                val pose = output.pose ?: PoseData.empty()
                pose to output.rootMotion
            } catch (e: Exception) {
                controller.logger.warn("$fallbackLabel failed; falling back to evaluate: ${e.message}")
                val pose = graph.evaluate(evaluateContext)
                pose to null
            }
        }

        private fun evaluatePrePose(
            debugHookBeforePrePose: DebugHook?,
            graph: ParallelGraphInstance,
            debugHookDuringPrePose: DebugHook?,
            prePoseContext: GraphContext,
            controller: GraphAnimationController,
        ): Pair<PoseData, RootMotionData?> {
            // When a hook is already installed, the during-pre-pose hook replaces it only for this
            // evaluation and the original is restored in finally, even if evaluation throws.
            return if (debugHookBeforePrePose != null) {
                graph.setDebugHook(debugHookDuringPrePose)
                try {
                    // runBlocking makes this call wait on the calling thread until the suspend
                    // evaluation finishes.
                    runBlocking {
                        evaluateGraphOutput(graph, controller, prePoseContext, "Pre-pose evaluateOutputWithRootMotion")
                    }
                } finally {
                    graph.setDebugHook(debugHookBeforePrePose)
                }
            } else {
                runBlocking {
                    evaluateGraphOutput(graph, controller, prePoseContext, "Pre-pose evaluateOutputWithRootMotion")
                }
            }
        }

        private fun isPrePoseLogged(trace: ClientFirstFrameTrace): Boolean {
            return trace.prePoseLogged

        }

        private fun markPrePoseLogged(trace: ClientFirstFrameTrace) {
            trace.prePoseLogged = true

        }

        private fun isFinalPoseLogged(trace: ClientFirstFrameTrace): Boolean {
            return trace.finalPoseLogged

        }

        private fun markFinalPoseLogged(trace: ClientFirstFrameTrace) {
            trace.finalPoseLogged = true

        }

        private fun isApplyPoseLogged(trace: ClientFirstFrameTrace): Boolean {
            return trace.applyPoseLogged

        }

        private fun markApplyPoseLogged(trace: ClientFirstFrameTrace) {
            trace.applyPoseLogged = true

        }

        private fun formatPostWarmupStage(entry: Map.Entry<String, Long>): String {
            // Integer division truncates to whole milliseconds, so 1_999_999 ns is shown as 1ms
            // and anything under 1 ms as 0ms.
            return "${entry.key}=${entry.value / 1_000_000}ms"

        }

        private fun mirrorWriteCommand(
            controller: GraphAnimationController,
            parameterStorage: MutableMap<String, Any>,
            graph: ParallelGraphInstance,
            write: GraphCommand.WriteParameter,
        ) {
            controller.mirrorGraphParameterWrite(parameterStorage, graph, write.name, write.value)

        }

        private fun mirrorGraphCommandWrite(
            controller: GraphAnimationController,
            graph: ParallelGraphInstance,
            name: String,
            value: Any?,
        ) {
            controller.mirrorGraphParameterWrite(controller.graphParameters, graph, name, value)

        }

        private fun resolvePredictIkPreStartAlignTargetBool(
            controller: GraphAnimationController,
            graph: ParallelGraphInstance,
            side: String,
        ): Boolean {
            // The prefixed key is passed first and the bare side key second, with false as the
            // default.
            return controller.readGraphBoolean(
                graph,
                false,
                "spark.predict_ik.$side.movement_window_active",
                "$side.movement_window_active",
            )

        }

        private fun resolvePredictIkPreStartAlignTarget(
            controller: GraphAnimationController,
            graph: ParallelGraphInstance,
            currentPos: Vec3,
            pathStartDistance: Double,
            detectionDistance: Double,
            side: String,
        ): PredictIkPreStartAlignTarget? {
            // Each ground point is read under a "spark.predict_ik.<side>." key and under a bare
            // "<side>." key; if either point is missing there is no target.
            val target =
                controller.readGraphVec3(
                    graph,
                    "spark.predict_ik.$side.target_ground",
                    "$side.target_ground",
                ) ?: return null
            val startGround =
                controller.readGraphVec3(
                    graph,
                    "spark.predict_ik.$side.start_ground",
                    "$side.start_ground",
                ) ?: return null
            val heightDelta = target.y - startGround.y
            // Only a step up of at least 0.08 between start and target ground qualifies; level or
            // downward steps and NaN or infinite deltas give null.
            if (!heightDelta.isFinite() || heightDelta < 0.08) {
                return null
            }

            // Remaining distance is horizontal only (x and z); height is ignored. Example: current
            // (0, y, 0) and target (3, y, 4) give 5.0.
            val remaining =
                sqrt(
                    (target.x - currentPos.x) * (target.x - currentPos.x) +
                        (target.z - currentPos.z) * (target.z - currentPos.z),
                )
            if (!remaining.isFinite()) {
                return null
            }
            // The target must lie strictly beyond pathStartDistance and no further than
            // detectionDistance, each with a 1e-4 tolerance, so a foot already on its path is not
            // re-aligned.
            if (remaining <= pathStartDistance + 1.0E-4 || remaining > detectionDistance + 1.0E-4) {
                return null
            }

            return PredictIkPreStartAlignTarget(
                side,
                target,
                startGround,
                remaining,
                heightDelta,
                "foot_target",
            )

        }

        private fun isPositiveFiniteStride(value: Float): Boolean {
            // NaN, infinities, zero, negatives and values up to 1e-4 are all rejected as strides.
            return value.isFinite() && value > 1.0E-4f

        }

        private fun markerNameOf(marker: AnimationSyncMarker): String {
            return marker.markerName

        }

        private fun markerNameMatches(
            markerName: String,
            marker: AnimationSyncMarker,
        ): Boolean {
            // Marker names are matched case-insensitively.
            return marker.markerName.equals(markerName, ignoreCase = true)

        }

        private fun markerTimeOf(marker: AnimationSyncMarker): Float {
            return marker.time

        }

        // A marker behind the current time is only reachable by wrapping around a looping clip.
        private fun deltaToNextMarker(
            currentTime: Float,
            loopMode: AnimationLoop,
            maxLength: Float,
            nextTime: Float,
        ): Float {
            val forwardDelta = nextTime - currentTime
            return when {
                // A marker at exactly the current time gives a delta of 0 rather than a full loop.
                forwardDelta >= 0.0f -> forwardDelta
                // Example: with maxLength 2.0, currentTime 1.8 and nextTime 0.3, the delta is 0.5.
                // The clamp keeps a currentTime beyond maxLength from producing a negative delta.
                loopMode == AnimationLoop.TRUE -> (maxLength - currentTime + nextTime).coerceAtLeast(0.0f)
                else -> 0.0f
            }

        }

        private fun readNonBlankGraphString(
            graphParametersSnapshot: Map<String, Any>,
            name: String,
        ): String? {
            // A missing key, or a value whose trimmed toString is blank, yields null; otherwise
            // the trimmed text is returned.
            return (graphParametersSnapshot[name] ?: return null).toString().trim().ifBlank { null }

        }

        private fun footPlantedAlpha(
            controller: GraphAnimationController,
            curves: Map<String, Float>,
            isLeft: Boolean,
            hitInfo: IkFootHitInfo,
        ): Float {
            // Foot bone names and lock signals are read from the playback controller when this is
            // called, so the result follows its current state.
            return resolveFootLockAlphaCore(
                curves,
                isLeft,
                hitInfo,
                controller.animController.leftFootBoneNameForIk,
                controller.animController.rightFootBoneNameForIk,
                controller.animController.getIkLockSignalsSnapshot(),
            )

        }

        private fun setRigPassGraphInstance(
            controller: GraphAnimationController,
            graph: ParallelGraphInstance?,
        ) {
            controller.rigPassGraphInstance = graph

        }

        private fun createRigPassContext(
            controller: GraphAnimationController,
            definition: ParallelGraphDefinition,
            teleporting: Boolean,
        ): GraphContext {
            return controller.createGraphContext(definition, teleporting)

        }

        private fun createRigPassResolver(
            controller: GraphAnimationController,
            definition: ParallelGraphDefinition,
            parameters: Map<String, Any>,
        ): ParameterResolver {
            return controller.createParameterResolver(definition, parameters)

        }

        private fun normalizeRigPassCurves(
            controller: GraphAnimationController,
            curves: Map<String, Float>,
        ): Map<String, Float> {
            return controller.normalizeCurves(curves)

        }

        private fun aliasNormalizedCurve(
            normalized: MutableMap<String, Float>,
            from: String,
            to: String,
        ) {
            // An existing value under the target name is never overwritten, and nothing is added
            // when the source curve is absent.
            if (normalized.containsKey(to)) {
                return
            }
            normalized[to] = normalized[from] ?: return

        }
    }
}
