package cn.velvatec.animation_graph.integration

/** Who set a runtime constraint on a graph instance, so one source's constraints can be cleared alone. */
enum class ConstraintSource {
    /**
     * Constraints set by the predict-IK path.
     */
    PREDICT_IK,
}
