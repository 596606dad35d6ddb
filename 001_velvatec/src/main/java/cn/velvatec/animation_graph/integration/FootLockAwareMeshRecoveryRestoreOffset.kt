package cn.velvatec.animation_graph.integration

/**
 * Mesh-recovery restore offset after the foot-lock rise limit: the current and proposed offsets,
 * the offset used, the largest rise allowed this step, whether the front lock was active and
 * whether the proposal was clamped.
 */
internal data class FootLockAwareMeshRecoveryRestoreOffset(
    val currentOffsetY: Double,
    val proposedOffsetY: Double,
    val offsetY: Double,
    val maxRiseDelta: Double,
    val frontLockActive: Boolean,
    val clamped: Boolean,
)
