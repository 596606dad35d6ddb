package cn.velvatec.animation.playback.controller

/** Keeps the named part (a bone and its children) under the control of one animation only. */
data class AnimationPartConstraintRule(
    val partName: String,
    val animationName: String,
)
