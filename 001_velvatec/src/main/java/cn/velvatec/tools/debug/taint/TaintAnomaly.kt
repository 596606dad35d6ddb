package cn.velvatec.tools.debug.taint

/** A suspicious write pattern, with the events that show it and what to check. */
data class TaintAnomaly(
    val type: AnomalyType,
    val description: String,
    val relatedEvents: List<String>,
    val suggestion: String,
)
