/*
 * Pairs a combat target's entity id with its required spacing distance.
 */
package cn.velvatec.npc.control.action

data class ActionCombatSpacingSnapshot(
    val targetEntityId: Int,
    val requiredDistance: Double,
)
