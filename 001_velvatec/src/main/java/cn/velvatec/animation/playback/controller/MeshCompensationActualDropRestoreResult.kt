/*
 * Records the offsets before and after a drop restore together with the restore amount actually
 * applied.
 */
package cn.velvatec.animation.playback.controller

/**
 * 中文说明: 下落恢复的观测结果. 记录恢复前后的偏移、目标偏移以及实际应用的恢复量。
 */
data class MeshCompensationActualDropRestoreResult(
    val beforeOffsetY: Double,
    val afterOffsetY: Double,
    val beforeTargetOffsetY: Double,
    val afterTargetOffsetY: Double,
    val appliedRestoreY: Double,
) {
    /**
     * Uses a 1e-6 tolerance, so a zero or negative restore amount alone does not count as a
     * change.
     */
    val changed: Boolean
        get() = appliedRestoreY > 1.0E-6 || kotlin.math.abs(afterTargetOffsetY - beforeTargetOffsetY) > 1.0E-6
}
