package cn.velvatec.animation.ik.runtime

/** The left and right foot probes of one foot group; either may be missing. */
data class IkFootPair(
    val leftFoot: IkFootHitInfo?,
    val rightFoot: IkFootHitInfo?,
)
