/*
 * Records which request won rotation and the yaw and direction it asks for.
 */
package cn.velvatec.npc.ai.rotation

data class RotationWinnerState(
    val requestId: Long,
    val owner: String,
    val type: RotationRequestType,
    val directionPreference: RotationDirectionPreference,
    val targetYaw: Float,
)
