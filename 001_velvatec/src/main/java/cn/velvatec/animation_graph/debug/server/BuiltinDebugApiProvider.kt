/*
 * Answers GET requests for the animation and model index listings by asking DebugApiIndex for its
 * JSON string and sending it through the responder with status 200.
 */
package cn.velvatec.animation_graph.debug.server

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus

class BuiltinDebugApiProvider(private val index: DebugApiIndex) : DebugApiProvider {
    override fun tryHandle(
        ctx: ChannelHandlerContext,
        req: FullHttpRequest,
        method: HttpMethod,
        segments: List<String>,
        params: Map<String, List<String>>,
        res: DebugApiResponder
    ): Boolean {
        // Matches only two-segment paths whose second segment is the listing name; the first
        // segment and the query parameters are not checked here.
        if (segments.size == 2 && segments[1] == "animations" && method == HttpMethod.GET) {
            res.sendJsonString(ctx, req, HttpResponseStatus.OK, index.animationsIndexJson())
            return true
        }
        if (segments.size == 2 && segments[1] == "models" && method == HttpMethod.GET) {
            res.sendJsonString(ctx, req, HttpResponseStatus.OK, index.modelsIndexJson())
            return true
        }
        // False tells the caller that nothing was sent for this request.
        return false
    }
}
