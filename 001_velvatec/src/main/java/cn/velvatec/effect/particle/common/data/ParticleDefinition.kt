/*
 * Parses one particle effect's JSON into a definition and samples its curves at run time. parse
 * reads the description, curves, events and lifetime-event lists, and hands the "components" block
 * to ParticlePreset.fromComponents. Every MoLang value is kept as a string. applyCurves later
 * evaluates each Curve against a ParticleMolangEnvironment and stores the result under the curve's
 * name. So it must run before any expression that reads a curve variable.
 */
package cn.velvatec.effect.particle.common.data

import cn.velvatec.effect.particle.client.ParticleMolangEnvironment
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation

/**
 * One particle effect read from its JSON ("particle_effect": description, curves, components,
 * events).
 */
class ParticleDefinition(
    private val identifier: ResourceLocation,
    private val description: Description,
    private val particlePreset: ParticlePreset,
    val curves: Map<String, Curve>,
    /** Event name to the child effect it spawns (null when the event spawns none). */
    val events: Map<String, ResourceLocation?>,
    val emitterCreationEvents: List<String>,
    val emitterExpirationEvents: List<String>,
    val particleExpirationEvents: List<String>,
    /** "variable.name" to expression, run once when an emitter starts. */
    val emitterInitialization: String?,
    val emitterPreUpdate: String?,
) {
    fun getIdentifier(): ResourceLocation = identifier

    fun getDescription(): Description = description

    fun getParticlePreset(): ParticlePreset = particlePreset

    /** Evaluates every curve into [env] as its variable, so expressions can read them. */
    fun applyCurves(env: ParticleMolangEnvironment) {
        // Curves are set in insertion order. A curve whose expressions read another curve sees
        // this pass's value only if that curve comes earlier in the JSON.
        for ((name, curve) in curves) env.set(name, curve.sample(env))
    }

    class Description(private val identifier: String, private val material: String, private val texture: String) {
        fun getIdentifier(): String = identifier
        fun getMaterial(): String = material
        fun getTexture(): String = texture
    }

    /** A MoLang curve: its input over horizontal_range picks a value between the nodes. */
    class Curve(val type: String, val input: String, val horizontalRange: String, val nodes: List<String>) {
        /**
         * Evaluates the range, input and every node in env, then interpolates by type. Unknown
         * types fall to linear. For example, linear nodes [0, 10, 20] at t = 0.75 give f = 1.5 and
         * i = 1, so the result is 10 + 10 * 0.5 = 15.
         */
        fun sample(env: ParticleMolangEnvironment): Double {
            if (nodes.isEmpty()) return 0.0
            // A zero range would divide by zero, so it falls back to 1 and t becomes the raw input
            // clamped to 0..1.
            val range = env.eval(horizontalRange).takeIf { it != 0.0 } ?: 1.0
            val t = (env.eval(input) / range).coerceIn(0.0, 1.0)
            val values = nodes.map { env.eval(it) }
            if (values.size == 1) return values[0]
            return when (type) {
                "catmull_rom" -> catmullRom(values, t)
                "bezier" -> bezier(values, t)
                else -> {
                    val f = t * (values.size - 1)
                    // The cap keeps values[i + 1] in bounds at t = 1. With 3 nodes, f = 2 gives i
                    // = 1 and a fraction of 1, which returns the last node.
                    val i = f.toInt().coerceAtMost(values.size - 2)
                    values[i] + (values[i + 1] - values[i]) * (f - i)
                }
            }
        }

        /**
         * With 5 nodes there are 2 segments. At t = 0.75, f = 1.5 gives i = 1 and u = 0.5, using
         * nodes 1..4 halfway between node 2 and node 3. Below 4 nodes it falls back to a straight
         * line from the first node to the last.
         */
        private fun catmullRom(v: List<Double>, t: Double): Double {
            // The first and last node only shape the ends; the curve runs from node 1 to node n-2.
            if (v.size < 4) return v[0] + (v.last() - v[0]) * t
            val segments = v.size - 3
            val f = t * segments
            val i = f.toInt().coerceAtMost(segments - 1)
            val u = f - i
            val p0 = v[i]; val p1 = v[i + 1]; val p2 = v[i + 2]; val p3 = v[i + 3]
            // Uniform Catmull-Rom polynomial: it yields p1 at u = 0 and p2 at u = 1, so adjacent
            // segments join.
            return 0.5 * (2 * p1 + (-p0 + p2) * u + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u * u + (-p0 + 3 * p1 - 3 * p2 + p3) * u * u * u)
        }

        private fun bezier(v: List<Double>, t: Double): Double {
            val p = v.toMutableList()
            // De Casteljau: each pass lerps neighbours in a copy, leaving the Bezier point of any
            // degree in p[0]. Two nodes reduce to a plain lerp.
            for (k in p.size - 1 downTo 1) for (i in 0 until k) p[i] = p[i] + (p[i + 1] - p[i]) * t
            return p[0]
        }
    }

    companion object {
        /** Reads a whole particle file (the object holding "particle_effect"); throws when malformed. */
        @JvmStatic
        fun parse(root: JsonObject): ParticleDefinition {
            val effect = ParticleJsonReaders.required(root, "particle_effect").asJsonObject
            val desc = ParticleJsonReaders.required(effect, "description").asJsonObject
            val id = ParticleJsonReaders.required(desc, "identifier").asString.trim()
            val render = desc.getAsJsonObject("basic_render_parameters")
            val description = Description(
                id,
                render?.get("material")?.asString ?: "particles_alpha",
                render?.get("texture")?.asString ?: "textures/particle/particles",
            )
            val curves = LinkedHashMap<String, Curve>()
            effect.getAsJsonObject("curves")?.entrySet()?.forEach { (name, el) ->
                val o = el.asJsonObject
                val nodes = o.get("nodes")
                // A name is lowercased and a leading "v." becomes "variable.". So "v.Size" and
                // "variable.size" share one key, and the later entry overwrites the earlier.
                curves[name.lowercase().replace(Regex("^v\\."), "variable.")] = Curve(
                    o.get("type")?.asString ?: "linear",
                    ParticleJsonReaders.molang(o, "input", "0"),
                    ParticleJsonReaders.molang(o, "horizontal_range", "1"),
                    if (nodes != null && nodes.isJsonArray) nodes.asJsonArray.map { ParticleJsonReaders.molang(it, "0") } else emptyList(),
                )
            }
            val events = LinkedHashMap<String, ResourceLocation?>()
            effect.getAsJsonObject("events")?.entrySet()?.forEach { (name, el) ->
                val child = (el as? JsonObject)?.getAsJsonObject("particle_effect")?.get("effect")?.asString
                events[name] = child?.let { ResourceLocation.tryParse(it) }
            }
            val components = effect.getAsJsonObject("components")
            // Each component is looked up under the "minecraft:" prefix first and then bare.
            fun component(name: String): JsonObject? =
                components?.getAsJsonObject("minecraft:$name") ?: components?.getAsJsonObject(name)
            val emitterEvents = component("emitter_lifetime_events")
            val particleEvents = component("particle_lifetime_events")
            val init = component("emitter_initialization")
            return ParticleDefinition(
                ResourceLocation.parse(id),
                description,
                ParticlePreset.fromComponents(components),
                curves,
                events,
                names(emitterEvents?.get("creation_event")),
                names(emitterEvents?.get("expiration_event")),
                names(particleEvents?.get("expiration_event")),
                init?.get("creation_expression")?.asString,
                init?.get("per_update_expression")?.asString,
            )
        }

        /**
         * JSON null or absent gives an empty list. An array gives each element's string. A single
         * value gives a one-element list.
         */
        private fun names(element: JsonElement?): List<String> = when {
            element == null || element.isJsonNull -> emptyList()
            element.isJsonArray -> element.asJsonArray.map { it.asString }
            else -> listOf(element.asString)
        }
    }
}
