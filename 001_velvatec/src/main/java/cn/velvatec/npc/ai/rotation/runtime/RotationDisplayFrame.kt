/*
 * Pairs the previous and current yaw poses of one display frame.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.ai.rotation.RotationPose

data class RotationDisplayFrame(
    val previous: RotationPose,
    val current: RotationPose,
)
