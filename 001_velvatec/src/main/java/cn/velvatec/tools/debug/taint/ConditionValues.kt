@file:JvmName("ConditionValues")

package cn.velvatec.tools.debug.taint

/**
 * Follows a dotted path of fields or getters from the target; an empty path is the target
 * itself. A missing step gives null.
 */
internal fun resolvePath(target: Any?, path: String): Any? {
    var current = target
    // Blank segments are dropped, so "a..b" and a trailing dot read as "a.b", and an empty path
    // runs no step.
    for (segment in path.split('.').filter { it.isNotBlank() }) {
        // A null at any step ends the walk with null instead of reading on.
        current = readMember(current ?: return null, segment) ?: return null
    }
    return current
}

private fun readMember(owner: Any, name: String): Any? {
    // Maps are read by key, so a path can step into map entries.
    if (owner is Map<*, *>) return owner[name]
    val type = owner.javaClass
    val capitalized = name.replaceFirstChar { it.uppercaseChar() }
    // Public no-argument methods only, tried as getX, then isX, then the bare name; the first
    // found decides, and a throwing getter gives null without trying fields.
    for (getter in listOf("get$capitalized", "is$capitalized", name)) {
        val method = runCatching { type.getMethod(getter) }.getOrNull() ?: continue
        return runCatching { method.invoke(owner) }.getOrNull()
    }
    // Fields are searched up the superclass chain, private ones included.
    var search: Class<*>? = type
    while (search != null) {
        val field = runCatching { search.getDeclaredField(name) }.getOrNull()
        if (field != null) {
            return runCatching { field.isAccessible = true; field.get(owner) }.getOrNull()
        }
        search = search.superclass
    }
    return null
}

/** Numbers compare by value, strings that parse as numbers too; anything else never matches. */
internal fun compareNumber(actual: Any?, expected: Double): Boolean {
    val value = when (actual) {
        is Number -> actual.toDouble()
        is String -> actual.trim().toDoubleOrNull()
        else -> null
    } ?: return false
    // Exact equality: "2" and 2 both match 2.0, with no tolerance.
    return value == expected
}

/** Booleans compare directly, and the strings "true" and "false" in any case. */
internal fun compareBoolean(actual: Any?, expected: Boolean): Boolean = when (actual) {
    is Boolean -> actual == expected
    is String -> actual.trim().lowercase() == expected.toString()
    else -> false
}
