package cn.velvatec.animation_graph.execution

/** Whether an update pass advances the graph's time or re-runs it at the time it already has. */
enum class GraphUpdateMode {
    ADVANCE,
    /**
     * Under REUSE, nodes must not advance time-based state.
     */
    REUSE
}
