package cn.velvatec.animation_graph.debug.server

import cn.velvatec.DbeCore
import cn.velvatec.tools.debug.mcp.McpHandler
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.DefaultHttpContent
import io.netty.handler.codec.http.DefaultHttpResponse
import io.netty.handler.codec.http.DefaultLastHttpContent
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpHeaders
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.util.CharsetUtil
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class NettyDebugServer : DebugServerAdapter {
    companion object {
        private val logger = DbeCore.logger("调试服务器")
        private lateinit var gson: Gson
    }

    private val mcpSessions = ConcurrentHashMap<String, McpSession>()

    private fun sendJson(ctx: ChannelHandlerContext, req: FullHttpRequest, status: HttpResponseStatus, obj: Any?) {
        sendJsonString(ctx, req, status, gson.toJson(obj))
    }

    private fun sendJsonString(
        ctx: ChannelHandlerContext,
        req: FullHttpRequest,
        status: HttpResponseStatus,
        json: String
    ) {
        val content = Unpooled.copiedBuffer(json, CharsetUtil.UTF_8)
        val res = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, content)
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8")
        res.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes())
        addCorsHeaders(res)
        writeResponse(ctx, req, res)
    }

    private fun sendJsonStringWithHeaders(
        ctx: ChannelHandlerContext,
        req: FullHttpRequest,
        status: HttpResponseStatus,
        json: String,
        headers: Map<CharSequence, Any?>
    ) {
        val content = Unpooled.copiedBuffer(json, CharsetUtil.UTF_8)
        val res = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, content)
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8")
        res.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes())
        headers.forEach { (key, value) ->
            if (value != null) {
                res.headers().set(key, value)
            }
        }
        addCorsHeaders(res)
        writeResponse(ctx, req, res)
    }

    private fun sendSseResponse(
        ctx: ChannelHandlerContext,
        req: FullHttpRequest,
        data: String,
        id: String? = null,
        closeAfter: Boolean = true
    ) {
        val res = DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/event-stream; charset=utf-8")
        res.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-cache")
        res.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE)
        res.headers().set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED)
        addCorsHeaders(res.headers())

        ctx.writeAndFlush(res)

        val normalized = data.replace("\r\n", "\n").replace("\r", "\n")
        val payload = buildString {
            if (!id.isNullOrBlank()) {
                append("id: ").append(id).append('\n')
            }
            append("event: message\n")
            normalized.lineSequence().forEach { line ->
                append("data: ").append(line).append('\n')
            }
            append('\n')
        }

        val buffer: ByteBuf = Unpooled.copiedBuffer(payload, CharsetUtil.UTF_8)
        val content: HttpContent = if (closeAfter) DefaultLastHttpContent(buffer) else DefaultHttpContent(buffer)
        val future = ctx.writeAndFlush(content)
        if (closeAfter) {
            future.addListener(ChannelFutureListener.CLOSE)
        }
    }

    private fun sendText(ctx: ChannelHandlerContext, req: FullHttpRequest, status: HttpResponseStatus, text: String) {
        val content = Unpooled.copiedBuffer(text, CharsetUtil.UTF_8)
        val res = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, content)
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8")
        res.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes())
        addCorsHeaders(res)
        writeResponse(ctx, req, res)
    }

    private fun sendEmpty(ctx: ChannelHandlerContext, req: FullHttpRequest, status: HttpResponseStatus) {
        val res = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status)
        addCorsHeaders(res)
        writeResponse(ctx, req, res)
    }

    private fun addCorsHeaders(res: DefaultFullHttpResponse) {
        addCorsHeaders(res.headers())
    }

    private fun addCorsHeaders(headers: HttpHeaders) {
        headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*")
        headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, "GET,POST,PUT,OPTIONS,DELETE")
        headers.set(
            HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS,
            "Content-Type,Authorization,Accept,mcp-session-id,last-event-id"
        )
        headers.set(HttpHeaderNames.ACCESS_CONTROL_EXPOSE_HEADERS, "mcp-session-id")
        headers.set(HttpHeaderNames.ACCESS_CONTROL_MAX_AGE, "600")
    }

    private fun requiresEventStream(req: FullHttpRequest): Boolean {
        val accept = req.headers().get(HttpHeaderNames.ACCEPT)
        return accept != null && accept.contains("text/event-stream")
    }

    private fun handleMcpSse(ctx: ChannelHandlerContext, req: FullHttpRequest) {
        val lastEventId = req.headers().get("last-event-id")?.trim()
        logger.debug("[MCP] GET SSE uri={}, sessionId={}, lastEventId={}", req.uri(), req.headers().get("mcp-session-id"), lastEventId)
        if (!lastEventId.isNullOrEmpty()) {
            sendText(
                ctx,
                req,
                HttpResponseStatus.NOT_FOUND,
                "Session not found, please re-initialize"
            )
            return
        }
        if (!requiresEventStream(req)) {
            sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "text/event-stream required in Accept header")
            return
        }
        
        val sessionId = req.headers().get("mcp-session-id")?.trim()
        if (sessionId.isNullOrEmpty()) {
            sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "Session ID required in mcp-session-id header")
            return
        }
        
        val session = mcpSessions[sessionId]
        if (session == null) {
            sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "Session not found")
            return
        }
        
        val res = DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/event-stream; charset=utf-8")
        res.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-cache")
        res.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE)
        res.headers().set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED)
        addCorsHeaders(res.headers())
        ctx.writeAndFlush(res)

        val ping = DefaultHttpContent(Unpooled.copiedBuffer(":ok\n\n", CharsetUtil.UTF_8))
        ctx.writeAndFlush(ping)

        session.sseContext = ctx
        
        ctx.channel().closeFuture().addListener(ChannelFutureListener {
            // Only clear if this context is still the session context.
            val current = mcpSessions[sessionId]
            if (current != null && current.sseContext == ctx) {
                current.sseContext = null
            }
        })
    }

    private fun handleMcpPost(ctx: ChannelHandlerContext, req: FullHttpRequest) {
        val accept = req.headers().get(HttpHeaderNames.ACCEPT)
        val badRequestErrors = mutableListOf<String>()
        if (accept == null || !accept.contains("text/event-stream")) {
            badRequestErrors.add("text/event-stream required in Accept header")
        }
        if (accept == null || !accept.contains("application/json")) {
            badRequestErrors.add("application/json required in Accept header")
        }

        val body = req.content().toString(CharsetUtil.UTF_8)
        val json = try {
            JsonParser.parseString(body).asJsonObject
        } catch (e: Exception) {
            sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid json")
            return
        }
        val method = json.get("method")?.takeIf { !it.isJsonNull }?.asString
        val hasId = json.has("id") && !json.get("id").isJsonNull
        val isResponse = json.has("result") || json.has("error")
        logger.debug("[MCP] POST uri={}, method={}, hasId={}, isResponse={}, sessionId={}",
            req.uri(), method, hasId, isResponse, req.headers().get("mcp-session-id"))

        if (method == "initialize" && hasId) {
            if (badRequestErrors.isNotEmpty()) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, badRequestErrors.joinToString("; "))
                return
            }
            val response = McpHandler.handleRequest(body)
            val sessionId = UUID.randomUUID().toString()
            mcpSessions[sessionId] = McpSession(sessionId)
            sendJsonStringWithHeaders(ctx, req, HttpResponseStatus.OK, response, mapOf("mcp-session-id" to sessionId))
            return
        }

        if (method != null && !hasId) {
            val sessionId = req.headers().get("mcp-session-id")?.trim()
            if (sessionId.isNullOrEmpty()) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "Session ID required in mcp-session-id header")
                return
            }
            if (!mcpSessions.containsKey(sessionId)) {
                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "Session not found: $sessionId")
                return
            }

            if (badRequestErrors.isNotEmpty()) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, badRequestErrors.joinToString("; "))
                return
            }
            sendEmpty(ctx, req, HttpResponseStatus.ACCEPTED)
            return
        }

        if (isResponse) {
            val sessionId = req.headers().get("mcp-session-id")?.trim()
            if (sessionId.isNullOrEmpty()) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "Session ID required in mcp-session-id header")
                return
            }
            if (!mcpSessions.containsKey(sessionId)) {
                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "Session not found: $sessionId")
                return
            }

            if (badRequestErrors.isNotEmpty()) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, badRequestErrors.joinToString("; "))
                return
            }
            sendEmpty(ctx, req, HttpResponseStatus.ACCEPTED)
            return
        }

        if (method != null && hasId) {
            val sessionId = req.headers().get("mcp-session-id")?.trim()
            if (sessionId.isNullOrEmpty()) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "Session ID required in mcp-session-id header")
                return
            }
            if (!mcpSessions.containsKey(sessionId)) {
                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "Session not found: $sessionId")
                return
            }

            if (badRequestErrors.isNotEmpty()) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, badRequestErrors.joinToString("; "))
                return
            }
            val response = McpHandler.handleRequest(body)
            sendSseResponse(ctx, req, response, id = sessionId, closeAfter = true)
            return
        }

        sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid mcp request")
    }

}
