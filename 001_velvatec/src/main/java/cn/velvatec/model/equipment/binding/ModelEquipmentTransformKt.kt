/*
 * JSON helpers for three-component vectors. vector reads an array by key and gives each index its
 * own default, and floatArray writes three floats in x, y, z order.
 */
@file:JvmName("ModelEquipmentTransformKt")

package cn.velvatec.model.equipment.binding

import com.google.gson.JsonObject

internal fun vector(
    obj: JsonObject,
    name: String,
    x: Float,
    y: Float,
    z: Float,
): FloatArray {
    val element = obj[name]
    if (element == null || !element.isJsonArray) return floatArrayOf(x, y, z)
    val array = element.asJsonArray
    return floatArrayOf(
        floatAt(array, 0, x),
        floatAt(array, 1, y),
        floatAt(array, 2, z),
    )
}

private fun floatAt(
    array: com.google.gson.JsonArray,
    index: Int,
    fallback: Float,
): Float {
    // A short array falls back to the default, and so does an entry that fails to convert, such as
    // a non-numeric string. Entries past index 2 are never read.
    if (index !in 0 until array.size()) return fallback
    return runCatching { array[index].asFloat }.getOrDefault(fallback)
}

internal fun floatArray(
    x: Float,
    y: Float,
    z: Float,
): com.google.gson.JsonArray =
    com.google.gson.JsonArray().apply {
        add(x)
        add(y)
        add(z)
    }
