package cn.velvatec.animation_graph.input

/** Movement as body-relative axes: [forward] positive ahead, [left] positive to the left. */
data class LocalLocomotionAxes(
    val forward: Float,
    val left: Float,
)
