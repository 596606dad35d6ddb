/*
 * Maps a yaw write to a route from its source string and write mode. The source checks come first,
 * so a named source wins over the mode. While action facing is active, only the three
 * action_window sources pass the absorb check.
 */
package cn.velvatec.npc.ai.rotation

import cn.velvatec.animation.rotation.RotationBodyYawWriteMode

/**
 * Blank NPC 接入旋转体 whitelist 写入路由。
 *
 * 与 [BlankNpcYawWriteDelegate] 配套：根据 source 字符串与写入模式决定吸收、移动朝向或看向角度。
 * 动作朝向激活时仅白名单 source 可写入朝向。
 */
internal object BlankNpcYawWriteRouting {
    private val movementFacingSources = setOf(
        "root_motion_apply",
        "graph_root_motion_synced_yaw",
        "root_motion_visual_yaw_release_commit",
        "npc_locomotion_driver_root_motion_facing"
    )

    private val actionFacingSources = setOf(
        "action_window_facing_server",
        "action_window_facing_client",
        "action_window_facing_release_client"
    )

    fun shouldAbsorbForActionFacing(source: String, active: Boolean): Boolean {
        // This returns true only when both hold: facing is active and the source is not
        // whitelisted.
        return active && source !in actionFacingSources
    }

    fun route(source: String, mode: RotationBodyYawWriteMode): BlankNpcYawWriteRoute {
        return when {
            // Checked first, so these gas sources become LOOK_AT_ANGLE even under
            // ROOT_MOTION_VISUAL_YAW_HOLD.
            source == "gas.rotate_to_target" || source == "gas.face_target_while_active" -> {
                BlankNpcYawWriteRoute.LOOK_AT_ANGLE
            }
            // Any source with this prefix is dropped whatever the mode, e.g. "turn_system.x" with
            // BODY_VIEW_AND_HEAD gives ABSORB.
            source.startsWith("turn_system.") || source == "rotation_yaw_speed_curve" -> {
                BlankNpcYawWriteRoute.ABSORB
            }
            mode == RotationBodyYawWriteMode.ROOT_MOTION_VISUAL_YAW_HOLD || source in movementFacingSources -> {
                BlankNpcYawWriteRoute.MOVEMENT_FACING
            }
            // Any other source and mode falls through to MOVEMENT_FACING.
            mode == RotationBodyYawWriteMode.BODY_VIEW_AND_HEAD -> BlankNpcYawWriteRoute.LOOK_AT_ANGLE
            else -> BlankNpcYawWriteRoute.MOVEMENT_FACING
        }
    }
}
