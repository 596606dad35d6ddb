package cn.velvatec.animation.root_motion.runtime

/** The record a [RootMotionSourceGroup] keeps of a source it dropped, until it is consumed. */
data class RootMotionSourceRemoval(
    val id: Int,
    val reason: RootMotionSourceRemovalReason,
)
