package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.ik.foot_planning.model.PredictIkFootPathPoint
import kotlin.math.abs
import kotlin.math.sqrt

class GraphAnimationController {

    // Prefers the live stair path; falls back to the latched mesh recovery path when it is empty.
    private fun readGenericStairRecoveryPathPoints(): List<PredictIkFootPathPoint> {
        val live = getGraphParameter("spark.stair_path.path")
            .let { value -> (value as? List<*>)?.mapNotNull(::coercePredictIkPathPoint).orEmpty() }
        if (live.isNotEmpty()) {
            return live
        }
        return meshRecoveryLatchedPathOrEmpty().mapNotNull(::coercePredictIkPathPoint)
    }

    private fun isGenericStairDescentRecoveryActive(): Boolean {
        val pathPoints = readGenericStairRecoveryPathPoints()
        if (hasGenericStairAuthoredDescentGeometry(pathPoints)) {
            return true
        }
        // Each ground point tries the stair parameter first, then the body path parameter, then
        // the latched mesh value.
        val startGround = readVec3Value(getGraphParameter("spark.stair_path.start_ground"))
            ?: readVec3Value(getGraphParameter("spark.locomotion.body_path.start_ground"))
            ?: meshRecoveryLatchedStartGroundOrNull()
        val endGround = readVec3Value(getGraphParameter("spark.stair_path.end_ground"))
            ?: readVec3Value(getGraphParameter("spark.locomotion.body_path.end_ground"))
            ?: meshRecoveryLatchedEndGroundOrNull()
        return isGenericStairDescendingBodyPath(startGround, endGround)
    }

    private fun resolveGenericStairTakeoverFixedDurationSpeed(totalDistance: Double): Double {
        val durationSec = genericStairTakeoverDurationSec()
        // Degenerate or non-finite distances fall back to a fixed speed of 3.0. For example, a
        // distance of 1.5 over 0.5 s gives 3.0 as well.
        val safeDistance = totalDistance.takeIf { it.isFinite() && it > 1.0e-4 } ?: return 3.0
        return (safeDistance / durationSec).takeIf { it.isFinite() && it > 1.0e-4 } ?: 3.0
    }

    private fun resolveGenericStairTakeoverFixedDurationRemainingTime(
        totalDistance: Double,
        remainingDistance: Double,
    ): Double {
        if (remainingDistance <= 1.0e-4) {
            return 0.0
        }
        // The time is scaled by the remaining fraction. For example, 0.4 remaining of 1.6 total
        // gives 0.5 * 0.25 = 0.125 s.
        val safeTotalDistance = totalDistance.takeIf { it.isFinite() && it > 1.0e-4 } ?: return 1.0e-4
        val remainingRatio = (remainingDistance / safeTotalDistance).coerceIn(0.0, 1.0)
        // The 1.0e-4 floor keeps an unfinished move from reporting zero time, which is reserved
        // for the finished case above.
        return (genericStairTakeoverDurationSec() * remainingRatio)
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(1.0e-4)
            ?: 1.0e-4
    }

    private fun genericStairTakeoverDurationSec(): Double {
        return 0.5
    }

    // Splits the descent into a flat upper segment and a slope segment, each with its own duration.
    private fun resolveGenericStairDescentTakeoverTiming(
        pathPoints: List<PredictIkFootPathPoint>,
        totalDistance: Double,
        remainingDistance: Double,
    ): GenericStairDescentTakeoverTiming? {
        val upperDistance = resolveGenericStairDescentUpperSegmentDistance(pathPoints)
            ?.takeIf { it.isFinite() && it > 1.0e-4 }
            ?: return null
        val finiteTotalDistance = totalDistance.takeIf { it.isFinite() && it > 1.0e-4 } ?: return null
        // An upper segment longer than the whole path (beyond tolerance) means the geometry does
        // not match the total, so no two-phase timing is produced.
        if (upperDistance > finiteTotalDistance + 1.0e-4) {
            return null
        }
        // Finished or non-finite remaining distance yields zero speed and zero time but keeps the
        // segment data.
        val safeRemainingDistance = remainingDistance.takeIf { it.isFinite() && it > 1.0e-4 }
            ?: return GenericStairDescentTakeoverTiming(
                0.0,
                0.0,
                upperDistance,
                genericStairDescentPressDurationSec(),
                genericStairDescentSlopeDurationSec(),
            )
        val pressDuration = genericStairDescentPressDurationSec().takeIf { it.isFinite() && it > 1.0e-4 } ?: return null
        val slopeDuration = genericStairDescentSlopeDurationSec().takeIf { it.isFinite() && it > 1.0e-4 } ?: return null
        val slopeDistance = (finiteTotalDistance - upperDistance).takeIf { it.isFinite() && it > 1.0e-4 } ?: return null
        // Clamped so overshoot or a remaining distance above the total never gives negative or
        // excess progress.
        val traveledDistance = (finiteTotalDistance - safeRemainingDistance).coerceIn(0.0, finiteTotalDistance)
        val remainingTimeSec = resolveGenericStairDescentTwoPhaseRemainingTime(
            traveledDistance,
            upperDistance,
            slopeDistance,
            pressDuration,
            slopeDuration,
        )
        // Speed follows the phase currently being traveled. For example, an upper segment of 0.6
        // over 0.3 s gives 2.0 until the press phase ends, then slope distance / 0.3.
        val completionSpeed = if (traveledDistance < upperDistance - 1.0e-4) {
            upperDistance / pressDuration
        } else {
            slopeDistance / slopeDuration
        }.takeIf { it.isFinite() && it > 1.0e-4 } ?: return null
        return GenericStairDescentTakeoverTiming(
            completionSpeed,
            remainingTimeSec.takeIf { it.isFinite() }?.coerceAtLeast(1.0e-4) ?: 1.0e-4,
            upperDistance,
            pressDuration,
            slopeDuration,
        )
    }

    /**
     * Upper segment is the horizontal run from the first to the second point. Returns null unless
     * there are at least 3 points, all three y values are finite, the first two share a height
     * within 1.0e-4, and the last point sits more than 0.05 below the start.
     */
    private fun resolveGenericStairDescentUpperSegmentDistance(
        pathPoints: List<PredictIkFootPathPoint>,
    ): Double? {
        if (pathPoints.size < 3) {
            return null
        }
        val start = pathPoints[0].pointWorld
        val second = pathPoints[1].pointWorld
        val last = pathPoints.last().pointWorld
        if (!start.y.isFinite() || !second.y.isFinite() || !last.y.isFinite()) {
            return null
        }
        if (abs(start.y - second.y) > 1.0e-4) {
            return null
        }
        if (last.y >= start.y - 0.05) {
            return null
        }
        val dx = second.x - start.x
        val dz = second.z - start.z
        val distance = sqrt(dx * dx + dz * dz)
        return distance.takeIf { it.isFinite() && it > 1.0e-4 }
    }

    private fun genericStairDescentPressDurationSec(): Double {
        return 0.3
    }

    private fun genericStairDescentSlopeDurationSec(): Double {
        return 0.3
    }
}
