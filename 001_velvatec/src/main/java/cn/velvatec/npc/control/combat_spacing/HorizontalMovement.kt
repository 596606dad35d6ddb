/*
 * Holds the x and z components of a horizontal movement.
 */
package cn.velvatec.npc.control.combat_spacing

data class HorizontalMovement(val x: Double, val z: Double)
