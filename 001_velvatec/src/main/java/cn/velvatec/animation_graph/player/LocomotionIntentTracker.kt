package cn.velvatec.animation_graph.player

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/** One tick of a player's movement intent, as [LocomotionIntentTracker.update] resolved it. */
data class LocomotionIntentSnapshot(
    /** Live movement input this tick. */
    val active: Boolean,
    /** Live input, or released within the short hold window. */
    val recentlyMoving: Boolean,
    /** World yaw the movement wants; held after release. */
    val desiredYawDeg: Float,
    /** Whether movement may turn the body. */
    val shouldUseMovingRotation: Boolean,
    /** Ticks since the intent was released; 0 while active. */
    val releaseTicks: Int,
    val magnitude: Float,
    /** The stop / hips-direction hold window after release. */
    val stopActive: Boolean,
    val stopElapsedTicks: Int,
    /** Facing kept after release: its world yaw and its local axes. */
    val idleFacingYawDeg: Float,
    val idleFacingForwardAxis: Float,
    val idleFacingLeftAxis: Float,
    /** The last live blend direction, held while recently moving. */
    val blendForwardAxis: Float,
    val blendLeftAxis: Float
)

/**
 * Follows one player's movement intent across ticks: when input is live, how long ago it was
 * released, and the direction to keep holding after release (so release does not snap the
 * locomotion blend or facing back at once).
 */
class LocomotionIntentTracker {
    private companion object {
        /** Raw axis magnitude above which input counts as live. */
        const val INPUT_EPSILON = 0.05f
        /** Ticks after release that still count as recently moving. */
        const val RELEASE_HOLD_TICKS = 4
        /** Ticks after release that the stop window lasts. */
        const val STOP_HOLD_TICKS = 10
    }

    /**
     * Int.MAX_VALUE means no input was ever live. The counter also stops there after a long
     * release, so it never overflows.
     */
    private var releaseTicks = Int.MAX_VALUE
    private var everActive = false
    private var desiredYawDeg = 0.0f
    private var magnitude = 0.0f
    private var heldForward = 0.0f
    private var heldLeft = 0.0f

    fun update(
        rawForwardAxis: Float,
        rawLeftAxis: Float,
        inputMagnitude: Float,
        speed: Float,
        inputYawDeg: Float?,
        finalInputYawDeg: Float,
        paused: Boolean
    ): LocomotionIntentSnapshot {
        val forward = if (rawForwardAxis.isFinite()) rawForwardAxis else 0.0f
        val left = if (rawLeftAxis.isFinite()) rawLeftAxis else 0.0f
        val rawMagnitude = sqrt(forward * forward + left * left)
        // While paused, live axes still count as no input, and the release count keeps running.
        val active = !paused && rawMagnitude > INPUT_EPSILON
        if (active) {
            everActive = true
            releaseTicks = 0
            // Without a separate input yaw, the final input yaw is used.
            desiredYawDeg = inputYawDeg ?: finalInputYawDeg
            // A non-finite magnitude from the caller falls back to the raw axis length.
            magnitude = inputMagnitude.takeIf { it.isFinite() } ?: rawMagnitude
            // The held direction is the live direction scaled so its larger axis is 1.
            val maxAxis = max(abs(forward), abs(left))
            // Active means the length is above 0.05, so the larger axis is above about 0.035 and
            // the division is never by zero. For example, forward 0.5 and left 0.25 are held as
            // 1.0 and 0.5.
            heldForward = (forward / maxAxis).coerceIn(-1.0f, 1.0f)
            heldLeft = (left / maxAxis).coerceIn(-1.0f, 1.0f)
        } else if (releaseTicks != Int.MAX_VALUE) {
            releaseTicks++
        }
        // Before the first live input, neither the recently-moving window nor the stop window can
        // open.
        val released = everActive && !active
        // Release ticks 1 to 4 still count as recently moving; the stop window covers ticks 1 to
        // 10.
        val recentlyMoving = active || (released && releaseTicks <= RELEASE_HOLD_TICKS)
        val stopActive = released && releaseTicks <= STOP_HOLD_TICKS
        return LocomotionIntentSnapshot(
            active = active,
            recentlyMoving = recentlyMoving,
            desiredYawDeg = desiredYawDeg,
            shouldUseMovingRotation = recentlyMoving && (active || speed > 0.0f),
            releaseTicks = if (active || !everActive) 0 else releaseTicks,
            magnitude = if (recentlyMoving) magnitude else 0.0f,
            stopActive = stopActive,
            stopElapsedTicks = if (stopActive) releaseTicks else 0,
            idleFacingYawDeg = desiredYawDeg,
            idleFacingForwardAxis = if (everActive) heldForward else 0.0f,
            idleFacingLeftAxis = if (everActive) heldLeft else 0.0f,
            blendForwardAxis = heldForward,
            blendLeftAxis = heldLeft
        )
    }
}
