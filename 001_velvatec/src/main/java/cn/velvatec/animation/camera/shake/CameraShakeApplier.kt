package cn.velvatec.animation.camera.shake

import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent

/** Advances the running camera shakes once a client tick; the camera runtime samples them. */
object CameraShakeApplier {
    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        // Runs in the Post phase, after the rest of each client tick's work.
        CameraShakeRuntime.CAMERA_SHAKE.tick()
    }
}
