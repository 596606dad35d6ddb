package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import java.util.Locale

open class GraphAnimationController(
    private val animController: AnimationPlaybackController,
    private val logger: Logger,
) {
    /** 前脚锁存的侧向值（左脚或右脚）。 */
    @Volatile
    private var meshCompRecoveryFrontFootLatch: String? = null

    /** 前脚锁存时的路径版本。 */
    @Volatile
    private var meshCompRecoveryFrontFootLatchPathVersion: Long = 0L

    /** 前脚锁已进入 ready 阶段后的锁存标记，供 allow 判定读取。 */
    @Volatile
    private var meshCompRecoveryFrontFootLockReadyLatched: Boolean = false

    /** 锁存的前脚固定世界坐标。 */
    @Volatile
    private var meshCompRecoveryForcedLockWorldTarget: Vec3? = null

    @Volatile
    private var meshCompRecoveryForcedLockWorldTargetSide: String? = null

    @Volatile
    private var meshCompRecoveryForcedLockWorldTargetPathVersion: Long = 0L

    @Volatile
    private var meshCompRecoveryForcedLockWorldTargetSource: String? = null

    /** 强制脚部锁上一次记录的侧向标签，用于日志去重。 */
    @Volatile
    private var meshCompRecoveryForceLockLastSide: String? = null

    @Volatile
    private var meshCompRecoveryPausedForInput: Boolean = false

    @Volatile
    private var meshCompRecoveryResumeGranted: Boolean = false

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
            recoveryPauseActive = lockRecoveryPauseActive,
            takeoverProgress = takeoverProgress,
            remainingTakeoverTime = remainingTakeoverTime,
            visualFoot = currentVisualFoot,
            assignmentRearFoot = assignmentRearFoot,
            descentSlopeActive = descentSlopeActive,
            suppressed = suppressPostDescentRecoveryLocks,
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
            recoveryPauseActive = lockRecoveryPauseActive,
            meshRecoveryVisible = lockMeshRecoveryVisible,
            takeoverProgress = takeoverProgress,
            remainingTakeoverTime = remainingTakeoverTime,
            descentFrontLockReady = descentFrontLockReady,
            descentSlopeActive = descentSlopeActive,
            suppressed = suppressPostDescentRecoveryLocks,
            lockFoot = lockFoot,
            assignmentRearFoot = assignmentRearFoot,
            bodyPathState = bodyPathState,
        )
        val rearLockActive = rearLockState != null
        val rearLockFoot = rearLockState?.side
        val rearLockTarget = rearLockState?.target
        val rearForceLockAlpha = if (rearLockActive) {
            resolveStairRearFootLockAlpha(
                takeoverActive = takeoverActive,
                holdActive = holdActive,
                recoveryPauseActive = lockRecoveryPauseActive,
                meshRecoveryVisible = lockMeshRecoveryVisible,
                takeoverProgress = takeoverProgress,
                remainingTakeoverTime = remainingTakeoverTime,
                descentFrontLockReady = descentFrontLockReady,
                descentSlopeActive = descentSlopeActive,
                suppressed = suppressPostDescentRecoveryLocks,
            )
        } else {
            null
        }
        val rearForceLockActive = rearForceLockAlpha != null
        val rearRecoveryIkActive = (
            descentSlopeActive ||
                shouldUseGenericStairRearRecoveryIk(
                    takeoverActive = takeoverActive,
                    meshRecoveryVisible = lockMeshRecoveryVisible,
                    recoveryPauseActive = lockRecoveryPauseActive,
                    takeoverResumeActive = meshCompRecoveryResumeGranted,
                )
            ) && !rearForceLockActive
        val rearRecoverySide = resolveStairRearLegRecoverySide(lockFoot, currentVisualFoot, rearLockFoot)
        val rearRecoveryProgress = resolveStairRearLegRecoveryProgress(
            side = rearRecoverySide,
            ikActive = rearRecoveryIkActive,
            recoveryPauseActive = lockRecoveryPauseActive && !descentSlopeActive,
            descentSlopeProgress = if (descentSlopeActive) descentSlopeProgress else null,
        )
        // The IK alpha comes from recovery progress when there is any; with no progress it is a
        // hard 1 or 0 from whether rear IK is active.
        val rearRecoveryIkAlpha = rearRecoveryProgress?.let {
            resolveStairRearRecoveryIkAlpha(it, descentSlopeActive, 0.5f)
        }
            ?: if (rearRecoveryIkActive) 1f else 0f
        val rearRecoveryTarget = resolveStairRearLegRecoveryTarget(
            side = rearRecoverySide,
            ikActive = rearRecoveryIkActive,
            progress = rearRecoveryProgress,
            descentSlopeActive = descentSlopeActive,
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
                lockFoot = lockFoot,
                effectorState = frontEffectorState,
                bodyPathState = bodyPathState,
                allowSampledProjection = false,
            )
        } else if (liveFrontDescentLockTarget != null) {
            resolveStairFrontFootDescentProjectionLockTarget(
                lockFoot = lockFoot,
                effectorState = frontEffectorState,
                bodyPathState = bodyPathState,
                allowSampledProjection = true,
            )
        } else {
            resolveStairFrontFootProjectionTopLockTarget(
                lockFoot = lockFoot,
                effectorState = frontEffectorState,
                bodyPathState = bodyPathState,
                edgeTarget = liveFrontEdgeLockTarget,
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
                    lockFoot = lockFoot,
                    bodyPathState = bodyPathState,
                    effectorState = frontEffectorState,
                    edgeTarget = liveFrontEdgeLockTarget,
                    projectedTarget = liveProjectedTopLockTarget,
                    recoveryTarget = refreshedFrontTarget,
                    cachedTarget = cachedFrontLockTarget,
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
            rearSide = rearLockFoot,
            rearTarget = rearLockTarget,
            frontSide = lockFoot,
            frontActive = frontRecoveryLockActive,
            frontTarget = frontLockTarget?.worldTarget,
        )
        val rightForceLockTarget = resolveStairForcedFootLockTargetForSide(
            side = "right",
            rearSide = rearLockFoot,
            rearTarget = rearLockTarget,
            frontSide = lockFoot,
            frontActive = frontRecoveryLockActive,
            frontTarget = frontLockTarget?.worldTarget,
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
}
