package cn.velvatec.animation_graph.debug.server

import cn.velvatec.DbeCore
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler.HandshakeComplete
import org.slf4j.Logger

class NettyDebugServer(private val config: DebugServerConfig) : DebugServerAdapter {

    companion object {
        private val logger: Logger = DbeCore.logger("调试服务器")
    }

    // region 内部类型 ──────────────────────────────────────────────

    private data class NonFramePayload(
        val clientId: String,
        val channel: Channel,
        val payload: String
    )

    // endregion

    // region 序列化结果类 ────────────────────────────────────────────

    /**
     * 序列化结果，包含 JSON/Protobuf 两种格式的 payload 及其字节大小
     */
    private data class SerializationResult(
        val jsonPayload: String,
        val jsonPayloadBytes: Int,
        val protobufPayload: ByteArray?,
        val protobufPayloadBytes: Int
    )

    // endregion

    internal class WsHandler(private val server: NettyDebugServer) : SimpleChannelInboundHandler<WebSocketFrame>() {
        override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
            // A client counts as connected only once the WebSocket upgrade completes, not when the
            // TCP channel opens. Returning here keeps this event from going further down the
            // pipeline.
            if (evt is HandshakeComplete) {
                server.onWebSocketConnected(ctx.channel())
                return
            }
            super.userEventTriggered(ctx, evt)
        }

        /**
         * Runs for every channel that closes, including closes started below, so disconnect
         * cleanup happens in one place.
         */
        override fun channelInactive(ctx: ChannelHandlerContext) {
            server.onWebSocketDisconnected(ctx.channel())
            super.channelInactive(ctx)
        }

        override fun channelRead0(ctx: ChannelHandlerContext, frame: WebSocketFrame) {
            when (frame) {
                is TextWebSocketFrame -> server.onWebSocketText(ctx.channel(), frame.text())
                is PingWebSocketFrame -> {
                    // The ping payload is echoed back in the pong. It needs retain() because
                    // SimpleChannelInboundHandler releases the frame after channelRead0 returns,
                    // which would free the buffer before the write finishes.
                    ctx.writeAndFlush(
                        PongWebSocketFrame(frame.content().retain())
                    )
                }
                is CloseWebSocketFrame -> {
                    // Closing the channel leads to channelInactive, which reports the disconnect.
                    ctx.close()
                }
                else -> {}
            }
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            logger.debug("WebSocket handler error", cause)
            ctx.close()
        }
    }

    private data class WsSubscription(
        val graphId: String? = null,
        val entityId: Int? = null
    )
}
