package cn.velvatec.animation_graph.debug.server

import cn.velvatec.DbeCore
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import com.mojang.serialization.JsonOps
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import java.nio.charset.StandardCharsets
import org.slf4j.Logger

object NettyDebugServer : DebugServerAdapter {

    private val logger: Logger = DbeCore.logger("调试服务器")

    /**
     * Null when encoding fails.
     */
    private fun encodeBlendSpaceJson(definition: BlendSpaceDefinition): String? =
        BlendSpaceDefinition.CODEC.encodeStart(JsonOps.INSTANCE, definition).result().orElse(null)?.toString()

    private fun handleHttp(ctx: ChannelHandlerContext, req: FullHttpRequest) {
        val method = req.method()
        val uri = req.uri()
        val rawPath = uri.substringBefore('?')
        // Any OPTIONS request gets an empty 204 before any path check, whatever the path.
        if (method == HttpMethod.OPTIONS) {
            sendEmpty(ctx, req, HttpResponseStatus.NO_CONTENT); return
        }
        // Checked before the "/api/" filter so MCP paths are not rejected; "/mcpx" does not match.
        if (rawPath == "/mcp" || rawPath.startsWith("/mcp/")) {
            handleMcpRoot(ctx, req, method); return
        }
        if (!rawPath.startsWith("/api/")) {
            sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "not found"); return
        }
        val qs = QueryStringDecoder(uri, StandardCharsets.UTF_8)
        val params = qs.parameters()
        // 切分路径段（去掉空段）
        val segs = rawPath.trim('/').split('/').filter { it.isNotEmpty() }
        // A bare "/api" or "/api/" leaves only one segment, so at least one segment after "api" is
        // required.
        if (segs.size < 2 || segs[0] != "api") {
            sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "not found"); return
        }
        try {
            routeHttp(ctx, req, method, segs, params)
        } catch (e: Exception) {
            logger.error("Debug HTTP handler failed: {} {}", method, rawPath, e)
            // The body carries the exception message, or "internal error" when it is null.
            sendText(ctx, req, HttpResponseStatus.INTERNAL_SERVER_ERROR, e.message ?: "internal error")
        }
    }

}
