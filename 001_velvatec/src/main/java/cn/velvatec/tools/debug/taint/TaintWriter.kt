package cn.velvatec.tools.debug.taint

import kotlinx.serialization.Serializable

/**
 * 污点写入者
 * 记录谁写入了某个值
 */
@Serializable
data class TaintWriter(
    val eventId: String,
    val caller: String,
    val module: String,
    val value: String?,
    val timestamp: Long
)
