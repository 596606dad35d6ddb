package cn.velvatec.action.notifications.visual

import cn.velvatec.effect.visual.trail.BladeTrailPayload
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Sends blade trail starts and stops from the server to the players tracking the entity, and to
 * the entity itself when it is a player.
 */
object ActionBladeTrailSyncRegistry {
    /**
     * Start and stop send the same way, reaching the trackers of the entity and the entity itself.
     */
    fun start(entity: Entity, payload: BladeTrailPayload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload)
    }

    fun stop(entity: Entity, payload: BladeTrailPayload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload)
    }
}
