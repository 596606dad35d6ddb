package cn.velvatec.animation.ik.foot_planning.planning

/**
 * Every field is optional; null means no value was derived, and bone lists default to empty.
 */
data class PredictIkAutoTuning(
    val animatedSpeed: Double? = null,
    val leftSwingDurationSec: Double? = null,
    val rightSwingDurationSec: Double? = null,
    val sharedSwingDurationSec: Double? = null,
    val leftLegChainBonesUsed: List<String> = emptyList(),
    val rightLegChainBonesUsed: List<String> = emptyList(),
    val leftLegChainLength: Double? = null,
    val rightLegChainLength: Double? = null,
    val sharedLegChainLength: Double? = null,
    val leftPathLength: Double? = null,
    val rightPathLength: Double? = null,
    val sharedPathLength: Double? = null
) {
    // Half the shared path length, only when it is finite and positive.
    val sharedProbeDistance: Double?
        get() = sharedPathLength?.div(2.0)?.takeIf { it.isFinite() && it > 0.0001 }

    /**
     * Reuses the shared swing duration, so it is null whenever that is unset.
     */
    val recoveryTimeSec: Double?
        get() = sharedSwingDurationSec
}
