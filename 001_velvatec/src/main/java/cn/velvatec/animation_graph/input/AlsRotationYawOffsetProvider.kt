/*
 * Picks a rotation yaw offset for a movement direction; a finite override takes precedence over
 * the table lookup.
 */
package cn.velvatec.animation_graph.input

object AlsRotationYawOffsetProvider {
    fun select(
        offsets: AlsRotationYawOffsets,
        direction: AlsMovementDirection,
        selectedOverride: Float? = null,
    ): Float {
        selectedOverride?.takeIf { it.isFinite() }?.let { return it }
        return AlsRotationYawOffsetTable.select(offsets, direction)
    }
}
