package cn.velvatec.action.notifications.sound

import net.minecraft.resources.ResourceLocation

/**
 * The sound a sound window plays at its start, or an attack window on a confirmed hit: the sound
 * id with its volume and pitch. Read from a window's fields; null when no valid sound id is set.
 */
data class ActionSoundWindowConfig(
    val soundId: ResourceLocation,
    val volume: Float = 1.0F,
    val pitch: Float = 1.0F,
) {
    companion object {
        /** Fields of a sound window: sound_id, volume, pitch. */
        fun fromFields(fields: Map<String, *>): ActionSoundWindowConfig? =
            read(fields, "sound_id", "volume", "pitch")

        /** Fields an attack window carries for its hit sound: hit_sound_id, hit_sound_volume, hit_sound_pitch. */
        fun fromHitFields(fields: Map<String, *>): ActionSoundWindowConfig? =
            read(fields, "hit_sound_id", "hit_sound_volume", "hit_sound_pitch")

        private fun read(fields: Map<String, *>, idKey: String, volumeKey: String, pitchKey: String): ActionSoundWindowConfig? {
            // A missing, null or blank id gives no config. So does an id that
            // ResourceLocation.tryParse rejects.
            val id = fields[idKey]?.toString()?.trim().orEmpty()
            if (id.isEmpty()) return null
            val soundId = ResourceLocation.tryParse(id) ?: return null
            // Volume may be zero (silent); pitch stays positive, as the window's authoring clamps it.
            val volume = number(fields[volumeKey])?.coerceAtLeast(0.0) ?: 1.0
            val pitch = number(fields[pitchKey])?.coerceAtLeast(0.0001) ?: 1.0
            return ActionSoundWindowConfig(soundId, volume.toFloat(), pitch.toFloat())
        }

        /**
         * Values may arrive as JSON numbers or as text such as " 0.5 ". NaN, infinities and
         * unparsable text count as absent, so the default of 1.0 applies.
         */
        private fun number(value: Any?): Double? = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }?.takeIf(Double::isFinite)
    }
}
