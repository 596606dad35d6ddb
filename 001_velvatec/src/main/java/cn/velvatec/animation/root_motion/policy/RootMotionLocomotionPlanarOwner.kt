/*
 * Names who controls horizontal locomotion: program logic or root motion.
 */
package cn.velvatec.animation.root_motion.policy

enum class RootMotionLocomotionPlanarOwner {
    PROGRAM,
    ROOT_MOTION
}
