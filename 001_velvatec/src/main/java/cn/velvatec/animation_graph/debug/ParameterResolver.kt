package cn.velvatec.animation_graph.debug

/** Where a graph context reads its parameters from. */
interface ParameterResolver {
    /**
     * Returns null when the parameter is unknown; the typed getters then return their default.
     */
    fun getParameter(name: String): Any?

    fun getFloatParameter(name: String, default: Float): Float =
        when (val value = getParameter(name)) {
            is Number -> value.toFloat()
            is Boolean -> if (value) 1.0f else 0.0f
            is String -> value.trim().toFloatOrNull() ?: default
            else -> default
        }

    /**
     * Numbers truncate toward zero, so 2.9 gives 2. The string "2.9" fails toIntOrNull and gives
     * the default.
     */
    fun getIntParameter(name: String, default: Int): Int =
        when (val value = getParameter(name)) {
            is Number -> value.toInt()
            is Boolean -> if (value) 1 else 0
            is String -> value.trim().toIntOrNull() ?: default
            else -> default
        }

    /**
     * Strings match only "true" or "false" after trimming and lowercasing; "1" as a string gives
     * the default. A NaN number reads as true.
     */
    fun getBooleanParameter(name: String, default: Boolean): Boolean =
        when (val value = getParameter(name)) {
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            is String -> value.trim().lowercase().toBooleanStrictOrNull() ?: default
            else -> default
        }

    /**
     * Any non-null value is turned into a string with toString.
     */
    fun getStringParameter(name: String, default: String): String =
        getParameter(name)?.toString() ?: default
}
