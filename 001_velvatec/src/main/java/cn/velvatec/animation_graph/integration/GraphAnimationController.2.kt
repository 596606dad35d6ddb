package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.ik.foot_planning.diagnostics.PredictIkReleaseDiagnostics
import cn.velvatec.animation.mesh_compensation.MeshCompensationCommandHandler
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.rotation.RotationTurnSystem
import cn.velvatec.animation_graph.data.FootLockData
import cn.velvatec.animation_graph.data.IkTargetData
import cn.velvatec.animation_graph.data.PlayRateCommandData
import cn.velvatec.animation_graph.data.SampleTimeCommandData
import cn.velvatec.animation_graph.data.StrideScaleCommandData
import cn.velvatec.animation_graph.execution.scheduler.GraphTaskExecutor
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.gas.tag.GameplayTag
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f
import org.slf4j.LoggerFactory

class GraphAnimationController(
    val animController: AnimationPlaybackController,
    private val isServer: Boolean = true,
    externalDispatcher: CoroutineDispatcher? = null
) {
    private val logger = LoggerFactory.getLogger(GraphAnimationController::class.java)

    private val meshCompensationCommandHandler by lazy {
        MeshCompensationCommandHandler(
            animController,
            logger
        )
    }

    private val playerRootMotionVisualYawReleaseCommit =
        RootMotionVisualYawReleaseCommitState()

    @Volatile
    private var modelPromotionInProgress = false

    private var postWarmupTraceReason: String = ""

    private val formalTraceFramesByGraph = mutableMapOf<String, Int>()

    private var stepTargetAlignLastReason: String = "init"

    private var stepTargetPhasePlayRateLast: Float = 1f

    private var stepTargetPhasePlayRateLastReason: String = "init"

    @Volatile
    private var meshCompRecoveryFrontFootLatchPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryForcedLockWorldTargetPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryPreBodyPathProjectionPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryForwardHoldStartGameTime: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryHoldResumePathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairTakeoverReleaseTarget: GenericStairTakeoverReleaseTarget =
        GenericStairTakeoverReleaseTarget.NONE

    @Volatile
    private var meshCompRecoveryLatchedPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryLatchedPath: List<Map<String, Any?>> = emptyList()

    @Volatile
    private var genericStairRecoveryLastVisibleGameTime: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairMeshRecoveryTimelinePathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairMeshRecoveryTimelineLastFrame: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairPostDescentLockSuppressionUntilGameTime: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairHoldBoundaryBlockedPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairHoldBoundaryBlockedPathSignature: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairJumpPresentationBlockedPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairJumpPresentationBlockedPathSignature: Long = Long.MIN_VALUE

    @Volatile
    private var meshRecoveryForwardPushAppliedPathVersion: Long = Long.MIN_VALUE

    private var lastRootMotionScaleTraceTick: Long = Long.MIN_VALUE

    private var lastRootMotionYawReferenceTraceTick: Long = Long.MIN_VALUE

    private val typedFootLocks = LinkedHashMap<String, FootLockData>()

    private val typedIkTargets = LinkedHashMap<String, IkTargetData>()

    private val typedPlayRates = LinkedHashMap<String, PlayRateCommandData>()

    private val typedStrideScales = LinkedHashMap<String, StrideScaleCommandData>()

    private val typedSampleTimes = LinkedHashMap<String, SampleTimeCommandData>()

    private var predictIkTakeoverStickyPublishGameTime: Long = Long.MIN_VALUE

    private var lastFinishedGenericStairPathVersion: Long = Long.MIN_VALUE

    private var lastFinishedGenericStairPathSignature: Long = Long.MIN_VALUE

    private var lastMeshCompSampleLogFrame: Long = Long.MIN_VALUE

    // Foot plant detection system
    private val footPlantDetector = FootPlantDetector()
    private val footPlantedTag = GameplayTag("event.foot_planted")
    private val footPlantedLeftTag = GameplayTag("event.foot_planted.left")
    private val footPlantedRightTag = GameplayTag("event.foot_planted.right")

    // Graph parameters
    var graphParameters: MutableMap<String, Any> = java.util.concurrent.ConcurrentHashMap()
    /**
     * Kept apart from graphParameters, which is a public var that callers may replace wholesale.
     */
    private val persistentGraphParameterOverrides: MutableMap<String, Any> =
        java.util.concurrent.ConcurrentHashMap()

    // Dispatcher to execute graph tasks; required on the server, falls back to Dispatchers.Default on the client.
    private val dispatcher: CoroutineDispatcher

    // Last tick at which root motion graph output was logged, per entity id
    private val lastRootMotionGraphOutputLogTickByEntity = mutableMapOf<Int, Long>()

    // Graph task executor
    private val taskExecutor: GraphTaskExecutor

    // Rotation state
    private val rotationState: RotationState
    private val turnSystem: RotationTurnSystem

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
        if (animController.getGraphAnimationController() !== this) {
            return false
        }
        // A non-entity animatable has no removal state, so it counts as active as long as it is
        // still the current controller.
        val renderable = getAnimatable().getAnimatable() as? Entity ?: return true
        return !renderable.isRemoved
    }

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
        PredictIkReleaseDiagnostics.record(getAnimatable().getAnimatable() as? Entity, stage, details)
    }

    /**
     * The supplier is only invoked when diagnostics want this stage, so building an expensive
     * detail string costs nothing otherwise.
     */
    private fun tracePredictIkRelease(stage: String, detailsSupplier: () -> String) {
        val entity = getAnimatable().getAnimatable() as? Entity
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
        val entity = getAnimatable().getAnimatable() as? Entity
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

}
