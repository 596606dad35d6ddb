/*
 * Turns an effect's "components" object into one ParticlePreset. Each component is looked up with
 * and without the "minecraft:" prefix, and missing ones fall back to defaults. Most settings stay
 * MoLang strings for the emitter to evaluate, while texture size, flipbook size, step and speed,
 * and collision physics are read as numbers. Where components exclude each other (rate, lifetime,
 * shape), a fixed priority picks one. Color is either four fixed expressions or a key-sorted
 * gradient of RGBA stops sampled by an interpolant expression.
 */
package cn.velvatec.effect.particle.common.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The settings an effect's "components" block gives its emitter and particles, read once from
 * particle JSON. Values that vary per emitter or particle stay MoLang strings and are evaluated by
 * the emitter at run time.
 */
class ParticlePreset(
    val rateMode: RateMode,
    /** Instant: particles at once. Steady: particles a second. */
    val spawnRate: String,
    val maxParticles: String,
    val lifetimeMode: LifetimeMode,
    val activeTime: String,
    val sleepTime: String,
    val activationExpression: String,
    val expirationExpression: String,
    val shape: Shape,
    val shapeOffset: Array<String>,
    /** Radius for sphere and disc, half dimensions (x only) otherwise unused. */
    val shapeRadius: String,
    val shapeHalfDimensions: Array<String>,
    val shapeSurfaceOnly: Boolean,
    /** "outwards", "inwards" or a direction vector in [shapeDirectionVector]. */
    val shapeDirectionMode: String,
    val shapeDirectionVector: Array<String>,
    val localPosition: Boolean,
    val localRotation: Boolean,
    val localVelocity: Boolean,
    val particleMaxLifetime: String,
    val particleExpirationExpression: String,
    val initialSpeed: Array<String>,
    val initialRotation: String,
    val initialRotationRate: String,
    val linearAcceleration: Array<String>,
    val linearDrag: String,
    val rotationAcceleration: String,
    val rotationDrag: String,
    val parametricPosition: Array<String>?,
    val parametricRotation: String?,
    val size: Array<String>,
    private val faceCamera: BillboardMode,
    val textureWidth: Int,
    val textureHeight: Int,
    val uv: Array<String>,
    val uvSize: Array<String>,
    val flipbook: Flipbook?,
    val color: Array<String>,
    val colorGradient: List<Pair<Float, FloatArray>>?,
    val colorGradientInterpolant: String,
    private val lighting: Boolean,
    val collisionEnabled: String?,
    val collisionRadius: Float,
    val collisionDrag: Float,
    val restitution: Float,
    val expireOnContact: Boolean,
) {
    fun getFaceCameraMode(): BillboardMode = faceCamera

    fun hasLighting(): Boolean = lighting

    enum class RateMode { INSTANT, STEADY, MANUAL }

    enum class LifetimeMode { ONCE, LOOPING, EXPRESSION }

    enum class Shape { POINT, SPHERE, BOX, DISC, ENTITY_AABB }

    enum class BillboardMode {
        ROTATE_XYZ, ROTATE_Y, LOOKAT_XYZ, LOOKAT_Y, LOOKAT_DIRECTION,
        DIRECTION_X, DIRECTION_Y, DIRECTION_Z,
        EMITTER_TRANSFORM_XY, EMITTER_TRANSFORM_XZ, EMITTER_TRANSFORM_YZ;

        companion object {
            @JvmStatic
            fun fromJson(name: String?): BillboardMode =
                entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) } ?: ROTATE_XYZ
        }
    }

    /** A flipbook animation over [maxFrame] frames of [sizeUv], stepping by [stepUv]. */
    class Flipbook(
        val baseUv: Array<String>,
        val sizeUv: FloatArray,
        val stepUv: FloatArray,
        val framesPerSecond: Float,
        val maxFrame: String,
        val stretchToLifetime: Boolean,
        val loop: Boolean,
    )

    companion object {
        private const val NS = "minecraft:"

        /** Reads the preset from a particle effect's "components" object (null reads as empty). */
        @JvmStatic
        fun fromComponents(components: JsonObject?): ParticlePreset {
            // Null components become an empty object, so every comp lookup below returns null and
            // defaults apply.
            val c = components ?: JsonObject()
            fun comp(name: String): JsonObject? = c.getAsJsonObject(NS + name) ?: c.getAsJsonObject(name)
            val instant = comp("emitter_rate_instant")
            val steady = comp("emitter_rate_steady")
            val manual = comp("emitter_rate_manual")
            // Priority is instant, then steady, then manual. With none present the mode is still
            // INSTANT.
            val rateMode = when {
                instant != null -> RateMode.INSTANT
                steady != null -> RateMode.STEADY
                manual != null -> RateMode.MANUAL
                else -> RateMode.INSTANT
            }
            val spawnRate = when (rateMode) {
                RateMode.INSTANT -> ParticleJsonReaders.molang(instant, "num_particles", "10")
                RateMode.STEADY -> ParticleJsonReaders.molang(steady, "spawn_rate", "1")
                // Manual mode reads no rate from JSON and stores "0".
                RateMode.MANUAL -> "0"
            }
            // The limit comes from the steady component, else the manual one. An instant
            // component's own max_particles is never read, even when a steady component sets the
            // limit for an INSTANT mode.
            val maxParticles = ParticleJsonReaders.molang(steady ?: manual, "max_particles", "50")

            val once = comp("emitter_lifetime_once")
            val looping = comp("emitter_lifetime_looping")
            val expression = comp("emitter_lifetime_expression")
            // Priority is looping, then expression, then once. The once component never sets the
            // mode and only supplies active_time.
            val lifetimeMode = when {
                looping != null -> LifetimeMode.LOOPING
                expression != null -> LifetimeMode.EXPRESSION
                else -> LifetimeMode.ONCE
            }
            // active_time comes from once when present, else from looping.
            val activeTime = ParticleJsonReaders.molang(once ?: looping, "active_time", "10")
            val sleepTime = ParticleJsonReaders.molang(looping, "sleep_time", "0")

            // Each later present shape overwrites the earlier one, giving priority entity_aabb >
            // disc > box > sphere > point. shapeObj may stay null.
            var shape = Shape.POINT
            var shapeObj: JsonObject? = comp("emitter_shape_point")
            comp("emitter_shape_sphere")?.let { shape = Shape.SPHERE; shapeObj = it }
            comp("emitter_shape_box")?.let { shape = Shape.BOX; shapeObj = it }
            comp("emitter_shape_disc")?.let { shape = Shape.DISC; shapeObj = it }
            comp("emitter_shape_entity_aabb")?.let { shape = Shape.ENTITY_AABB; shapeObj = it }
            val direction: JsonElement? = shapeObj?.get("direction")
            // A string direction is lowercased (for example, "Inwards" becomes "inwards"). An
            // array becomes "vector", with its components in shapeDirectionVector. Absent or any
            // other form means "outwards".
            val directionMode = if (direction != null && direction.isJsonPrimitive) direction.asString.lowercase() else if (direction != null && direction.isJsonArray) "vector" else "outwards"

            val local = comp("emitter_local_space")
            val particleLifetime = comp("particle_lifetime_expression")
            // Read as a raw element, not a component object, because the speed may be a scalar or
            // an array.
            val speed = c.get(NS + "particle_initial_speed") ?: c.get("particle_initial_speed")
            val initialSpeed = if (speed != null && speed.isJsonArray) {
                // An array speed becomes ["vector", x, y, z]. A scalar becomes a one-element
                // array, so the first entry and the size tell the two forms apart.
                ParticleJsonReaders.molangVec3(speed.asJsonArray, "0", "0", "0").let { arrayOf("vector", *it) }
            } else arrayOf(ParticleJsonReaders.molang(speed, "0"))
            val spin = comp("particle_initial_spin")
            val dynamic = comp("particle_motion_dynamic")
            val parametric = comp("particle_motion_parametric")
            val billboard = comp("particle_appearance_billboard")
            val uvObj = billboard?.getAsJsonObject("uv")
            val flipbookObj = uvObj?.getAsJsonObject("flipbook")
            // Texture size defaults to 1, and uv_size defaults to the texture size read here.
            val texW = uvObj?.get("texture_width")?.asInt ?: 1
            val texH = uvObj?.get("texture_height")?.asInt ?: 1
            val tinting = comp("particle_appearance_tinting")
            val colorEl = tinting?.get("color")
            // Default color is four "1" expressions, opaque white.
            var color = arrayOf("1", "1", "1", "1")
            var gradient: List<Pair<Float, FloatArray>>? = null
            var interpolant = "variable.particle_age / variable.particle_lifetime"
            if (colorEl != null && colorEl.isJsonArray) {
                val a = colorEl.asJsonArray
                // Short arrays are padded with "1". For example, [0.5, 0, 0] gets alpha "1".
                color = Array(4) { i -> if (i < a.size()) ParticleJsonReaders.molang(a[i], "1") else "1" }
            } else if (colorEl != null && colorEl.isJsonPrimitive) {
                // An unreadable hex string leaves the white default.
                parseHex(colorEl.asString)?.let { rgba -> color = Array(4) { rgba[it].toString() } }
            } else if (colorEl != null && colorEl.isJsonObject) {
                val o = colorEl.asJsonObject
                // The interpolant defaults to the particle's age over its lifetime, so without one
                // the gradient runs over the particle's life.
                interpolant = ParticleJsonReaders.molang(o, "interpolant", interpolant)
                val g = o.get("gradient")
                if (g != null && g.isJsonObject) {
                    // Keys that are not numbers are dropped. Values are RGBA arrays padded with 1,
                    // or hex strings. Sorting fixes key order. For example, {"1": "#FF0000", "0":
                    // [0, 0, 1]} becomes [(0, [0, 0, 1, 1]), (1, [1, 0, 0, 1])].
                    gradient = g.asJsonObject.entrySet().mapNotNull { (k, v) ->
                        val key = k.toFloatOrNull() ?: return@mapNotNull null
                        val rgba = if (v.isJsonArray) FloatArray(4) { i -> v.asJsonArray.let { if (i < it.size()) it[i].asFloat else 1f } } else parseHex(v.asString)
                        rgba?.let { key to it }
                    }.sortedBy { it.first }
                } else if (g != null && g.isJsonArray) {
                    val list = g.asJsonArray
                    gradient = list.mapIndexedNotNull { i, v ->
                        val t = if (list.size() <= 1) 0f else i.toFloat() / (list.size() - 1)
                        parseHex(v.asString)?.let { t to it }
                    }
                }
            }
            val collision = comp("particle_motion_collision")
            return ParticlePreset(
                rateMode = rateMode,
                spawnRate = spawnRate,
                maxParticles = maxParticles,
                lifetimeMode = lifetimeMode,
                activeTime = activeTime,
                sleepTime = sleepTime,
                activationExpression = ParticleJsonReaders.molang(expression, "activation_expression", "1"),
                expirationExpression = ParticleJsonReaders.molang(expression, "expiration_expression", "0"),
                shape = shape,
                shapeOffset = ParticleJsonReaders.molangVec3(shapeObj, "offset", "0", "0", "0"),
                shapeRadius = ParticleJsonReaders.molang(shapeObj, "radius", "1"),
                shapeHalfDimensions = ParticleJsonReaders.molangVec3(shapeObj, "half_dimensions", "0", "0", "0"),
                shapeSurfaceOnly = ParticleJsonReaders.bool(shapeObj, "surface_only", false),
                shapeDirectionMode = directionMode,
                shapeDirectionVector = ParticleJsonReaders.molangVec3(shapeObj, "direction", "0", "0", "0"),
                localPosition = ParticleJsonReaders.bool(local, "position", false),
                localRotation = ParticleJsonReaders.bool(local, "rotation", false),
                localVelocity = ParticleJsonReaders.bool(local, "velocity", false),
                particleMaxLifetime = ParticleJsonReaders.molang(particleLifetime, "max_lifetime", "1"),
                particleExpirationExpression = ParticleJsonReaders.molang(particleLifetime, "expiration_expression", "0"),
                initialSpeed = initialSpeed,
                initialRotation = ParticleJsonReaders.molang(spin, "rotation", "0"),
                initialRotationRate = ParticleJsonReaders.molang(spin, "rotation_rate", "0"),
                linearAcceleration = ParticleJsonReaders.molangVec3(dynamic, "linear_acceleration", "0", "0", "0"),
                linearDrag = ParticleJsonReaders.molang(dynamic, "linear_drag_coefficient", "0"),
                rotationAcceleration = ParticleJsonReaders.molang(dynamic, "rotation_acceleration", "0"),
                rotationDrag = ParticleJsonReaders.molang(dynamic, "rotation_drag_coefficient", "0"),
                parametricPosition = parametric?.takeIf { it.has("relative_position") }
                    ?.let { ParticleJsonReaders.molangVec3(it, "relative_position", "0", "0", "0") },
                parametricRotation = parametric?.takeIf { it.has("rotation") }?.let { ParticleJsonReaders.molang(it, "rotation", "0") },
                size = ParticleJsonReaders.molangVec2(billboard, "size", "0.1", "0.1"),
                faceCamera = BillboardMode.fromJson(billboard?.get("facing_camera_mode")?.asString),
                textureWidth = texW,
                textureHeight = texH,
                uv = ParticleJsonReaders.molangVec2(uvObj, "uv", "0", "0"),
                uvSize = ParticleJsonReaders.molangVec2(uvObj, "uv_size", texW.toString(), texH.toString()),
                flipbook = flipbookObj?.let { f ->
                    Flipbook(
                        baseUv = ParticleJsonReaders.molangVec2(f, "base_UV", "0", "0"),
                        sizeUv = floatPair(f, "size_UV"),
                        stepUv = floatPair(f, "step_UV"),
                        framesPerSecond = f.get("frames_per_second")?.asFloat ?: 8f,
                        maxFrame = ParticleJsonReaders.molang(f, "max_frame", "1"),
                        stretchToLifetime = ParticleJsonReaders.bool(f, "stretch_to_lifetime", false),
                        loop = ParticleJsonReaders.bool(f, "loop", false),
                    )
                },
                color = color,
                colorGradient = gradient,
                colorGradientInterpolant = interpolant,
                lighting = comp("particle_appearance_lighting") != null,
                collisionEnabled = collision?.let { ParticleJsonReaders.molang(it, "enabled", "1") },
                collisionRadius = collision?.get("collision_radius")?.asFloat ?: 0.01f,
                collisionDrag = collision?.get("collision_drag")?.asFloat ?: 0f,
                restitution = collision?.get("coefficient_of_restitution")?.asFloat ?: 0f,
                expireOnContact = ParticleJsonReaders.bool(collision, "expire_on_contact", false),
            )
        }

        private fun floatPair(obj: JsonObject, key: String): FloatArray {
            // A missing array gives (0, 0). A one-element array gives 0 for the second value.
            val a = obj.getAsJsonArray(key) ?: return floatArrayOf(0f, 0f)
            return floatArrayOf(a.get(0).asFloat, if (a.size() > 1) a.get(1).asFloat else 0f)
        }

        /** "#AARRGGBB" or "#RRGGBB" to r, g, b, a in 0..1. */
        private fun parseHex(raw: String?): FloatArray? {
            // Digits are parsed as one base-16 number, and the length then picks the layout.
            // Strings of any length other than 6 or 8, or with non-hex characters, give null.
            val hex = raw?.trim()?.removePrefix("#") ?: return null
            val v = hex.toLongOrNull(16) ?: return null
            return when (hex.length) {
                // Eight digits are AARRGGBB, and alpha moves from the top byte to the last slot.
                // For example, "#80FF0000" gives r = 1, g = 0, b = 0, a = 128/255 ≈ 0.502.
                8 -> floatArrayOf(((v shr 16) and 0xFF) / 255f, ((v shr 8) and 0xFF) / 255f, (v and 0xFF) / 255f, ((v shr 24) and 0xFF) / 255f)
                // Six digits are RRGGBB with alpha fixed at 1.
                6 -> floatArrayOf(((v shr 16) and 0xFF) / 255f, ((v shr 8) and 0xFF) / 255f, (v and 0xFF) / 255f, 1f)
                else -> null
            }
        }
    }
}
