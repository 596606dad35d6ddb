package cn.velvatec.animation_graph.debug.profiler

/**
 * What a frame was doing when it was timed: its phase, the state machines' current states, the
 * motion of the entity, the graph parameters of interest, the active nodes and the per-stage and
 * per-phase duration breakdowns (nanoseconds).
 */
data class GraphPerformanceFrameDiagnostics(
    val phase: String = "",
    val stateMachines: Map<String, String> = emptyMap(),
    val horizontalSpeed: Double = 0.0,
    val deltaX: Double = 0.0,
    val deltaY: Double = 0.0,
    val deltaZ: Double = 0.0,
    val graphParameters: Map<String, Any?> = emptyMap(),
    val activeNodes: List<String> = emptyList(),
    val activeNodeImplIds: Map<String, String> = emptyMap(),
    val stageDurationsNs: Map<String, Long> = emptyMap(),
    val phaseNodeImplDurationsNs: Map<String, Long> = emptyMap(),
    val phaseGraphDurationsNs: Map<String, Long> = emptyMap(),
    val phaseNodeDurationsNs: Map<String, Long> = emptyMap(),
    val phaseNodeStageDurationsNs: Map<String, Long> = emptyMap()
) {
    companion object {
        val EMPTY = GraphPerformanceFrameDiagnostics()
    }
}
