package cn.velvatec.animation_graph.input

/**
 * Counters written beside a graph parameter each time it changes, so nodes can see an edge even
 * when they missed the frame it happened in: `<name>#change` counts changes, `<name>#truthy`
 * counts changes to a truthy value and `<name>#falsy` changes to a falsy one (or clears).
 */
object GraphParameterChangeMetadata {
    private const val CHANGE_SUFFIX = "#change"
    private const val TRUTHY_SUFFIX = "#truthy"
    private const val FALSY_SUFFIX = "#falsy"
    private val SUFFIXES = listOf(CHANGE_SUFFIX, TRUTHY_SUFFIX, FALSY_SUFFIX)

    fun changeSequenceKey(name: String): String = name + CHANGE_SUFFIX

    fun truthySequenceKey(name: String): String = name + TRUTHY_SUFFIX

    fun falsySequenceKey(name: String): String = name + FALSY_SUFFIX

    /**
     * Any name ending in a suffix counts as metadata, including a parameter deliberately named
     * that way.
     */
    fun isMetadataKey(name: String): Boolean = SUFFIXES.any { name.endsWith(it) }

    /** The parameter a metadata key belongs to, or null for a plain parameter name. */
    fun sourceParameterName(name: String): String? =
        SUFFIXES.firstOrNull { name.endsWith(it) }?.let { name.removeSuffix(it) }

    fun forEachSequenceKey(name: String, action: (String) -> Unit) {
        action(changeSequenceKey(name))
        action(truthySequenceKey(name))
        action(falsySequenceKey(name))
    }

    /** Counts a write of [newValue] over [oldValue]; writing an equal value counts nothing. */
    fun recordWrite(parameters: MutableMap<String, Any>, name: String, oldValue: Any?, newValue: Any) {
        // Metadata keys are skipped so the counters do not count their own writes. A first write
        // (old value null) counts as a change.
        if (isMetadataKey(name) || oldValue == newValue) return
        increment(parameters, changeSequenceKey(name))
        val wasTruthy = isTruthy(oldValue)
        val nowTruthy = isTruthy(newValue)
        // Example: writing false to true bumps #change and #truthy, while writing 1 to 2 bumps
        // only #change.
        if (nowTruthy && !wasTruthy) increment(parameters, truthySequenceKey(name))
        if (!nowTruthy && wasTruthy) increment(parameters, falsySequenceKey(name))
    }

    /** Counts the removal of a parameter that held [oldValue]; clearing an absent one counts nothing. */
    fun recordClear(parameters: MutableMap<String, Any>, name: String, oldValue: Any?) {
        if (isMetadataKey(name) || oldValue == null) return
        increment(parameters, changeSequenceKey(name))
        // Removing a falsy value bumps only #change.
        if (isTruthy(oldValue)) increment(parameters, falsySequenceKey(name))
    }

    private fun increment(parameters: MutableMap<String, Any>, key: String) {
        // Counters are stored as Long. A non-number under the key restarts the count at 1.
        parameters[key] = ((parameters[key] as? Number)?.toLong() ?: 0L) + 1L
    }

    /**
     * "false" in any case, "0" and blank strings are falsy, but "0.0" is truthy.
     */
    private fun isTruthy(value: Any?): Boolean = when (value) {
        null -> false
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        is String -> value.isNotBlank() && !value.equals("false", ignoreCase = true) && value != "0"
        else -> true
    }
}
