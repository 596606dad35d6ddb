package cn.velvatec.animation_graph.debug.server

import cn.velvatec.DbeCore
import cn.velvatec.animation_graph.debug.FrameDebugData
import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

class NettyDebugServer : DebugServerAdapter {

    companion object {
        private val logger = DbeCore.logger("调试服务器")

    }

    
    // -------------------- HTTP --------------------

    private class ApiHandler(private val server: NettyDebugServer) :
        SimpleChannelInboundHandler<FullHttpRequest>() {

        override fun channelRead0(ctx: ChannelHandlerContext, req: FullHttpRequest) {
            try {
                val startTime = System.nanoTime()
                server.handleHttp(ctx, req)
                // Nanoseconds to milliseconds, e.g. 7,500,000 ns gives 7.50 ms. Only requests over
                // 5 ms are logged.
                val elapsed = (System.nanoTime() - startTime) / 1_000_000.0
                if (elapsed > 5.0) {
                    logger.info("[HTTP] handleHttp completed in {}ms for {} {}", String.format("%.2f", elapsed), req.method(), req.uri())
                }
            } catch (e: Exception) {
                logger.error("Error handling HTTP request", e)
                server.sendText(ctx, req, HttpResponseStatus.INTERNAL_SERVER_ERROR, e.message ?: "Internal Error")
            }
        }

        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            logger.debug("HTTP handler error", cause)
            ctx.close()
        }
    }

    private fun handleMcpRoot(ctx: ChannelHandlerContext, req: FullHttpRequest, method: HttpMethod) {
        when (method) {
            HttpMethod.GET -> handleMcpSse(ctx, req)
            HttpMethod.POST -> handleMcpPost(ctx, req)
            HttpMethod.OPTIONS -> sendEmpty(ctx, req, HttpResponseStatus.NO_CONTENT)
            else -> sendText(ctx, req, HttpResponseStatus.METHOD_NOT_ALLOWED, "method not allowed")
        }
    }

    private fun writeResponse(ctx: ChannelHandlerContext, req: FullHttpRequest, res: DefaultFullHttpResponse) {
        // Each connection serves one response and is closed once the write completes.
        res.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE)
        ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE)
    }

    // -------------------- Frame Protocol --------------------

    enum class FrameProtocol {
        JSON,
        PROTOBUF,
    }

    /**
     * The protobuf payload is optional; its byte count stays 0 when it is absent.
     */
    private data class CachedFramePayload(
        val frame: FrameDebugData,
        val payload: String,
        val payloadBytes: Int,
        val protobufPayload: ByteArray? = null,
        val protobufPayloadBytes: Int = 0,
    )

    private data class McpSession(
        val id: String,
        @Volatile var sseContext: ChannelHandlerContext? = null,
    )

    // -------------------- Runtime State --------------------

    private val wsSendScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val pendingReloadGraphIds = ConcurrentHashMap.newKeySet<ResourceLocation>()
    @Volatile private var reloadDebounceJob: Job? = null
    private val reloadDebounceLock = Any()

    // Set during construction.
    private val reloadDebounceMs: Long

    private fun scheduleDebounceReload(graphId: ResourceLocation) {
        pendingReloadGraphIds.add(graphId)
        logger.debug("Scheduled reload for graph {}, pending count: {}", graphId, pendingReloadGraphIds.size)

        // Cancel and relaunch under one lock, so every call restarts the wait and a burst of saves
        // ends in a single reload after reloadDebounceMs of quiet.
        synchronized(reloadDebounceLock) {
            reloadDebounceJob?.cancel()
            reloadDebounceJob = wsSendScope.launch {
                delay(reloadDebounceMs)
                executeReload()
            }
        }
    }

    private fun executeReload() {
        // Take a snapshot and clear it, so graphs added later start a new batch. The reload itself
        // covers every pack; the ids only gate it and fill the log.
        val graphIds = pendingReloadGraphIds.toList()
        pendingReloadGraphIds.clear()

        // A run that finds no pending ids does nothing.
        if (graphIds.isEmpty()) return

        try {
            // Order matters: graphs, then content, then refresh controllers, then send the
            // collected remote data to all players.
            PackLoader.readPackageGraph(false)
            PackLoader.readPackageContent(false)
            GraphRuntimeReloader.refreshAllControllers("graph_save_reload")
            PacketDistributor.sendToAllPlayers(PackReloadPayload(PackLoader.collectRemote()))
            logger.info("Triggered package reload for {} graphs: {}", graphIds.size, graphIds.joinToString(", "))
        } catch (e: Exception) {
            // The error is logged, not rethrown. The ids are already cleared, so this batch is not
            // retried.
            logger.error("Failed to trigger package reload for graphs {}: {}", graphIds, e.message)
        }
    }
}
