/*
 * Turns the loosely typed values that graph nodes pass around (NodeOutput slots, parameter
 * objects, maps and lists) into concrete Kotlin and Minecraft types. Each coercer returns a
 * caller-supplied default or null instead of throwing. The object holds no state, so any method
 * can be called in any order. The path helpers rely on coerceVec3 and coerceFloat, and
 * compareValues and planarMagnitude serve comparison and horizontal-speed style checks.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.foot_planning.model.PredictIkFootPathPoint
import cn.velvatec.animation_graph.data.NodeOutput
import net.minecraft.world.phys.Vec3
import kotlin.math.sqrt

object UpdateNodeSupport {

    /**
     * A null output or a non-map value gives an empty map. Keys are stringified through a
     * template, so a null key becomes "null", and if two keys stringify alike, associate keeps the
     * later entry.
     */
    fun asMap(output: NodeOutput?): Map<String, Any?> {
        val value = output?.anyValue as? Map<*, *> ?: return emptyMap()
        return value.entries.associate { "${it.key}" to it.value }
    }

    /**
     * A list is copied, null becomes an empty list, and any other single value is wrapped as a
     * one-element list.
     */
    fun asList(output: NodeOutput?): List<Any?> {
        return when (val value = output?.anyValue) {
            is List<*> -> value.toList()
            null -> emptyList()
            else -> listOf(value)
        }
    }

    /**
     * The first non-null slot wins in this order: any, float, boolean, int, vector. An output
     * carrying both a float and an int therefore reports the float.
     */
    fun readAny(output: NodeOutput?): Any? {
        if (output == null) {
            return null
        }

        output.anyValue?.let { return it }
        output.floatValue?.let { return it }
        output.booleanValue?.let { return it }
        output.intValue?.let { return it }
        output.vector3Value?.let { return it }
        return null
    }

    /**
     * A number counts as true only above 0.5, so 0.5 is false and 1 is true. A string is trimmed
     * and lowercased before the set check, so " YES " is true, and any other string is false
     * rather than the default.
     */
    fun coerceBoolean(value: Any?, default: Boolean = false): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toDouble() > 0.5
            is String -> setOf("1", "true", "yes", "on").contains(value.trim().lowercase())
            else -> default
        }
    }

    /**
     * Strings that fail to parse, such as "abc", return the default. Other Number kinds like Int
     * or Long go through toFloat.
     */
    fun coerceFloat(value: Any?, default: Float = 0f): Float {
        return when (value) {
            is Float -> value
            is Double -> value.toFloat()
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull() ?: default
            else -> default
        }
    }

    fun coerceDouble(value: Any?, default: Double = 0.0): Double {
        return when (value) {
            is Double -> value
            is Float -> value.toDouble()
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: default
            else -> default
        }
    }

    /**
     * Non-Int numbers truncate toward zero, so 2.9 gives 2. The string "2.9" fails toIntOrNull and
     * returns the default.
     */
    fun coerceInt(value: Any?, default: Int = 0): Int {
        return when (value) {
            is Int -> value
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: default
            else -> default
        }
    }

    fun coerceString(value: Any?, default: String = ""): String {
        return value?.toString() ?: default
    }

    /**
     * A list needs at least three entries and ignores any extras. A non-number among the first
     * three returns the whole default. For a map, each missing axis falls back separately, so
     * {"x":1} with default ZERO gives (1,0,0).
     */
    fun coerceVec3(value: Any?, default: Vec3 = Vec3.ZERO): Vec3 {
        return when (value) {
            is Vec3 -> value
            is List<*> -> {
                if (value.size < 3) {
                    default
                } else {
                    val x = value[0] as? Number ?: return default
                    val y = value[1] as? Number ?: return default
                    val z = value[2] as? Number ?: return default
                    Vec3(x.toDouble(), y.toDouble(), z.toDouble())
                }
            }
            is Map<*, *> -> {
                val x = value["x"] as? Number
                val y = value["y"] as? Number
                val z = value["z"] as? Number
                Vec3(
                    x?.toDouble() ?: default.x,
                    y?.toDouble() ?: default.y,
                    z?.toDouble() ?: default.z,
                )
            }
            else -> default
        }
    }

    /**
     * Unlike coerceVec3, a map missing any one axis yields null, not a partly filled vector.
     */
    fun coerceVec3OrNull(value: Any?): Vec3? {
        return when (value) {
            null -> null
            is Vec3 -> value
            is List<*> -> {
                if (value.size < 3) {
                    null
                } else {
                    val x = value[0] as? Number ?: return null
                    val y = value[1] as? Number ?: return null
                    val z = value[2] as? Number ?: return null
                    Vec3(x.toDouble(), y.toDouble(), z.toDouble())
                }
            }
            is Map<*, *> -> {
                val x = value["x"] as? Number ?: return null
                val y = value["y"] as? Number ?: return null
                val z = value["z"] as? Number ?: return null
                Vec3(x.toDouble(), y.toDouble(), z.toDouble())
            }
            else -> null
        }
    }

    /**
     * Entries that cannot be converted are dropped silently, so the result may be shorter than the
     * input list.
     */
    fun coercePath(value: Any?): List<PredictIkFootPathPoint> {
        val list = value as? List<*> ?: return emptyList()
        return list.mapNotNull { raw -> coercePathPoint(raw) }
    }

    /**
     * Keys are looked up as camelCase, then snake_case, then the short name. A missing point
     * becomes Vec3.ZERO and a missing t becomes 0. The normal stays null only when all three keys
     * are absent or null, and a present but malformed normal becomes ZERO.
     */
    fun coercePathPoint(value: Any?): PredictIkFootPathPoint? {
        return when (value) {
            is PredictIkFootPathPoint -> value
            is Map<*, *> -> {
                val pointWorld = coerceVec3(
                    value["pointWorld"]
                        ?: value["point_world"]
                        ?: value["point"],
                )
                val t = coerceFloat(value["t"])
                val normalWorld = (
                        value["normalWorld"]
                            ?: value["normal_world"]
                            ?: value["normal"]
                        )?.let { coerceVec3(it) }
                PredictIkFootPathPoint(
                    t = t,
                    pointWorld = pointWorld,
                    normalWorld = normalWorld,
                )
            }
            else -> null
        }
    }

    /**
     * Values are compared numerically when both parse as numbers, so "10" vs 9 gives a positive
     * result. Otherwise their strings are compared lexically, with null ordered before any
     * non-null. The shown branches never return null.
     */
    fun compareValues(left: Any?, right: Any?): Int? {
        val leftNumber = when (left) {
            is Number -> left.toDouble()
            is String -> left.toDoubleOrNull()
            else -> null
        }
        val rightNumber = when (right) {
            is Number -> right.toDouble()
            is String -> right.toDoubleOrNull()
            else -> null
        }

        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber)
        }

        val leftString = left?.toString()
        val rightString = right?.toString()
        return when {
            leftString == null && rightString == null -> 0
            leftString == null -> -1
            rightString == null -> 1
            else -> leftString.compareTo(rightString)
        }
    }

    /**
     * Only x and z are used, so (3, 7, 4) gives 5.
     */
    fun planarMagnitude(vec: Vec3): Float {
        return sqrt((vec.x * vec.x + vec.z * vec.z).toFloat()).toFloat()
    }
}
