package cn.velvatec.effect.visual.trail

import org.joml.Vector2f
import org.joml.Vector3f

/**
 * A ribbon trail: points added over time, newest last, each ageing out after the trail's
 * lifetime. Rendering joins neighbouring points into quads, smoothed with [smoothingSubdivisions]
 * extra points per segment.
 */
class TrailMesh(val info: TrailInfo) {
    /** One quad between two neighbouring points, with the texture coordinates of its corners. */
    data class Element(
        val p1: TrailPoint,
        val p2: TrailPoint,
        val uv1: Vector2f,
        val uv2: Vector2f,
        val uv3: Vector2f,
        val uv4: Vector2f,
    )

    var smoothingSubdivisions: Int = 3
    val points = mutableListOf<TrailPoint>()
    var renderPoints: List<TrailPoint> = emptyList()
        private set

    fun addPoint(start: () -> Vector3f, end: () -> Vector3f) {
        points += TrailPoint(start(), end(), info)
    }

    fun addPoint(point: TrailPoint) {
        points += point
    }

    /** Appends a point that is drawn as it stands, without ticking or smoothing. */
    fun addRenderPoint(point: TrailPoint) {
        renderPoints = renderPoints + point
    }

    fun tick() {
        points.forEach { it.tick() }
        points.removeIf { it.isExpired }
    }

    fun isDead(): Boolean = points.isEmpty()

    /** Prepares the smoothed points drawn this frame. */
    fun frame(partialTicks: Float) {
        renderPoints = smoothTrailPoints(points.toList(), smoothingSubdivisions)
    }

    /** The quads between neighbouring render points; u runs from 0 at the oldest point to 1 at the newest. */
    fun zipRenderPoints(): List<Element> {
        val drawn = renderPoints
        if (drawn.size < 2) return emptyList()
        val last = (drawn.size - 1).toFloat()
        return drawn.zipWithNext().mapIndexed { index, (a, b) ->
            val u1 = index / last
            val u2 = (index + 1) / last
            Element(a, b, Vector2f(u1, 0f), Vector2f(u1, 1f), Vector2f(u2, 0f), Vector2f(u2, 1f))
        }
    }
}

/** Adds [subdivisions] Catmull-Rom points between each pair of neighbours; their age follows the nearer one. */
internal fun smoothTrailPoints(points: List<TrailPoint>, subdivisions: Int): List<TrailPoint> {
    if (points.size < 3 || subdivisions <= 0) return points
    val result = ArrayList<TrailPoint>()
    for (i in 0 until points.size - 1) {
        val p0 = points[maxOf(i - 1, 0)]
        val p1 = points[i]
        val p2 = points[i + 1]
        val p3 = points[minOf(i + 2, points.size - 1)]
        result += p1
        for (step in 1..subdivisions) {
            val t = step / (subdivisions + 1f)
            val source = if (t < 0.5f) p1 else p2
            val point = TrailPoint(
                catmullRom(p0.start, p1.start, p2.start, p3.start, t),
                catmullRom(p0.end, p1.end, p2.end, p3.end, t),
                p1.info,
            )
            repeat(p1.info.lifeTime - source.lifeTime) { point.tick() }
            result += point
        }
    }
    result += points.last()
    return result
}

internal fun catmullRom(p0: Vector3f, p1: Vector3f, p2: Vector3f, p3: Vector3f, t: Float): Vector3f {
    val t2 = t * t
    val t3 = t2 * t
    fun axis(a: Float, b: Float, c: Float, d: Float): Float =
        0.5f * ((2f * b) + (-a + c) * t + (2f * a - 5f * b + 4f * c - d) * t2 + (-a + 3f * b - 3f * c + d) * t3)
    return Vector3f(axis(p0.x, p1.x, p2.x, p3.x), axis(p0.y, p1.y, p2.y, p3.y), axis(p0.z, p1.z, p2.z, p3.z))
}
