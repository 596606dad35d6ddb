package cn.velvatec.animation.playback.apply

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.physics.event.PhysicsEntityTickEvent
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

/**
 * Drives the animation controllers of animated entities: each physics substep of an entity steps
 * its animation (posted as PhysicsEntityTickEvent, or called directly by the physics level), and
 * each game tick runs the controller's per-tick work and completes its logic tick.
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

    /** The entity's logic tick: the controller's per-tick work, then its slots advance one logic step. */
    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Post) {
        val controller = (event.entity as? AnimationEntityAnimatable<*>)?.animController ?: return
        controller.tick()
        controller.graphAnimationController?.onLogicTickCompleted() ?: controller.onLogicTickCompleted()
    }
}
