package cn.velvatec.animation.camera.event

import net.minecraft.client.Camera
import net.minecraft.world.entity.Entity
import net.neoforged.bus.api.Event

/**
 * Posted before the first-person camera is placed on [entity]'s animated head; a listener that
 * clears [isEnabled] leaves the camera where the game put it. [externalCameraActive] reports
 * whether another camera integration is active.
 */
class CameraFollowHeadEvent(
    val entity: Entity,
    val camera: Camera,
    val externalCameraActive: Boolean,
) : Event() {
    /**
     * Starts true. Listeners see earlier listeners' changes, and the last one to set it decides.
     */
    var isEnabled: Boolean = true
}
