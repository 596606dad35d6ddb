package cn.velvatec.animation_graph.data

/** Scales the stride of the locomotion playing in [scope]. */
data class StrideScaleCommandData(
    val scope: String = "default",
    val scale: Float = 1.0f,
    val mode: String = "manual",
    val source: String = "",
    val priority: Int = 0,
    val reason: String = ""
)
