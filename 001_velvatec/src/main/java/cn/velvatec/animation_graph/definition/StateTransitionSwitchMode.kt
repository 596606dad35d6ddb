package cn.velvatec.animation_graph.definition

/** When a transition whose rule holds may start: at once, at the end of the current animation, or at a play time. */
enum class StateTransitionSwitchMode {
    /**
     * NATURAL is the parser's default for a missing or unknown switch_mode.
     */
    NATURAL,
    WAIT_ANIMATION_END,
    WAIT_PLAY_TIME
}
