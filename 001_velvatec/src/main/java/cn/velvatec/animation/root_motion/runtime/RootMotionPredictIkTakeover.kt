package cn.velvatec.animation.root_motion.runtime

/**
 * Graph parameter names through which the predict-IK root-motion takeover state reaches the graph:
 * whether the takeover is deferred (1.0/0.0), and the steady-start travel and duration overrides
 * in seconds.
 */
object RootMotionPredictIkTakeover {
    /**
     * The graph looks these names up as strings, so renaming one cuts the graph off from that
     * value.
     */
    const val PARAM_PREDICT_IK_DEFERRED = "spark.predict_ik.root_motion_takeover.deferred"
    const val PARAM_PREDICT_IK_TRAVEL_SECONDS = "spark.predict_ik.root_motion_takeover.travel_seconds"
    const val PARAM_PREDICT_IK_DURATION_SECONDS = "spark.predict_ik.root_motion_takeover.duration_seconds"
}
