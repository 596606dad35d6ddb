/*
 * Records whether a swing is active, its source and resolved side, plus optional per-foot planted
 * values and next-step times.
 */
package cn.velvatec.animation.ik.foot_planning.runtime

data class PredictIkRawSwingDecision(
    val inSwing: Boolean,
    val source: String,
    val resolvedSwingSide: String?,
    val leftFootPlanted: Float?,
    val rightFootPlanted: Float?,
    val leftNextStepTimeSec: Float?,
    val rightNextStepTimeSec: Float?,
    val currentFootPlanted: Float?,
    val otherFootPlanted: Float?,
)
