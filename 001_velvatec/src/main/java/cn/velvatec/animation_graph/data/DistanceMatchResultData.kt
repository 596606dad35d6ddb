package cn.velvatec.animation_graph.data

/** A distance match: the clip time that covers the distance travelled, the play rate that reaches it, and what is left. */
data class DistanceMatchResultData(
    val matchedTime: Float = 0.0f,
    val playRateHint: Float = 1.0f,
    val remainingDistance: Float = 0.0f,
    val valid: Boolean = false,
    val reason: String = ""
)
