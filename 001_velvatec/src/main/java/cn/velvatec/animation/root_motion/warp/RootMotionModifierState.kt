package cn.velvatec.animation.root_motion.warp

/**
 * KRootMotionModifier moves only ACTIVE to MARKED_FOR_REMOVAL by itself.
 */
enum class RootMotionModifierState {
    /** Changes the root motion of the frames in its window. */
    ACTIVE,

    /** Switched off; removed by its playback instance at the next update. */
    DISABLED,

    /** Finished; removed by its playback instance at the next update. */
    MARKED_FOR_REMOVAL,
}
