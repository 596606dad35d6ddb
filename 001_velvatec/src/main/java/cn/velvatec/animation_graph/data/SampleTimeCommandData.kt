package cn.velvatec.animation_graph.data

/** Samples the animation of [scope] at [sampleTime] seconds or at [phase] (0..1), blended in by [blendAlpha]. */
data class SampleTimeCommandData(
    val scope: String = "default",
    val sampleTime: Float? = null,
    val phase: Float? = null,
    val blendAlpha: Float = 1.0f,
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
