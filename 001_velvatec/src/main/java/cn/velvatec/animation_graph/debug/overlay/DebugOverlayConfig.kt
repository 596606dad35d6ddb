package cn.velvatec.animation_graph.debug.overlay

/**
 * Settings of the debug overlay: the HUD records every [hudSamplingRate]-th frame, publishing it
 * off the graph thread when [hudAsyncDispatch]; a snapshot older than [snapshotStaleThresholdMs]
 * is stale and one older than [snapshotExpiredThresholdMs] expired.
 */
data class DebugOverlayConfig(
    val hudSamplingRate: Int = 1,
    val hudAsyncDispatch: Boolean = false,
    val snapshotStaleThresholdMs: Long = 500L,
    val snapshotExpiredThresholdMs: Long = 2000L,
) {
    companion object {
        val DEFAULT = DebugOverlayConfig()
    }
}
