package cn.velvatec.animation_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.debug.gizmo.IkDebugHelper
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GraphExecutionPhase
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import kotlin.math.sqrt

/**
 * 单腿 IK 节点。
 */
open class LegIkNode : NodeInstance(), IkDebugSupport {

    companion object {
        private val logger = LoggerFactory.getLogger(LegIkNode::class.java)
        private fun shouldDebugTraceLog(): Boolean = TRACE_LOGGING_ENABLED && logger.isDebugEnabled
        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean = traceThisFrame || shouldDebugTraceLog()

        private const val DEBUG_GIZMO_SHOW_THRESHOLD = 0.05f
    }

    private var chainDefinition: IkChainDefinition? = null
    private var calikoChain: FabrikChain3D? = null
    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT
    private var footLockAmount: Float = 0f
    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()

    private var lastSolvedFootWorldPos: Vec3? = null
    private var lastSolveError: Float = 0f
    private var lastSolveMode: String = "FABRIK"
    private var lastEffectiveInfluence: Float = 1.0f
    private var lastRuntimeInfluence: Float = 1.0f
    private var lastBaseInfluence: Float = 1.0f

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInputOrNull("inputPose") ?: run {
            logger.warn("LegIkNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }
        val inputPose = input.pose ?: run {
            logger.warn("LegIkNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }
        val inputRootMotion = input.rootMotion

        if (context.executionPhase == GraphExecutionPhase.PRE_POSE) {
            // PRE_POSE always passes the input through before any target or lock state is read, so
            // foot-lock latches and last-solve fields are not touched in that phase.
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        // With no IK environment, no explicit target and no forced foot control there is nothing
        // to aim at, so the pose passes through and the forced-lock debug marker is cleared.
        if (context.ikEnv == null && !hasExplicitTargetPosition(context) && !hasForcedFootControl(context)) {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        val model = context.modelController.model ?: run {
            logger.warn("LegIkNode '{}' 无法获取 ModelInstance，直接透传", id)
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        // Both the chain definition and the solver chain must be present and the definition valid;
        // otherwise the node passes through instead of solving a partial chain.
        val definition = chainDefinition ?: run {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        val chain = calikoChain ?: run {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        if (!definition.isValid()) {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // Negative values are clamped to 0, which turns periodic tracing off; with N = 4, frames
        // 0, 4, 8… are traced.
        val traceEveryNFrames = getIntParam("traceEveryNFrames", "trace_every_n_frames", 0, context).coerceAtLeast(0)
        val traceThisFrame = traceEveryNFrames > 0 &&
            (context.animController.ikSamplingDebugFrameIndex % traceEveryNFrames.toLong()) == 0L

        val resolvedTarget = resolveTargetPosition(context, definition, inputPose)
        val baseTarget = resolvedTarget?.baseTargetComponent
        val forcedLockAlpha = resolveForcedFootLockAlpha(context)
        val forcedLockWorldTarget = resolveForcedFootLockWorldTarget(context)
        // A forced lock counts only when its alpha is strictly positive; an alpha of 0 behaves
        // like no forced lock for the gating below, though it still feeds footLockingAlpha.
        val forceFootLock = forcedLockAlpha != null && forcedLockAlpha > 0f

        val stairRearLockActive = context.getGraphParameter("spark.stair_path.rear_lock_active").readGraphBoolean()
        val stairRearLockSide = context.getGraphParameter("spark.stair_path.rear_lock_side") as? String
        val stairRearLockMode = context.getGraphParameter("spark.stair_path.rear_lock_mode") as? String
        val stairFrontLockActive = context.getGraphParameter("spark.stair_path.front_lock_active").readGraphBoolean()
        val stairFrontLockSide = context.getGraphParameter("spark.stair_path.front_lock_side") as? String
        val legSideName = legSide.name.lowercase()
        val stairFrontLockSideNormalized = stairFrontLockSide?.trim()?.lowercase()
        // Side names are trimmed and lowercased before comparing with the enum name, so " LEFT "
        // matches the left leg; a null side never matches.
        val stairFrontLockMatchesLeg = stairFrontLockActive && stairFrontLockSideNormalized == legSideName
        // The recovery side is read from the first key and falls back to the second key only when
        // the first is missing or not a String.
        val stairRearRecoverySide = context.getGraphParameter("spark.stair_path.rear_recovery_side") as? String
            ?: context.getGraphParameter("spark.stair_path.rear_leg_recovery_side") as? String
        val stairRearRecoverySideNormalized = stairRearRecoverySide?.trim()?.lowercase()
        val stairRearLockSideNormalized = stairRearLockSide?.trim()?.lowercase()
        val stairRearLockMatchesLeg = stairRearLockActive && stairRearLockSideNormalized == legSideName
        val stairRearLockModeNormalized = stairRearLockMode?.trim()?.lowercase()
        // Both this flag and the straight-bypass flag come from the same mode string: exactly one
        // is true, and a missing mode counts as straight bypass.
        val stairRearLockMeshRecoveryPhase = stairRearLockModeNormalized == "mesh_recovery"
        // Straight bypass is only used outside the mesh recovery phase; during recovery
        // the leg is solved by IK toward the blended recovery target.
        val stairRearLockUsesStraightBypass = stairRearLockModeNormalized != "mesh_recovery"
        val stairRearLegPitchDeg = context.getGraphParameter("spark.stair_path.rear_leg_pitch_deg").readGraphDouble()
            ?: -13.0
        // Only the X component of the side-specific tilt vector is used as a pitch; a missing or
        // non-finite value becomes 0.
        val stairRearGraphPostTiltPitchDeg = parseVec3(
            context.getGraphParameter(
                if (legSideName == "left") {
                    "spark.stair_path.rear_leg_tilt_left_rotation"
                } else {
                    "spark.stair_path.rear_leg_tilt_right_rotation"
                },
            ),
        )?.x?.takeIf { it.isFinite() } ?: 0.0
        val stairRearRecoveryTargetWorld = parseVec3(context.getGraphParameter("spark.stair_path.rear_recovery_target"))
        val stairRearRecoveryMatchesLeg = stairRearLockMeshRecoveryPhase &&
            stairRearRecoverySideNormalized == legSideName
        // A recovery target is considered only in the mesh recovery phase for the matching leg,
        // and is converted from visible world space to component space.
        val rawStairRearRecoveryTargetComponent = if (stairRearRecoveryMatchesLeg) {
            stairRearRecoveryTargetWorld?.let { context.visibleWorldToComponent(it) }
        } else null
        val rawStairRearRecoveryIkAlpha = if (rawStairRearRecoveryTargetComponent != null) {
            val recoveryAlpha = context.getGraphParameter("spark.stair_path.rear_recovery_ik_alpha")
                .readGraphDouble()?.toFloat()?.takeIf { it.isFinite() }?.coerceIn(0f, 1f)
            // An unset or non-finite recovery alpha defaults to full strength 1.0, while a set
            // value is clamped to [0, 1].
            recoveryAlpha ?: 1.0f
        } else 0f

        val baseInfluence = definition.influence
        val runtimeInfluence = resolveInfluence(context, inputPose)

        // The raw target and alpha are gated again here; when the gate is off, both are forced to
        // null/0 so later blending sees no recovery.
        val stairRearRecoveryTargetActive = resolveStairRearRecoveryTargetActive(
            hasRecoveryTarget = rawStairRearRecoveryTargetComponent != null,
            requestedRecoveryIkAlpha = rawStairRearRecoveryIkAlpha,
        )
        val stairRearRecoveryTargetComponent = rawStairRearRecoveryTargetComponent
            ?.takeIf { stairRearRecoveryTargetActive }
        val stairRearRecoveryIkAlpha = if (stairRearRecoveryTargetActive) {
            rawStairRearRecoveryIkAlpha
        } else {
            0f
        }

        val effectiveInfluence = resolveLegIkEffectiveSolveInfluence(
            baseInfluence = baseInfluence,
            runtimeInfluence = runtimeInfluence,
            forcedLockAlpha = forcedLockAlpha,
            hasRearRecoveryTarget = stairRearRecoveryTargetActive,
            rearRecoveryIkAlpha = stairRearRecoveryIkAlpha,
        )

        // These values are stored before the early exits below, so debug readers see the influence
        // even on frames that skip the solve.
        lastBaseInfluence = baseInfluence
        lastRuntimeInfluence = runtimeInfluence
        lastEffectiveInfluence = effectiveInfluence

        // A forced foot lock keeps the node running even at zero influence, so the lock can still
        // latch and be pinned.
        if (effectiveInfluence <= 0f && !forceFootLock) {
            if (shouldTraceLog(traceThisFrame)) {
                val frame = context.animController.ikSamplingDebugFrameIndex
                val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "[IK Target] frame={} tick={} node={} leg={} skip (effectiveInfluence<=0) baseInfluence={} runtimeInfluence={} effectiveInfluence={}",
                        frame, tick, id, legSide.name,
                        String.format("%.6f", baseInfluence),
                        String.format("%.6f", runtimeInfluence),
                        String.format("%.6f", effectiveInfluence)
                    )
                } else {
                    logger.info(
                        "[IK Target] frame={} tick={} node={} leg={} skip (effectiveInfluence<=0) baseInfluence={} runtimeInfluence={} effectiveInfluence={}",
                        frame, tick, id, legSide.name,
                        String.format("%.6f", baseInfluence),
                        String.format("%.6f", runtimeInfluence),
                        String.format("%.6f", effectiveInfluence)
                    )
                }
            }
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // This check comes after the influence exit on purpose: a zero-influence frame returns
        // without logging a missing target.
        if (resolvedTarget == null || baseTarget == null) {
            publishForcedFootWorldLockDebug(false, null)
            if (shouldDebugTraceLog()) {
                logger.debug("LegIkNode '{}' 无法解析目标位置（无 targetPosition 且 IkEnv 无数据），直接透传", id)
            }
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        val softIKEnabled = getBoolParam("softIKEnabled", "soft_ik_enabled", false, context)
        val softIKRatio = getFloatParam("softIKRatio", "soft_ik_ratio", 0.9f, context).coerceIn(0.01f, 1.0f)
        val footLockMode = resolveFootLockMode(context)
        val footLockPhaseSource = resolveFootLockPhaseSource(context)
        val footLockBlendInTimeSec = getFloatParam(
            "footLockBlendInTimeSec",
            "foot_lock_blend_in_time_sec",
            0.08f,
            context,
        ).coerceAtLeast(0f)
        val footLockBlendOutTimeSec = getFloatParam(
            "footLockBlendOutTimeSec",
            "foot_lock_blend_out_time_sec",
            0.12f,
            context,
        ).coerceAtLeast(0f)
        val verticalOnlyTarget = getBoolParam("verticalOnlyTarget", "vertical_only_target", false, context)

        val currentFootWorldPos = resolveFootBoneWorldPosition(context, inputPose, definition)
        val footBoneName = definition.bonePathNames.lastOrNull().orEmpty()
        // Swing phases block dynamic foot locking unless the lock is forced.
        val allowDynamicFootLock = !resolvedTarget.isSwing || forceFootLock
        // Order matters: a forced alpha wins over the curve or auto source, but a swing phase
        // without force still gives 0.
        val footLockingAlpha = when {
            !allowDynamicFootLock -> 0f
            forcedLockAlpha != null -> forcedLockAlpha
            footLockMode == FootLockMode.CURVE -> resolveFootLockAlpha(context, inputPose)
            else -> resolveFootLockAlphaAuto(context, footBoneName, resolvedTarget.isGrounded, footLockPhaseSource)
        }
        // Grounded-foot vertical correction depends on foot-lock confidence.
        val hasFootLockSignal = hasFootLockSignal(context, inputPose)
        // The vertical offset is applied in full for forced, swing, or no-lock-signal cases. It is
        // scaled by lock alpha only for a grounded stance with a lock signal, and it is 0 when not
        // grounded. For example, offsetY 0.1 with alpha 0.4 gives 0.04.
        val footOffsetWeight = when {
            !resolvedTarget.isGrounded -> 0f
            forceFootLock -> 1f
            resolvedTarget.isSwing -> 1f
            hasFootLockSignal -> footLockingAlpha.coerceIn(0f, 1f)
            else -> 1f
        }
        val weightedOffsetY = resolvedTarget.offsetY * footOffsetWeight

        val targetPosWithOffsetComponent = if (resolvedTarget.applyOffset) {
            applyFootOffset(context, baseTarget, weightedOffsetY, traceThisFrame)
        } else {
            baseTarget
        }
        // Vertical projection is applied again after each stage that can move the target
        // horizontally (debug override, locking, soft IK, stretching), so verticalOnly holds at
        // every step.
        val targetPosWithOffset = maybeProjectTargetToVerticalAxis(
            horizontalReference = resolvedTarget.horizontalReferenceComponent,
            target = targetPosWithOffsetComponent,
            verticalOnly = verticalOnlyTarget,
        )
        // A null result from the debug override aborts the solve and passes the input through.
        val debugTargetPosComponent = applyDebugOverrideIfNeeded(targetPosWithOffset, context, inputPose, model.origin) ?: run {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        val targetPos = maybeProjectTargetToVerticalAxis(
            horizontalReference = resolvedTarget.horizontalReferenceComponent,
            target = debugTargetPosComponent,
            verticalOnly = verticalOnlyTarget,
        )

        // Gizmo update (client only): shown for a debug override or influence >= 0.05.
        // With forced foot lock the gizmo is updated later with the processed target.
        if (!forceFootLock) {
            val isClient = context.animatable.getAnimLevel()?.isClientSide == true
            if (isClient) {
                val hasDebugOverride = context.animController.getIKDebugOverride(id) != null
                val shouldUpdateGizmo = hasDebugOverride || effectiveInfluence >= DEBUG_GIZMO_SHOW_THRESHOLD
                if (shouldUpdateGizmo) {
                    // 调试用：更新Gizmo位置
                    try {
                        IkDebugHelper.updateGizmo(id, targetPos, context.animatable)
                    } catch (e: NoClassDefFoundError) {
                        // 客户端专用类，服务端忽略
                    }
                } else if (shouldTraceLog(traceThisFrame)) {
                    val frame = context.animController.ikSamplingDebugFrameIndex
                    val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
                    if (shouldDebugTraceLog()) {
                        logger.debug(
                            "[IK Target] frame={} tick={} node={} leg={} gizmo skipped (effectiveInfluence < {}) effectiveInfluence={}",
                            frame, tick, id, legSide.name,
                            String.format("%.6f", DEBUG_GIZMO_SHOW_THRESHOLD),
                            String.format("%.6f", effectiveInfluence)
                        )
                    } else {
                        logger.info(
                            "[IK Target] frame={} tick={} node={} leg={} gizmo skipped (effectiveInfluence < {}) effectiveInfluence={}",
                            frame, tick, id, legSide.name,
                            String.format("%.6f", DEBUG_GIZMO_SHOW_THRESHOLD),
                            String.format("%.6f", effectiveInfluence)
                        )
                    }
                }
            }
        }

        // A forced lock always enables locking, even when the mode-based check or the swing rule
        // would disable it.
        var footLockingEnabled = allowDynamicFootLock && resolveFootLockingEnabled(context, footLockingAlpha, footLockMode)
        if (forceFootLock) {
            footLockingEnabled = true
        }
        // The angle limit is clamped to [0, 180] degrees.
        val footLockAngleLimitDeg = getFloatParam("footLockAngleLimitDeg", "foot_lock_angle_limit_deg", 90.0f, context).coerceIn(0f, 180f)
        val autoReleaseOnTurn = getBoolParam("autoReleaseOnTurn", "auto_release_on_turn", false, context)
        val turnSpeedThresholdDeg = getFloatParam("turnSpeedThresholdDeg", "turn_speed_threshold_deg", 60f, context)
        val footLockReleaseSpeed = getFloatParam("footLockReleaseSpeed", "foot_lock_release_speed", 2.0f, context)
        // autoUnlockWhenMoving 和 autoUnlockWhenAirborne 默认为 true
        val autoUnlockWhenMoving = getBoolParam("autoUnlockWhenMoving", "auto_unlock_when_moving", true, context)
        val autoUnlockWhenAirborne = getBoolParam("autoUnlockWhenAirborne", "auto_unlock_when_airborne", true, context)
        val movingUnlockSpeed = getFloatParam("movingUnlockSpeed", "moving_unlock_speed", 5.0f, context)
        val airborneUnlockSpeed = getFloatParam("airborneUnlockSpeed", "airborne_unlock_speed", 0.6f, context)
        val movingSpeedThreshold = getFloatParam("movingSpeedThreshold", "moving_speed_threshold", 0.1f, context)

        // 距离阈值自动解锁参数
        val footLockDistanceThreshold = getFloatParam("footLockDistanceThreshold", "foot_lock_distance_threshold", 0.3f, context)
        val distanceUnlockSpeed = getFloatParam("distanceUnlockSpeed", "distance_unlock_speed", 10.0f, context)

        // Auto-release only when the lock is not forced.
        val effectiveFootLockAlpha = when {
            forceFootLock -> footLockingAlpha
            footLockingEnabled -> processFootLockAutoRelease(
                context, footLockingAlpha, autoReleaseOnTurn, turnSpeedThresholdDeg,
                footLockReleaseSpeed, autoUnlockWhenMoving, autoUnlockWhenAirborne,
                movingUnlockSpeed, airborneUnlockSpeed, movingSpeedThreshold
            )
            else -> footLockingAlpha
        }

        // The space check runs after the lock alpha has been processed, so auto-release state
        // still advances on frames that then pass through.
        if (inputPose.space != GraphPoseSpace.LOCAL) {
            publishForcedFootWorldLockDebug(false, null)
            logger.warn("LegIkNode '{}' 输入 Pose 应为 LOCAL 空间，当前为 {}，直接透传", id, inputPose.space)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        val footLockedTarget = applyFootLocking(
            context,
            targetPos,
            footLockingEnabled,
            effectiveFootLockAlpha,
            effectiveInfluence,
            footLockAngleLimitDeg,
            footLockDistanceThreshold,
            distanceUnlockSpeed,
            footLockMode,
            footLockBlendInTimeSec,
            footLockBlendOutTimeSec,
            forceFootLock,
            forcedLockWorldTarget,
            currentFootWorldPos,
        ) { worldTarget ->
            context.visibleWorldToComponent(worldTarget)
        }
        // The debug marker shows the latch only while a forced lock is active, so a stale latch
        // position is shown as inactive.
        publishForcedFootWorldLockDebug(
            active = forceFootLock && forcedFootWorldLockLatch.active,
            worldPosition = forcedFootWorldLockLatch.worldPosition,
        )
        // Under a forced lock, the locked target itself is the horizontal reference, so
        // vertical-only projection cannot pull it back toward the resolved reference.
        val finalTargetHorizontalReference = if (forceFootLock) {
            footLockedTarget
        } else {
            resolvedTarget.horizontalReferenceComponent
        }
        val finalTarget = maybeProjectTargetToVerticalAxis(
            horizontalReference = finalTargetHorizontalReference,
            target = footLockedTarget,
            verticalOnly = verticalOnlyTarget,
        )

        val chainLength = chain.getChainLength()
        val rootBoneName = definition.bonePathNames.firstOrNull().orEmpty()
        val forcedLockReachGuardEnabled = getBoolParam(
            paramName = "forcedLockReachGuardEnabled",
            legacyParamName = "forced_lock_reach_guard_enabled",
            default = true,
            context = context,
        )
        // The thigh tilt is pre-applied only for the matching rear-lock leg outside mesh recovery;
        // the reach guard, soft IK and stretching all measure from this tilted pose.
        val poseForRearLock = if (stairRearLockMatchesLeg && !stairRearLockMeshRecoveryPhase) {
            applyStairRearLegThighTilt(
                pose = inputPose,
                legBoneNames = definition.bonePathNames,
                pitchDeg = stairRearLegPitchDeg,
            )
        } else {
            inputPose
        }
        // Reach slack for the forced-lock reach guard, per stair lock side.
        val forcedLockReachSlack = if (stairRearLockMatchesLeg) {
            getFloatParam(
                paramName = "stairRearForcedLockReachSlack",
                legacyParamName = "stair_rear_forced_lock_reach_slack",
                default = 0.03f,
                context = context,
            )
        } else if (stairFrontLockMatchesLeg) {
            getFloatParam(
                paramName = "stairFrontForcedLockReachSlack",
                legacyParamName = "stair_front_forced_lock_reach_slack",
                default = 0.03f,
                context = context,
            )
        } else {
            getFloatParam(
                paramName = "forcedLockReachSlack",
                legacyParamName = "forced_lock_reach_slack",
                default = 0f,
                context = context,
            )
        }
        // The reach guard needs a root bone; without one, a pass-through result with clamped =
        // false is built so later reads stay uniform.
        val forcedLockReachGuard = if (forceFootLock && rootBoneName.isNotEmpty()) {
            applyForcedFootLockReachGuard(
                context = context,
                pose = poseForRearLock,
                rootBoneName = rootBoneName,
                chainLength = chainLength,
                target = finalTarget,
                origin = model.origin,
                reachSlack = forcedLockReachSlack,
                enabled = forcedLockReachGuardEnabled,
            )
        } else {
            ForcedFootLockReachGuardResult(
                requestedComponent = finalTarget,
                targetComponent = finalTarget,
                rootComponent = null,
                requestedDistance = 0.0,
                maxDistance = 0.0,
                reachSlack = 0.0,
                clamped = false,
            )
        }
        // The straight bypass runs only for a forced lock on the matching rear leg outside mesh
        // recovery.
        val bypassRearTakeoverIk = forceFootLock && stairRearLockMatchesLeg && stairRearLockUsesStraightBypass
        val finalTargetAfterReachGuard = forcedLockReachGuard.targetComponent
        val processingHorizontalReference = if (forceFootLock) {
            finalTargetAfterReachGuard
        } else {
            finalTargetHorizontalReference
        }

        // Blend toward the stair rear recovery target while recovery is active.
        val meshRecoveryTarget = if (
            stairRearRecoveryTargetComponent != null &&
            stairRearRecoveryIkAlpha > 0.001f
        ) {
            resolveStairRearRecoveryBlendedTarget(
                originalTarget = finalTargetAfterReachGuard,
                recoveryTarget = stairRearRecoveryTargetComponent,
                rearRecoveryIkAlpha = stairRearRecoveryIkAlpha,
            )
        } else null

        // Bend-aware reach clamp for the recovery target.
        val finalTargetForSolve = if (meshRecoveryTarget != null && rootBoneName.isNotEmpty()) {
            applyStairRearRecoveryBendReachClamp(
                pose = poseForRearLock,
                rootBoneName = rootBoneName,
                chainLength = chainLength,
                target = meshRecoveryTarget,
                origin = model.origin,
            )
        } else {
            meshRecoveryTarget ?: finalTargetAfterReachGuard
        }

        if (stairRearRecoveryTargetActive) {
            if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                val frame = context.animController.ikSamplingDebugFrameIndex
                if (frame % 5L == 0L) {
                    val tick = context.resolveCurrentGameTick() ?: Long.MIN_VALUE
                    logger.info(
                        "[StairRearRecoveryConsumeTrace] node={} leg={} tick={} frame={} recoverySide={} targetWorld={} targetComponent={} finalWorld={} recoveryAlpha={} effectiveInfluence={} forceFootLock={}",
                        id, legSide, tick, frame,
                        stairRearRecoverySideNormalized ?: "null",
                        stairRearRecoveryTargetWorld, stairRearRecoveryTargetComponent,
                        context.visibleComponentToWorld(finalTargetForSolve),
                        "%.4f".format(stairRearRecoveryIkAlpha),
                        "%.4f".format(effectiveInfluence),
                        forceFootLock,
                    )
                }
            }
        }
        // Soft IK and stretching are skipped under a forced lock, so the locked target is not
        // pulled short or stretched away.
        val rawProcessedTarget = if (!forceFootLock && softIKEnabled && rootBoneName.isNotEmpty()) {
            applySoftIKWithSolver(poseForRearLock, rootBoneName, chainLength, finalTargetForSolve, softIKRatio, model.origin)
        } else {
            finalTargetForSolve
        }
        val processedTarget = maybeProjectTargetToVerticalAxis(
            horizontalReference = processingHorizontalReference,
            target = rawProcessedTarget,
            verticalOnly = verticalOnlyTarget,
        )

        val rawStretchedTarget = if (!forceFootLock && rootBoneName.isNotEmpty()) {
            applyStretchingControlWithSolver(poseForRearLock, rootBoneName, chainLength, processedTarget, definition, model.origin)
        } else {
            processedTarget
        }
        val stretchedTarget = maybeProjectTargetToVerticalAxis(
            horizontalReference = processingHorizontalReference,
            target = rawStretchedTarget,
            verticalOnly = verticalOnlyTarget,
        )

        // The forced-lock gizmo is drawn here with the stretched target, which is the one actually
        // solved.
        if (forceFootLock) {
            val isClient = context.animatable.getAnimLevel()?.isClientSide == true
            if (isClient) {
                val hasDebugOverride = context.animController.getIKDebugOverride(id) != null
                val shouldUpdateGizmo = hasDebugOverride || effectiveInfluence >= DEBUG_GIZMO_SHOW_THRESHOLD
                if (shouldUpdateGizmo) {
                    try {
                        IkDebugHelper.updateGizmo(id, stretchedTarget, context.animatable)
                    } catch (e: NoClassDefFoundError) {
                    }
                }
            }
        }

        if (forceFootLock && forcedLockWorldTarget != null && DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
            logger.isInfoEnabled
        ) {
            val frame = context.animController.ikSamplingDebugFrameIndex
            // Clamped frames are always traced; other frames are traced every 5th frame.
            if (forcedLockReachGuard.clamped || (frame % 5L == 0L)) {
                val tick = context.resolveCurrentGameTick() ?: Long.MIN_VALUE
                val deltaFromCurrent = currentFootWorldPos?.let { forcedLockWorldTarget.subtract(it) }
                logger.info(
                    "[ForcedFootLockConsumeTrace] node={} leg={} tick={} frame={} markerWorld={} latchWorld={} currentFootWorld={} targetDeltaFromCurrent={} baseTargetWorld={} finalWorld={} guardedWorld={} stretchedWorld={} reachClamped={} requestedDist={} maxDist={} reachSlack={} rootComponent={} requestedComponent={} processedComponent={} stretchedComponent={} meshOffsetY={}",
                    id,
                    legSide,
                    tick,
                    frame,
                    forcedLockWorldTarget,
                    forcedFootWorldLockLatch.worldPosition,
                    currentFootWorldPos,
                    deltaFromCurrent,
                    context.visibleComponentToWorld(targetPos),
                    context.visibleComponentToWorld(finalTarget),
                    context.visibleComponentToWorld(finalTargetForSolve),
                    context.visibleComponentToWorld(stretchedTarget),
                    forcedLockReachGuard.clamped,
                    "%.4f".format(forcedLockReachGuard.requestedDistance),
                    "%.4f".format(forcedLockReachGuard.maxDistance),
                    "%.4f".format(forcedLockReachGuard.reachSlack),
                    forcedLockReachGuard.rootComponent,
                    forcedLockReachGuard.requestedComponent,
                    processedTarget,
                    stretchedTarget,
                    String.format("%.6f", context.animController.meshTranslationOffset.y),
                )
            }
        }

        if (shouldDebugTraceLog()) {
            logger.debug(
                "LegIkNode '{}' debug: legSide={}, baseInfluence={}, runtimeInfluence={}, effectiveInfluence={}, footLockAlpha={}, footLockEnabled={}, footLockAmount={}, softIKEnabled={}, softIKRatio={}, forceFootLock={}, forcedLockWorldTarget={}, forcedLockLatchWorld={}, target={}, finalTarget={}, forceLockReachClamped={}, forceLockReachDist={}, forceLockReachMax={}, forceLockRoot={}, forceLockRequestedTarget={}, processedTarget={}, stretchedTarget={}, stretchedTargetWorld={}",
                id, legSide,
                String.format("%.3f", baseInfluence),
                String.format("%.3f", runtimeInfluence),
                String.format("%.3f", effectiveInfluence),
                String.format("%.3f", footLockingAlpha),
                footLockingEnabled,
                String.format("%.3f", footLockAmount),
                softIKEnabled,
                String.format("%.3f", softIKRatio),
                forceFootLock,
                forcedLockWorldTarget,
                forcedFootWorldLockLatch.worldPosition,
                targetPos,
                finalTarget,
                forcedLockReachGuard.clamped,
                String.format("%.4f", forcedLockReachGuard.requestedDistance),
                String.format("%.4f", forcedLockReachGuard.maxDistance),
                forcedLockReachGuard.rootComponent,
                forcedLockReachGuard.requestedComponent,
                processedTarget,
                stretchedTarget,
                context.visibleComponentToWorld(stretchedTarget)
            )
        }

        // The straight bypass returns the anchored straight pose without running FABRIK, unless
        // the anchor error or a reach clamp requires falling back to the IK solve below.
        if (bypassRearTakeoverIk) {
            val straightBypassTargetWorld = context.visibleComponentToWorld(stretchedTarget)
            val straightBypassMaxAnchorError = getFloatParam(
                paramName = "stairRearStraightBypassMaxAnchorError",
                legacyParamName = "stair_rear_straight_bypass_max_anchor_error",
                default = 0.08f,
                context = context,
            ).toDouble()
            val straightPose = applyStairRearTakeoverStraightBoneRotations(
                pose = inputPose,
                legBoneNames = definition.bonePathNames,
                pitchDeg = stairRearLegPitchDeg,
                graphPostTiltPitchDeg = stairRearGraphPostTiltPitchDeg,
            )
            val rawStraightFinalPreviewPose = previewStairRearGraphPostTilt(
                pose = straightPose,
                definition = definition,
                postTiltPitchDeg = stairRearGraphPostTiltPitchDeg,
            )
            // The raw preview foot position is computed only for tracing.
            val rawStraightFootWorld = if (
                DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                resolveFootBoneWorldPosition(context, rawStraightFinalPreviewPose, definition)
            } else {
                null
            }
            val anchoredStraightPose = anchorStairRearStraightBypassChain(
                context = context,
                pose = straightPose,
                definition = definition,
                targetWorld = straightBypassTargetWorld,
                origin = model.origin,
                postTiltPitchDeg = stairRearGraphPostTiltPitchDeg,
            )
            val anchoredStraightFinalPreviewPose = previewStairRearGraphPostTilt(
                pose = anchoredStraightPose,
                definition = definition,
                postTiltPitchDeg = stairRearGraphPostTiltPitchDeg,
            )

            val straightThighRotation = rootBoneName.takeIf { it.isNotEmpty() }
                ?.let { anchoredStraightFinalPreviewPose.boneTransforms[it]?.rotation }

            // This is stored before the fallback decision, so on fallback it is overwritten below
            // by the solved pose.
            lastSolvedFootWorldPos = resolveFootBoneWorldPosition(context, anchoredStraightFinalPreviewPose, definition)
            val anchoredChainWorld = if (
                DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                resolveChainBoneWorldPositions(context, anchoredStraightFinalPreviewPose, definition)
            } else {
                null
            }
            val anchoredLocalPositions = if (
                DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                definition.bonePathNames.associateWith { boneName ->
                    anchoredStraightPose.boneTransforms[boneName]?.position
                }
            } else {
                null
            }
            // A NaN error means tracing was off or positions were missing.
            val chainLineError = anchoredChainWorld?.let { chainWorld ->
                maxDistanceFromLine(chainWorld, chainWorld.firstOrNull(), straightBypassTargetWorld)
            } ?: Double.NaN
            val anchorError = lastSolvedFootWorldPos?.let { footWorld ->
                straightBypassTargetWorld.subtract(footWorld).length()
            } ?: Double.NaN
            val fallbackToIk = shouldFallbackStairRearStraightBypassToIk(
                anchorError = anchorError,
                reachClamped = forcedLockReachGuard.clamped,
                maxAnchorError = straightBypassMaxAnchorError,
            )
            if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                val frame = context.animController.ikSamplingDebugFrameIndex
                val tick = context.resolveCurrentGameTick() ?: Long.MIN_VALUE
                logger.info(
                    "[StairRearLegStraightBypass] node={} leg={} tick={} frame={} rearLockSide={} thighRotation={} postTiltPitchDeg={} chain={} targetWorld={} markerWorld={} rawFootWorld={} anchoredFootWorld={} anchorError={} maxAnchorError={} reachClamped={} fallbackToIk={} alignMode={} chainWorld={} chainLineError={} localPositions={}",
                    id,
                    legSide,
                    tick,
                    frame,
                    (stairRearLockSideNormalized ?: "null"),
                    straightThighRotation,
                    "%.4f".format(stairRearGraphPostTiltPitchDeg),
                    definition.bonePathNames,
                    straightBypassTargetWorld,
                    forcedLockWorldTarget,
                    rawStraightFootWorld,
                    lastSolvedFootWorldPos,
                    String.format("%.6f", anchorError),
                    String.format("%.6f", straightBypassMaxAnchorError),
                    forcedLockReachGuard.clamped,
                    fallbackToIk,
                    "root_only_connected",
                    anchoredChainWorld,
                    String.format("%.6f", chainLineError),
                    anchoredLocalPositions,
                )
            }

            if (!fallbackToIk) {
                // The bypass reports zero solve error because no iterative solve ran.
                lastSolveMode = "STAIR_REAR_STRAIGHT_BYPASS"
                lastSolveError = 0f
                return NodeOutput.fromPoseWithRootMotionSource(anchoredStraightPose, inputRootMotion, input)
            } else if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                val frame = context.animController.ikSamplingDebugFrameIndex
                val tick = context.resolveCurrentGameTick() ?: Long.MIN_VALUE
                logger.info(
                    "[StairRearLegStraightBypassFallback] node={} leg={} tick={} frame={} reason={} targetWorld={} markerWorld={} anchoredFootWorld={} anchorError={} maxAnchorError={} reachClamped={} requestedDist={} maxDist={} meshOffsetY={}",
                    id,
                    legSide,
                    tick,
                    frame,
                    if (forcedLockReachGuard.clamped) "reach_guard" else "anchor_error",
                    straightBypassTargetWorld,
                    forcedLockWorldTarget,
                    lastSolvedFootWorldPos,
                    String.format("%.6f", anchorError),
                    String.format("%.6f", straightBypassMaxAnchorError),
                    forcedLockReachGuard.clamped,
                    "%.4f".format(forcedLockReachGuard.requestedDistance),
                    "%.4f".format(forcedLockReachGuard.maxDistance),
                    String.format("%.6f", context.animController.meshTranslationOffset.y),
                )
            }
        }

        // The FABRIK solve uses the tilted pose and the stretched target; a fallback from the
        // bypass also ends up here.
        val solveNodeOutput = evaluateWithFabrikUsingSolver(
            context,
            poseForRearLock,
            chain,
            definition,
            stretchedTarget,
            model,
            inputRootMotion,
            input,
            effectiveInfluence,
            forceFootLock,
        )

        // With a forced world lock, pin the solved end effector to the lock target.
        val anchoredOutput = solveNodeOutput.pose
            ?.takeIf { forceFootLock && forcedLockWorldTarget != null }
            ?.let { outputPose ->
                anchorSolvedEndEffectorToForcedLock(
                    context,
                    outputPose,
                    definition,
                    context.visibleComponentToWorld(stretchedTarget),
                )
            }
            ?.let { NodeOutput.fromPoseWithRootMotionSource(it, solveNodeOutput.rootMotion, solveNodeOutput) }
            ?: solveNodeOutput

        anchoredOutput.pose?.let { resultPose ->
            this.lastSolvedFootWorldPos = resolveFootBoneWorldPosition(context, resultPose, definition)
            if (forceFootLock && forcedLockWorldTarget != null && DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                val meshRecoveryVisible = context.getGraphParameter("spark.mesh_recovery.visible") as? Boolean ?: false
                val meshRecoveryActive = context.animController.meshCompensationActive
                val meshOffsetY = context.animController.meshTranslationOffset.y
                // This trace is logged only while mesh recovery is visible or active, or while the
                // mesh Y offset exceeds 0.0001.
                if (meshRecoveryVisible || meshRecoveryActive || Math.abs(meshOffsetY) > 0.0001) {
                    val actualPos = lastSolvedFootWorldPos
                    val targetPos = forcedLockWorldTarget
                    val error = if (actualPos != null) targetPos.subtract(actualPos).length() else Double.NaN
                    val errorY = if (actualPos != null) Math.abs(targetPos.y - actualPos.y) else Double.NaN
                    val errorHorizontal = if (actualPos != null) {
                        val dx = targetPos.x - actualPos.x
                        val dz = targetPos.z - actualPos.z
                        sqrt(dx * dx + dz * dz)
                    } else {
                        Double.NaN
                    }
                    val rearLockSide = stairRearLockSideNormalized
                    val rearLockMatches = stairRearLockMatchesLeg
                    val tick = context.resolveCurrentGameTick() ?: Long.MIN_VALUE
                    val frame = context.animController.ikSamplingDebugFrameIndex
                    logger.info(
                        "[StairFrontLockRootComp] node={} leg={} tick={} frame={} forceLock={} frontLockActive={} frontLockSide={} frontLockMatches={} rearLockActive={} rearLockSide={} rearLockMatches={} meshActive={} meshVisible={} meshOffsetY={} meshTargetOffsetY={} reachClamped={} requestedDist={} maxDist={} reachSlack={} targetWorld={} actualWorld={} guardedWorld={} errorTotal={} errorY={} errorHorizontal={}",
                        id,
                        legSide,
                        tick,
                        frame,
                        forceFootLock,
                        stairFrontLockActive,
                        stairFrontLockSideNormalized ?: "null",
                        stairFrontLockMatchesLeg,
                        stairRearLockActive,
                        rearLockSide ?: "null",
                        rearLockMatches,
                        meshRecoveryActive,
                        meshRecoveryVisible,
                        String.format("%.6f", meshOffsetY),
                        String.format("%.6f", context.animController.meshCompensationTargetOffsetY),
                        forcedLockReachGuard.clamped,
                        "%.4f".format(forcedLockReachGuard.requestedDistance),
                        "%.4f".format(forcedLockReachGuard.maxDistance),
                        "%.4f".format(forcedLockReachGuard.reachSlack),
                        targetPos,
                        actualPos,
                        context.visibleComponentToWorld(finalTargetForSolve),
                        "%.4f".format(error),
                        "%.4f".format(errorY),
                        "%.4f".format(errorHorizontal),
                    )
                }
            }
        }
        return anchoredOutput
    }

    enum class FootLockMode {
        CURVE,
        AUTO,
    }

    enum class FootLockPhaseSource {
        ANIM_NOTIFY,
        IK_ENV_GROUNDED,
    }

}
