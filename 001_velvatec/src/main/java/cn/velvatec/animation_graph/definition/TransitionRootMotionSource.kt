package cn.velvatec.animation_graph.definition

/** Which side of a transition its root motion comes from. */
enum class TransitionRootMotionSource {
    /**
     * BLEND is the parser's default for a missing or unknown root_motion_source.
     */
    BLEND,
    FROM_STATE,
    TO_STATE,
    NONE
}
