/*
 * Turns a raw virtual rig setting into a profile in two stages: resolve turns the input into a
 * JSON object and hands it to parse, and any exception from either stage is logged and gives a
 * null profile. parse reads each part through small helpers that look a key up as snake_case and
 * then as camelCase, trim text and treat blank text as absent, and match enum names loosely. Each
 * part that is absent or unreadable falls back to a value taken from the chain's bone names or to
 * a fixed default. The object keeps no state between calls.
 */
package cn.velvatec.animation.ik.virtual

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import java.util.Locale

/**
 * Reads an IK node's virtual rig setting ("virtual_rig": a JSON object, or its text) into a
 * [VirtualIkRigProfile]. Keys may be written camelCase or snake_case:
 * `name`, `mode` (bent_from_mid, explicit_points, straight_from_span), `root`/`mid`/`tip`
 * (a bone name, or {bone, endpoint, offset: [x,y,z], other}), `pole` ({mode, landmark, direction}),
 * `upper_ratio`, `segments` ([{name, index, bone, write_back}]), `solve` ({allow_stretching,
 * max_stretch_scale}) and `write_back` ({ik_weight, max_residual_error}). What is left out comes
 * from the node's chain: root, mid and tip at the pivots of its first, second and last bones, and
 * one segment for each of the first two bones.
 */
object VirtualIkRigProfileParser {
    private val logger = LoggerFactory.getLogger(VirtualIkRigProfileParser::class.java)

    /** The profile, or null when virtual IK is off, the chain has fewer than two bones, or the setting cannot be read. */
    fun resolve(
        virtualIkEnabled: Boolean,
        virtualRigRaw: Any?,
        chainId: String,
        boneNames: List<String>,
    ): VirtualIkRigProfile? {
        if (!virtualIkEnabled) return null
        // Malformed text throws here, and so does text that holds a non-object such as "[1]".
        val json = try {
            toJsonObject(virtualRigRaw)
        } catch (e: Exception) {
            logger.warn("Virtual IK rig of chain '{}' is not valid JSON: {}", chainId, e.message)
            return null
        }
        return try {
            // A missing or blank setting gives null here and is parsed as an empty object, so the
            // whole profile comes from the bone names and the defaults.
            parse(json ?: JsonObject(), chainId, boneNames)
        } catch (e: Exception) {
            logger.warn("Virtual IK rig of chain '{}' is invalid: {}", chainId, e.message)
            null
        }
    }

    private fun parse(json: JsonObject, chainId: String, boneNames: List<String>): VirtualIkRigProfile? {
        // Root and tip fall back to the first and last bone. With a single bone, tip has no
        // fallback, so a setting that names no tip gives null.
        val root = landmark(json.get("root")) ?: boneNames.getOrNull(0)?.let { VirtualIkLandmarkSpec(it) }
        val tip = landmark(json.get("tip")) ?: boneNames.lastOrNull()?.takeIf { boneNames.size >= 2 }?.let { VirtualIkLandmarkSpec(it) }
        if (root == null || tip == null) return null
        // The mid fallback needs three bones: with [a, b] mid stays null, and with [a, b, c] it is
        // b.
        val mid = landmark(json.get("mid")) ?: boneNames.takeIf { it.size >= 3 }?.get(1)?.let { VirtualIkLandmarkSpec(it) }
        // An explicit mode wins even when there is no mid. Otherwise the presence of mid picks the
        // mode, so two bones give STRAIGHT_FROM_SPAN.
        val mode = enumValue<VirtualIkMode>(string(json, "mode"))
            ?: if (mid != null) VirtualIkMode.BENT_FROM_MID else VirtualIkMode.STRAIGHT_FROM_SPAN
        // Any segments array replaces the fallback, even one whose entries are all skipped.
        // Default names and indices use each entry's position in the array, counting skipped
        // entries.
        val segments = json.getAsJsonArrayOrNull("segments")?.mapIndexedNotNull { i, e -> segment(e, i) }
            ?: boneNames.take(minOf(2, boneNames.size - 1)).mapIndexed { i, bone -> VirtualIkSegmentSpec("segment_$i", i, bone) }
        // A pole that is absent or is not an object becomes FROM_MID with no landmark and no
        // direction.
        val poleJson = member(json, "pole")?.takeIf { it.isJsonObject }?.asJsonObject
        val pole = poleJson?.let {
            VirtualIkPoleSpec(
                mode = enumValue<VirtualIkPoleMode>(string(it, "mode")) ?: VirtualIkPoleMode.FROM_MID,
                landmark = landmark(member(it, "landmark")),
                direction = vec3(member(it, "direction")),
            )
        } ?: VirtualIkPoleSpec(VirtualIkPoleMode.FROM_MID)
        // A solve or write_back value that is not an object is ignored, so each of its options
        // keeps the default below.
        val solve = member(json, "solve")?.takeIf { it.isJsonObject }?.asJsonObject
        val writeBack = member(json, "write_back")?.takeIf { it.isJsonObject }?.asJsonObject
        return VirtualIkRigProfile(
            name = string(json, "name") ?: chainId,
            mode = mode,
            root = root,
            mid = mid,
            tip = tip,
            pole = pole,
            upperRatio = number(json, "upper_ratio")?.toFloat() ?: 0.5f,
            segments = segments,
            solveOptions = VirtualIkSolveOptions(
                allowStretching = solve?.let { bool(it, "allow_stretching") } ?: false,
                maxStretchScale = solve?.let { number(it, "max_stretch_scale") }?.toFloat() ?: 1.2f,
            ),
            writeBack = VirtualIkWriteBackOptions(
                ikWeight = writeBack?.let { number(it, "ik_weight") }?.toFloat() ?: 1.0f,
                maxResidualError = writeBack?.let { number(it, "max_residual_error") } ?: 0.05,
            ),
        )
    }

    /**
     * Null, a blank string and a JSON element that is not an object all return null, which resolve
     * treats as an empty setting.
     */
    private fun toJsonObject(raw: Any?): JsonObject? = when (raw) {
        null -> null
        is JsonObject -> raw
        is JsonElement -> raw.takeIf { it.isJsonObject }?.asJsonObject
        is String -> raw.trim().takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(it).asJsonObject }
        is Map<*, *> -> toJson(raw) as JsonObject
        else -> null
    }

    /**
     * Map keys become strings, and a Vec3 becomes a three-number array that vec3 can read back.
     * Any other unrecognised value is stored as its text.
     */
    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> com.google.gson.JsonNull.INSTANCE
        is JsonElement -> value
        is Map<*, *> -> JsonObject().also { obj -> value.forEach { (k, v) -> obj.add(k.toString(), toJson(v)) } }
        is Iterable<*> -> JsonArray().also { arr -> value.forEach { arr.add(toJson(it)) } }
        is Vec3 -> JsonArray().also { it.add(value.x); it.add(value.y); it.add(value.z) }
        is Number -> com.google.gson.JsonPrimitive(value)
        is Boolean -> com.google.gson.JsonPrimitive(value)
        else -> com.google.gson.JsonPrimitive(value.toString())
    }

    private fun landmark(element: JsonElement?): VirtualIkLandmarkSpec? {
        if (element == null || element.isJsonNull) return null
        // Any primitive, even a number, is taken as a bone name, with no endpoint and a zero
        // offset.
        if (element.isJsonPrimitive) return element.asString.trim().takeIf { it.isNotEmpty() }?.let { VirtualIkLandmarkSpec(it) }
        if (!element.isJsonObject) return null
        val obj = element.asJsonObject
        // An object with no bone gives null, so the caller falls back to the chain default.
        val bone = string(obj, "bone") ?: return null
        return VirtualIkLandmarkSpec(
            boneName = bone,
            endpoint = enumValue<VirtualIkCubeEndpoint>(string(obj, "endpoint")),
            localOffset = vec3(member(obj, "offset")) ?: Vec3.ZERO,
            otherBoneName = string(obj, "other"),
        )
    }

    private fun segment(element: JsonElement, position: Int): VirtualIkSegmentSpec? {
        if (!element.isJsonObject) return null
        val obj = element.asJsonObject
        // Entries with neither bone nor driven_bone are dropped.
        val bone = string(obj, "bone") ?: string(obj, "driven_bone") ?: return null
        return VirtualIkSegmentSpec(
            name = string(obj, "name") ?: "segment_$position",
            index = number(obj, "index")?.toInt() ?: position,
            drivenBoneName = bone,
            writeBackPolicy = enumValue<VirtualIkWriteBackPolicy>(string(obj, "write_back")) ?: VirtualIkWriteBackPolicy.ROTATION_ONLY,
        )
    }

    /** The member under a snake_case key or its camelCase form. */
    private fun member(obj: JsonObject, snakeKey: String): JsonElement? =
        obj.get(snakeKey) ?: obj.get(snakeKey.split('_').mapIndexed { i, part -> if (i == 0) part else part.replaceFirstChar { it.uppercaseChar() } }.joinToString(""))

    private fun JsonObject.getAsJsonArrayOrNull(key: String): JsonArray? = member(this, key)?.takeIf { it.isJsonArray }?.asJsonArray

    /**
     * Only primitives count, so a number comes back as its text.
     */
    private fun string(obj: JsonObject, key: String): String? =
        member(obj, key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A number written as a string, such as "0.5", is rejected, and the caller uses its default.
     */
    private fun number(obj: JsonObject, key: String): Double? =
        member(obj, key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

    /**
     * This accepts a JSON boolean or exactly the text "true" or "false". "TRUE" or 1 gives null,
     * and the option keeps its default.
     */
    private fun bool(obj: JsonObject, key: String): Boolean? =
        member(obj, key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { if (it.isBoolean) it.asBoolean else it.asString.toBooleanStrictOrNull() }

    private fun vec3(element: JsonElement?): Vec3? {
        if (element == null || !element.isJsonArray) return null
        val arr = element.asJsonArray
        // Any length other than three gives null. An element that is not a number throws from
        // asDouble, which resolve catches, and the whole profile is dropped.
        if (arr.size() != 3) return null
        return Vec3(arr[0].asDouble, arr[1].asDouble, arr[2].asDouble)
    }

    private inline fun <reified E : Enum<E>> enumValue(name: String?): E? {
        // Matching ignores case and surrounding spaces and reads hyphens as underscores, so "
        // bent-from-mid " finds BENT_FROM_MID. Null text or no match gives null.
        val key = name?.trim()?.uppercase(Locale.ROOT)?.replace('-', '_') ?: return null
        return enumValues<E>().firstOrNull { it.name == key }
    }
}
