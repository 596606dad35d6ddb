/*
 * Holds one camera track as frames baked at SAMPLE_RATE frames per second and rebuilds the camera
 * state at any time. sample wraps or clamps the time, finds the two neighbouring frames by index,
 * and returns either a frame copy or a lerp/slerp blend. Every path returns fresh objects, so
 * callers may mutate the result.
 */
package cn.velvatec.animation.camera

import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.abs
import kotlin.math.floor

internal data class CameraBlockbenchTrack(
    val key: CameraTrackKey,
    val cameraUuid: String,
    val parentBoneName: String?,
    val durationSeconds: Float,
    val frames: List<CameraBakedFrame>,
    val sourceSha256: String,
    val dialect: CameraTrackDialect = CameraTrackDialect.RAW_ANIMATORS,
    val loopMode: CameraTrackLoopMode = CameraTrackLoopMode.ONCE,
    val parentBoneChain: List<String> = emptyList(),
) {
    /** Samples using the track's own loop mode. */
    fun sample(timeSeconds: Float): CameraBakedFrame {
        return sample(timeSeconds, loopMode == CameraTrackLoopMode.LOOP)
    }

    fun sample(timeSeconds: Float, loop: Boolean): CameraBakedFrame {
        // Frames must not be empty. With one frame or a non-positive duration there is no segment
        // to interpolate.
        if (frames.size == 1 || durationSeconds <= 0f) return frames.first().copyMutable()

        // NaN and infinite times fall back to zero.
        val clampedTime = timeSeconds.takeIf { it.isFinite() } ?: 0f
        // Looping uses a double modulo so negative times wrap forward: duration 2 and time -0.5
        // give 1.5.
        val time = if (loop) {
            ((clampedTime % durationSeconds) + durationSeconds) % durationSeconds
        } else {
            clampedTime.coerceIn(0f, durationSeconds)
        }
        if (abs(time - durationSeconds) <= SAMPLE_EPSILON) {
            return frames.last().copyMutable()
        }

        // Frame i sits at i / SAMPLE_RATE seconds. For example, time 0.37 gives position 7.4, so
        // the neighbouring frames are 7 and 8, at 0.35 s and 0.40 s.
        val position = time * SAMPLE_RATE
        val before = floor(position).toInt().coerceIn(0, frames.lastIndex)
        val after = (before + 1).coerceAtMost(frames.lastIndex)
        val start = frames[before]
        val end = frames[after]
        val beforeTime = before / SAMPLE_RATE
        if (abs(time - beforeTime) <= SAMPLE_EPSILON || before == after) return start.copyMutable()

        // The final frame is pinned to the duration, so the last segment may be shorter than one
        // sample step.
        val afterTime = if (after == frames.lastIndex) durationSeconds else after / SAMPLE_RATE
        if (abs(time - afterTime) <= SAMPLE_EPSILON) return end.copyMutable()
        // A stepped end frame holds the start value until its exact time is reached.
        if (end.stepFromPrevious) return start.copyMutable()

        // Interpolation factor within the segment, kept in [0, 1].
        val alpha = ((time - beforeTime) / (afterTime - beforeTime)).coerceIn(0f, 1f)
        return CameraBakedFrame(
            position = Vector3f(start.position).lerp(end.position, alpha),
            rotation = Quaternionf(start.rotation).slerp(end.rotation, alpha).normalize(),
            fov = start.fov + (end.fov - start.fov) * alpha,
        )
    }

    /**
     * Copies the vector and quaternion so callers cannot alter the stored frames.
     */
    private fun CameraBakedFrame.copyMutable(): CameraBakedFrame = CameraBakedFrame(Vector3f(position), Quaternionf(rotation), fov, stepFromPrevious)

    companion object {
        private const val SAMPLE_EPSILON = 1.0E-6f
        const val SAMPLE_RATE = 20.0f
    }
}
