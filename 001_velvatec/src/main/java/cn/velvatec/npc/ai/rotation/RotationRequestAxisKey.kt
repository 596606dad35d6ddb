package cn.velvatec.npc.ai.rotation

/**
 * 由请求 ID、请求序号与轴组成的复合键。
 */
data class RotationRequestAxisKey(
    val requestId: Long,
    val requestSequence: Long,
    val axis: RotationAxis
)
