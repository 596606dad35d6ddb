/*
 * Serializable record pairing an anomaly's type name with a description and suggestion.
 */
package cn.velvatec.tools.debug.taint

import kotlinx.serialization.Serializable

@Serializable
data class AnomalyReport(
    val type: String,
    val description: String,
    val suggestion: String
)
