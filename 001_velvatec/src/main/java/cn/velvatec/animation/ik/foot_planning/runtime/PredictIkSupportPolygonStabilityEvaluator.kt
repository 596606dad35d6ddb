/*
 * Decides whether a body stays balanced if one effector lifts, by building a convex support
 * polygon in plan view (X and Z, ignoring Y) from the remaining grounded contacts and testing the
 * body's center of mass against it. evaluate filters the contacts, rejects too few or a flat hull,
 * then checks containment, then compares the distance outside against a leeway to choose STABLE,
 * MARGINAL or UNSTABLE. The hull, containment and distance helpers all rest on the same
 * point-to-segment geometry. Apart from the configured leeway, no state is kept between calls.
 */
package cn.velvatec.animation.ik.foot_planning.runtime

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * polygonLeeway is the plan-view distance the center of mass may lie outside the hull and still be
 * reported as MARGINAL and stable.
 */
class PredictIkSupportPolygonStabilityEvaluator(
    private val polygonLeeway: Double = DEFAULT_POLYGON_LEEWAY,
) : PredictIkStabilityEvaluator {
    override fun evaluate(
        groundedContacts: Collection<PredictIkSupportContact>,
        candidateLiftedEffectorId: PredictIkEffectorId?,
        bodyCenterOfMassWorld: Vec3,
    ): PredictIkStabilityEvaluation {
        // Dropping the candidate's contact makes the test describe the stance after it lifts; NaN
        // or infinite points are discarded, and only the first contact per effector is kept.
        val contacts = groundedContacts
            .filter { it.effectorId != candidateLiftedEffectorId && it.pointWorld.isFinitePoint() }
            .distinctBy { it.effectorId }
        // A linked set keeps the contacts' input order in the reported ids.
        val groundedEffectorIds = contacts.mapTo(linkedSetOf()) { it.effectorId }
        // Fewer than three distinct effectors cannot enclose an area.
        if (contacts.size < MIN_SUPPORT_POLYGON_POINTS) {
            return PredictIkStabilityEvaluation(
                state = PredictIkStabilityState.UNSTABLE,
                reason = "insufficient_support_polygon",
                stable = false,
                candidateLiftedEffectorId = candidateLiftedEffectorId,
                groundedEffectorIds = groundedEffectorIds,
                bodyCenterOfMassWorld = bodyCenterOfMassWorld,
            )
        }

        // Y is dropped, so contacts at the same X and Z merge, and contacts that line up in plan
        // view yield fewer than three hull points, which the next check reports as degenerate.
        val polygon = convexHull(contacts.map { ContactPoint(it.pointWorld.x, it.pointWorld.z, it.pointWorld) })
        if (polygon.size < MIN_SUPPORT_POLYGON_POINTS) {
            return PredictIkStabilityEvaluation(
                state = PredictIkStabilityState.UNSTABLE,
                reason = "degenerate_support_polygon",
                stable = false,
                candidateLiftedEffectorId = candidateLiftedEffectorId,
                groundedEffectorIds = groundedEffectorIds,
                supportPolygonPointsWorld = polygon.map { it.pointWorld },
                bodyCenterOfMassWorld = bodyCenterOfMassWorld,
            )
        }

        val com = ContactPoint(bodyCenterOfMassWorld.x, bodyCenterOfMassWorld.z, bodyCenterOfMassWorld)
        // A center of mass lying on an edge counts as inside and is reported with distance zero.
        if (containsPoint(polygon, com)) {
            return PredictIkStabilityEvaluation(
                state = PredictIkStabilityState.STABLE,
                reason = "com_inside_support_polygon",
                stable = true,
                candidateLiftedEffectorId = candidateLiftedEffectorId,
                groundedEffectorIds = groundedEffectorIds,
                supportPolygonPointsWorld = polygon.map { it.pointWorld },
                bodyCenterOfMassWorld = bodyCenterOfMassWorld,
                distanceToSupportPolygon = 0.0,
            )
        }

        // Because the point is outside, this is the distance to the nearest hull edge.
        val distance = distanceToPolygon(polygon, com)
        // Non-finite or non-positive leeway counts as no leeway.
        val effectivePolygonLeeway = polygonLeeway.takeIf { abs(it) <= Double.MAX_VALUE && it > 0.0 } ?: 0.0
        // With the default leeway of 0.12, a distance of 0.1 gives MARGINAL with stable true,
        // while 0.2 gives UNSTABLE.
        return when {
            distance <= effectivePolygonLeeway -> PredictIkStabilityEvaluation(
                state = PredictIkStabilityState.MARGINAL,
                reason = "com_within_polygon_leeway",
                stable = true,
                candidateLiftedEffectorId = candidateLiftedEffectorId,
                groundedEffectorIds = groundedEffectorIds,
                supportPolygonPointsWorld = polygon.map { it.pointWorld },
                bodyCenterOfMassWorld = bodyCenterOfMassWorld,
                distanceToSupportPolygon = distance,
            )
            else -> PredictIkStabilityEvaluation(
                state = PredictIkStabilityState.UNSTABLE,
                reason = "com_outside_support_polygon",
                stable = false,
                candidateLiftedEffectorId = candidateLiftedEffectorId,
                groundedEffectorIds = groundedEffectorIds,
                supportPolygonPointsWorld = polygon.map { it.pointWorld },
                bodyCenterOfMassWorld = bodyCenterOfMassWorld,
                distanceToSupportPolygon = distance,
            )
        }
    }

    /**
     * Only x and z feed the geometry; pointWorld carries the original position back into the
     * reported polygon.
     */
    private data class ContactPoint(
        val x: Double,
        val z: Double,
        val pointWorld: Vec3,
    )

    // Monotone chain hull on the XZ plane; collinear points are dropped.
    private fun convexHull(points: List<ContactPoint>): List<ContactPoint> {
        /**
         * Removing XZ duplicates before sorting by x, then z, keeps zero-length edges out of the
         * chains.
         */
        val sorted = points
            .distinctBy { it.x to it.z }
            .sortedWith(compareBy<ContactPoint> { it.x }.thenBy { it.z })
        if (sorted.size <= 1) {
            return sorted
        }

        val lower = ArrayList<ContactPoint>()
        for (point in sorted) {
            // Popping every turn whose cross product is not above the epsilon keeps only strict
            // counterclockwise turns, so collinear middle points are removed.
            while (lower.size >= 2 && cross(lower[lower.size - 2], lower[lower.size - 1], point) <= HULL_EPSILON) {
                lower.removeAt(lower.lastIndex)
            }
            lower.add(point)
        }

        val upper = ArrayList<ContactPoint>()
        for (point in sorted.asReversed()) {
            while (upper.size >= 2 && cross(upper[upper.size - 2], upper[upper.size - 1], point) <= HULL_EPSILON) {
                upper.removeAt(upper.lastIndex)
            }
            upper.add(point)
        }

        /**
         * Each chain ends where the other begins, so dropping the last point of each avoids
         * duplicates; for (0,0),(1,0),(2,0) this returns just (0,0) and (2,0).
         */
        return lower.dropLast(1) + upper.dropLast(1)
    }

    /**
     * Even-odd ray casting toward +x decides containment; testing the edge distance first settles
     * boundary points, where ray casting is ambiguous.
     */
    private fun containsPoint(polygon: List<ContactPoint>, point: ContactPoint): Boolean {
        var inside = false
        var j = polygon.lastIndex
        for (i in polygon.indices) {
            val yi = polygon[i]
            val yj = polygon[j]
            if (distanceToSegment(point, yj, yi) <= POINT_ON_EDGE_EPSILON) {
                return true
            }
            // The division only runs once the z values straddle the point, so yj.z minus yi.z
            // cannot be zero there.
            val intersects = ((yi.z > point.z) != (yj.z > point.z)) &&
                (point.x < (yj.x - yi.x) * (point.z - yi.z) / (yj.z - yi.z) + yi.x)
            if (intersects) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    private fun distanceToPolygon(polygon: List<ContactPoint>, point: ContactPoint): Double {
        // Callers pass at least three hull points here, so the minimum ends finite.
        var minimum = Double.POSITIVE_INFINITY
        var j = polygon.lastIndex
        for (i in polygon.indices) {
            minimum = min(minimum, distanceToSegment(point, polygon[j], polygon[i]))
            j = i
        }
        return minimum
    }

    /**
     * The point is projected onto the line through a and b, then clamped to the segment; for
     * a=(0,0), b=(2,0) and point (3,1), t=1.5 clamps to 1, giving distance sqrt(2) ≈ 1.414.
     */
    private fun distanceToSegment(point: ContactPoint, a: ContactPoint, b: ContactPoint): Double {
        val dx = b.x - a.x
        val dz = b.z - a.z
        val lengthSq = dx * dx + dz * dz
        // A near-zero-length segment is treated as a point, which avoids dividing by zero.
        if (lengthSq <= POINT_ON_EDGE_EPSILON) {
            return planarDistance(point, a)
        }
        val t = (((point.x - a.x) * dx) + ((point.z - a.z) * dz)) / lengthSq
        val clamped = t.coerceIn(0.0, 1.0)
        // Only x and z are read from this point, so its Vec3 is never used.
        val closest = ContactPoint(
            a.x + dx * clamped,
            a.z + dz * clamped,
            Vec3.ZERO,
        )
        return planarDistance(point, closest)
    }

    private fun planarDistance(a: ContactPoint, b: ContactPoint): Double {
        val dx = a.x - b.x
        val dz = a.z - b.z
        return sqrt(dx * dx + dz * dz)
    }

    /**
     * Positive when a, b, c turn counterclockwise with x as the first axis and z as the second;
     * zero when they are collinear.
     */
    private fun cross(a: ContactPoint, b: ContactPoint, c: ContactPoint): Double =
        (b.x - a.x) * (c.z - a.z) - (b.z - a.z) * (c.x - a.x)

    /**
     * abs of NaN compared with MAX_VALUE is false, so both NaN and infinities fail this check.
     */
    private fun Vec3.isFinitePoint(): Boolean =
        abs(x) <= Double.MAX_VALUE && abs(y) <= Double.MAX_VALUE && abs(z) <= Double.MAX_VALUE

    companion object {
        private const val DEFAULT_POLYGON_LEEWAY = 0.12
        private const val MIN_SUPPORT_POLYGON_POINTS = 3
        /**
         * Turns within this tolerance count as collinear.
         */
        private const val HULL_EPSILON = 1e-9
        /**
         * Used both as a distance and as a squared segment length.
         */
        private const val POINT_ON_EDGE_EPSILON = 1e-7
    }
}
