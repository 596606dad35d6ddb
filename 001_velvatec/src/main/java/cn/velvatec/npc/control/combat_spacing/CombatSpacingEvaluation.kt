/*
 * Carries a spacing state with the current and, when known, required distance.
 */
package cn.velvatec.npc.control.combat_spacing

data class CombatSpacingEvaluation(
    val state: CombatSpacingState,
    val currentDistance: Double,
    val requiredDistance: Double?,
)
