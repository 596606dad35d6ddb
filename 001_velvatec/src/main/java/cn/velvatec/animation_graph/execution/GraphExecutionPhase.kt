package cn.velvatec.animation_graph.execution

/** The pass a graph context belongs to: the update pass, the pose pass before IK, or the pose pass after IK. */
enum class GraphExecutionPhase {
    /**
     * The constants are declared in the order the passes run.
     */
    UPDATE,
    PRE_POSE,
    POST_IK
}
