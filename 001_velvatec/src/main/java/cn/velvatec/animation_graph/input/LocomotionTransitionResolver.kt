package cn.velvatec.animation_graph.input

import net.minecraft.util.Mth
import kotlin.math.abs

/**
 * Detects start, stop, quick stop and pivot transitions from one entity's successive locomotion
 * contracts (one call a tick) and keeps each active for a short window.
 */
class LocomotionTransitionResolver {
    private companion object {
        /**
         * Age grows by a fixed 0.05 s per call, so update must run exactly once per 20 Hz tick.
         */
        const val TICK_SECONDS = 0.05f
        /** How long a transition stays active. */
        const val WINDOW_SECONDS = 0.35f
        /** Change of movement yaw, in degrees, that counts as a pivot. */
        const val PIVOT_DEGREES = 120.0f
        /** Gait amount from which a stop is a quick stop. */
        const val QUICK_STOP_GAIT_AMOUNT = 2.5f
    }

    private var wasMoving = false
    private var lastVelocityYawDeg: Float? = null
    private var lastGaitAmount = 0.0f
    private var current = LocomotionTransition.NONE

    fun update(contract: LocomotionContract): LocomotionTransition {
        // Branch order sets priority: start, then stop, then pivot. A start needs real input, so
        // root motion alone never starts.
        val started = when {
            !wasMoving && contract.shouldMove && contract.hasInput ->
                LocomotionTransitionType.START
            wasMoving && !contract.shouldMove ->
                if (lastGaitAmount >= QUICK_STOP_GAIT_AMOUNT) LocomotionTransitionType.QUICK_STOP else LocomotionTransitionType.STOP
            contract.moving && isPivot(contract.velocityYawDeg) ->
                LocomotionTransitionType.PIVOT
            else -> null
        }
        current = if (started != null) {
            // A new transition replaces any active one and restarts its window. A stop has no
            // velocity yaw, so it takes the last known direction.
            LocomotionTransition(
                active = true,
                type = started,
                directionYawDeg = contract.velocityYawDeg ?: lastVelocityYawDeg ?: 0.0f,
                playRate = 1.0f,
                ageSeconds = 0.0f
            )
        } else if (current.active) {
            // Example: with 0.35 s windows and 0.05 s ticks, a transition lasts about seven ticks.
            val age = current.ageSeconds + TICK_SECONDS
            if (age >= WINDOW_SECONDS) LocomotionTransition.NONE else current.copy(ageSeconds = age)
        } else {
            current
        }
        wasMoving = contract.shouldMove
        // A null yaw keeps the old value, so a pivot compares against the last moving direction.
        contract.velocityYawDeg?.let { lastVelocityYawDeg = it }
        lastGaitAmount = contract.gaitAmount
        return current
    }

    private fun isPivot(velocityYawDeg: Float?): Boolean {
        val last = lastVelocityYawDeg ?: return false
        val now = velocityYawDeg ?: return false
        // wrapDegrees keeps the difference in -180..180, so going from 350 to 10 is a 20 degree
        // change, not 340.
        return abs(Mth.wrapDegrees(now - last)) >= PIVOT_DEGREES
    }
}
