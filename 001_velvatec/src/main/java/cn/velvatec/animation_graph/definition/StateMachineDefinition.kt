package cn.velvatec.animation_graph.definition

/** A state machine as a state machine node's "machine" parameter describes it. */
data class StateMachineDefinition(
    val id: String,
    val entryStateId: String,
    val states: List<StateDefinition>,
    val transitions: List<TransitionDefinition>,
    /** How many transitions may chain in one frame. */
    val maxTransitionsPerFrame: Int = 1
)
