/*
 * Names the three yaw axes that RotationPose also holds as rootYaw, bodyYaw and headYaw.
 */
package cn.velvatec.npc.ai.rotation

enum class RotationAxis {
    ROOT,
    BODY,
    HEAD
}
