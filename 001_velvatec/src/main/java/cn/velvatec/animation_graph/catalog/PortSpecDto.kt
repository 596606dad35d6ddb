package cn.velvatec.animation_graph.catalog

/** A port of a catalogued node: its name, its data type's serialized name and whether it must be connected. */
data class PortSpecDto(
    val name: String,
    val data_type: String,
    val required: Boolean = false
)
