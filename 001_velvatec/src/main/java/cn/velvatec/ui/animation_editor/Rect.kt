/*
 * Answers point and overlap tests for a whole-pixel rectangle; the Float and Int contains
 * overloads widen to Double and share one half-open test.
 */
package cn.velvatec.ui.animation_editor

/**
 * A screen rectangle in whole pixels; the right and bottom edges are exclusive.
 */
data class Rect(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
) {
    val right: Int
        get() = x + width

    val bottom: Int
        get() = y + height

    fun contains(px: Double, py: Double): Boolean = px >= x && px < right && py >= y && py < bottom

    fun contains(px: Float, py: Float): Boolean = contains(px.toDouble(), py.toDouble())

    fun contains(px: Int, py: Int): Boolean = contains(px.toDouble(), py.toDouble())

    /**
     * Strict comparisons mean rects that only share an edge do not intersect.
     */
    fun intersects(other: Rect): Boolean =
        x < other.right && other.x < right && y < other.bottom && other.y < bottom
}
