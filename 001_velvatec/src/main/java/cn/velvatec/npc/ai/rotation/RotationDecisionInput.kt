package cn.velvatec.npc.ai.rotation

/**
 * What one decision tick reads: the tick, the current pose, a snapshot of the pending requests,
 * the scene, the axis speeds and the memory of the previous decision.
 */
data class RotationDecisionInput(
    val gameTime: Long,
    val pose: RotationPose,
    val requests: List<RotationRequest>,
    val scene: RotationScene,
    val speeds: RotationAxisSpeeds,
    val memory: RotationDecisionMemory,
)
