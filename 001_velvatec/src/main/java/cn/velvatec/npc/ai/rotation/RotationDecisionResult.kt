package cn.velvatec.npc.ai.rotation

/**
 * A decision: the plan to execute, the memory for the next tick and the request axes superseded
 * by newer requests of the same type.
 */
data class RotationDecisionResult(
    val plan: RotationPlan,
    val nextMemory: RotationDecisionMemory,
    val supersededAxes: Set<RotationRequestAxisKey>,
)
