/*
 * Converts the camera elements of a Blockbench .bbmodel project into a synthetic camera animation
 * JSON document, then passes it to CameraAnimationJsonParser, so both formats share one parser.
 * parse checks the extension and collects camera objects. It builds one node per camera with a
 * default transform and a clamped fov, then normalizes each animation so that every keyed camera
 * has an animator. The JSON helpers treat blank strings and non-numeric or non-finite values as
 * absent.
 */
package cn.velvatec.animation.camera

import cn.velvatec.model.ModelIndex

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.nio.charset.StandardCharsets

object CameraBlockbenchProjectParser {
    /**
     * HTML escaping is off, so characters such as < or = in names are serialized unchanged in the
     * synthetic JSON.
     */
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    internal fun parse(
        fileName: String,
        content: ByteArray,
        modelIndex: ModelIndex
    ): CameraBlockbenchParseResult {
        // Any other extension fails with IllegalArgumentException before the content is read.
        require(fileName.endsWith(".bbmodel", ignoreCase = true)) {
            "摄像机项目文件必须以 .bbmodel 结尾: $fileName"
        }
        // A root that is not a JSON object makes asJsonObject throw.
        val project = JsonParser.parseString(String(content, StandardCharsets.UTF_8)).asJsonObject
        val cameras = cameraElements(project)
        if (cameras.isEmpty()) {
            // A project without cameras yields an empty result carrying a warning instead of
            // throwing.
            return CameraBlockbenchParseResult(emptyList(), listOf("$fileName 未找到 type=camera 的元素"))
        }
        val normalized = JsonObject().apply {
            add("settings", JsonObject().apply { addProperty("baked_animations", false) })
            add("nodes", JsonObject().apply {
                cameras.forEachIndexed { index, camera ->
                    val key = camera.string("uuid") ?: camera.string("name") ?: "camera_$index"
                    add(key, cameraNode(camera, key))
                }
            })
            add("animations", normalizedAnimations(project, cameras))
        }
        // For example, "dir/shot.bbmodel" becomes "shot.animation.json". removeSuffix is
        // case-sensitive, so "Shot.BBMODEL" becomes "Shot.BBMODEL.animation.json".
        val syntheticName = fileName.substringAfterLast('/').substringAfterLast('\\').removeSuffix(".bbmodel") + ".animation.json"
        val syntheticContent = gson.toJson(normalized).toByteArray(StandardCharsets.UTF_8)
        return CameraAnimationJsonParser.parse(syntheticName, syntheticContent, modelIndex)
    }

    private fun cameraElements(project: JsonObject): List<JsonObject> {
        // Elements typed camera take priority. The top-level cameras entry is only read when none
        // exist.
        val elements = project.array("elements")?.toList().orEmpty().mapNotNull { it.objOrNull() }
            .filter { it.string("type").equals("camera", true) }
        if (elements.isNotEmpty()) return elements
        val cameras = project["cameras"] ?: return emptyList()
        return when {
            cameras.isJsonArray -> cameras.asJsonArray.mapNotNull { it.objOrNull() }
            // In object form, the entry keys are discarded and only the object values are kept.
            cameras.isJsonObject -> cameras.asJsonObject.entrySet().mapNotNull { it.value.objOrNull() }
            else -> emptyList()
        }
    }

    private fun cameraNode(camera: JsonObject, key: String): JsonObject = JsonObject().apply {
        addProperty("uuid", camera.string("uuid") ?: key)
        addProperty("name", camera.string("name") ?: key)
        addProperty("type", "camera")
        camera.string("parent")?.let { addProperty("parent", it) }
        // parent_uuid is used only when no non-blank parent string was present.
        camera.string("parent_uuid")?.takeIf { !has("parent") }?.let { addProperty("parent", it) }
        add("default_transform", JsonObject().apply {
            // Position is scaled to blocks and its Z is negated, so [16, 32, 8] becomes [1, 2,
            // -0.5]. Rotation keeps its units and its Z sign.
            add("position", vector(camera["position"], 1f / 16f, invertZ = true))
            add("rotation", vector(camera["rotation"], 1f, invertZ = false))
            add("scale", JsonArray().apply { add(1f); add(1f); add(1f) })
        })
        // The fov falls back to 70 and is clamped to 1..160, so 200 becomes 160 and 0 becomes 1.
        addProperty("fov", (camera.number("fov") ?: camera.number("field_of_view") ?: 70f).coerceIn(1f, 160f))
    }

    private fun normalizedAnimations(
        project: JsonObject,
        cameras: List<JsonObject>
    ): JsonObject {
        val source = project["animations"]
        val entries = when {
            source?.isJsonArray == true -> source.asJsonArray.mapIndexedNotNull { index, value ->
                val obj = value.objOrNull() ?: return@mapIndexedNotNull null
                obj.string("name")?.let { it to obj } ?: ("animation_$index" to obj)
            }
            source?.isJsonObject == true -> source.asJsonObject.entrySet().mapNotNull { (name, value) ->
                val obj = value.objOrNull() ?: return@mapNotNull null
                (obj.string("name") ?: name) to obj
            }
            else -> emptyList()
        }.ifEmpty { listOf("default" to JsonObject()) }
        val target = JsonObject()
        for ((name, sourceAnimation) in entries) {
            // The copy keeps the parsed project unmodified while name, length and animators are
            // written.
            val animation = sourceAnimation.deepCopy()
            animation.addProperty("name", name)
            if (!animation.has("length") && !animation.has("duration")) {
                // For example, anim_time 2.5 with no length, duration or animation_length gives
                // length 2.5. With none of these, length is 0.
                animation.addProperty("length", animation.number("animation_length") ?: animation.number("anim_time") ?: 0f)
            }
            // A missing or non-object animators value is replaced by a fresh object attached to
            // the copy.
            val animators = animation["animators"]?.objOrNull() ?: JsonObject().also { animation.add("animators", it) }
            // Cameras without an animator carrying camera channels get a static pose.
            for (camera in cameras) {
                val id = camera.string("uuid") ?: camera.string("name") ?: continue
                val exists = listOfNotNull(id, camera.string("name")).any { key -> animators.has(key) }
                // An animator is looked up by id first, then by name. If none is found, or the one
                // found has no position, rotation or fov keyframe, a static animator is written
                // under id.
                if (!exists || !hasCameraChannels(animators[listOfNotNull(id, camera.string("name")).firstOrNull { animators.has(it) }])) {
                    animators.add(id, staticAnimator())
                }
            }
            target.add(name, animation)
        }
        return target
    }

    private fun staticAnimator(): JsonArray = JsonArray().apply {
        add(channel("position", listOf(0f, 0f, 0f)))
        add(channel("rotation", listOf(0f, 0f, 0f)))
    }

    private fun hasCameraChannels(element: JsonElement?): Boolean {
        val keyframes = when {
            element?.isJsonArray == true -> element.asJsonArray
            element?.isJsonObject == true -> element.asJsonObject["keyframes"]?.takeIf { it.isJsonArray }?.asJsonArray
            else -> return false
        } ?: return false
        // The channel match ignores case. The animator may be a bare keyframe array or an object
        // holding a keyframes array.
        return keyframes.any { it.objOrNull()?.string("channel")?.lowercase() in setOf("position", "rotation", "fov") }
    }

    private fun channel(name: String, value: List<Float>): JsonObject = JsonObject().apply {
        addProperty("channel", name)
        addProperty("time", 0f)
        add("value", JsonArray().also { array -> value.forEach(array::add) })
        // Each channel is a single keyframe at time 0.
        addProperty("interpolation", "linear")
    }

    private fun vector(element: JsonElement?, scale: Float, invertZ: Boolean): JsonArray {
        // Missing components are padded with zeros up to three.
        val values = when {
            element?.isJsonArray == true -> element.asJsonArray.map { it.number() ?: 0f }
            element?.isJsonObject == true -> listOf("x", "y", "z").map { element.asJsonObject.number(it) ?: 0f }
            else -> listOf(0f, 0f, 0f)
        }.let { it + List((3 - it.size).coerceAtLeast(0)) { 0f } }
        return JsonArray().apply {
            add(values[0] * scale)
            add(values[1] * scale)
            add(if (invertZ) -values[2] * scale else values[2] * scale)
        }
    }

    /**
     * Blank strings count as missing, which lets the uuid, name and parent fallbacks apply.
     */
    private fun JsonObject.string(key: String): String? = this[key]?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    private fun JsonObject.number(key: String): Float? = this[key]?.number()

    private fun JsonElement.number(): Float? {
        // Numeric strings such as "1.5" are accepted. Non-numeric text, NaN and Infinity give
        // null.
        val primitive = takeIf { it.isJsonPrimitive }?.asString ?: return null
        return primitive.toFloatOrNull()?.takeIf { it.isFinite() }
    }

    private fun JsonElement.objOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

    private fun JsonObject.array(key: String): JsonArray? = this[key]?.takeIf { it.isJsonArray }?.asJsonArray
}
