/*
 * Listens on the game event bus and, when a player starts tracking an entity, asks that entity's
 * server graph controller to send a full sync.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.AnimationAnimatable
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.player.PlayerEvent

@EventBusSubscriber(bus = EventBusSubscriber.Bus.GAME)
object AnimationGraphTrackingSync {
    @SubscribeEvent
    fun onStartTracking(event: PlayerEvent.StartTracking) {
        // Entities that are not animatable, or whose controller is not a server graph controller,
        // are skipped without any sync.
        val target = event.target as? AnimationAnimatable<*> ?: return
        val controller = target.animController.graphAnimationController as? ServerGraphAnimationController ?: return
        controller.requestFullSync()
    }
}
