@file:JvmName("ModelEquipmentBindingConfigKt")

package cn.velvatec.model.equipment.binding

import com.google.gson.JsonObject

// Accepts either an array of attachments or a single attachment under the given key.
internal fun JsonObject.attachments(name: String): List<ModelEquipmentAttachment> {
    // A missing key and an unparseable single value both give an empty list; entries in an array
    // that fail to parse are dropped.
    val value = get(name) ?: return emptyList()
    if (value.isJsonArray) return value.asJsonArray.mapNotNull(ModelEquipmentAttachment::fromJson)
    return ModelEquipmentAttachment.fromJson(value)?.let(::listOf).orEmpty()
}
