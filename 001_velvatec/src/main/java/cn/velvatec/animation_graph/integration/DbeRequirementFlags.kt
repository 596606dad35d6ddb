package cn.velvatec.animation_graph.integration

/** Feature switches of the animation runtime; each is on unless turned off. */
enum class DbeRequirementFlags(defaultValue: Boolean) {
    /** Predict-IK path takeover. */
    SCOPE_PREDICT_IK(true);

    /**
     * Volatile so a change made on one thread is seen by other threads on their next read.
     */
    @Volatile
    var value: Boolean = defaultValue
}
