package cn.velvatec.animation_graph.debug.server

import cn.velvatec.animation_graph.debug.DebugEventListener

/** A debug server the graph debugger talks to: started with a [DebugServerConfig], stopped, queried. */
interface DebugServerAdapter {
    val isRunning: Boolean

    fun start(config: DebugServerConfig)

    fun stop()

    fun getPort(): Int?

    fun getConnectedClients(): Int

    fun registerFrameListener(listener: DebugEventListener)

    fun unregisterFrameListener(listener: DebugEventListener)

    fun getServerInfo(): ServerInfo

    data class ServerInfo(
        val running: Boolean,
        val port: Int?,
        val connectedClients: Int,
        val totalFramesSent: Long,
        val uptimeMs: Long
    )
}
