/*
 * Builds a concrete AnimationNotify from a TypedAnimationNotifyData record by picking the subtype
 * from the case-insensitive type string and filling its properties from a loosely typed field map.
 * create first normalizes the name, times, track and fields, then dispatches on type; the
 * MotionWarp branch hands off to motionWarpNotify, which picks a rotation-only or skew warp from
 * the "mode" field. Named field values go through lenient read helpers that fall back to a default
 * when a key is missing, blank or unparseable. The branching value is copied onto whichever notify
 * was built, after construction.
 */
package cn.velvatec.animation.playback.notify

import cn.velvatec.animation.root_motion.warp.MotionWarpEasing
import cn.velvatec.animation.root_motion.warp.MotionWarpPathMode
import cn.velvatec.animation.root_motion.warp.MotionWarpPointAnimationProvider
import cn.velvatec.animation.root_motion.warp.MotionWarpRotationMethod
import cn.velvatec.animation.root_motion.warp.MotionWarpRotationType

object TypedAnimationNotifyFactory {

    /**
     * A blank type becomes "LegacyScript", which no branch matches, so it ends in the generic
     * Point; a blank notify name falls back to that type string.
     */
    fun create(data: TypedAnimationNotifyData): AnimationNotify {
        val type = data.type.ifBlank { "LegacyScript" }
        val name = data.notifyName.ifBlank { type }
        // Times are clamped so that 0 <= start <= end: start -0.2 and end -0.1 give start 0 and
        // end 0, and start 1.5 with end 1.0 gives end 1.5.
        val start = data.startTime.coerceAtLeast(0f)
        val end = data.endTime.coerceAtLeast(start)
        val descriptor = data.descriptor
        // With a descriptor, its normalizeFields result is used; otherwise the raw fields are
        // copied into a LinkedHashMap, which keeps their key order.
        val fields = descriptor?.normalizeFields(data.fields) ?: LinkedHashMap(data.fields)
        val instanceId = data.guid.toString()
        val track = data.trackIndex.coerceAtLeast(0)
        val notify = when {
            // The effectTag key is read twice with the same default, so the event tag and the
            // "effectTag" extra always hold the same value; volume defaults to 1 and surface to an
            // empty string.
            type.equals("Footstep", true) -> {
                AnimationNotify.GameplayEventPoint(
                    notifyName = name,
                    time = start,
                    tag = readString(
                        fields,
                        "effectTag",
                        "ability.footstep"
                    ),
                    extras = mapOf(
                        "foot" to readString(
                            fields,
                            "foot",
                            "left"
                        ),
                        "surface" to readString(
                            fields,
                            "surface",
                            ""
                        ),
                        "effectTag" to readString(
                            fields,
                            "effectTag",
                            "ability.footstep"
                        ),
                        "volume" to readFloat(
                            fields,
                            "volume",
                            1f
                        )
                    ),
                    notifyType = "Footstep",
                    notifyInstanceId = instanceId,
                    trackIndex = track,
                    customPayload = data.customPayload
                )
            }

            // Case-insensitive like every branch here, so "motionwarp" also matches.
            type.equals("MotionWarp", true) -> {
                motionWarpNotify(
                    name,
                    start,
                    end,
                    fields,
                    data.customPayload,
                    instanceId,
                    track
                )
            }

            // A state spanning start to end that locks the named bone, which defaults to
            // "leftFoot", with an amount defaulting to 1.
            type.equals("IkLock", true) -> {
                AnimationNotify.IkLockState(
                    start = start,
                    end = end,
                    boneName = readString(
                        fields,
                        "boneName",
                        "leftFoot"
                    ),
                    amount = readFloat(fields, "amount", 1f),
                    notifyName = name,
                    notifyInstanceId = instanceId,
                    trackIndex = track,
                    customPayload = data.customPayload
                )
            }

            // The point and state particle variants differ only in using end; both carry the
            // merged fields and custom payload instead of typed properties.
            type.equals("ParticleEffect", true) -> {
                AnimationNotify.Point(
                    name,
                    start,
                    "ParticleEffect",
                    instanceId,
                    track,
                    particlePayload(fields, data.customPayload)
                )
            }

            type.equals("ParticleEffectState", true) -> {
                AnimationNotify.State(
                    name,
                    start,
                    end,
                    "ParticleEffectState",
                    instanceId,
                    track,
                    particlePayload(fields, data.customPayload)
                )
            }

            else -> {
                // Unmatched types keep their own type string, and only customPayload is passed on;
                // the field map is not carried into the notify.
                AnimationNotify.Point(
                    notifyName = name,
                    time = start,
                    notifyType = type,
                    notifyInstanceId = instanceId,
                    trackIndex = track,
                    customPayload = data.customPayload
                )
            }
        }
        // Done once after the when, so every branch gets the same branching value.
        notify.branching = data.branching
        return notify
    }

    /**
     * Fields go in first and customPayload second, so on a duplicate key the custom value wins
     * while the key keeps the position it had in fields.
     */
    private fun particlePayload(fields: Map<String, Any?>, customPayload: Map<String, Any?>): Map<String, Any?> {
        return LinkedHashMap<String, Any?>().apply {
            putAll(fields)
            putAll(customPayload)
        }
    }

    private fun motionWarpNotify(
        notifyName: String,
        start: Float,
        end: Float,
        fields: Map<String, Any?>,
        customPayload: Map<String, Any?>,
        instanceId: String,
        trackIndex: Int
    ): AnimationNotify {
        // Only "rotation" in any case, or a missing or blank mode, gives the rotation-only warp;
        // any other non-blank value, including a misspelling, gives the skew warp.
        val mode = readString(fields, "mode", "rotation")
        return when {
            mode.equals("rotation", true) -> {
                // Positional arguments follow the RootMotionWarp constructor order; the time
                // multiplier defaults to 1 and maxRotationRate to 0.
                AnimationNotify.RootMotionWarp(
                    notifyName,
                    start,
                    end,
                    readString(
                        fields,
                        "rootBoneName",
                        "root"
                    ),
                    readFloat(fields, "warpRotationTimeMultiplier", 1f),
                    readFloat(fields, "maxRotationRate", 0f),
                    instanceId,
                    trackIndex,
                    customPayload
                )
            }

            else -> {
                // A blank warpPointBoneName becomes null rather than an empty name, and each enum
                // option falls back to its default constant when the text is unknown.
                AnimationNotify.RootMotionSkewWarp(
                    notifyName = notifyName,
                    start = start,
                    end = end,
                    rootBoneName = readString(
                        fields,
                        "rootBoneName",
                        "root"
                    ),
                    warpTargetName = readString(
                        fields,
                        "warpTargetName",
                        "target"
                    ),
                    warpTranslation = readBoolean(
                        fields,
                        "warpTranslation",
                        true
                    ),
                    ignoreYAxis = readBoolean(
                        fields,
                        "ignoreYAxis",
                        false
                    ),
                    warpRotation = readBoolean(
                        fields,
                        "warpRotation",
                        true
                    ),
                    rotationType = readRotationType(fields, "rotationType"),
                    rotationMethod = readRotationMethod(fields, "rotationMethod"),
                    warpRotationTimeMultiplier = readFloat(
                        fields,
                        "warpRotationTimeMultiplier",
                        1f
                    ),
                    maxRotationRate = readFloat(
                        fields,
                        "maxRotationRate",
                        0f
                    ),
                    warpPointAnimProvider = readWarpPointProvider(fields, "warpPointAnimProvider"),
                    warpPointBoneName = readString(
                        fields,
                        "warpPointBoneName",
                        ""
                    ).takeIf { it.isNotBlank() },
                    addTranslationEasing = readEasing(fields, "addTranslationEasing"),
                    clampTargetByCollision = readBoolean(
                        fields,
                        "clampTargetByCollision",
                        false
                    ),
                    pathMode = readPathMode(fields, "pathMode"),
                    notifyInstanceId = instanceId,
                    trackIndex = trackIndex,
                    customPayload = customPayload
                )
            }
        }
    }

    private fun readString(fields: Map<String, Any?>, name: String, default: String): String {
        // Any value is turned into text with toString, so the number 3 reads as "3"; null, empty
        // or whitespace-only values give the default, and non-blank text is returned untrimmed.
        return fields[name]?.toString().takeIf { !it.isNullOrBlank() } ?: default
    }

    private fun readBoolean(fields: Map<String, Any?>, name: String, default: Boolean): Boolean {
        // Numbers count as true when not zero, so 0.5 gives true and 0 gives false; text must be
        // exactly "true" or "false" because the strict parse is case-sensitive, so "TRUE" or "yes"
        // yields the default.
        return when (val value = fields[name]) {
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            else -> value?.toString()?.toBooleanStrictOrNull() ?: default
        }
    }

    private fun readFloat(fields: Map<String, Any?>, name: String, default: Float): Float {
        // Numbers are narrowed to Float and other values parsed from their text; null skips
        // parsing and goes straight to the default.
        val value = when (val raw = fields[name]) {
            is Number -> raw.toFloat()
            null -> null
            else -> raw.toString().toFloatOrNull()
        }
        // Non-finite results fall back to the default: the double 1e40 narrows to Float infinity,
        // so it yields the default instead of infinity.
        return value?.takeIf { it.isFinite() } ?: default
    }

    private fun readVec3(fields: Map<String, Any?>, name: String, default: List<Double>): List<Double> {
        fun component(value: Any?): Double? = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }

        val value = when (val raw = fields[name]) {
            is Iterable<*> -> raw.mapNotNull { component(it) }
            is Array<*> -> raw.mapNotNull { component(it) }
            is Map<*, *> -> listOf(raw["x"], raw["y"], raw["z"]).mapNotNull { component(it) }
            else -> raw?.toString()
                ?.split(',', ' ',';')
                ?.filter { it.isNotBlank() }
                ?.mapNotNull { it.toDoubleOrNull() }
                .orEmpty()
        }
        return value.takeIf { it.size == 3 } ?: default
    }

    private fun readRotationType(fields: Map<String, Any?>, name: String): MotionWarpRotationType {
        // Matching is on lowercased text, so "Facing" gives FACING; anything else, including a
        // missing value, gives DEFAULT.
        return when (readString(fields, name, "default").lowercase()) {
            "facing" -> MotionWarpRotationType.FACING
            else -> MotionWarpRotationType.DEFAULT
        }
    }

    private fun readRotationMethod(fields: Map<String, Any?>, name: String): MotionWarpRotationMethod {
        // Underscores are required: "Slerp_Clamped" gives SLERP_CLAMPED, while "slerp-clamped"
        // falls through to SLERP.
        return when (readString(fields, name, "slerp").lowercase()) {
            "slerp_clamped" -> MotionWarpRotationMethod.SLERP_CLAMPED
            "constant_rate" -> MotionWarpRotationMethod.CONSTANT_RATE
            else -> MotionWarpRotationMethod.SLERP
        }
    }

    private fun readWarpPointProvider(fields: Map<String, Any?>, name: String): MotionWarpPointAnimationProvider {
        // Only "static" and "bone" select a provider; everything else, including missing, gives
        // NONE.
        return when (readString(fields, name, "none").lowercase()) {
            "static" -> MotionWarpPointAnimationProvider.STATIC
            "bone" -> MotionWarpPointAnimationProvider.BONE
            else -> MotionWarpPointAnimationProvider.NONE
        }
    }

    private fun readEasing(fields: Map<String, Any?>, name: String): MotionWarpEasing {
        // Unknown or missing names give LINEAR, so "easeIn" without the underscore is treated as
        // linear.
        return when (readString(fields, name, "linear").lowercase()) {
            "ease_in" -> MotionWarpEasing.EASE_IN
            "ease_out" -> MotionWarpEasing.EASE_OUT
            "ease_in_out" -> MotionWarpEasing.EASE_IN_OUT
            else -> MotionWarpEasing.LINEAR
        }
    }

    private fun readPathMode(fields: Map<String, Any?>, name: String): MotionWarpPathMode {
        // Only "avoid_obstacles" enables obstacle avoidance; every other value keeps the direct
        // path.
        return when (readString(fields, name, "direct").lowercase()) {
            "avoid_obstacles" -> MotionWarpPathMode.AVOID_OBSTACLES
            else -> MotionWarpPathMode.DIRECT
        }
    }
}
