/*
 * Lists the three outcomes BlankNpcYawWriteRouting.route can choose for one yaw write.
 */
package cn.velvatec.npc.ai.rotation

internal enum class BlankNpcYawWriteRoute {
    ABSORB,
    MOVEMENT_FACING,
    LOOK_AT_ANGLE
}
