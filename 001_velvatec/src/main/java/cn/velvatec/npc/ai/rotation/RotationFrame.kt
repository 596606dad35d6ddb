/*
 * Pairs a pose before and after a tick; at uses one pose for both.
 */
package cn.velvatec.npc.ai.rotation

data class RotationFrame(
    val previous: RotationPose,
    val current: RotationPose,
) {
    companion object {
        fun at(pose: RotationPose): RotationFrame = RotationFrame(pose, pose)
    }
}
