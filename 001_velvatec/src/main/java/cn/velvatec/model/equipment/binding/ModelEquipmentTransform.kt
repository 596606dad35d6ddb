/*
 * Stores one equipment placement offset and converts it to and from a compact JSON object whose
 * optional "t", "r" and "s" arrays hold translation, rotation and scale. fromJson rebuilds any
 * absent or malformed group from the same identity defaults that toJson skips. An identity
 * transform therefore writes {} and reads back equal.
 */
package cn.velvatec.model.equipment.binding

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.joml.Vector3f

/**
 * Translation, rotation in degrees and per-axis scale. Only the parts that differ from the
 * identity are written to JSON.
 */
data class ModelEquipmentTransform(
    val tx: Float = 0f,
    val ty: Float = 0f,
    val tz: Float = 0f,
    val rx: Float = 0f,
    val ry: Float = 0f,
    val rz: Float = 0f,
    val sx: Float = 1f,
    val sy: Float = 1f,
    val sz: Float = 1f,
) {
    /**
     * Each read builds a fresh Vector3f, so a caller that mutates the result leaves this transform
     * unchanged.
     */
    val translation: Vector3f
        get() = Vector3f(tx, ty, tz)

    val rotationDegrees: Vector3f
        get() = Vector3f(rx, ry, rz)

    val scale: Vector3f
        get() = Vector3f(sx, sy, sz)

    fun isIdentity(): Boolean =
        tx == 0f && ty == 0f && tz == 0f &&
            rx == 0f && ry == 0f && rz == 0f &&
            sx == 1f && sy == 1f && sz == 1f

    fun toJson(): JsonObject {
        val obj = JsonObject()
        if (tx != 0f || ty != 0f || tz != 0f) {
            obj.add("t", floatArray(tx, ty, tz))
        }
        if (rx != 0f || ry != 0f || rz != 0f) {
            obj.add("r", floatArray(rx, ry, rz))
        }
        // A group is written whole as soon as any one component differs, so scale (2,1,1) writes
        // "s":[2.0,1.0,1.0].
        if (sx != 1f || sy != 1f || sz != 1f) {
            obj.add("s", floatArray(sx, sy, sz))
        }
        return obj
    }

    companion object {
        val IDENTITY = ModelEquipmentTransform()

        /**
         * Defaults apply per component, so "s":[2] reads back as scale (2,1,1).
         */
        fun fromJson(element: JsonElement?): ModelEquipmentTransform {
            if (element == null || !element.isJsonObject) return IDENTITY
            val obj = element.asJsonObject
            val t = vector(obj, "t", 0f, 0f, 0f)
            val r = vector(obj, "r", 0f, 0f, 0f)
            val s = vector(obj, "s", 1f, 1f, 1f)
            return ModelEquipmentTransform(t[0], t[1], t[2], r[0], r[1], r[2], s[0], s[1], s[2])
        }
    }
}
