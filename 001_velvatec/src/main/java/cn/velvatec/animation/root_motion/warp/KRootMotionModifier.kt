package cn.velvatec.animation.root_motion.warp

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance

/**
 * Base of the modifiers that act inside a time window of the clip. It follows the clip time and
 * marks itself for removal once the time has passed the window's end.
 */
abstract class KRootMotionModifier : RootMotionModifier {
    override var state: RootMotionModifierState = RootMotionModifierState.ACTIVE

    override var currentPosition: Float = 0f
        protected set

    var windowStartTime: Float = 0f
        private set
    /**
     * Float.MAX_VALUE keeps the window open-ended until an end is set.
     */
    var windowEndTime: Float = Float.MAX_VALUE
        private set

    fun setWindowStartTime(time: Float) {
        windowStartTime = time
    }

    fun setWindowEndTime(time: Float) {
        windowEndTime = time
    }

    override fun update(context: RootMotionUpdateContext) {
        currentPosition = context.currentTime
        // Only ACTIVE turns into MARKED_FOR_REMOVAL, so DISABLED stays as it is; a frame exactly
        // at the end time still runs.
        if (state == RootMotionModifierState.ACTIVE && context.currentTime > windowEndTime) {
            state = RootMotionModifierState.MARKED_FOR_REMOVAL
        }
    }

    /** Leaves the yaw unchanged; modifiers that warp rotation override this. */
    override fun processRotation(
        deltaYaw: Double,
        currentAnimTime: Float,
        accumulatedBodyYaw: Double,
        animInstance: AnimationPlaybackInstance,
    ): Double = deltaYaw
}
