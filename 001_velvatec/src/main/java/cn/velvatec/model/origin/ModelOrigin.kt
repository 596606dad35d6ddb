/*
 * Parses a geometry JSON into a map of bones and writes one back, converting between the file's
 * pixels and degrees and the model units and radians the rest of the model code uses. fromJson
 * reads the first geometry entry and turns each bone into a ModelOriginBone with its cubes
 * (through readCube) and its locators. The constructor then links each bone to its parent by name.
 * toJson and cubeJson apply the inverse conversions, so a decoded model encodes back to the same
 * numbers up to rounding. CODEC joins the two directions, and ORIGINS holds the loaded models that
 * getOrEmpty looks up.
 */
package cn.velvatec.model.origin

import cn.velvatec.model.ModelIndex
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import net.minecraft.core.Direction
import net.minecraft.world.phys.Vec3
import org.joml.Vector2f
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * A model's skeleton and geometry at rest, as read from a geometry file
 * (`{"minecraft:geometry": [{"description": {...}, "bones": [...]}]}`). Positions are kept in model
 * units: a pixel is 1/16 and x is mirrored, rotations are radians with x and y mirrored, the same
 * space the animation samples use.
 */
class ModelOrigin(
    val textureWidth: Int,
    val textureHeight: Int,
    val bones: LinkedHashMap<String, ModelOriginBone>,
) {
    /**
     * Parent links are resolved here, after every bone is in the map, so a bone may name a parent
     * that appears later in the file; an unknown parent name leaves parent null and the bone acts
     * as a root.
     */
    init {
        bones.values.forEach { bone -> bone.parent = bone.parentName?.let { bones[it] } }
    }

    fun getBone(name: String): ModelOriginBone? = bones[name]

    fun hasBone(name: String): Boolean = bones.containsKey(name)

    /**
     * The name this model uses for [name]: the exact name, else the first bone whose name matches
     * ignoring case and underscores ("left_foot" finds "leftFoot"); null when none does.
     */
    fun findBoneName(name: String): String? {
        // An exact match wins even when a looser match would also succeed.
        if (bones.containsKey(name)) return name
        val wanted = looseName(name)
        // Several bones can collapse to the same loose name, for example "Arm_L" and "arml"; the
        // first one in map order is returned.
        return bones.keys.firstOrNull { looseName(it) == wanted }
    }

    companion object {
        /** Loaded models by index. */
        @JvmStatic
        val ORIGINS: MutableMap<ModelIndex, ModelOrigin> = ConcurrentHashMap()

        /** A model without bones. */
        @JvmStatic
        val EMPTY: ModelOrigin = ModelOrigin(16, 16, LinkedHashMap())

        /**
         * A null index and an index not yet in ORIGINS both return the shared EMPTY, so callers
         * never get null.
         */
        @JvmStatic
        fun getOrEmpty(index: ModelIndex?): ModelOrigin = index?.let { ORIGINS[it] } ?: EMPTY

        /** Reads and writes the geometry file form. */
        @JvmStatic
        val CODEC: Codec<ModelOrigin> = Codec.PASSTHROUGH.comapFlatMap(
            { dynamic ->
                try {
                    // Input from any DynamicOps is first converted to a Gson tree, so fromJson
                    // only has to handle one form.
                    DataResult.success(fromJson(dynamic.convert(JsonOps.INSTANCE).value))
                } catch (e: RuntimeException) {
                    // Every parse failure inside fromJson becomes an error result instead of
                    // escaping the codec. This covers missing keys, wrong element types and short
                    // arrays, which all surface as RuntimeException.
                    DataResult.error { "Invalid geometry: ${e.message}" }
                }
            },
            { origin -> Dynamic(JsonOps.INSTANCE, toJson(origin)) }
        )

        private fun looseName(name: String): String = name.replace("_", "").lowercase(Locale.ROOT)

        private const val PIXEL = 1.0 / 16.0

        /** A position in pixels to model units. */
        private fun position(v: Vec3): Vec3 = Vec3(-v.x * PIXEL, v.y * PIXEL, v.z * PIXEL)

        /** A rotation in degrees to model radians. */
        private fun rotation(v: Vec3): Vec3 =
            Vec3(-Math.toRadians(v.x), -Math.toRadians(v.y), Math.toRadians(v.z))

        /**
         * A missing or non-array element yields default. An array with fewer than three entries
         * throws, which CODEC reports as invalid geometry, and extra entries are ignored.
         */
        private fun vec(element: JsonElement?, default: Vec3 = Vec3.ZERO): Vec3 {
            val array = element?.takeIf { it.isJsonArray }?.asJsonArray ?: return default
            return Vec3(array[0].asDouble, array[1].asDouble, array[2].asDouble)
        }

        /**
         * Works like vec but for two floats, and returns null instead of a default so callers can
         * tell when the value is absent.
         */
        private fun vec2(element: JsonElement?): Vector2f? {
            val array = element?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
            return Vector2f(array[0].asFloat, array[1].asFloat)
        }

        /** Reads a geometry file; the first geometry in it is used. */
        @JvmStatic
        fun fromJson(json: JsonElement): ModelOrigin {
            // root must be a JSON object. The "minecraft:geometry" array is tried first, then the
            // layout where the geometry sits under a key starting with "geometry.".
            val root = json.asJsonObject
            val geometry = root.getAsJsonArray("minecraft:geometry")?.firstOrNull()?.asJsonObject
                ?: root.entrySet().firstOrNull { it.key.startsWith("geometry.") }?.value?.asJsonObject
                ?: throw IllegalArgumentException("no geometry")
            val description = geometry.getAsJsonObject("description")
            // Texture size comes from the description's texture_width and texture_height, then
            // from the flat keys on the geometry, and is 64 when neither is present.
            val textureWidth = (description?.get("texture_width") ?: geometry.get("texturewidth"))?.asInt ?: 64
            val textureHeight = (description?.get("texture_height") ?: geometry.get("textureheight"))?.asInt ?: 64
            val bones = LinkedHashMap<String, ModelOriginBone>()
            // A geometry without a bones array gives a model with no bones.
            geometry.getAsJsonArray("bones")?.forEach { element ->
                val bone = element.asJsonObject
                val name = bone.get("name").asString
                // The pivot stays in raw pixels here because readCube uses it as the default cube
                // pivot before that method does its own conversion.
                val pivot = vec(bone.get("pivot"))
                val boneMirror = bone.get("mirror")?.asBoolean ?: false
                val cubes = bone.getAsJsonArray("cubes")?.map { cube ->
                    readCube(cube.asJsonObject, pivot, boneMirror, textureWidth, textureHeight)
                } ?: emptyList()
                val locators = LinkedHashMap<String, ModelOriginLocator>()
                bone.getAsJsonObject("locators")?.entrySet()?.forEach { (locatorName, value) ->
                    locators[locatorName] = if (value.isJsonObject) {
                        ModelOriginLocator(
                            position(vec(value.asJsonObject.get("offset"))),
                            rotation(vec(value.asJsonObject.get("rotation"))),
                        )
                    } else {
                        // A locator given as a bare array is only an offset with no rotation;
                        // toJson writes zero-rotation locators back in this short form.
                        ModelOriginLocator(position(vec(value)), Vec3.ZERO)
                    }
                }
                // A repeated bone name replaces the earlier bone but keeps the earlier bone's
                // place in map order. Example: a pivot of [8, 16, -4] becomes (-0.5, 1.0, -0.25)
                // in model units.
                bones[name] = ModelOriginBone(
                    name = name,
                    parentName = bone.get("parent")?.asString,
                    pivot = position(pivot),
                    rotation = rotation(vec(bone.get("rotation"))),
                    cubes = cubes,
                    locators = locators,
                )
            }
            return ModelOrigin(textureWidth, textureHeight, bones)
        }

        private fun readCube(
            cube: JsonObject,
            bonePivot: Vec3,
            boneMirror: Boolean,
            textureWidth: Int,
            textureHeight: Int,
        ): ModelOriginCube {
            val origin = vec(cube.get("origin"))
            val size = vec(cube.get("size"))
            val uvElement = cube.get("uv")
            // An object under "uv" means per-face UV; anything else, including no uv at all, means
            // box UV.
            val uvUnion = if (uvElement != null && uvElement.isJsonObject) {
                val faces = LinkedHashMap<Direction, ModelOriginUv>()
                // Face keys are matched to Direction names ignoring case ("north", "Up"). Entries
                // with an unknown face or no uv array are dropped, and a missing uv_size becomes
                // (0, 0).
                uvElement.asJsonObject.entrySet().forEach { (face, value) ->
                    val direction = Direction.entries.firstOrNull { it.name.equals(face, ignoreCase = true) }
                    val uv = vec2(value.asJsonObject.get("uv"))
                    if (direction != null && uv != null) {
                        faces[direction] = ModelOriginUv.FaceUV(uv, vec2(value.asJsonObject.get("uv_size")) ?: Vector2f())
                    }
                }
                ModelOriginUvUnion(false, null, faces)
            } else {
                // Box UV without a uv array starts at (0, 0).
                ModelOriginUvUnion(true, vec2(uvElement) ?: Vector2f(), null)
            }
            // The box's minimum corner in model space: mirroring x turns the far x edge into the
            // near one.
            val min = Vec3(-(origin.x + size.x) * PIXEL, origin.y * PIXEL, origin.z * PIXEL)
            // Example: origin [-4, 0, -2] and size [8, 12, 4] give a minimum corner of (-0.25, 0,
            // -0.125) and a size of (0.5, 0.75, 0.25). A cube without its own pivot turns about
            // the bone pivot, and a cube without its own mirror flag takes the bone's.
            return ModelOriginCube(
                origin = min,
                size = size.scale(PIXEL),
                pivot = position(vec(cube.get("pivot"), bonePivot)),
                rotation = rotation(vec(cube.get("rotation"))),
                inflate = (cube.get("inflate")?.asDouble ?: 0.0) * PIXEL,
                mirror = cube.get("mirror")?.asBoolean ?: boneMirror,
                uvUnion = uvUnion,
                textureWidth = textureWidth.toFloat(),
                textureHeight = textureHeight.toFloat(),
            )
        }

        /**
         * Each value is rounded to four decimals, so conversion noise such as 22.4999999 is
         * written as 22.5.
         */
        private fun array(vararg values: Double): JsonArray =
            JsonArray().apply { values.forEach { add(Math.round(it * 1.0E4) / 1.0E4) } }

        /**
         * Inverse of position: model units back to pixels, with x mirrored again.
         */
        private fun pixels(v: Vec3): JsonArray = array(-v.x / PIXEL, v.y / PIXEL, v.z / PIXEL)

        /**
         * Inverse of rotation: radians back to degrees, with x and y negated again.
         */
        private fun degrees(v: Vec3): JsonArray =
            array(-Math.toDegrees(v.x), -Math.toDegrees(v.y), Math.toDegrees(v.z))

        /** Writes the geometry file form of [origin]. */
        @JvmStatic
        fun toJson(origin: ModelOrigin): JsonObject {
            // Bones are written in map order, which keeps the file order that fromJson read.
            val bones = JsonArray()
            origin.bones.values.forEach { bone ->
                bones.add(JsonObject().apply {
                    addProperty("name", bone.name)
                    bone.parentName?.let { addProperty("parent", it) }
                    add("pivot", pixels(bone.pivot))
                    // Zero rotations, empty cube lists and empty locator maps are left out, which
                    // matches the defaults fromJson applies when these are absent.
                    if (bone.rotation != Vec3.ZERO) add("rotation", degrees(bone.rotation))
                    if (bone.cubes.isNotEmpty()) add("cubes", JsonArray().apply {
                        bone.cubes.forEach { cube -> add(cubeJson(cube)) }
                    })
                    if (bone.locators.isNotEmpty()) add("locators", JsonObject().apply {
                        bone.locators.forEach { (name, locator) ->
                            if (locator.rotation == Vec3.ZERO) add(name, pixels(locator.offset))
                            else add(name, JsonObject().apply {
                                add("offset", pixels(locator.offset))
                                add("rotation", degrees(locator.rotation))
                            })
                        }
                    })
                })
            }
            val geometry = JsonObject().apply {
                add("description", JsonObject().apply {
                    // A ModelOrigin does not store an identifier, so a fixed one is written.
                    addProperty("identifier", "geometry.unknown")
                    addProperty("texture_width", origin.textureWidth)
                    addProperty("texture_height", origin.textureHeight)
                })
                add("bones", bones)
            }
            return JsonObject().apply {
                addProperty("format_version", "1.12.0")
                add("minecraft:geometry", JsonArray().apply { add(geometry) })
            }
        }

        private fun cubeJson(cube: ModelOriginCube): JsonObject = JsonObject().apply {
            val size = cube.size.scale(1.0 / PIXEL)
            // Undoes readCube's mirroring of the corner. The stored min x is -(origin + size) in
            // model units, so negating it, scaling to pixels and subtracting size recovers the
            // file's origin x. With the example above, 0.25 × 16 − 8 = −4.
            add("origin", array(-cube.origin.x / PIXEL - size.x, cube.origin.y / PIXEL, cube.origin.z / PIXEL))
            add("size", array(size.x, size.y, size.z))
            // The pivot is always written, even when it equals the bone pivot; decoding gives the
            // same value either way.
            add("pivot", pixels(cube.pivot))
            if (cube.rotation != Vec3.ZERO) add("rotation", degrees(cube.rotation))
            // inflate is written without the four-decimal rounding used for the arrays.
            if (cube.inflate != 0.0) addProperty("inflate", cube.inflate / PIXEL)
            // The mirror flag was already merged from the bone on load, so writing it per cube
            // keeps the result; bone-level mirror flags are not written.
            if (cube.mirror) addProperty("mirror", true)
            val union = cube.uvUnion
            if (union.isBoxUv) {
                // Box UV with a null uv writes [0, 0].
                add("uv", array(union.uv?.x?.toDouble() ?: 0.0, union.uv?.y?.toDouble() ?: 0.0))
            } else {
                add("uv", JsonObject().apply {
                    // Only FaceUV entries are written, with faces named by lowercase Direction
                    // names that fromJson matches back.
                    union.faceUV?.forEach { (direction, uv) ->
                        if (uv is ModelOriginUv.FaceUV) add(direction.name.lowercase(Locale.ROOT), JsonObject().apply {
                            add("uv", array(uv.uv.x.toDouble(), uv.uv.y.toDouble()))
                            add("uv_size", array(uv.uvSize.x.toDouble(), uv.uvSize.y.toDouble()))
                        })
                    }
                })
            }
        }
    }
}
