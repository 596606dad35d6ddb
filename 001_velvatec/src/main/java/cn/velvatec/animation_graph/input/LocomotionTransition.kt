package cn.velvatec.animation_graph.input

/** A movement transition kind; [code] is what the graph reads. */
enum class LocomotionTransitionType(val code: Int) {
    NONE(0),
    START(1),
    STOP(2),
    PIVOT(3),
    QUICK_STOP(4)
}

/** The movement transition playing this tick, with its world direction, play rate and age. */
data class LocomotionTransition(
    val active: Boolean,
    val type: LocomotionTransitionType,
    val directionYawDeg: Float,
    val playRate: Float,
    val ageSeconds: Float
) {
    companion object {
        /**
         * playRate is 1, so anything scaling by the rate of NONE plays at normal speed.
         */
        val NONE = LocomotionTransition(false, LocomotionTransitionType.NONE, 0.0f, 1.0f, 0.0f)
    }
}
