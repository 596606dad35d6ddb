package cn.velvatec.animation.camera.event

import net.minecraft.client.Camera
import net.minecraft.world.entity.Entity
import net.neoforged.bus.api.Event

/**
 * Posted before the camera following [entity] is smoothed against root motion; a listener that
 * clears [isEnabled] makes the camera follow the target exactly.
 */
class CameraRootMotionSmoothingEvent(
    val entity: Entity,
    val camera: Camera,
) : Event() {
    /**
     * Starts true. The last listener to set it decides.
     */
    var isEnabled: Boolean = true
}
