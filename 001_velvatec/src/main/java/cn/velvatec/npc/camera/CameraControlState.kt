/*
 * Immutable snapshot of one entity's camera settings; version orders snapshots so newer ones win,
 * and the defaults give an unlocked state with 24 degrees per tick.
 */
package cn.velvatec.npc.camera

data class CameraControlState(
    val entityId: Int,
    val version: Long,
    val directionLocked: Boolean = false,
    val yaw: Float = 0f,
    val pitch: Float = 0f,
    val actionFacingLocked: Boolean = false,
    val actionFacingYaw: Float = 0f,
    val actionFacingDegreesPerTick: Float = 24f,
    val shoulderView: Boolean = false,
    val fov: Float = 0f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val offsetZ: Float = 0f,
    val targetLocked: Boolean = false,
    val targetEntityId: Int = -1,
    val maxDistance: Double = 0.0,
)
