package cn.velvatec.animation.root_motion.warp

import net.minecraft.world.phys.Vec3

/**
 * Snapshot of one warp evaluation in world space; hitFraction and hitNormal stay null when no hit
 * occurred.
 */
data class MotionWarpDebugInfo(
    val targetName: String,
    val currentPosWorld: Vec3,       // Current world position of the entity
    val targetPosWorld: Vec3,        // Target world position
    val clampedTargetPosWorld: Vec3, // Clamped target position
    val pathPointsWorld: List<Vec3> = emptyList(), // Optional path points in world space
    val hitFraction: Double? = null, // null if no hit
    val hitNormal: Vec3? = null,
    val tick: Int = 0
)
