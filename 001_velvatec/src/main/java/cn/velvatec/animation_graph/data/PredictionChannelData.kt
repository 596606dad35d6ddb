package cn.velvatec.animation_graph.data

/**
 * Channel data describing which channels are predicted and under which authority.
 */
data class PredictionChannelData(
    val channelNames: List<String> = emptyList(),
    val authority: String = "server",
    val preserveLocal: Boolean = false,
    val timeoutSeconds: Float = 0f,
    val source: String = "",
    val reason: String = "",
)
