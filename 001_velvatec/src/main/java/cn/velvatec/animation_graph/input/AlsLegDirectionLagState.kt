/*
 * Keeps a leg facing yaw that trails the body yaw, each update stepping toward the body at a set
 * fraction of the body's last measured turn speed. The facing, the previous body yaw and the last
 * speed persist across calls. The first call, and any call with enabled false, snaps the facing to
 * the body and clears the speed.
 */
package cn.velvatec.animation_graph.input

import net.minecraft.util.Mth
import kotlin.math.abs
import kotlin.math.sign

class AlsLegDirectionLagState {
    var facingYawDeg: Float = 0.0f
        private set
    var catchingUp: Boolean = false
        private set

    private var initialized = false
    private var previousBodyYawDeg = 0.0f
    private var lastBodySpeedDegPerSecond = 0.0f

    // Moves the leg facing toward the body yaw at a fraction of the body's last turn speed.
    fun update(bodyYawDeg: Float, enabled: Boolean, followRatio: Float, deltaSeconds: Float = 0.05f): Float {
        // A non-finite body yaw falls back to the current facing, so the leg holds still that
        // frame.
        val sanitizedBodyYaw = Mth.wrapDegrees(if (bodyYawDeg.isFinite()) bodyYawDeg else facingYawDeg)
        val sanitizedRatio = if (followRatio.isFinite()) followRatio.coerceIn(0.0f, 1.0f) else 0.5f
        val sanitizedDelta = if (deltaSeconds.isFinite()) deltaSeconds.coerceAtLeast(0.0001f) else 0.05f

        if (!initialized || !enabled) {
            initialized = true
            facingYawDeg = sanitizedBodyYaw
            previousBodyYawDeg = sanitizedBodyYaw
            lastBodySpeedDegPerSecond = 0.0f
            catchingUp = false
            return facingYawDeg
        }

        val bodyDelta = abs(Mth.wrapDegrees(sanitizedBodyYaw - previousBodyYawDeg))
        if (bodyDelta > 0.0001f) {
            // Speed is only refreshed when the body actually turned, so after the body stops the
            // leg keeps closing the gap at the last speed; e.g. 10° over 0.05 s gives 200°/s.
            lastBodySpeedDegPerSecond = (bodyDelta / sanitizedDelta).coerceIn(0.0f, 3600.0f)
        }
        previousBodyYawDeg = sanitizedBodyYaw

        val remainingDelta = Mth.wrapDegrees(sanitizedBodyYaw - facingYawDeg)
        // Example: 200°/s × ratio 0.5 × 0.05 s allows a 5° step this update.
        val maxStep = lastBodySpeedDegPerSecond * sanitizedRatio * sanitizedDelta
        if (abs(remainingDelta) <= maxStep) {
            facingYawDeg = sanitizedBodyYaw
            catchingUp = false
        } else if (maxStep > 0.0f) {
            facingYawDeg = Mth.wrapDegrees(facingYawDeg + sign(remainingDelta) * maxStep)
            catchingUp = true
        } else {
            // A ratio of zero or no recorded speed leaves the facing frozen while still flagged as
            // catching up.
            catchingUp = true
        }
        return facingYawDeg
    }
}
