package cn.velvatec.animation_graph.definition

/** How a transition produces its pose: a plain cross-fade, an alpha read from a parameter, or a graph of its own. */
enum class TransitionLogicType {
    /**
     * STANDARD is the parser's default for a missing or unknown logic_type.
     */
    STANDARD,
    CUSTOM_ALPHA,
    CUSTOM_POSE
}
