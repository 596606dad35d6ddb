package cn.velvatec.animation_graph.catalog

/**
 * The kind of node an implementation id names, read from its name: "settings", "output",
 * "subgraph", "sensor", "state", "blend", "source", else "modifier".
 */
internal fun classifyNodeType(implId: String): String {
    // The namespace before ':' is ignored; an id without ':' is matched whole.
    val name = implId.substringAfter(':')
    // The first matching rule wins, so the order of the rules matters: "read_blend" is a sensor,
    // not a blend.
    return when {
        name == "graph_settings" -> "settings"
        name.endsWith("_output") || name == "final_pose" -> "output"
        name == "sub_graph" -> "subgraph"
        name.startsWith("read_") || name.endsWith("_probe") || name.endsWith("_test") || name == "raycast" || name == "shape_cast" -> "sensor"
        name.endsWith("_reducer") || name.endsWith("_latch") || name == "latch" || name.contains("runtime_state") -> "state"
        name.startsWith("blend") || name.contains("_blend") || name == "layer_mixer" || name == "state_machine" -> "blend"
        name == "clip" || name.endsWith("_player") || name == "sequence_evaluator" || name == "active_animation" -> "source"
        else -> "modifier"
    }
}
