package cn.velvatec.animation_graph.debug.server

import cn.velvatec.animation_graph.debug.FrameDebugData

/** A debug client the bridge sends frames to; [subscribedGraphId] null receives every graph. */
interface RemoteDebugClient {
    val clientId: String
    val subscribedGraphId: String?

    suspend fun sendFrame(frame: FrameDebugData)

    suspend fun sendMessage(message: String)

    fun close(reason: String)
}
