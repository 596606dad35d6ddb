/*
 * Names who controls vertical locomotion: program logic or root motion.
 */
package cn.velvatec.animation.root_motion.policy

enum class RootMotionLocomotionVerticalOwner {
    PROGRAM,
    ROOT_MOTION
}
