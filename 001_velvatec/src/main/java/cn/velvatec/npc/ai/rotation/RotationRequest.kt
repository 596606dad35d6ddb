/*
 * Describes one rotation request whose constructor rejects an empty axis map or any axis entry
 * whose subtype disagrees with the request type; a request with expiresTick 100 is still live at
 * tick 100 and expired from 101.
 */
package cn.velvatec.npc.ai.rotation

/**
 * 单次旋转请求。
 *
 * 所有字段在构造后不可修改；构造时要求至少包含一个轴，且每个轴请求的类型与 [type] 一致。
 */
data class RotationRequest(
    val id: Long,

    val sequence: Long,

    val owner: String,

    val type: RotationRequestType,

    val submittedTick: Long,

    /** 请求命令的每轴语义。 */
    val axes: Map<RotationAxis, RotationAxisRequest>,

    /** null 表示不过期。 */
    val expiresTick: Long?
) {
    init {
        require(axes.isNotEmpty()) { "Rotation request must contain at least one axis" }
        // A ONE_SHOT request carrying even one Continuous axis fails here, so consumers can rely
        // on every axis matching the request type.
        require(axes.values.all { axis ->
            when (type) {
                RotationRequestType.ONE_SHOT -> axis is RotationAxisRequest.OneShot
                RotationRequestType.CONTINUOUS -> axis is RotationAxisRequest.Continuous
            }
        }) { "Rotation request type must match all axis request types" }
    }

    /** 判定是否已过期。expiresTick == null 永不过期。 */
    fun isExpiredAt(gameTime: Long): Boolean =
        expiresTick != null && gameTime > expiresTick
}
