package cn.velvatec.animation.asset

import org.joml.Vector3f

/** Interpolation between keyframe values: straight lines and Catmull-Rom segments. */
object AnimationKeyframeInterpolation {

    /** Straight line from [from] to [to]; progress 0 gives [from], 1 gives [to]. */
    fun linear(from: Vector3f, to: Vector3f, progress: Float): Vector3f =
        Vector3f(from).lerp(to, progress)

    /**
     * Catmull-Rom segment from keyframe [index] to [index] + 1. The outer control points are the
     * neighbouring keyframes, or the segment's own ends at the first and last keyframe.
     */
    fun <T> catmullRomSegment(
        frames: List<T>,
        index: Int,
        progress: Float,
        pre: (T) -> Vector3f,
        post: (T) -> Vector3f,
    ): Vector3f {
        val p1 = post(frames[index])
        // The index is clamped, so the last keyframe serves as its own segment end.
        val p2 = pre(frames[minOf(index + 1, frames.size - 1)])
        // At the ends the neighbour is replaced by the segment's own point, which flattens the
        // curve there.
        val p0 = if (index > 0) post(frames[index - 1]) else p1
        val p3 = if (index + 2 < frames.size) pre(frames[index + 2]) else p2
        val t = progress
        val t2 = t * t
        val t3 = t2 * t
        // The standard Catmull-Rom polynomial: t = 0 gives b and t = 1 gives c. With a = 0, b = 0,
        // c = 1 and d = 1, t = 0.5 gives 0.5.
        fun axis(a: Float, b: Float, c: Float, d: Float): Float =
            0.5f * ((2f * b) + (-a + c) * t + (2f * a - 5f * b + 4f * c - d) * t2 + (-a + 3f * b - 3f * c + d) * t3)
        return Vector3f(
            axis(p0.x, p1.x, p2.x, p3.x),
            axis(p0.y, p1.y, p2.y, p3.y),
            axis(p0.z, p1.z, p2.z, p3.z),
        )
    }
}
