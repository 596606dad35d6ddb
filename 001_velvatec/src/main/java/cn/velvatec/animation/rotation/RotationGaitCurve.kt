/*
 * Maps an input value to an output by piecewise-linear interpolation between control points,
 * clamping to the end values outside their range. The companion builds either a preset half-life
 * curve or a curve from plain pairs.
 */
package cn.velvatec.animation.rotation

class RotationGaitCurve(private val points: List<RotationCurvePoint>) {
    data class RotationCurvePoint(val x: Float, val y: Float)
    
    /**
     * Points must be sorted by ascending x, and the scan uses the first segment containing x. On
     * the default curve, x 1.5 lies between (1, 0.25) and (2, 0.15), giving t 0.5 and a result of
     * 0.2.
     */
    fun sample(x: Float): Float {
        /**
         * An empty curve yields 0.
         */
        if (points.isEmpty()) return 0f
        if (points.size == 1) return points[0].y
        
        if (x <= points.first().x) return points.first().y
        if (x >= points.last().x) return points.last().y
        
        for (i in 0 until points.size - 1) {
            val p0 = points[i]
            val p1 = points[i + 1]
            if (x >= p0.x && x <= p1.x) {
                val t = (x - p0.x) / (p1.x - p0.x)
                return p0.y + (p1.y - p0.y) * t
            }
        }
        
        return points.last().y
    }
    
    companion object {
        /**
         * Half-life falls as the input rises, from 0.4 at 0 to 0.08 at 3 and above.
         */
        fun defaultHalfLifeCurve(): RotationGaitCurve {
            return RotationGaitCurve(
                listOf(
                    RotationCurvePoint(0f, 0.4f),
                    RotationCurvePoint(1f, 0.25f),
                    RotationCurvePoint(2f, 0.15f),
                    RotationCurvePoint(3f, 0.08f)
                )
            )
        }
        
        fun fromList(points: List<Pair<Float, Float>>): RotationGaitCurve {
            return RotationGaitCurve(points.map { RotationCurvePoint(it.first, it.second) })
        }
    }
}
