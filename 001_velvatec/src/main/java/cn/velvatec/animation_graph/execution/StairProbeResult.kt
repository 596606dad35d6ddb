package cn.velvatec.animation_graph.execution

/** What a stair probe found, and how far ahead it looked. */
data class StairProbeResult(
    val detectedStep: StairProbeDetectedStep?,
    val probeDistance: Float,
    val topHeightWorld: Double
)
