package cn.velvatec.animation.rotation

import kotlin.math.abs

/**
 * Decides when a standing character turns in place. Once the view has been at least
 * [viewYawAngleThreshold] degrees away from the body for [turnCheckDelaySeconds] (less while the
 * view is turning fast), a turn of 90 or 180 degrees towards the view is requested; the request
 * stays until it is taken with [clearRequest].
 */
class RotationTurnInPlaceController {
    var viewYawAngleThreshold: Float = 60.0f
    var turnCheckDelaySeconds: Float = 0.25f

    /** View turn speed (degrees per second) at and above which the turn starts without delay. */
    var instantTurnViewYawSpeed: Float = 360.0f

    /** Views at least this far away turn 180 degrees instead of 90. */
    var turn180Threshold: Float = 130.0f

    /** Horizontal speed above which the character counts as moving and never turns in place. */
    var maxHorizontalSpeed: Float = 0.05f

    private var elapsedSeconds = 0f
    private var request = RotationTurnRequest.NONE

    fun update(viewYawDelta: Float, viewYawSpeed: Float, horizontalSpeed: Float, deltaTime: Float, canTurn: Boolean) {
        // Moving, being unable to turn or the view coming back inside the threshold restarts the
        // wait.
        if (!canTurn || horizontalSpeed > maxHorizontalSpeed || abs(viewYawDelta) < viewYawAngleThreshold) {
            elapsedSeconds = 0f
            return
        }
        // A negative time step is ignored, so the wait never runs backwards.
        elapsedSeconds += deltaTime.coerceAtLeast(0f)
        val delay = if (abs(viewYawSpeed) >= instantTurnViewYawSpeed) 0f else turnCheckDelaySeconds
        // A pending request blocks a new one while the timer keeps running, so another can follow
        // as soon as it is cleared.
        if (elapsedSeconds < delay || request != RotationTurnRequest.NONE) return
        val wide = abs(viewYawDelta) >= turn180Threshold
        request = when {
            // A negative delta turns left; zero or positive turns right.
            viewYawDelta < 0f -> if (wide) RotationTurnRequest.LEFT_180 else RotationTurnRequest.LEFT_90
            else -> if (wide) RotationTurnRequest.RIGHT_180 else RotationTurnRequest.RIGHT_90
        }
        elapsedSeconds = 0f
    }

    fun getCurrentRequest(): RotationTurnRequest = request

    fun clearRequest() {
        request = RotationTurnRequest.NONE
    }

    fun reset() {
        elapsedSeconds = 0f
        request = RotationTurnRequest.NONE
    }
}
