/*
 * Contract for a debug HTTP route handler: it replies through the responder and returns true, or
 * returns false when the request is not its own.
 */
package cn.velvatec.animation_graph.debug.server

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod

interface DebugApiProvider {
    fun tryHandle(
        ctx: ChannelHandlerContext,
        req: FullHttpRequest,
        method: HttpMethod,
        segments: List<String>,
        params: Map<String, List<String>>,
        res: DebugApiResponder
    ): Boolean
}
