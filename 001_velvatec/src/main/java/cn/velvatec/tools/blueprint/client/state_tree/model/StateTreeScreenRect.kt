package cn.velvatec.tools.blueprint.client.state_tree.model

/** A rectangle in screen pixels: top-left corner, width and height. */
data class StateTreeScreenRect(val x: Double, val y: Double, val w: Double, val h: Double) {
    /** Left and top edges are inside, right and bottom edges outside. */
    fun contains(px: Double, py: Double): Boolean = px >= x && px < x + w && py >= y && py < y + h

    /**
     * Comparisons are strict, so rectangles that only touch along an edge do not intersect.
     */
    fun intersects(other: StateTreeScreenRect): Boolean =
        x < other.x + other.w && other.x < x + w && y < other.y + other.h && other.y < y + h
}
