/*
 * Maps blend progress, clamped to 0..1, through a linear or eased curve.
 */
package cn.velvatec.animation.camera.client

/** 镜头混合的过渡缓动曲线。 */
enum class CameraTransitionCurve {
    LINEAR,
    EASE_IN,
    EASE_OUT,
    EASE_IN_OUT,
    ;

    internal fun transform(value: Float): Float {
        val t = value.coerceIn(0f, 1f)
        return when (this) {
            LINEAR -> t
            EASE_IN -> t * t
            EASE_OUT -> 1f - (1f - t) * (1f - t)
            // Smoothstep: 0.25 maps to 0.15625, 0.5 to 0.5.
            EASE_IN_OUT -> t * t * (3f - 2f * t)
        }
    }
}
