package cn.velvatec.animation.ik.virtual

import cn.velvatec.animation_graph.data.PoseData

/**
 * Pose-level virtual IK result.
 */
data class VirtualIkApplyResult(
    val pose: PoseData,
    val diagnostics: VirtualIkDiagnostics,
    val trace: VirtualIkTrace? = null,
)
