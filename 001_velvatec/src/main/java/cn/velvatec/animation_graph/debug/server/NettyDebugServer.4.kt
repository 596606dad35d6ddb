package cn.velvatec.animation_graph.debug.server

import cn.velvatec.DbeCore
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import cn.velvatec.animation_graph.debug.sync.PreviewControlPayload
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import io.netty.channel.Channel
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.util.AttributeKey
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation

class NettyDebugServer : DebugServerAdapter {

    companion object {
        private val logger = DbeCore.logger("调试服务器")
        private val gson = Gson()

        // 使用 Netty 的 AttributeKey 来存储客户端 ID
        private val attrClientId = AttributeKey.valueOf<String>("clientId")
    }

    /**
     * Each map is keyed by the client id stored on the channel.
     */
    private val wsSubscriptions = ConcurrentHashMap<String, WsSubscription>()
    private val wsRunning = ConcurrentHashMap<String, Boolean>()
    private val wsProtocolPreference = ConcurrentHashMap<String, FrameProtocol>()

    /** 客户端帧协议偏好，默认为 JSON */
    enum class FrameProtocol { JSON, PROTOBUF }
    
    // 帧数据缓存
    private val wsCachedPayload = ConcurrentHashMap<String, CachedFramePayload>()

    /** 解析客户端发来的 WebSocket 文本命令，分发到调试桥并回复客户端 */
    private fun onWebSocketText(channel: Channel, text: String) {
        // A channel with no client id set is ignored.
        val clientId = channel.attr(attrClientId).get() ?: return
        try {
            val json = JsonParser.parseString(text).asJsonObject
            // Commands match without regard to case. A message with no command is ignored.
            val command = json.get("command")?.asString?.lowercase() ?: return
            val payload = json.getAsJsonObject("payload")

            when (command) {
                "start", "resume" -> wsRunning[clientId] = true
                "pause", "stop" -> wsRunning[clientId] = false

                "subscribe" -> {
                    // An explicit JSON null is treated the same as an absent field, so either id
                    // may be null.
                    val graphId = payload?.get("graphId")?.takeIf { !it.isJsonNull }?.asString
                    val entityId = payload?.get("entityId")?.takeIf { !it.isJsonNull }?.asInt
                    wsSubscriptions[clientId] = WsSubscription(graphId, entityId)
                }
                "unsubscribe" -> wsSubscriptions.remove(clientId)

                "get_buffer_info" -> {
                    val info = bufferInfo(DebugBridge.frameBuffer)
                    channel.writeAndFlush(TextWebSocketFrame(gson.toJson(mapOf("type" to "buffer_info", "info" to info))))
                }

                "seek_frame" -> {
                    // A missing frameId gets no reply. An unknown one gets an error message.
                    val frameId = payload?.get("frameId")?.takeIf { !it.isJsonNull }?.asLong
                    if (frameId != null) {
                        val frame = DebugBridge.frameBuffer.getFrame(frameId)
                        if (frame != null) {
                            DebugBridge.setSeekedSnapshot(frame)
                            channel.writeAndFlush(TextWebSocketFrame(gson.toJson(mapOf(
                                "type" to "seeked_frame",
                                "frame" to FrameDataDto.from(frame)
                            ))))
                        } else {
                            channel.writeAndFlush(TextWebSocketFrame(gson.toJson(mapOf("type" to "error", "message" to "Frame not found: $frameId"))))
                        }
                    }
                }

                "get_frame_range" -> {
                    // With both bounds omitted, the range is 0 to Long.MAX_VALUE, which covers
                    // every frame in the buffer.
                    val fromId = payload?.get("fromId")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
                    val toId = payload?.get("toId")?.takeIf { !it.isJsonNull }?.asLong ?: Long.MAX_VALUE
                    val frames = DebugBridge.frameBuffer.getFrameRange(fromId, toId).map { FrameDataDto.from(it) }
                    channel.writeAndFlush(TextWebSocketFrame(gson.toJson(mapOf("type" to "frame_range", "frames" to frames))))
                }

                "preview_start" -> {
                    val assetId = payload?.get("assetId")?.takeIf { !it.isJsonNull }?.asString
                    val assetType = payload?.get("assetType")?.takeIf { !it.isJsonNull }?.asString
                    val entityId = payload?.get("entityId")?.takeIf { !it.isJsonNull }?.asInt
                    val params = payload?.getAsJsonObject("params")
                    val targetGraphId = params?.get("graphId")?.takeIf { !it.isJsonNull }?.asString
                        ?.let { try { ResourceLocation.parse(it) } catch (e: Exception) { null } }
                    // A definition the codec rejects becomes null and is dropped without any
                    // error.
                    val blendSpace = params?.get("blendSpace")?.takeIf { !it.isJsonNull }?.let { element ->
                        BlendSpaceDefinition.CODEC.parse(JsonOps.INSTANCE, element).result().orElse(null)
                    }
                    // If any of the three is missing, the command does nothing, either locally or
                    // on the server.
                    if (assetId != null && assetType != null && entityId != null) {
                        DebugBridge.startPreview(
                            assetId = assetId,
                            assetType = assetType,
                            targetEntityId = entityId,
                            graphId = targetGraphId,
                            blendSpaceDefinition = blendSpace
                        )

                        // 同步到服务端
                        val blendSpaceJson = blendSpace?.let { encodeBlendSpaceJson(it) }
                        // The definition is re-encoded from the parsed object, so only data the
                        // codec accepted reaches the server. The two nulls sit where the update
                        // command passes x and y.
                        PreviewControlPayload.sendToServer(
                            PreviewControlPayload.PreviewCommand.START,
                            assetType,
                            assetId,
                            entityId,
                            targetGraphId,
                            null,
                            null,
                            blendSpaceJson
                        )
                    }
                }

                "preview_update" -> {
                    val entityId = payload?.get("entityId")?.takeIf { !it.isJsonNull }?.asInt
                    val params = payload?.getAsJsonObject("params")
                    if (entityId != null && params != null) {
                        // When assetId is absent, blendSpaceId is used instead.
                        val assetId = params.get("assetId")?.takeIf { !it.isJsonNull }?.asString
                            ?: params.get("blendSpaceId")?.takeIf { !it.isJsonNull }?.asString
                        val x = params.get("x")?.takeIf { !it.isJsonNull }?.asFloat
                        val y = params.get("y")?.takeIf { !it.isJsonNull }?.asFloat
                        val blendSpace = params.get("blendSpace")?.takeIf { !it.isJsonNull }?.let {
                            BlendSpaceDefinition.CODEC.parse(JsonOps.INSTANCE, it).result().orElse(null)
                        }

                        DebugBridge.updatePreview(entityId, assetId, x, y, blendSpace)

                        // 同步到服务端
                        val blendSpaceJson = blendSpace?.let { encodeBlendSpaceJson(it) }
                        // The asset type is always BLEND_SPACE here, and a missing asset id is
                        // sent as an empty string.
                        PreviewControlPayload.sendToServer(
                            PreviewControlPayload.PreviewCommand.UPDATE,
                            "BLEND_SPACE",
                            assetId ?: "",
                            entityId,
                            null,
                            x,
                            y,
                            blendSpaceJson
                        )
                    }
                }

                "preview_stop" -> {
                    val entityId = payload?.get("entityId")?.takeIf { !it.isJsonNull }?.asInt
                    if (entityId != null) {
                        DebugBridge.stopPreview(entityId)

                        // 通知服务端停止预览
                        PreviewControlPayload.sendToServer(
                            PreviewControlPayload.PreviewCommand.STOP,
                            "",
                            "",
                            entityId
                        )
                    }
                }

                "set_protocol" -> {
                    // 记录客户端希望使用的帧协议
                    val protocol = payload?.get("protocol")?.takeIf { !it.isJsonNull }?.asString?.uppercase()
                    // An unrecognised protocol value leaves the earlier preference as it was. A
                    // missing value resets it to JSON.
                    if (protocol == "PROTOBUF") {
                        wsProtocolPreference[clientId] = FrameProtocol.PROTOBUF
                    } else if (protocol == "JSON" || protocol == null) {
                        wsProtocolPreference[clientId] = FrameProtocol.JSON
                    }
                    // Any payload cached under the previous protocol is dropped, even when the
                    // protocol value was not recognised.
                    wsCachedPayload.remove(clientId)
                    // A client that never chose a protocol is reported as JSON.
                    val protocolName = wsProtocolPreference[clientId] ?: FrameProtocol.JSON
                    channel.writeAndFlush(TextWebSocketFrame(gson.toJson(mapOf(
                        "type" to "protocol_changed",
                        "protocol" to protocolName.name
                    ))))
                }

                "blendspace_preview" -> {
                    val blendSpaceId = payload?.get("blendSpaceId")?.takeIf { !it.isJsonNull }?.asString
                    val entityId = payload?.get("entityId")?.takeIf { !it.isJsonNull }?.asInt
                    val x = payload?.get("x")?.takeIf { !it.isJsonNull }?.asFloat
                    val y = payload?.get("y")?.takeIf { !it.isJsonNull }?.asFloat
                    // All four fields are required, and anything less is ignored.
                    if (blendSpaceId != null && entityId != null && x != null && y != null) {
                        DebugBridge.setBlendSpacePreview(blendSpaceId, x, y, entityId)
                    }
                }

                "blendspace_preview_stop" -> {
                    val blendSpaceId = payload?.get("blendSpaceId")?.takeIf { !it.isJsonNull }?.asString
                    val entityId = payload?.get("entityId")?.takeIf { !it.isJsonNull }?.asInt
                    // The preview state is cleared and the entity leaves the preview graph before
                    // the stop is broadcast, with the reason set to server_stop.
                    if (blendSpaceId != null && entityId != null) {
                        DebugBridge.clearBlendSpacePreview(blendSpaceId, entityId)
                        DebugBridge.exitBlendSpacePreviewGraph(entityId)
                        broadcastBlendSpacePreviewStop(blendSpaceId, entityId, "server_stop")
                    }
                }

                "blendspace_open_screen" -> {
                    val blendSpaceId = payload?.get("blendSpaceId")?.takeIf { !it.isJsonNull }?.asString
                    val entityId = payload?.get("entityId")?.takeIf { !it.isJsonNull }?.asInt
                    val blendSpace = payload?.get("blendSpace")?.takeIf { !it.isJsonNull }
                    if (blendSpaceId != null && entityId != null) {
                        // An invalid definition is ignored, and the screen still opens with
                        // whatever preview state already exists.
                        if (blendSpace != null) {
                            val definition = BlendSpaceDefinition.CODEC
                                .parse(JsonOps.INSTANCE, blendSpace)
                                .result()
                                .orElse(null)
                            if (definition != null) {
                                DebugBridge.setBlendSpacePreviewDefinition(blendSpaceId, definition, entityId)
                            }
                        }
                        // 游戏主线程执行
                        Minecraft.getInstance().execute {
                            DebugBridge.openBlendSpacePreviewScreen(blendSpaceId, entityId)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Malformed JSON, wrong field types, a non-object payload and failures inside the
            // bridge all end here. They are logged at debug level only, and the client gets no
            // reply.
            logger.debug("Failed to parse client message: {}", text, e)
        }
    }

}
