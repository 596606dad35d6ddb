package cn.velvatec.animation_graph.integration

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

/**
 * 图驱动动画控制器
 *
 * 内部管理器：
 * - [RootMotionBridge] - Root Motion 处理
 * - [GraphTaskExecutor] - 异步任务执行
 */
open class GraphAnimationController(
    private val animController: AnimationPlaybackController,
    private val isServer: Boolean
) {

    private val logger = LoggerFactory.getLogger(GraphAnimationController::class.java)

    private var lastNetworkedAnimationRequestTokenLogged: String? = null

    private val meshCompensationCommandHandler by lazy { MeshCompensationCommandHandler(this) }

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
    private var stepTargetAlignLastReason: String = ""
    private var stepTargetPhasePlayRateLast: Float = 1.0f
    private var stepTargetPhasePlayRateLastReason: String = ""

    private var phaseAlignSpeedEma: Double = 0.0
    private var phaseAlignActiveLastTick: Boolean = false

    private var predictIkPreStartRootMotionLockState: PredictIkPreStartRootMotionLockState? = null

    // ==================== MeshCompensation ====================

    private class PredictIkTakeoverPublishedState(
        val source: PredictIkPathTakeoverSource,
        val visualFaceToFaceDeg: Double,
        val visualJointPos1Y: Double,
        val visualJointPos2Y: Double
    )

    /**
     * The rootMode, blendMode, distance and scale fields are fixed when the lock is created. Only
     * the three var fields change afterwards, so a change in settings means building a new
     * instance.
     */
    private class PredictIkPreStartRootMotionLockState(
        val rootMode: String,
        val blendMode: String,
        val pathStartDistance: Double,
        val rootMotionScaleMin: Float,
        val rootMotionScaleMax: Float,
        val rootMotionForwardDeadzone: Float,
        val lockGraceTicks: Int,
        var touchedThisTick: Boolean = false,
        var lastTouchedGameTime: Long = Long.MIN_VALUE,
        var lastEngageHorizontal: Boolean = false
    )

    /**
     * Not a data class, so equals and hashCode are identity-based. Two keys built from equal
     * coordinates and buckets do not compare equal unless the same instance is reused.
     */
    private class ImmediateStairStepUpProbeKey(
        val entityLevelId: Int,
        val x: Int,
        val y: Int,
        val z: Int,
        val forwardBucket: Int,
        val bodyHeightBucket: Int
    )

    /**
     * The meshCompRecovery and stair fields below are each volatile on their own. A reader on
     * another thread can see some of a related group updated and others not yet, since nothing
     * here orders writes across fields.
     */
    @Volatile
    private var meshCompRecoveryFrontFootLatch: String? = null

    @Volatile
    private var meshCompRecoveryFrontFootLatchPathVersion: Long = 0L

    @Volatile
    private var meshCompRecoveryFrontFootLockReadyLatched: Boolean = false

    @Volatile
    private var meshCompRecoveryForcedLockWorldTarget: Vec3? = null

    @Volatile
    private var meshCompRecoveryForcedLockWorldTargetSide: String? = null

    @Volatile
    private var meshCompRecoveryForcedLockWorldTargetPathVersion: Long = 0L

    @Volatile
    private var meshCompRecoveryForcedLockWorldTargetSource: String? = null

    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionWorld: Vec3? = null

    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionSide: String? = null

    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionPathVersion: Long = 0L

    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionSource: String? = null

    @Volatile
    private var meshCompRecoveryForceLockLastSide: String? = null

    @Volatile
    private var meshCompRecoveryPausedForInput: Boolean = false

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
    private var meshCompRecoveryForwardHoldStartGameTime: Long = 0L

    @Volatile
    private var meshCompRecoveryResumeTrigger: String? = null

    @Volatile
    private var meshCompRecoveryHoldOffsetY: Double? = null

    @Volatile
    private var meshCompRecoveryHoldGravityFallbackActive: Boolean = false

    @Volatile
    private var meshCompRecoveryHoldResumePathVersion: Long = 0L

    @Volatile
    private var meshCompRecoveryHoldResumePendingCommit: Boolean = false

    private enum class GenericStairTakeoverReleaseTarget {
        NONE,
        STAND,
        HOLD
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
    private var meshCompRecoveryLatchedPathVersion: Long = 0L

    @Volatile
    private var meshCompRecoveryLatchedPath: List<Map<String, Any>> = emptyList()

    @Volatile
    private var genericStairRecoveryLastVisibleGameTime: Long = 0L

    @Volatile
    private var genericStairRecoveryLastProgress: Float? = null

    /**
     * Mesh-recovery owns its own locomotion-frame timeline.
     */
    @Volatile
    private var genericStairMeshRecoveryTimelinePathVersion: Long = 0L

    @Volatile
    private var genericStairMeshRecoveryTimelineElapsedFrames: Int = 0

    @Volatile
    private var genericStairMeshRecoveryTimelineLastFrame: Long = 0L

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
    private var genericStairPostDescentLockSuppressionUntilGameTime: Long = 0L

    @Volatile
    private var genericStairPostDescentRecoveryLocksSuppressed: Boolean = false

    @Volatile
    private var stairResidualPlanarLockTicksRemaining: Int = 0

    /**
     * Older generic-stair path that must not consume a boundary-hold pose.
     */
    @Volatile
    private var genericStairHoldBoundaryBlockedPathVersion: Long = 0L

    @Volatile
    private var genericStairHoldBoundaryBlockedPathSignature: Long = 0L

    /**
     * Older generic-stair path that must not bring back side jump presentation.
     */
    @Volatile
    private var genericStairJumpPresentationBlockedPathVersion: Long = 0L

    @Volatile
    private var genericStairJumpPresentationBlockedPathSignature: Long = 0L

    @Volatile
    private var genericStairStepUpHandoff: GenericStairStepUpHandoff? = null

    @Volatile
    private var meshRecoveryForwardPushAppliedPathVersion: Long = 0L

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
    private var lastRootMotionScaleTraceTick: Long = 0L

    private var lastRootMotionYawReferenceTraceKey: String? = null
    private var lastRootMotionYawReferenceTraceTick: Long = 0L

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
    private var predictIkTakeoverStickyPublishGameTime: Long = 0L

    private var lastFinishedGenericStairPathVersion: Long = 0L
    private var lastFinishedGenericStairPathSignature: Long = 0L
    private var lastMeshCompSampleLogFrame: Long = 0L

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
    private val footPlantedTag: GameplayTag = GameplayTag.of(AnimationGraphTags.FOOT_PLANTED)
    private val footPlantedLeftTag: GameplayTag = GameplayTag.of(AnimationGraphTags.FOOT_PLANTED_LEFT)
    private val footPlantedRightTag: GameplayTag = GameplayTag.of(AnimationGraphTags.FOOT_PLANTED_RIGHT)

    /**
     * 图参数容器。
     */
    private var graphParameters: MutableMap<String, Any> = mutableMapOf()

    /**
     * Kept apart from graphParameters, which is a var and can be replaced wholesale, so overrides
     * stored here outlive such a replacement.
     */
    private val persistentGraphParameterOverrides: MutableMap<String, Any> = mutableMapOf()

    private var clientFirstFrameTrace: ClientFirstFrameTrace? = null
    /**
     * Unconfined runs each resumed coroutine on whatever thread resumes it, so graph tasks
     * submitted through taskExecutor start on the caller's thread instead of a pool. Any state
     * they touch follows the caller's threading rules.
     */
    private val dispatcher: CoroutineDispatcher = Dispatchers.Unconfined
    private var graphInstance: ParallelGraphInstance? = null
    private var rigPassGraphInstance: ParallelGraphInstance? = null
    private var rootMotionBridge: RootMotionBridge? = null
    /**
     * Keyed by entity id, and likewise has no removal in the code here.
     */
    private val lastRootMotionGraphOutputLogTickByEntity: MutableMap<Int, Long> = mutableMapOf()
    /**
     * Built from the Unconfined dispatcher above, so the executor inherits its no-thread-switch
     * behaviour.
     */
    private val taskExecutor: GraphTaskExecutor = GraphTaskExecutor(dispatcher)

    private val rotationState: RotationState = RotationState()

    private val turnSystem: RotationTurnSystem = RotationTurnSystem()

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

    companion object {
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

        private val POST_IK_CONTEXT_DEPENDENT_IMPL_IDS: Set<String> = setOf(
            "sparkcore:leg_ik",
            "sparkcore:two_bone_ik",
            "sparkcore:pelvis_offset",
            "sparkcore:read_ik_environment"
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

        /**
         * Exact-name membership only; a prefix or similar name does not count.
         */
        private fun shouldLogAnimationRequestParameter(name: String): Boolean {
            return name in ANIMATION_REQUEST_DIAGNOSTIC_PARAMS
        }
    }

}
