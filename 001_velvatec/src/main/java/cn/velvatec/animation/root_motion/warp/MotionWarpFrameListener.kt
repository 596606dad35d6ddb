/*
 * A single-method callback that receives each published frame and can be written as a lambda.
 */
package cn.velvatec.animation.root_motion.warp

fun interface MotionWarpFrameListener {
    fun onFrame(frame: MotionWarpFrame)
}
