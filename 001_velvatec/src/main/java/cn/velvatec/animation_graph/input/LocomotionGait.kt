package cn.velvatec.animation_graph.input

/** An ALS gait; [code] is what the graph reads (1 walk / 2 run / 3 sprint). */
enum class LocomotionGait(val code: Int) {
    WALK(1),
    RUN(2),
    SPRINT(3);

    companion object {
        /** Crouching walks, sprinting sprints, anything else runs. */
        fun fromMovement(sprinting: Boolean, crouching: Boolean): LocomotionGait = when {
            // Crouching is checked first, so crouching while sprinting gives WALK.
            crouching -> WALK
            sprinting -> SPRINT
            else -> RUN
        }
    }
}
