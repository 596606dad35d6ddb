/*
 * Holds the start and target X, Y and Z offsets of one camera transition.
 */
package cn.velvatec.npc.compat.shouldersurfing

data class ShoulderOffsetTransition(
    val startX: Double,
    val startY: Double,
    val startZ: Double,
    val targetX: Double,
    val targetY: Double,
    val targetZ: Double
)
