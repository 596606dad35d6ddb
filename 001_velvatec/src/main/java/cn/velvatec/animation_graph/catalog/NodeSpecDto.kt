package cn.velvatec.animation_graph.catalog

import com.google.gson.JsonElement

/**
 * What the editors know of one node implementation: its id, its kind ("source", "blend",
 * "modifier", "output", "subgraph", "sensor", "state", "settings"), whether it exists only in
 * authoring, its ports and the default values of its parameters.
 */
data class NodeSpecDto(
    val implId: String,
    val type: String,
    val authoring_only: Boolean = false,
    val input_ports: List<PortSpecDto> = emptyList(),
    val output_ports: List<PortSpecDto> = emptyList(),
    val default_params: Map<String, JsonElement> = emptyMap()
)
