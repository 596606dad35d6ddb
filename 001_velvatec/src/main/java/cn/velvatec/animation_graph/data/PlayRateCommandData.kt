package cn.velvatec.animation_graph.data

/** Sets the play rate of the animations playing in [scope]. */
data class PlayRateCommandData(
    val scope: String = "default",
    val rate: Float = 1.0f,
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
