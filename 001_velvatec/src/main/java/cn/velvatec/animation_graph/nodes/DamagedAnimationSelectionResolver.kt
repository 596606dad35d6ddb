/*
 * Reads each named parameter through the supplied lookup and hands the surviving values, in
 * parameter order, to DamagedAnimationMatcher along with the default animation; the selection
 * keeps both the name-value pairs and the match result.
 */
package cn.velvatec.animation_graph.nodes

/**
 * Collects the trimmed, non-blank parameter values in parameter order and
 * matches them against the available animation names.
 */
internal object DamagedAnimationSelectionResolver {
    fun resolve(
        animationNames: Collection<String>,
        parameterNames: List<String>,
        parameterValue: (String) -> Any?,
        defaultAnimation: String
    ): DamagedAnimationSelection {
        // Null values and values that trim to blank are dropped, e.g. " hit " is kept as "hit".
        val orderedInputs = parameterNames.mapNotNull { parameterName ->
            parameterValue(parameterName)
                ?.toString()
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { parameterName to it }
        }
        return DamagedAnimationSelection(
            orderedInputs,
            DamagedAnimationMatcher.match(
                animationNames,
                orderedInputs.map { it.second },
                defaultAnimation
            )
        )
    }
}
