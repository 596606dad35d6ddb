package cn.velvatec.animation.ik.foot_planning.model

/** Names one foot (effector) of a body plan, e.g. "left". */
data class PredictIkEffectorId(val value: String) {
    /**
     * Prints the bare value, so logs show "left" rather than the data class form.
     */
    override fun toString(): String = value
}
