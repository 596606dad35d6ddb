package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.mesh_compensation.MeshCompensationCommand
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import cn.velvatec.animation_graph.execution.InputSnapshot
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class GraphAnimationController(
    private val animController: AnimationPlaybackController,
) {
    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    private enum class GenericStairTakeoverReleaseTarget {
        NONE,
        STAND,
        HOLD
    }

    /**
     * Long.MIN_VALUE in the PathVersion fields below means "no version recorded"; the latch and
     * cache checks treat it as unset, never as a real version.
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
    private var meshCompRecoveryHoldOffsetY: Double? = null

    @Volatile
    private var meshCompRecoveryHoldResumePathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryHoldResumePendingCommit: Boolean = false

    @Volatile
    private var genericStairTakeoverReleaseTarget: GenericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE

    @Volatile
    private var genericStairMeshRecoveryPoseActive: Boolean = false

    @Volatile
    private var meshCompRecoveryActivationPrelock: Boolean = false

    @Volatile
    private var genericStairHoldBoundaryConsumed: Boolean = false

    @Volatile
    private var stairResidualPlanarLockActive: Boolean = false

    @Volatile
    private var genericStairTakeoverWasActiveLastTick: Boolean = false

    @Volatile
    private var stairResidualPlanarLockTicksRemaining: Int = 0

    @Volatile
    private var genericStairJumpPresentationBlockedPathVersion: Long = Long.MIN_VALUE

    @Volatile
    private var genericStairJumpPresentationBlockedPathSignature: Long = Long.MIN_VALUE

    private var graphParameters: MutableMap<String, Any> = mutableMapOf()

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
                animController.ikSamplingDebugFrameIndex,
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
                source = "body_path_takeover_mesh",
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

}
