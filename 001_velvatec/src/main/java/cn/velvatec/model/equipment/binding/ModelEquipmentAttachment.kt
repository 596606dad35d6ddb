/*
 * Binds equipment to a named bone with an optional transform. It reads and writes two JSON shapes:
 * a bare string when the transform is identity, and an object otherwise. fromJson accepts either
 * shape and returns null when the bone ends up blank.
 */
package cn.velvatec.model.equipment.binding

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

data class ModelEquipmentAttachment(
    val bone: String,
    val transform: ModelEquipmentTransform = ModelEquipmentTransform.IDENTITY
) {

    fun isValid(): Boolean = bone.isNotBlank()

    fun toJson(): JsonElement {
        if (transform.isIdentity()) {
            return JsonPrimitive(bone)
        }
        return JsonObject().also {
            it.addProperty("bone", bone)
            // "group" repeats the bone, matching the fallback key fromJson reads.
            it.addProperty("group", bone)
            it.add("transform", transform.toJson())
        }
    }

    companion object {
        fun fromJson(element: JsonElement?): ModelEquipmentAttachment? {
            if (element == null || element is JsonNull) return null
            if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                // A whitespace-only string trims to blank, so null is returned.
                val attachment = ModelEquipmentAttachment(element.asString.trim())
                return attachment.takeIf { it.isValid() }
            }
            if (!element.isJsonObject) return null

            val objectValue = element.asJsonObject
            // "bone" wins over "group", and non-string values count as missing, so {"group":" arm
            // "} yields bone "arm".
            val bone = (string(objectValue, "bone") ?: string(objectValue, "group") ?: "").trim()
            val transform = ModelEquipmentTransform.fromJson(objectValue.get("transform"))
            val attachment = ModelEquipmentAttachment(bone, transform)
            return attachment.takeIf { it.isValid() }
        }
    }
}
