package cn.velvatec.sheet.reaction

/**
 * One row of a reaction table: it matches when every condition matches, and then yields its
 * output. Disabled rows never match.
 */
data class CombatReactionRule(
    val id: String = "",
    val name: String = "",
    val enabled: Boolean = true,
    val conditions: List<CombatReactionCondition> = emptyList(),
    val output: CombatReactionOutput = CombatReactionOutput(),
) {
    /**
     * Shorthand for the output's animation id; empty when the row has no animation.
     */
    val animationName: String
        get() = output.animationId
}
