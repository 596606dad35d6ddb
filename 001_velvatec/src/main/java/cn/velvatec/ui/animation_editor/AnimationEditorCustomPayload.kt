/*
 * Pure helpers that edit a notify node's custom payload map and turn typed text into a payload
 * value. The map helpers never change the receiver. They return a new insertion-ordered map, or
 * the receiver itself when the edit does not apply, so a caller can detect a change by comparing
 * the result with the input.
 */
package cn.velvatec.ui.animation_editor

val AnimationEditorNotifyNode.supportsAttackHitboxCustomFields: Boolean
    get() = typedNotifyType == "dbe:attack_window" || typedNotifyType == "dbe:collision_window"

fun Map<String, Any?>.withAddedCustomPayloadField(afterFieldName: String? = null): Map<String, Any?> {
    // Candidate keys are generated lazily: "field", then "field2", "field3" and so on. With
    // "field" and "field2" taken, the new key is "field3".
    val fieldName = sequenceOf("field") + generateSequence(2) { it + 1 }.map { "field$it" }
    val key = fieldName.first { it !in this }
    val updated = LinkedHashMap<String, Any?>()
    var inserted = false
    forEach { (currentName, value) ->
        updated[currentName] = value
        // The new key goes directly after afterFieldName. When that name is null or absent, the
        // check after the loop appends it at the end.
        if (currentName == afterFieldName) {
            updated[key] = ""
            inserted = true
        }
    }
    if (!inserted) {
        updated[key] = ""
    }
    return updated
}

fun Map<String, Any?>.withRemovedCustomPayloadField(fieldName: String): Map<String, Any?> =
    LinkedHashMap(this).apply { remove(fieldName) }

fun Map<String, Any?>.withRenamedCustomPayloadField(fieldName: String, newFieldName: String): Map<String, Any?> {
    val normalizedName = newFieldName.trim()
    // A blank new name, a missing source field or a clash with another existing key leaves the map
    // unchanged.
    if (normalizedName.isEmpty() || !containsKey(fieldName) || normalizedName != fieldName && normalizedName in this) {
        return this
    }
    if (normalizedName == fieldName) {
        return this
    }
    // mapKeys keeps entry order, so the renamed field stays where it was.
    return mapKeys { (currentName, _) -> if (currentName == fieldName) normalizedName else currentName }
}

fun Map<String, Any?>.withUpdatedCustomPayloadField(fieldName: String, value: Any?): Map<String, Any?> {
    if (!containsKey(fieldName) || this[fieldName] == value) {
        return this
    }
    return LinkedHashMap(this).apply { this[fieldName] = value }
}

fun parseCustomPayloadFieldValue(rawValue: String): Any? {
    val trimmedValue = rawValue.trim()
    return when {
        trimmedValue.equals("null", ignoreCase = true) -> null
        trimmedValue.equals("true", ignoreCase = true) -> true
        trimmedValue.equals("false", ignoreCase = true) -> false
        // "+7" gives 7L. A digit run too long for Long falls back to the untrimmed rawValue.
        trimmedValue.matches(Regex("[-+]?\\d+")) -> trimmedValue.toLongOrNull() ?: rawValue
        // Decimals need a dot: "1.", ".5" and "2.5e3" become Double, but "1e5" stays a string.
        trimmedValue.matches(Regex("[-+]?(?:\\d+\\.\\d*|\\d*\\.\\d+)(?:[eE][-+]?\\d+)?")) -> trimmedValue.toDoubleOrNull() ?: rawValue
        else -> rawValue
    }
}
