package cn.velvatec.animation.playback.controller

/** A named sync group and the names of the animations that are its members. */
data class AnimationSyncGroup(
    val name: String,
    val members: List<String>,
)
