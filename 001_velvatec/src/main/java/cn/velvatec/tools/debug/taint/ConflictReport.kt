/*
 * Serializable record of one conflict at a tick: the writers to a target field, the winner and the
 * issue.
 */
package cn.velvatec.tools.debug.taint

import kotlinx.serialization.Serializable

@Serializable
data class ConflictReport(
    val tick: Int,
    val target: String,
    val field: String,
    val severity: String,
    val writers: List<WriterReport>,
    val winner: String,
    val issue: String
)
