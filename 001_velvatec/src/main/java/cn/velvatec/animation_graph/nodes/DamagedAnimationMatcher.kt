/*
 * Picks a damaged animation by keyword matching. Parameter values and animation names are each
 * split into lowercase letter-and-digit keywords. A name qualifies when its first keyword is
 * "damaged" and it holds every required keyword. The alphabetically first qualifying name wins.
 * When there are no required keywords or no candidates, `fallback` resolves the default animation
 * instead, and the result's reason records which path was taken.
 */
package cn.velvatec.animation_graph.nodes

object DamagedAnimationMatcher {
    fun match(
        animationNames: Collection<String>,
        parameterValues: Collection<String>,
        defaultAnimation: String
    ): DamagedAnimationMatchResult {
        // Values such as "Fire" and "heavy fire" give the ordered, deduplicated set {fire, heavy}.
        val requiredKeywords = parameterValues.flatMapTo(linkedSetOf(), ::keywords)
        val candidates = animationNames
            .asSequence()
            .filter(::isDamagedAnimation)
            .filter { keywords(it).containsAll(requiredKeywords) }
            .sorted()
            .toList()
        // With no keywords every damaged name would pass `containsAll`, so the default is used
        // rather than the candidate list.
        if (requiredKeywords.isEmpty()) {
            return fallback(defaultAnimation, animationNames, requiredKeywords, "no_parameters")
        }

        // With keywords {fire, heavy}, "Damaged-Heavy-Fire" and "damaged.fire_heavy" both qualify;
        // plain sorting puts uppercase first, so the former wins with "matched_multiple".
        return if (candidates.isNotEmpty()) {
            DamagedAnimationMatchResult(
                animationName = candidates.first(),
                requiredKeywords = requiredKeywords,
                candidateCount = candidates.size,
                reason = if (candidates.size == 1) "matched" else "matched_multiple"
            )
        } else {
            fallback(defaultAnimation, animationNames, requiredKeywords, "no_match")
        }
    }

    private fun fallback(
        defaultAnimation: String,
        animationNames: Collection<String>,
        requiredKeywords: Set<String>,
        reason: String
    ): DamagedAnimationMatchResult {
        val requestedDefault = defaultAnimation.trim()
        // The default is matched case-insensitively against the real names, and the sorted first
        // spelling is returned; a blank default yields a null animation.
        val resolvedDefault = requestedDefault
            .takeIf { it.isNotBlank() }
            ?.let { requested ->
                animationNames.asSequence()
                    .filter { it.equals(requested, ignoreCase = true) }
                    .sorted()
                    .firstOrNull()
            }

        return DamagedAnimationMatchResult(
            animationName = resolvedDefault,
            requiredKeywords = requiredKeywords,
            candidateCount = 0,
            reason = when {
                // Suffixes tell a missing default, an unknown default ("no_match_invalid_default")
                // and a resolved one ("no_match_default") apart.
                requestedDefault.isBlank() -> reason
                resolvedDefault == null -> "${reason}_invalid_default"
                else -> "${reason}_default"
            }
        )
    }

    private val KEYWORD_SEPARATOR = Regex("[^\\p{L}\\p{N}]+")
    private const val DAMAGED_SCOPE = "damaged"

    internal fun isDamagedAnimation(animationName: String): Boolean {
        // "damaged_fire" qualifies, while "undamaged_fire" and "damagedfire" do not, because the
        // first keyword must equal the scope exactly.
        return keywords(animationName).firstOrNull() == DAMAGED_SCOPE
    }

    private fun keywords(value: String): List<String> {
        val normalized = value.trim().lowercase()
        return normalized
            .split(KEYWORD_SEPARATOR)
            .filter(String::isNotBlank)
    }
}
