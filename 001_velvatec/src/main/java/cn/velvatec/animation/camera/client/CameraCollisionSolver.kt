/*
 * Shortens a camera arm from anchor toward the desired position when a caller-supplied segment
 * query reports a hit, keeping state between calls. A hit pulls the arm in at once; only after
 * releaseMissFrames clear calls does it ease back out, paced by the time elapsed between calls.
 * Call reset to start fresh.
 */
package cn.velvatec.animation.camera.client

import kotlin.math.abs
import org.joml.Vector3d

/**
 * Camera-specific collision solver.
 * Blocking reacts immediately; recovery can optionally ease toward the farther desired distance.
 */
class CameraCollisionSolver(
    private val radius: Double = 0.12,
    private val safetyMargin: Double = 0.05,
    /** Distance close enough to the desired distance to snap to it. */
    private val releaseMargin: Double = 0.15,
    private val releaseMissFrames: Int = 3,
    private val recoverySeconds: Float = 0.1f,
) {
    private var blocked = false
    private var clearFrames = 0
    /**
     * NaN until the first solve, which seeds it with the full distance; frameTime likewise holds
     * the previous call's time.
     */
    private var armDistance = Double.NaN
    private var frameTime = Double.NaN

    fun solve(
        anchor: Vector3d,
        desired: Vector3d,
        targetFrameTime: Double,
        query: (Vector3d, Vector3d) -> Double?,
    ): CameraCollisionResult {
        val rawDelta = Vector3d(desired).sub(anchor)
        val distance = rawDelta.length()
        // A degenerate or non-finite arm clears state and returns the desired position unblocked.
        if (!distance.isFinite() || distance <= EPSILON) {
            reset()
            return CameraCollisionResult(Vector3d(desired), false, 1.0, distance)
        }

        val direction = rawDelta.div(distance)
        // Horizontal vector perpendicular to the direction; a vertical direction falls back to the
        // X axis.
        val right = Vector3d(direction.z, 0.0, -direction.x)
        if (right.lengthSquared() <= EPSILON) right.set(1.0, 0.0, 0.0) else right.normalize()
        val up = Vector3d(right).cross(direction).normalize()
        // Centre probe plus four offset by radius along right and up, sweeping a rough tube
        // instead of a line.
        val offsets = listOf(
            Vector3d(), Vector3d(right).mul(radius), Vector3d(right).mul(-radius),
            Vector3d(up).mul(radius), Vector3d(up).mul(-radius),
        )
        // Nearest finite hit fraction over all probes, or null when none hits.
        val fraction = offsets.mapNotNull { offset ->
            query(Vector3d(anchor).add(offset), Vector3d(desired).add(offset))
                ?.takeIf(Double::isFinite)?.coerceIn(0.0, 1.0)
        }.minOrNull()

        // Elapsed time clamped to 0..0.25 s; zero on the first call and after reset.
        val deltaSeconds = if (frameTime.isFinite() && targetFrameTime.isFinite()) {
            (targetFrameTime - frameTime).coerceIn(0.0, 0.25)
        } else 0.0
        frameTime = targetFrameTime
        if (!armDistance.isFinite()) armDistance = distance

        // Example: distance 4 and fraction 0.5 give safe 1.95; a shorter safe distance snaps in
        // now, a longer one eases out.
        if (fraction != null && fraction < 0.9999) {
            val safe = (distance * fraction - safetyMargin).coerceIn(0.0, distance)
            clearFrames = 0
            blocked = true
            armDistance = if (safe <= armDistance) safe else {
                val alpha = CameraRuntimeMath.exponentialAlpha(deltaSeconds, recoverySeconds)
                armDistance + (safe - armDistance) * alpha
            }
        } else {
            if (blocked) {
                clearFrames += 1
                if (clearFrames >= releaseMissFrames) blocked = false
            }
            if (!blocked) {
                val alpha = CameraRuntimeMath.exponentialAlpha(deltaSeconds, recoverySeconds)
                armDistance += (distance - armDistance) * alpha
                // Snaps once within releaseMargin times alpha, e.g. 0.15 × 0.5 = 0.075; alpha is
                // floored at 0.01.
                if (abs(distance - armDistance) <= releaseMargin * alpha.coerceAtLeast(0.01f)) {
                    armDistance = distance
                }
            }
        }
        // Keeps the arm within the current desired distance, which may shrink between calls.
        armDistance = armDistance.coerceIn(0.0, distance)
        val position = Vector3d(anchor).add(Vector3d(direction).mul(armDistance))
        return CameraCollisionResult(position, blocked, (armDistance / distance).coerceIn(0.0, 1.0), armDistance)
    }

    fun reset() {
        blocked = false
        clearFrames = 0
        armDistance = Double.NaN
        frameTime = Double.NaN
    }

    companion object {
        private const val EPSILON = 1.0e-4
    }
}
