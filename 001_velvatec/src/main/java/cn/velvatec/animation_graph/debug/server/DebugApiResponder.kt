/*
 * Lets an API provider answer a request with a JSON string and an HTTP status through the given
 * Netty channel context.
 */
package cn.velvatec.animation_graph.debug.server

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpResponseStatus

/** How an API provider answers a request. */
interface DebugApiResponder {
    fun sendJsonString(ctx: ChannelHandlerContext, req: FullHttpRequest, status: HttpResponseStatus, json: String)
}
