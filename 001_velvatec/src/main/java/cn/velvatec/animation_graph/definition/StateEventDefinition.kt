package cn.velvatec.animation_graph.definition

/** An event a state raises when it is entered or left. */
data class StateEventDefinition(
    val id: String
)
