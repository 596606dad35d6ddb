/*
 * Records whether a target exists, whether moving, and an optional movement yaw.
 */
package cn.velvatec.npc.ai.rotation

data class RotationScene(
    val hasTarget: Boolean,
    val moving: Boolean,
    val movementYaw: Float? = null,
)
