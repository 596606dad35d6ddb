package cn.velvatec.npc.ai.rotation.runtime

/**
 * 旋转同步使用的输出形状。
 */
data class SyncedRotationState(
    /** display 帧版本号。 */
    val version: Int,
    /** 完整的 display 帧。 */
    val frame: RotationDisplayFrame
)
