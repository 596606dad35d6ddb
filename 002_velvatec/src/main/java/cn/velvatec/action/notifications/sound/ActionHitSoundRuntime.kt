/*
 * Plays a sound for a confirmed hit on the server. The payload map is parsed into hitbox fields,
 * and those fields are turned into a sound config. Unless that config is absent or silent, it is
 * sent as an immediate sound packet in the players' sound category, at the victim's position, to
 * the victim and to every player tracking it.
 */
package cn.velvatec.action.notifications.sound

import cn.velvatec.gas.hitbox.HitboxCustomFields
import cn.velvatec.effect.sound.payload.ImmediateSoundPayload
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor

object ActionHitSoundRuntime {

    @JvmStatic
    fun playConfirmedHit(target: Entity?, payload: Any?) {
        val victim = target ?: return
        // Client-side levels stop here, so the packet is sent only from the server.
        if (victim.level() !is ServerLevel) return
        val config = configForConfirmedHit(payload) ?: return
        // A zero or negative volume counts as muted and sends nothing.
        if (config.volume <= 0.0f) return

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            victim,
            ImmediateSoundPayload(
                config.soundId,
                SoundSource.PLAYERS,
                victim.position(),
                config.pitch,
                config.volume
            )
        )
    }

    internal fun configForConfirmedHit(payload: Any?): ActionSoundWindowConfig? {
        val fields = HitboxCustomFields.fromPayload(payload as? Map<*, *>)
        return ActionSoundWindowConfig.fromHitFields(fields)
    }
}
