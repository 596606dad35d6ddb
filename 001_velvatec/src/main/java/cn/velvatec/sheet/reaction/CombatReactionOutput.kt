package cn.velvatec.sheet.reaction

/**
 * What a matching rule yields: the animation to play.
 */
data class CombatReactionOutput(
    val animationId: String = "",
)
