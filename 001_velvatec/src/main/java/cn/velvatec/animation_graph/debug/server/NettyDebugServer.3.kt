package cn.velvatec.animation_graph.debug.server

import cn.velvatec.DbeCore
import cn.velvatec.animation_graph.debug.FrameDebugData
import cn.velvatec.animation_graph.variable.PropertyChangeEvent
import cn.velvatec.animation_graph.variable.PropertyRegistry
import cn.velvatec.animation_graph.variable.dictionary.DictionaryChangeEvent
import com.google.gson.Gson
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.util.AttributeKey
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each client is keyed by a random UUID string. Every per-client map uses that key, and all of
 * them are cleared together on disconnect.
 */
class NettyDebugServer : DebugServerAdapter {

    private var config: DebugServerConfig? = null
    private val wsConnections = ConcurrentHashMap<String, Channel>()
    private val wsSubscriptions = ConcurrentHashMap<String, WsSubscription>()
    private val wsRunning = ConcurrentHashMap<String, Boolean>()
    private val wsPendingBytes = ConcurrentHashMap<String, Long>()
    private val wsLastSendAtMs = ConcurrentHashMap<String, Long>()
    private val wsProtocolPreference = ConcurrentHashMap<String, FrameProtocol>()
    private val wsLatestFrame = ConcurrentHashMap<String, FrameDebugData>()
    private val wsFrameSendScheduled = ConcurrentHashMap<String, AtomicBoolean>()
    private val wsCachedPayload = ConcurrentHashMap<String, CachedFramePayload>()

    companion object {
        private val logger = DbeCore.logger("调试服务器")

        private lateinit var gson: Gson

        private lateinit var attrClientId: AttributeKey<String>
    }

    private fun writeWebSocketFrame(channel: Channel, clientId: String, payload: String, payloadBytes: Int) {
        // Writes are dropped unless this exact channel is still registered under clientId, so a
        // closed or replaced channel never receives frames or touches the counters.
        if (wsConnections[clientId] !== channel) return
        // Count the bytes as pending until the write has completed.
        wsPendingBytes.compute(clientId) { _, old -> kotlin.math.max(0L, (old ?: 0L) + payloadBytes.toLong()) }
        wsLastSendAtMs[clientId] = System.currentTimeMillis()
        val f = channel.writeAndFlush(TextWebSocketFrame(payload))
        // The listener runs when the write finishes, whether it succeeded or failed, so the bytes
        // are released either way. If the entry is gone by then, 0 - 512 is clamped to 0.
        f.addListener {
            wsPendingBytes.compute(clientId) { _, old -> kotlin.math.max(0L, (old ?: 0L) - payloadBytes.toLong()) }
        }
    }

    private fun writeWebSocketBinaryFrame(channel: Channel, clientId: String, payload: ByteArray) {
        if (wsConnections[clientId] !== channel) return
        val payloadBytes = payload.size
        wsPendingBytes.compute(clientId) { _, old -> kotlin.math.max(0L, (old ?: 0L) + payloadBytes.toLong()) }
        wsLastSendAtMs[clientId] = System.currentTimeMillis()
        // The buffer wraps the array without copying it, so the array must not change until the
        // write completes.
        val buf = Unpooled.wrappedBuffer(payload)
        val f = channel.writeAndFlush(BinaryWebSocketFrame(buf))
        f.addListener {
            wsPendingBytes.compute(clientId) { _, old -> kotlin.math.max(0L, (old ?: 0L) - payloadBytes.toLong()) }
        }
    }

    private fun broadcastPropertyRegistryChange(event: PropertyChangeEvent) {
        val (change, providerId) = when (event) {
            is PropertyChangeEvent.ProviderAdded -> "added" to event.providerId
            is PropertyChangeEvent.ProviderRemoved -> "removed" to event.providerId
            is PropertyChangeEvent.ProviderUpdated -> "updated" to event.providerId
        }
        broadcastEvent(
            mapOf(
                "type" to "property_registry_changed",
                "change" to change,
                "providerId" to providerId
            )
        )

        val extraPayload = when (change) {
            "removed" -> {
                mapOf(
                    "type" to "property.removed",
                    "providerId" to providerId
                )
            }
            "added", "updated" -> {
                val provider = PropertyRegistry.getProvider(providerId)
                // A provider that is not found still produces an event, with an empty items list.
                val items = provider?.getPropertyList()?.map { desc -> descriptorToDto(desc) } ?: emptyList()
                mapOf(
                    "type" to "property.$change",
                    "providerId" to providerId,
                    "items" to items
                )
            }
            else -> null
        }
        if (extraPayload != null) {
            broadcastEvent(extraPayload)
        }
        // A full snapshot follows every registry change, after the specific events, so clients can
        // resync.
        broadcastPropertySnapshot()
    }

    private fun broadcastPropertySnapshot() {
        if (wsConnections.isEmpty()) return
        val snapshotItems = PropertyRegistry.getAllDescriptors().map { desc -> descriptorToDto(desc) }
        val snapshotPayload = mapOf(
            "type" to "property.snapshot",
            "items" to snapshotItems
        )
        broadcastEvent(snapshotPayload)
    }

    private fun broadcastDictionaryChange(event: DictionaryChangeEvent) {
        val (change, dictionaryId) = when (event) {
            is DictionaryChangeEvent.DictionaryAdded -> "added" to event.dictionaryId
            is DictionaryChangeEvent.DictionaryRemoved -> "removed" to event.dictionaryId
            is DictionaryChangeEvent.DictionaryUpdated -> "updated" to event.dictionaryId
        }
        broadcastEvent(
            mapOf(
                "type" to "dictionary_changed",
                "change" to change,
                "dictionaryId" to dictionaryId
            )
        )

        // Only updates send the extra dictionary.update event.
        if (change == "updated") {
            broadcastEvent(
                mapOf(
                    "type" to "dictionary.update",
                    "dictionaryId" to dictionaryId
                )
            )
        }
    }

    private fun broadcastEvent(payload: Map<String, Any?>) {
        if (wsConnections.isEmpty()) return
        // The payload is serialized once and the same string goes to every client.
        val msg = gson.toJson(payload)
        for ((clientId, channel) in wsConnections) {
            enqueueWebSocketPayload(clientId, channel, msg)
        }
    }

    fun broadcastBlendSpacePreviewStop(blendSpaceId: String, entityId: Int, reason: String) {
        broadcastEvent(
            mapOf(
                "type" to "blendspace.preview_stop",
                "blendSpaceId" to blendSpaceId,
                "entityId" to entityId,
                "reason" to reason
            )
        )
    }

    private fun onWebSocketConnected(channel: Channel) {
        // With no config, the connection is never registered and gets no welcome.
        val cfg = config ?: return

        // At the limit, the channel is closed with code 1008 (policy violation), and only after
        // the close frame has been written.
        if (wsConnections.size >= cfg.maxConnections) {
            channel.writeAndFlush(CloseWebSocketFrame(1008, "too many connections"))
                .addListener(ChannelFutureListener.CLOSE)
            return
        }

        val clientId = UUID.randomUUID().toString()
        // The channel attribute is how disconnect finds the id again.
        channel.attr(attrClientId).set(clientId)
        wsConnections[clientId] = channel
        wsRunning[clientId] = true
        wsLastSendAtMs[clientId] = 0L
        wsFrameSendScheduled[clientId] = AtomicBoolean(false)
        logger.info("WebSocket client connected: {}", clientId)

        val welcomePayload = mapOf(
            "type" to "welcome",
            "clientId" to clientId,
            "serverInfo" to getServerInfo()
        )
        // The welcome and the first snapshot bypass the pending-byte accounting, and the welcome
        // is written first.
        channel.writeAndFlush(TextWebSocketFrame(gson.toJson(welcomePayload)))

        val snapshotItems = PropertyRegistry.getAllDescriptors().map { desc -> descriptorToDto(desc) }
        val snapshotPayload = mapOf(
            "type" to "property.snapshot",
            "items" to snapshotItems
        )
        channel.writeAndFlush(TextWebSocketFrame(gson.toJson(snapshotPayload)))
    }

    private fun onWebSocketDisconnected(channel: Channel) {
        // The id is null for channels that were rejected or never registered, so there is nothing
        // to remove.
        val clientId = channel.attr(attrClientId).get()
        if (clientId != null) {
            wsConnections.remove(clientId)
            wsSubscriptions.remove(clientId)
            wsRunning.remove(clientId)
            wsPendingBytes.remove(clientId)
            wsLastSendAtMs.remove(clientId)
            wsProtocolPreference.remove(clientId)
            wsLatestFrame.remove(clientId)
            wsFrameSendScheduled.remove(clientId)
            wsCachedPayload.remove(clientId)
            logger.info("WebSocket client disconnected: {}", clientId)
        }
    }
}
