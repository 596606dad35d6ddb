/*
 * Classifies a current distance against a required combat distance. Two optional candidate
 * distances are first merged into one. Evaluation then reports too close, at distance or too far
 * within a tolerance, or disabled when either distance is unusable.
 */
package cn.velvatec.npc.control.combat_spacing

import kotlin.math.abs

object CombatSpacingResolver {
    const val DEFAULT_TOLERANCE = 0.05

    fun resolveRequiredDistance(firstDistance: Double?, secondDistance: Double?): Double? {
        val first = validDistanceOrNull(firstDistance)
        val second = validDistanceOrNull(secondDistance)
        // The smaller valid value wins: 2.0 and 3.5 give 2.0, null and 3.5 give 3.5, and two
        // invalid inputs give null.
        return if (first != null && second != null) minOf(first, second) else first ?: second
    }

    fun evaluate(
        currentDistance: Double,
        requiredDistance: Double?,
        tolerance: Double = DEFAULT_TOLERANCE,
    ): CombatSpacingEvaluation {
        val required = validDistanceOrNull(requiredDistance)
        if (!currentDistance.isFinite() || required == null) {
            return CombatSpacingEvaluation(CombatSpacingState.DISABLED, currentDistance, null)
        }

        // A negative or non-finite tolerance falls back to 0.05.
        val safeTolerance = if (tolerance.isFinite() && tolerance >= 0.0) tolerance else DEFAULT_TOLERANCE
        val delta = currentDistance - required
        val state = when {
            // With required 2.0 and tolerance 0.05, 1.95 through 2.05 count as at distance and 1.9
            // is too close.
            abs(delta) <= safeTolerance -> CombatSpacingState.AT_DISTANCE
            delta < 0.0 -> CombatSpacingState.TOO_CLOSE
            else -> CombatSpacingState.TOO_FAR
        }
        return CombatSpacingEvaluation(state, currentDistance, required)
    }

    private fun validDistanceOrNull(distance: Double?): Double? =
        distance?.takeIf { it.isFinite() && it > 0.0 }
}
