package cn.velvatec.animation_graph.data

/** A diagnostic event the graph emits, throttled by [throttleKey]. */
data class TelemetryEventData(
    val stage: String = "graph",
    val reason: String = "",
    val values: Map<String, Any?> = emptyMap(),
    val throttleKey: String = "",
    val lifetimeSeconds: Float = 0.0f,
    val source: String = ""
)
