package cn.velvatec.animation.camera.client

/** How a camera request blends in: over [durationSeconds], shaped by [curve]. */
data class CameraTransitionSpec(
    val durationSeconds: Float,
    val curve: CameraTransitionCurve,
)
