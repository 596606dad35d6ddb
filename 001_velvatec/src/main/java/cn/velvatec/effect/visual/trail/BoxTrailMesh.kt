/*
 * Holds one trail's per-tick box samples, each with exactly eight corners. tick ages the samples
 * and drops expired ones, and renderPoints returns a copy smoothed with smoothingSubdivisions.
 */
package cn.velvatec.effect.visual.trail

import org.joml.Vector3f

class BoxTrailMesh(val info: TrailInfo, private val smoothingSubdivisions: Int = 3) {
    private companion object {
        const val CORNER_COUNT = 8
    }

    val points = mutableListOf<BoxTrailPoint>()

    fun addPoint(corners: List<Vector3f>) {
        // Any corner count other than eight is ignored silently.
        if (corners.size != CORNER_COUNT) return
        // Corners are copied, so later changes to the caller's vectors do not move the stored box.
        points += BoxTrailPoint(corners.map(::Vector3f), info)
    }

    fun addPoint(point: BoxTrailPoint) {
        if (point.corners.size != CORNER_COUNT) return
        points += point
    }

    fun tick() {
        points.forEach { point -> point.tick() }
        // Points whose lifeTime has reached zero or below are removed, and isDead becomes true
        // once none remain.
        points.removeIf { point -> point.lifeTime <= 0 }
    }

    fun isDead(): Boolean = points.isEmpty()

    fun renderPoints(): List<BoxTrailPoint> = smoothBoxTrailPoints(points, smoothingSubdivisions)
}
