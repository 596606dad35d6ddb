package cn.velvatec.animation_graph.integration

/**
 * Visual-yaw release 稳定后只提交一次视觉 yaw 差量。
 */
data class RootMotionVisualYawReleaseCommit(
    val visualYawRad: Double,
    val baseBodyYawDeg: Float,
    val desiredYawDeg: Float?
)
