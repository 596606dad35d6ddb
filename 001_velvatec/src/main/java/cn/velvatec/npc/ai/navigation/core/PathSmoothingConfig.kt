/*
 * Holds the tuning values for offline and runtime path smoothing, which can each be switched off
 * separately, plus three ready-made presets.
 */
package cn.velvatec.npc.ai.navigation.core

data class PathSmoothingConfig(
    // ─────────────────── 离线平滑 ───────────────
    val enableOffline: Boolean = true,
    val segmentBudget: Int = 10,      // 离线段预算上限
    val maxDanger: Float = 2.0f,      // 离线段允许平摊的最大危险度
    val epsilonCost: Float = 0.2f,    // 离线成本容差比例

    // ─────────────────── 运行时平滑 ───────────────
    val enableRuntime: Boolean = true,
    val maxLoSJumpAhead: Int = 3,     // 最多跨越几个路径点做 LoS 检测
    val allowWaterLoS: Boolean = false, // 运行时是否允许穿过含水列（默认谨慎）
    val stepSize: Double = 0.25       // LoS 采样步长
) {
    companion object {
        /**
         * Keeps every default: budget 10, danger 2.0, jumps of three points.
         */
        val DEFAULT = PathSmoothingConfig()

        /**
         * Tightens the defaults: half the segment budget, lower danger, jumps of two.
         */
        val CONSERVATIVE = PathSmoothingConfig(
            segmentBudget = 5,
            maxDanger = 1.5f,
            maxLoSJumpAhead = 2,
            allowWaterLoS = false
        )

        /**
         * Loosens the defaults to budget 20, danger 3.0 and five-point jumps, while water LoS
         * stays off.
         */
        val AGGRESSIVE = PathSmoothingConfig(
            segmentBudget = 20,
            maxDanger = 3.0f,
            maxLoSJumpAhead = 5,
            allowWaterLoS = false
        )
    }
}
