/*
 * Describes one camera request: a target pose, per-channel weights, a transition spec and
 * priority, keyed by identity and stableKey, carrying metadata.
 */
package cn.velvatec.animation.camera.client

data class CameraDirectorRequest<M : Any>(
    val identity: Any,
    val stableKey: String,
    val priority: Int,
    val pose: CameraClientRuntime.CameraPose,
    val weights: CameraChannelWeights,
    val transition: CameraTransitionSpec,
    val metadata: M
)
