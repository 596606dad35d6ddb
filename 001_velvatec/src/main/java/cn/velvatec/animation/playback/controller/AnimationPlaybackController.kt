package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.root_motion.policy.RootMotionRuntimePolicy
import net.minecraft.world.phys.Vec3
import kotlin.math.max

const val MESH_RECOVERY_FORWARD_PUSH_SMOOTH_TICKS = 6
private const val MESH_RECOVERY_MINECRAFT_TICKS_PER_SECOND = 20.0
private const val SYNC_GROUP_DIAG_SLOW_NANOS = 50_000_000L

// ==================== Mesh Compensation Actual Drop Recovery ====================

fun resolveMeshCompensationActualDropRestore(
    currentOffsetY: Double,
    targetOffsetY: Double,
    actualDropY: Double,
    maxOffsetY: Double,
): MeshCompensationActualDropRestoreResult {
    // Non-finite inputs collapse to zero, so the offset range is always between -safeMax and zero.
    val safeMax = if (maxOffsetY.isFinite()) maxOffsetY.coerceAtLeast(0.0) else 0.0
    val safeCurrent = if (currentOffsetY.isFinite()) currentOffsetY.coerceIn(-safeMax, 0.0) else 0.0
    val safeTarget = if (targetOffsetY.isFinite()) targetOffsetY.coerceIn(-safeMax, 0.0) else 0.0
    // Drops at or below 1e-6 count as none, and a drop can never restore more than safeMax.
    val safeActualDrop = if (actualDropY.isFinite() && actualDropY > 1.0E-6) actualDropY.coerceAtMost(safeMax) else 0.0
    // Returns unchanged values when there is no range, no drop, or the offset is already at zero.
    if (safeMax <= 1.0E-6 || safeActualDrop <= 1.0E-6 || safeCurrent >= -1.0E-6) {
        return MeshCompensationActualDropRestoreResult(
            beforeOffsetY = safeCurrent,
            afterOffsetY = safeCurrent,
            beforeTargetOffsetY = safeTarget,
            afterTargetOffsetY = safeTarget,
            restoredByActualDropY = 0.0,
        )
    }
    // For example, current -0.5 with drop 0.2 gives -0.3, and a drop of 0.8 stops at 0.0.
    val afterOffset = (safeCurrent + safeActualDrop).coerceAtMost(0.0)
    // The target is never left below the restored offset.
    val afterTarget = max(safeTarget, afterOffset)
    val snappedAfterOffset = if (kotlin.math.abs(afterOffset) <= 1.0E-4) 0.0 else afterOffset
    return MeshCompensationActualDropRestoreResult(
        beforeOffsetY = safeCurrent,
        afterOffsetY = snappedAfterOffset,
        beforeTargetOffsetY = safeTarget,
        afterTargetOffsetY = if (kotlin.math.abs(afterTarget) <= 1.0E-4) 0.0 else afterTarget,
        restoredByActualDropY = (snappedAfterOffset - safeCurrent).coerceAtLeast(0.0),
    )
}

// ==================== Root Motion ====================

fun shouldSyncGraphRootMotionBodyYaw(
    rootMotionPolicy: RootMotionRuntimePolicy,
    isPlayer: Boolean,
    isClientSide: Boolean,
    yawBasisFromGraph: Boolean,
): Boolean {
    if (isPlayer || !isClientSide || !yawBasisFromGraph) return false
    return rootMotionPolicy.ownsYawRotation
}

// ==================== Mesh Recovery Forward Push Smoothing ====================

internal fun meshRecoveryForwardPushSmoothDurationSec(): Double = 0.30

/**
 * Thirty-two milliseconds times 60 steps gives 18 physics ticks.
 */
internal fun meshRecoveryForwardPushSmoothPhysicsTicks(): Int =
    kotlin.math.ceil(meshRecoveryForwardPushSmoothDurationSec() * 60.0).toInt().coerceAtLeast(1)

internal fun consumeSmoothedMeshRecoveryForwardPush(
    pendingDeltaWorld: Vec3,
    remainingTicks: Int,
): SmoothedMeshRecoveryForwardPushStep {
    if (pendingDeltaWorld.lengthSqr() <= 1.0E-12) {
        return SmoothedMeshRecoveryForwardPushStep(
            consumed = Vec3.ZERO,
            remaining = Vec3.ZERO,
            nextRemainingTicks = 0,
        )
    }
    // Zero or negative tick counts act as one, so the whole remainder is consumed at once.
    val safeRemainingTicks = remainingTicks.coerceAtLeast(1)
    if (safeRemainingTicks <= 1) {
        return SmoothedMeshRecoveryForwardPushStep(
            consumed = pendingDeltaWorld,
            remaining = Vec3.ZERO,
            nextRemainingTicks = 0,
        )
    }
    // Each step takes an equal share: 1.0 over 4 ticks consumes 0.25, leaving 0.75 for 3 ticks.
    val consumed = Vec3(
        pendingDeltaWorld.x / safeRemainingTicks,
        pendingDeltaWorld.y / safeRemainingTicks,
        pendingDeltaWorld.z / safeRemainingTicks,
    )
    val remaining = pendingDeltaWorld.subtract(consumed)
    // A near-zero remainder ends smoothing early so no tiny push carries over.
    return if (remaining.lengthSqr() <= 1.0E-12) {
        SmoothedMeshRecoveryForwardPushStep(
            consumed = consumed,
            remaining = Vec3.ZERO,
            nextRemainingTicks = 0,
        )
    } else {
        SmoothedMeshRecoveryForwardPushStep(
            consumed = consumed,
            remaining = remaining,
            nextRemainingTicks = safeRemainingTicks - 1,
        )
    }
}
