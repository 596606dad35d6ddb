package cn.velvatec.animation.playback.apply

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.physics.event.PhysicsEntityTickEvent
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

/**
 * Drives the animation controllers of animated entities: each physics substep of an entity steps
 * its animation (posted as PhysicsEntityTickEvent, or called directly by the physics level), and
 * each game tick runs the controller's per-tick work.
 */
object AnimationPlaybackApplier {
    fun dispatchPhysicsEntityTick(entity: AnimationEntityAnimatable<*>, substepIndex: Int, substepCount: Int) {
        val controller = entity.animController
        controller.markPhysicsSubstepForDiagnostics(substepIndex, substepCount)
        controller.physTick()
    }

    @SubscribeEvent
    fun onPhysicsEntityTick(event: PhysicsEntityTickEvent) {
        val entity = event.entity as? AnimationEntityAnimatable<*> ?: return
        dispatchPhysicsEntityTick(entity, event.substepIndex, event.substepCount)
    }

    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Post) {
        (event.entity as? AnimationEntityAnimatable<*>)?.animController?.tick()
    }
}
