/*
 * Plays a preview of a configured sound at the local player's position in the PLAYERS category,
 * with the config's pitch and volume. Nothing plays when the volume is zero or less, or when there
 * is no local player.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.sound.ActionSoundWindowConfig
import cn.velvatec.effect.sound.ClientSpreadingSoundPlayer
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.sounds.SoundSource

object AnimationEditorSoundPreviewPlayer {
    fun play(config: ActionSoundWindowConfig) {
        if (config.volume <= 0.0F) {
            return
        }
        val minecraft: Minecraft = Minecraft.getInstance()
        val player: LocalPlayer = minecraft.player ?: return
        ClientSpreadingSoundPlayer.playImmediateSound(
            config.soundId,
            SoundSource.PLAYERS,
            player.position(),
            config.pitch,
            config.volume,
        )
    }
}
