package cn.velvatec.animation_graph.data

/** The locomotion state the graph publishes: an active phase, its progress and the path it follows. */
data class LocomotionStateData(
    val active: Boolean = false,
    val phase: String = "",
    val progress: Float = 0.0f,
    val path: PathData? = null,
    val reason: String = "",
    val source: String = "",
    val metadata: Map<String, Any?> = emptyMap()
)
