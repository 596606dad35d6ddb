/*
 * Builds each accepted connection's pipeline: logging, HTTP decoding, aggregation into whole
 * requests of up to 16 MiB, response compression, then the API handler. Order matters because each
 * handler receives what the earlier ones produce.
 */
package cn.velvatec.animation_graph.debug.server

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.http.HttpContentCompressor
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler

class HttpChannelInitializer(
    private val sharedPort: Boolean,
    private val server: NettyDebugServer
) : ChannelInitializer<SocketChannel>() {
    override fun initChannel(ch: SocketChannel) {
        // Connection logger
        ch.pipeline().addLast("connection-logger", object : ChannelInboundHandlerAdapter() {
            override fun channelActive(ctx: ChannelHandlerContext) {
                server.logNettyConnection("HTTP", ctx)
                super.channelActive(ctx)
            }
            override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
                server.logNettyRead("HTTP", msg)
                // Logs before forwarding, so later handlers still receive every message.
                super.channelRead(ctx, msg)
            }
        })

        // HTTP codec (on I/O thread)
        ch.pipeline().addLast(HttpServerCodec())
        // Aggregates HTTP request fragments into FullHttpRequest
        ch.pipeline().addLast(HttpObjectAggregator(16 * 1024 * 1024))
        // Compression
        ch.pipeline().addLast(HttpContentCompressor())

        if (sharedPort) {
            // Upgrades requests to /ws/debug, with extensions allowed and frames capped at 1 MiB;
            // other requests pass on to ApiHandler.
            ch.pipeline().addLast(WebSocketServerProtocolHandler("/ws/debug", null, true, 1024 * 1024))
            // Runs on httpExecutorGroup, which keeps API work off the I/O event loop.
            ch.pipeline().addLast(server.httpExecutorGroup, NettyDebugServer.ApiHandler(server))
            // Added only on a shared port; without sharedPort, no WebSocket handling is installed
            // here.
            ch.pipeline().addLast(NettyDebugServer.WsHandler(server))
        } else {
            ch.pipeline().addLast(server.httpExecutorGroup, NettyDebugServer.ApiHandler(server))
        }
    }
}
