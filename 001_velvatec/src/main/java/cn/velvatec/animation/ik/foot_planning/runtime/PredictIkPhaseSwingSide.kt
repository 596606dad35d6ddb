package cn.velvatec.animation.ik.foot_planning.runtime

/**
 * swing side 及其来源标记。
 */
internal data class PredictIkPhaseSwingSide(
    val side: String?,
    val source: String,
)
