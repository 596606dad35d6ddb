/*
 * Parses particle window parameters from a Gson JsonObject, or from a map converted to one, into
 * an immutable config. It returns null when the particle id or a required bone is missing or
 * invalid. fromFields serializes the map under "typedFields" and hands it to fromParameters.
 * fromParameters reads each field through lenient helpers that fall back to defaults on absent,
 * null or malformed values. The class's getters then turn the source, position mode and play mode
 * into booleans, and combine position with offset and degrees with a quaternion for callers.
 */
package cn.velvatec.action.notifications.particle

import cn.velvatec.effect.particle.api.ParticleGlowOverride
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

data class ActionParticleWindowConfig(
    val effectId: ResourceLocation,
    val source: Source,
    val vanillaOptions: String,
    val requiredTag: String,
    val count: Int,
    val positionMode: String,
    val position: Vec3,
    val bone: String,
    val offset: Vec3,
    val rotation: Vec3,
    val range: Vec3,
    val spread: Vec3,
    val speed: Double,
    val playMode: String,
    val endMode: ActionParticleWindowPlayback.EndMode,
    val glowOverride: ParticleGlowOverride
) {
    /**
     * Only a trimmed, case-insensitive "vanilla" gives VANILLA; blank or unknown text, such as
     * "Minecraft", gives CUSTOM.
     */
    enum class Source { CUSTOM, VANILLA; companion object { fun fromInput(value: String): Source = if (value.trim().equals("vanilla", true)) VANILLA else CUSTOM } }
    val vanilla get() = source == Source.VANILLA
    /**
     * canonicalPositionMode yields only "world", "bone_fixed" or "follow_bone", so this is true
     * for the two bone modes.
     */
    val boneRelative get() = positionMode != "world"
    val follow get() = positionMode == "follow_bone"
    val continuous get() = playMode == "continuous"
    /**
     * For example, position (1, 2, 3) plus offset (0, 0.5, 0) gives (1, 2.5, 3).
     */
    val finalPosition: Vec3 get() = position.add(offset)
    /**
     * The rotation is stored in degrees and converted to radians per axis, so (90, 0, 0) turns a
     * quarter turn about X.
     */
    fun finalRotation(): Quaternionf = Quaternionf().rotationXYZ(Math.toRadians(rotation.x).toFloat(), Math.toRadians(rotation.y).toFloat(), Math.toRadians(rotation.z).toFloat())

    companion object {
        @JvmStatic
        fun fromParameters(parameters: JsonObject?, sourceOverride: Source? = null): ActionParticleWindowConfig? {
            val root = parameters ?: return null
            // Fields may be nested under "typedFields"; a non-object value there is invalid
            val fields = root.get("typedFields").takeIf { it != null && !it.isJsonNull }?.let { if (it.isJsonObject) it.asJsonObject else return null } ?: root
            // A blank id returns null before parsing, and an id that ResourceLocation.parse
            // rejects also returns null rather than throwing.
            val particleId = fields.string("particle_id").takeIf { it.isNotBlank() } ?: return null
            val id = runCatching { ResourceLocation.parse(particleId) }.getOrNull() ?: return null
            val particleSource = sourceOverride ?: Source.fromInput(fields.string("particle_source", "custom"))
            // The position mode must be resolved before the bone check, because aliases like
            // "bone" or "bone_once" also need a bone.
            val positionMode = fields.canonicalPositionMode()
            val bone = fields.string("bone").trim()
            if (positionMode != "world" && bone.isBlank()) return null
            // Count is clamped, so 0 becomes 1 and 100 becomes 64. rotation_offset is added onto
            // rotation. Negative range, spread or speed components become 0, and play_mode is
            // trimmed and lowercased with blank becoming "once".
            return ActionParticleWindowConfig(
                id,
                particleSource,
                fields.string("vanilla_options"),
                fields.string("required_tag").trim(),
                fields.int("count", 1).coerceIn(1, 64),
                positionMode,
                fields.vec3("position", Vec3.ZERO),
                bone,
                fields.vec3("offset", Vec3.ZERO),
                fields.vec3("rotation", Vec3.ZERO).add(fields.vec3("rotation_offset", Vec3.ZERO)),
                fields.vec3("range", Vec3(1.0, 1.0, 1.0)).nonNegative(),
                fields.vec3("spread", Vec3.ZERO).nonNegative(),
                fields.number("speed", 0.0).clampNonNegative(),
                fields.string("play_mode", "once").normalize("once"),
                ActionParticleWindowPlayback.EndMode.fromInput(fields.string("end_mode", "remove")),
                ParticleGlowOverride.fromJson(fields.get("glow_override"))
            )
        }
        // A new Gson is built on every call, and values it cannot serialize surface as exceptions
        // here, not as null.
        @JvmStatic fun fromFields(fields: Map<String, Any?>, sourceOverride: Source? = null): ActionParticleWindowConfig? = fromParameters(JsonObject().also { it.add("typedFields", Gson().toJsonTree(fields)) }, sourceOverride)
        // Objects and arrays fall back; numbers and booleans come back as their text, so 5 reads
        // as "5".
        private fun JsonObject.string(name: String, fallback: String = "") = get(name)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.let { runCatching { it.asString }.getOrNull() } ?: fallback
        // A non-numeric string makes asInt throw, which runCatching turns into the fallback.
        private fun JsonObject.int(name: String, fallback: Int) = get(name)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() } ?: fallback
        private fun JsonObject.number(name: String, fallback: Double) = get(name)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asDouble }.getOrNull() } ?: fallback
        private fun JsonObject.vec3(name: String, fallback: Vec3) = get(name).vec3(fallback)
        // Accepts {x,y,z} objects, numeric arrays, or strings separated by comma, space or semicolon
        private fun JsonElement?.vec3(fallback: Vec3): Vec3 {
            val value = this ?: return fallback
            if (value.isJsonNull) return fallback
            // Missing axes keep the fallback's component, so {"y":2} with a ZERO fallback gives
            // (0, 2, 0).
            if (value.isJsonObject) value.asJsonObject.let { return Vec3(it.number("x", fallback.x), it.number("y", fallback.y), it.number("z", fallback.z)) }
            val numbers = when {
                value.isJsonArray -> value.asJsonArray.numbers()
                // "1, 2;3" splits into "1", "", "2", "3"; the empty piece is dropped, giving (1,
                // 2, 3). Values after the third are ignored, and fewer than three use the
                // fallback.
                value.isJsonPrimitive -> value.asString.split(',', ' ', ';').mapNotNull { it.toDoubleOrNull() }
                else -> emptyList()
            }
            return if (numbers.size >= 3) Vec3(numbers[0], numbers[1], numbers[2]) else fallback
        }
        // Non-numeric entries are skipped, so ["a", 1, 2, 3] still yields (1, 2, 3).
        private fun JsonArray.numbers() = mapNotNull { runCatching { it.asDouble }.getOrNull() }
        private fun String.normalize(fallback: String) = trim().lowercase(Locale.ROOT).ifBlank { fallback }
        // Maps legacy and alias position modes onto "world", "bone_fixed" or "follow_bone"
        private fun JsonObject.canonicalPositionMode() = when (string("position_mode", "world").normalize("world")) {
            "world" -> "world"; "bone_fixed" -> "bone_fixed"; "bone" -> if (string("follow_mode", "follow").normalize("follow") == "fixed") "bone_fixed" else "follow_bone"
            "bone_once" -> "bone_fixed"; "follow_bone" -> "follow_bone"; "absolute" -> "world"; else -> "world"
        }
        // NaN and infinities become 0, as do negatives, so -2.5 gives 0.0 and 3.0 is kept.
        private fun Double.clampNonNegative() = takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        private fun Vec3.nonNegative() = Vec3(x.clampNonNegative(), y.clampNonNegative(), z.clampNonNegative())
    }
}
