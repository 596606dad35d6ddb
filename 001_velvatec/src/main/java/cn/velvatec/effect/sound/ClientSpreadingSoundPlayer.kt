package cn.velvatec.effect.sound

import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.world.phys.Vec3

/**
 * Plays sounds sent by the server in the client's level at a world position. A spreading sound
 * reaches the listener after the time it takes to travel there; an immediate one plays at once.
 */
object ClientSpreadingSoundPlayer {
    @JvmStatic
    fun playImmediateSound(soundId: ResourceLocation, source: SoundSource, position: Vec3, pitch: Float, volume: Float) =
        play(soundId, source, position, pitch, volume, distanceDelay = false)

    @JvmStatic
    fun playSpreadingSound(soundId: ResourceLocation, source: SoundSource, position: Vec3, pitch: Float, volume: Float) =
        play(soundId, source, position, pitch, volume, distanceDelay = true)

    private fun play(
        soundId: ResourceLocation,
        source: SoundSource,
        position: Vec3,
        pitch: Float,
        volume: Float,
        distanceDelay: Boolean,
    ) {
        // Without a loaded level there is nowhere to play the sound.
        val level = Minecraft.getInstance().level ?: return
        level.playLocalSound(
            position.x, position.y, position.z,
            SoundEvent.createVariableRangeEvent(soundId), source, volume, pitch, distanceDelay,
        )
    }
}
