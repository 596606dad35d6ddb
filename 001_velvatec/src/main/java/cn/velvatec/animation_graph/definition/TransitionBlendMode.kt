package cn.velvatec.animation_graph.definition

/** Curve of a transition's blend alpha over its duration. */
enum class TransitionBlendMode {
    /**
     * LINEAR is the parser's default for a missing or unknown blend_mode.
     */
    LINEAR,
    EASE_IN_OUT,
    CUBIC_IN_OUT
}
