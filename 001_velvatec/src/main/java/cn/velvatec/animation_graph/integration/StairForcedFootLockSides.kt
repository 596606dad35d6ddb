/*
 * Holds which support legs to lock, and gives a label of both, left, right or none.
 */
package cn.velvatec.animation_graph.integration

/**
 * 楼梯真实下落边时强制锁住的 support leg side。
 */
data class StairForcedFootLockSides(
    val left: Boolean,
    val right: Boolean
) {
    val label: String
        get() = if (left && right) {
            "both"
        } else if (left) {
            "left"
        } else if (right) {
            "right"
        } else {
            "none"
        }
}
