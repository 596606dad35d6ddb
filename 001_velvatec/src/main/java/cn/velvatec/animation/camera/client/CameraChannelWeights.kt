/*
 * Per-channel blend weights for camera position, rotation and field of view; lerp and clamped both
 * return weights limited to 0..1.
 */
package cn.velvatec.animation.camera.client

data class CameraChannelWeights(
    val position: Float,
    val rotation: Float,
    val fov: Float,
) {
    /**
     * The strongest single channel, e.g. (0.2, 0.8, 0.5) gives 0.8.
     */
    val aggregate: Float get() = maxOf(position, rotation, fov)

    /**
     * Interpolates each channel on its own, e.g. position 0.2 toward 1.0 at alpha 0.5 gives 0.6,
     * then clamps.
     */
    fun lerp(other: CameraChannelWeights, alpha: Float): CameraChannelWeights {
        return CameraChannelWeights(
            position = position + (other.position - position) * alpha,
            rotation = rotation + (other.rotation - rotation) * alpha,
            fov = fov + (other.fov - fov) * alpha,
        ).clamped()
    }

    fun clamped(): CameraChannelWeights {
        return CameraChannelWeights(
            position = position.coerceIn(0.0f, 1.0f),
            rotation = rotation.coerceIn(0.0f, 1.0f),
            fov = fov.coerceIn(0.0f, 1.0f),
        )
    }

    companion object {
        val ZERO = CameraChannelWeights(0.0f, 0.0f, 0.0f)
    }
}
