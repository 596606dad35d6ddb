package cn.velvatec.animation_graph.data

/** Distance (or angle) accumulated by [time] seconds into the clip. */
data class DistanceSample(
    val time: Float,
    val distance: Float
)
