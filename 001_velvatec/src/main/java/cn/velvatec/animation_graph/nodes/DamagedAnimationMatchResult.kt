package cn.velvatec.animation_graph.nodes

/** The damaged animation chosen for a hit, the keywords it had to carry, and why it was chosen. */
data class DamagedAnimationMatchResult(
    val animationName: String?,
    val requiredKeywords: Set<String>,
    val candidateCount: Int,
    val reason: String
)
