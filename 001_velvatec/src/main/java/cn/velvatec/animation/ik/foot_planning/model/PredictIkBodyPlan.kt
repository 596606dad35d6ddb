package cn.velvatec.animation.ik.foot_planning.model

/** The effectors (feet) a planner steps with. */
data class PredictIkBodyPlan(
    val effectors: List<PredictIkEffectorSpec>,
) {
    /**
     * If an id is listed more than once, the first spec wins.
     */
    fun effectorSpec(effectorId: PredictIkEffectorId): PredictIkEffectorSpec? =
        effectors.firstOrNull { it.effectorId == effectorId }

    /**
     * The linked set keeps list order and collapses duplicate ids.
     */
    fun effectorIds(): Set<PredictIkEffectorId> = effectors.mapTo(linkedSetOf()) { it.effectorId }

    /** The same plan keeping only the first spec of each effector. */
    fun withoutDuplicateEffectors(): PredictIkBodyPlan = copy(effectors = effectors.distinctBy { it.effectorId })

    companion object {
        /** Two feet, "left" and "right", next to each other. */
        @JvmStatic
        fun defaultBiped(): PredictIkBodyPlan {
            val left = PredictIkEffectorId("left")
            val right = PredictIkEffectorId("right")
            // Left has the lower priority, so it comes first. Each foot names the other as its
            // neighbour.
            return PredictIkBodyPlan(
                listOf(
                    PredictIkEffectorSpec(left, PredictIkLegSide.LEFT, priority = 0, neighbors = setOf(right)),
                    PredictIkEffectorSpec(right, PredictIkLegSide.RIGHT, priority = 1, neighbors = setOf(left)),
                )
            )
        }
    }
}
