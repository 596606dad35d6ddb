/*
 * Reads a named JSON member as a string, giving null when it is absent or not a string primitive.
 */
@file:JvmName("ModelEquipmentAttachmentKt")

package cn.velvatec.model.equipment.binding

import com.google.gson.JsonObject

internal fun string(objectValue: JsonObject, name: String): String? {
    val value = objectValue.get(name) ?: return null
    return if (value.isJsonPrimitive && value.asJsonPrimitive.isString) value.asString else null
}
