package cn.velvatec.tools.debug.taint

import kotlinx.serialization.Serializable

/** One writer in a conflict report: who wrote, from which module, what value and when. */
@Serializable
data class WriterReport(
    val caller: String,
    val module: String,
    val value: String?,
    val timestamp: Long
)
