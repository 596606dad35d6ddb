/*
 * Holds the horizontal X/Z point that the spacing corrections return.
 */
package cn.velvatec.npc.control.combat_spacing

data class CombatSpacingPosition(
    val x: Double,
    val z: Double,
)
