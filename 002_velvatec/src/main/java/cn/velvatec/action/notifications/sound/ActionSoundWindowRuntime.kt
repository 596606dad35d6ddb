package cn.velvatec.action.notifications.sound

import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.action.runtime.playback.ActionRuntimeEvent
import cn.velvatec.action.runtime.playback.ActionWindowEvent
import cn.velvatec.action.runtime.playback.ActionWindowPhase
import cn.velvatec.effect.sound.payload.ImmediateSoundPayload
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.UUID
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Plays the sound of each sound window once, at the window's start, on the server: the players
 * tracking the owner hear it at the owner's position.
 */
class ActionSoundWindowRuntime {

    /** Sound windows already played in this playback lifetime, by window and cycle. */
    private val playedWindows = LinkedHashSet<PlayKey>()

    /**
     * Only ENTER events of sound-effect windows play; other window types and phases pass by.
     * Sounds go out in the order of the events.
     */
    fun consume(owner: Entity?, events: List<ActionRuntimeEvent>) {
        events
            .asSequence()
            .filterIsInstance<ActionWindowEvent>()
            .filter { it.window.typeId == ActionWindowTypeRegistry.SOUND_EFFECT_WINDOW }
            .filter { it.phase == ActionWindowPhase.ENTER }
            .forEach { play(owner, it) }
    }

    /** Forgets the played windows, so a replayed action plays its sounds again. */
    fun resetTracking() {
        playedWindows.clear()
    }

    private fun play(owner: Entity?, event: ActionWindowEvent) {
        val source = owner ?: return
        // Nothing plays from a client-side level; the server sends the sound to the clients.
        if (source.level() !is ServerLevel) return
        // The key is taken before the config is read. A window with no valid sound is therefore
        // also marked, and repeated ENTER events in one cycle stay silent until resetTracking.
        if (!playedWindows.add(PlayKey(event.window.id, event.cycle))) return
        val config = ActionSoundWindowConfig.fromFields(fields(event.window.parameters)) ?: return
        // A zero volume is never sent.
        if (config.volume <= 0.0f) return
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            source,
            ImmediateSoundPayload(
                config.soundId,
                SoundSource.PLAYERS,
                source.position(),
                config.pitch,
                config.volume
            )
        )
    }

    /** The window's typed fields when it has them, otherwise its raw parameters, as plain values. */
    private fun fields(parameters: JsonObject): Map<String, Any?> {
        // A "typedFields" entry that is not a JSON object falls back to the raw parameters.
        val fields = parameters.get("typedFields")?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: parameters
        // Arrays, objects and JSON null become null. Numbers keep their numeric value, and other
        // primitives become text, e.g. a boolean as "true".
        return fields.entrySet().associate { (key, value) ->
            key to value.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive?.let { primitive ->
                if (primitive.isNumber) primitive.asNumber else primitive.asString
            }
        }
    }

    private data class PlayKey(
        val windowId: UUID,
        val cycle: Long,
    )
}
