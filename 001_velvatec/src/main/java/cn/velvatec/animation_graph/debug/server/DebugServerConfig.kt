package cn.velvatec.animation_graph.debug.server

/**
 * Where the debug server listens. [host] is the address it binds; it is this machine only
 * (127.0.0.1) unless the setting says otherwise.
 */
data class DebugServerConfig(
    val port: Int,
    /** WebSocket port; null means [port] + 1, equal to [port] serves WebSocket on the HTTP port. */
    val wsPort: Int? = null,
    /** Frames are streamed at 20 / [streamSamplingRate] per second. */
    val streamSamplingRate: Int = 1,
    val host: String = LOCALHOST,
    /** WebSocket clients served at once; one more is closed with code 1008. */
    val maxConnections: Int = 8
) {
    companion object {
        const val LOCALHOST = "127.0.0.1"
    }
}
