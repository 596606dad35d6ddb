package cn.velvatec.animation.root_motion.warp

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance

/** Changes the root motion a playback instance extracts, frame by frame. */
interface RootMotionModifier {
    /**
     * Any state other than ACTIVE gets the modifier removed by its playback instance at the next
     * update.
     */
    val state: RootMotionModifierState

    /** The clip time this modifier last saw. */
    val currentPosition: Float

    fun update(context: RootMotionUpdateContext)

    /** The frame's yaw change (radians) after this modifier. */
    fun processRotation(
        deltaYaw: Double,
        currentAnimTime: Float,
        accumulatedBodyYaw: Double,
        animInstance: AnimationPlaybackInstance,
    ): Double
}
