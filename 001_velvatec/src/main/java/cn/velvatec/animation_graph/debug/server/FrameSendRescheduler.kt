/*
 * Wraps one client's id and channel so a later suspend call can resume frame sending through the
 * server.
 */
package cn.velvatec.animation_graph.debug.server

import io.netty.channel.Channel

private class FrameSendRescheduler(
    private val server: NettyDebugServer,
    private val clientId: String,
    private val channel: Channel,
) {
    suspend fun run() {
        server.processFrameSendAsync(clientId, channel, false)
    }
}
