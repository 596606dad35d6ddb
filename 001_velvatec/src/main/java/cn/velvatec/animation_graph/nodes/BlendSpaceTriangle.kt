package cn.velvatec.animation_graph.nodes

import kotlin.math.sqrt

/**
 * One triangle of a 2D blend space's triangulation: three sample positions with the index of each
 * sample in the blend space's sample list (negative for the helper vertices of the triangulation).
 */
internal data class Triangle(
    val x0: Float, val y0: Float, val listIndex0: Int,
    val x1: Float, val y1: Float, val listIndex1: Int,
    val x2: Float, val y2: Float, val listIndex2: Int
) {
    /** Twice-halved cross product: positive when the vertices run counter-clockwise. */
    fun signedArea(): Float = 0.5f * ((x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0))

    /** This triangle with its vertices in counter-clockwise order. */
    fun ensureCCW(): Triangle =
        if (signedArea() >= 0f) this else Triangle(x0, y0, listIndex0, x2, y2, listIndex2, x1, y1, listIndex1)

    /** True when (x, y) lies strictly inside the circle through the three vertices (counter-clockwise order). */
    fun isPointInCircumcircle(x: Float, y: Float): Boolean {
        val ax = (x0 - x).toDouble(); val ay = (y0 - y).toDouble()
        val bx = (x1 - x).toDouble(); val by = (y1 - y).toDouble()
        val cx = (x2 - x).toDouble(); val cy = (y2 - y).toDouble()
        // Positive when (x, y) is inside the circle, but only if the vertices run
        // counter-clockwise; clockwise vertices flip the sign.
        val det = (ax * ax + ay * ay) * (bx * cy - cx * by) -
            (bx * bx + by * by) * (ax * cy - cx * ay) +
            (cx * cx + cy * cy) * (ax * by - bx * ay)
        // Points on the circle, within the tolerance, count as outside.
        return det > 1.0e-9
    }

    /** The barycentric coordinates of (x, y); null for a degenerate triangle. */
    fun computeBarycentricCoordinates(x: Float, y: Float): Barycentric? {
        // Twice the signed area; near zero means the vertices are collinear.
        val denominator = (y1 - y2) * (x0 - x2) + (x2 - x1) * (y0 - y2)
        if (kotlin.math.abs(denominator) < 1.0e-8f) return null
        val u = ((y1 - y2) * (x - x2) + (x2 - x1) * (y - y2)) / denominator
        val v = ((y2 - y0) * (x - x2) + (x0 - x2) * (y - y2)) / denominator
        // w is derived so the three weights sum to one; at vertex 0, e.g., (1, 0, 0).
        return Barycentric(u, v, 1f - u - v)
    }

    /**
     * The point on the triangle's edges nearest to (x, y), as barycentric coordinates, with its
     * distance from (x, y); null for a degenerate triangle.
     */
    fun projectToNearestEdge(x: Float, y: Float): Pair<Barycentric, Double>? {
        if (kotlin.math.abs(signedArea()) < 1.0e-8f) return null
        var best: Pair<Barycentric, Double>? = null
        for (edge in 0 until 3) {
            val (ax, ay) = vertex(edge)
            val (bx, by) = vertex((edge + 1) % 3)
            val ex = bx - ax
            val ey = by - ay
            val lengthSqr = ex * ex + ey * ey
            // t is clamped to the segment so the projection stays on the edge; a zero-length edge
            // uses its start.
            val t = if (lengthSqr > 1.0e-12f) (((x - ax) * ex + (y - ay) * ey) / lengthSqr).coerceIn(0f, 1f) else 0f
            val px = ax + ex * t
            val py = ay + ey * t
            val distance = sqrt(((x - px) * (x - px) + (y - py) * (y - py)).toDouble())
            val weights = FloatArray(3)
            // Only the edge's two endpoints get weight; the midpoint of edge 0 gives (0.5, 0.5,
            // 0).
            weights[edge] = 1f - t
            weights[(edge + 1) % 3] = t
            // Strict comparison keeps the earlier edge on a tie.
            if (best == null || distance < best.second) {
                best = Barycentric(weights[0], weights[1], weights[2]) to distance
            }
        }
        return best
    }

    private fun vertex(index: Int): Pair<Float, Float> = when (index) {
        0 -> x0 to y0
        1 -> x1 to y1
        else -> x2 to y2
    }
}

/** Barycentric coordinates: the weights of a triangle's three vertices. */
internal data class Barycentric(val u: Float, val v: Float, val w: Float) {
    /** True when the point lies inside the triangle or on its border (within a small tolerance). */
    fun isValid(): Boolean = u >= -EPSILON && v >= -EPSILON && w >= -EPSILON

    /** The coordinates with negatives cut to zero, scaled to sum to one (the first vertex when all are zero). */
    fun clampAndNormalize(): Barycentric {
        val cu = u.coerceAtLeast(0f)
        val cv = v.coerceAtLeast(0f)
        val cw = w.coerceAtLeast(0f)
        val sum = cu + cv + cw
        // With all weights cut to zero, the first vertex gets full weight.
        return if (sum > 1.0e-8f) Barycentric(cu / sum, cv / sum, cw / sum) else Barycentric(1f, 0f, 0f)
    }

    private companion object {
        /**
         * Tolerance for points on the border.
         */
        const val EPSILON = 1.0e-4f
    }
}
