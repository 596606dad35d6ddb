/*
 * Works out the start and target offsets for a shoulder camera transition, eases a distance
 * between them, and decides whether to hold off restoring the perspective.
 */
package cn.velvatec.npc.compat.shouldersurfing

import net.minecraft.client.CameraType

fun resolveShoulderOffsetTransition(
    cameraType: CameraType,
    shoulderSurfing: Boolean,
    currentCameraDistance: Double?,
    savedOffsetX: Double?,
    savedOffsetY: Double?,
    savedOffsetZ: Double?,
    targetOffsetX: Double,
    targetOffsetY: Double,
    targetOffsetZ: Double
): ShoulderOffsetTransition {
    // A saved Z counts only if it is finite and not negative, so NaN, infinity or -1 fall back.
    val safeSavedZ = savedOffsetZ?.takeIf { it.isFinite() && it >= 0.0 }
    if (shoulderSurfing) {
        val startZ = safeSavedZ ?: targetOffsetZ
        // While shoulder surfing, target Z is set equal to start Z, so only X and Y move.
        return ShoulderOffsetTransition(
            startX = savedOffsetX ?: targetOffsetX,
            startY = savedOffsetY ?: targetOffsetY,
            startZ = startZ,
            targetX = targetOffsetX,
            targetY = targetOffsetY,
            targetZ = startZ
        )
    }

    // First person starts at zero, and a current distance is used only if finite and at least
    // 0.25, so 0.1 falls back to the saved Z.
    val startZ = when {
        cameraType == CameraType.FIRST_PERSON -> 0.0
        currentCameraDistance != null -> currentCameraDistance.takeIf { it.isFinite() && it >= 0.25 }
            ?: (safeSavedZ ?: targetOffsetZ)
        else -> safeSavedZ ?: targetOffsetZ
    }

    return ShoulderOffsetTransition(
        startX = 0.0,
        startY = 0.0,
        startZ = startZ,
        targetX = targetOffsetX,
        targetY = targetOffsetY,
        targetZ = targetOffsetZ
    )
}

fun resolveDynamicShoulderDistance(
    startDistance: Double,
    targetDistance: Double,
    progress: Float
): Double {
    val eased = progress.coerceIn(0.0f, 1.0f).toDouble()
    // Smoothstep easing: progress 0.25 gives 0.0625*2.5=0.15625, and progress 0.5 gives 0.5.
    val easedProgress = eased * eased * (3.0 - 2.0 * eased)
    return startDistance + (targetDistance - startDistance) * easedProgress
}

fun shouldDelayShoulderPerspectiveRestore(
    cameraType: CameraType,
    wasShoulderSurfing: Boolean,
    currentCameraDistance: Double?,
    settleTicks: Int,
    maxSettleTicks: Int = 20,
    distanceTolerance: Double = 0.75
): Boolean {
    if (wasShoulderSurfing) return false
    if (cameraType != CameraType.FIRST_PERSON) return false
    if (settleTicks >= maxSettleTicks) return false
    // A null distance delays, and 1.0 delays because it exceeds 0.75.
    return currentCameraDistance?.let { it > distanceTolerance } ?: true
}
