/*
 * Netty inbound handler that reports each WebSocket connection and message to the server's
 * logging, then passes events on unchanged.
 */
package cn.velvatec.animation_graph.debug.server

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter

class WsConnectionLogger(private val server: NettyDebugServer) : ChannelInboundHandlerAdapter() {
    override fun channelActive(ctx: ChannelHandlerContext) {
        server.logNettyConnection("WS", ctx)
        super.channelActive(ctx)
    }
    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        server.logNettyRead("WS", msg)
        // Forwarding keeps messages moving to later handlers, which would otherwise never receive
        // them.
        super.channelRead(ctx, msg)
    }
}
