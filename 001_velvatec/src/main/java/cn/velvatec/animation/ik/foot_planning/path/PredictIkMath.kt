package cn.velvatec.animation.ik.foot_planning.path

import cn.velvatec.animation.ik.foot_planning.model.PredictIkFootPathPoint
import net.minecraft.world.phys.Vec3
import kotlin.math.abs

/** Sampling of foot swing paths: a point and its ground normal (null when the path has none) at a progress 0..1. */
object PredictIkMath {

    /**
     * Linear between the two points whose t brackets [progress] (clamped to 0..1); the normal is
     * blended likewise, or taken from whichever of the two has one. Null for an empty path.
     */
    @JvmStatic
    fun samplePath(path: List<PredictIkFootPathPoint>, progress: Float): Pair<Vec3, Vec3?>? {
        if (path.isEmpty()) return null
        // A single point is the whole path, whatever the progress.
        if (path.size == 1) return path[0].pointWorld to path[0].normalWorld
        val p = clampProgress(progress)
        // Progress at or before the first point's t stays at the first point.
        if (p <= path.first().t) return path.first().pointWorld to path.first().normalWorld
        for (index in 1 until path.size) {
            val previous = path[index - 1]
            val current = path[index]
            if (p <= current.t) {
                // Two points with nearly the same t would divide by almost zero. Taking the span
                // as 1 keeps alpha near 0, so the earlier point is used.
                val span = (current.t - previous.t).takeIf { abs(it) > 1.0e-6f } ?: 1.0f
                // Example: with t 0.2 and 0.6, progress 0.5 gives alpha (0.5 - 0.2) / 0.4 = 0.75.
                val alpha = ((p - previous.t) / span).coerceIn(0.0f, 1.0f).toDouble()
                return lerp(previous.pointWorld, current.pointWorld, alpha) to blendNormal(previous.normalWorld, current.normalWorld, alpha)
            }
        }
        // Progress past the last t stays at the last point.
        return path.last().pointWorld to path.last().normalWorld
    }

    /**
     * The path's points taken as Bezier control points (start and end are met exactly), lifted by
     * an arc that reaches [swingHeight] at mid-swing and is zero at both ends. The normal is the
     * linear sample's. Null for an empty path.
     */
    @JvmStatic
    fun samplePathWithBezier(path: List<PredictIkFootPathPoint>, progress: Float, swingHeight: Float): Pair<Vec3, Vec3?>? {
        val linear = samplePath(path, progress) ?: return null
        val p = clampProgress(progress).toDouble()
        var points = path.map { it.pointWorld }
        // De Casteljau: each pass lerps neighbouring points at p and drops one, until the curve
        // point is left.
        while (points.size > 1) {
            points = points.zipWithNext { a, b -> lerp(a, b, p) }
        }
        // 4·h·p·(1−p) is 0 at both ends and h at p = 0.5. Example: h 0.4 and p 0.25 lift
        // 4·0.4·0.25·0.75 = 0.3.
        val lift = if (swingHeight.isFinite()) 4.0 * swingHeight * p * (1.0 - p) else 0.0
        return points[0].add(0.0, lift, 0.0) to linear.second
    }

    private fun clampProgress(progress: Float): Float = if (progress.isFinite()) progress.coerceIn(0.0f, 1.0f) else 0.0f

    private fun lerp(a: Vec3, b: Vec3, alpha: Double): Vec3 =
        Vec3(a.x + (b.x - a.x) * alpha, a.y + (b.y - a.y) * alpha, a.z + (b.z - a.z) * alpha)

    private fun blendNormal(a: Vec3?, b: Vec3?, alpha: Double): Vec3? {
        if (a == null || b == null) return a ?: b
        val blended = lerp(a, b, alpha)
        val length = blended.length()
        // A blend that collapses, such as opposite normals at alpha 0.5, falls back to the nearer
        // end's normal.
        return if (length > 1.0e-8) blended.scale(1.0 / length) else if (alpha < 0.5) a else b
    }
}
