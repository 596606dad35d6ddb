package cn.velvatec.animation_graph.debug.server

import cn.velvatec.DbeCore
import cn.velvatec.animation_graph.debug.FrameDebugData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.netty.channel.Channel
import io.netty.channel.EventLoopGroup
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import org.slf4j.Logger

class NettyDebugServer : DebugServerAdapter {

    companion object {
        private val logger: Logger = DbeCore.logger("调试服务器")
        private val gson: Gson = GsonBuilder().create()
    }

    private var config: DebugServerConfig? = null

    private var workerGroup: EventLoopGroup? = null

    private val totalFramesSent = AtomicLong(0)

    enum class FrameProtocol {
        JSON,
        PROTOBUF
    }

    private val wsConnections = ConcurrentHashMap<String, Channel>()
    private val wsSubscriptions = ConcurrentHashMap<String, WsSubscription>()
    private val wsRunning = ConcurrentHashMap<String, Boolean>()
    private val wsPendingBytes = ConcurrentHashMap<String, Long>()
    private val wsLastSendAtMs = ConcurrentHashMap<String, Long>()
    private val wsProtocolPreference = ConcurrentHashMap<String, FrameProtocol>()
    private val wsLatestFrame = ConcurrentHashMap<String, FrameDebugData>()
    private val wsFrameSendScheduled = ConcurrentHashMap<String, AtomicBoolean>()
    private val wsCachedPayload = ConcurrentHashMap<String, CachedFramePayload>()
    /**
     * SupervisorJob keeps one failed send coroutine from cancelling the others.
     */
    private val wsSendScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var wsNonFrameQueue =
        kotlinx.coroutines.channels.Channel<NonFramePayload>(
            256,
            BufferOverflow.DROP_OLDEST
        )
    @Volatile
    private var wsNonFrameSenderJob: Job? = null

    fun getDebugMetrics(): Map<String, Any> {
        // The probe finishes asynchronously, so this call returns the previous probe's latency.
        probeEventLoopLatency()
        return mapOf(
            "eventLoopLatencyMs" to eventLoopLatencyMs.get(),
            "lastProbeMs" to lastEventLoopProbeMs.get(),
            "wsClients" to wsConnections.size,
            "totalFramesSent" to totalFramesSent.get(),
            "pendingBytesPerClient" to wsPendingBytes.toMap(),
            "scheduledSendPerClient" to wsFrameSendScheduled.mapValues { it.getValue().get() },
            "cachedPayloadsCount" to wsCachedPayload.size,
            "nonFrameQueueSize" to wsNonFrameQueue.toString()
        )
    }

    private val eventLoopLatencyMs = AtomicLong(0)
    private val lastEventLoopProbeMs = AtomicLong(0)

    private fun probeEventLoopLatency() {
        val worker = workerGroup ?: return
        val loop = worker.next() ?: return
        val submitTime = System.nanoTime()
        loop.execute {
            // Measures how long a queued task waits before this loop runs it, in whole
            // milliseconds.
            val latency = (System.nanoTime() - submitTime) / 1_000_000
            eventLoopLatencyMs.set(latency)
            lastEventLoopProbeMs.set(System.currentTimeMillis())
            if (latency > 50) {
                logger.warn("Event loop latency: {}ms (high)", latency)
            }
        }
    }

    private fun onFrameReceived(frame: FrameDebugData) {
        if (wsConnections.isEmpty()) return
        wsConnections.forEach { (clientId, channel) ->
            if (channel.isActive && wsRunning[clientId] != false) {
                val sub = wsSubscriptions[clientId]
                if (sub != null) {
                    // A null graphId or entityId in a subscription matches every frame.
                    if (sub.graphId != null && sub.graphId != frame.graphId) return@forEach
                    if (sub.entityId != null && sub.entityId != frame.entityId) return@forEach
                }
                scheduleFrameSend(clientId, channel, frame)
            }
        }
    }

    private fun scheduleFrameSend(clientId: String, channel: Channel, frame: FrameDebugData) {
        if (!channel.isActive) return

        wsLatestFrame[clientId] = frame

        // Only the newest frame is kept per client; at most one send is in flight at a time.
        val scheduled = wsFrameSendScheduled.computeIfAbsent(clientId) { AtomicBoolean(false) }

        // Losing this race is fine: the send already in flight reads wsLatestFrame again when it
        // finishes, so this frame is still picked up.
        if (!scheduled.compareAndSet(false, true)) return

        wsSendScope.launch {
            processFrameSendAsync(clientId, channel, true)
        }
    }

    private suspend fun processFrameSendAsync(clientId: String, channel: Channel, forceReserialize: Boolean) {
        val scheduled = wsFrameSendScheduled[clientId] ?: return
        // Compared by identity so that a send started for an earlier channel stops once the same
        // clientId has been registered with a new channel.
        if (!channel.isActive || wsConnections[clientId] !== channel) {
            scheduled.set(false)
            wsCachedPayload.remove(clientId)
            return
        }

        val frame = wsLatestFrame[clientId]
        if (frame == null) {
            scheduled.set(false)
            wsCachedPayload.remove(clientId)
            return
        }

        val protocol = wsProtocolPreference[clientId] ?: FrameProtocol.JSON

        val cached = wsCachedPayload[clientId]
        val serializationResult: SerializationResult
        // Retries from rescheduleFrameSend pass forceReserialize = false, so a frame held back by
        // backpressure is serialized only once. The identity check forces fresh serialization once
        // a newer frame replaces it.
        if (!forceReserialize && cached != null && cached.frame === frame) {
            serializationResult =
                SerializationResult(
                    cached.payload,
                    cached.payloadBytes,
                    cached.protobufPayload,
                    cached.protobufPayloadBytes
                )
        } else {
            val serializeStart = System.nanoTime()
            serializationResult = when (protocol) {
                FrameProtocol.PROTOBUF -> {
                    val protoData = ProtobufFrameSerializer.serialize(frame)
                    SerializationResult("", 0, protoData, protoData.size)
                }

                FrameProtocol.JSON -> {
                    val jsonData = gson.toJson(FrameDataDto.from(frame))
                    val bytes = jsonData.toByteArray(Charsets.UTF_8)
                    SerializationResult(jsonData, bytes.size, null, 0)
                }
            }
            val serializeMs = (System.nanoTime() - serializeStart) / 1_000_000.0
            if (serializeMs > 5.0) {
                logger.debug("Frame serialization (${protocol.name}) took {} ms for client {}", serializeMs, clientId)
            }
            wsCachedPayload[clientId] = CachedFramePayload(
                frame,
                serializationResult.jsonPayload,
                serializationResult.jsonPayloadBytes,
                serializationResult.protobufPayload,
                serializationResult.protobufPayloadBytes
            )
        }

        val effectiveBytes = if (protocol == FrameProtocol.PROTOBUF) {
            serializationResult.protobufPayloadBytes
        } else {
            serializationResult.jsonPayloadBytes
        }

        // The channel checks are repeated on the event loop because the channel can close or be
        // replaced while this coroutine is serializing.
        channel.eventLoop().execute {
            if (!channel.isActive || wsConnections[clientId] !== channel) {
                scheduled.set(false)
                return@execute
            }

            // The scheduled flag stays set while waiting, so new frames only replace wsLatestFrame
            // instead of starting a parallel send.
            if (!channel.isWritable) {
                rescheduleFrameSend(clientId, channel, minFrameIntervalMs())
                return@execute
            }

            val now = System.currentTimeMillis()
            val lastSendAt = wsLastSendAtMs[clientId] ?: 0L
            val elapsed = now - lastSendAt
            val minInterval = minFrameIntervalMs()
            // With streamSamplingRate 2 the interval is 100 ms; if the last send was 30 ms ago,
            // the retry comes after 70 ms.
            if (elapsed < minInterval) {
                rescheduleFrameSend(clientId, channel, minInterval - elapsed)
                return@execute
            }

            val pending = wsPendingBytes[clientId] ?: 0L
            // The cap is 524288 bytes, so with 500000 pending a 30000-byte frame waits one
            // interval.
            if (pending + effectiveBytes > maxPendingBytes()) {
                rescheduleFrameSend(clientId, channel, minInterval)
                return@execute
            }

            when (protocol) {
                FrameProtocol.PROTOBUF ->
                    serializationResult.protobufPayload?.let {
                        writeWebSocketBinaryFrame(channel, clientId, it)
                    }

                FrameProtocol.JSON ->
                    writeWebSocketFrame(
                        channel,
                        clientId,
                        serializationResult.jsonPayload,
                        serializationResult.jsonPayloadBytes
                    )
            }
            totalFramesSent.incrementAndGet()

            // A frame that arrived during this send found the flag already set and returned early,
            // so the flag stays set and another pass runs for it. Clearing the flag here would
            // leave that frame unsent.
            val hasNewFrame = wsLatestFrame[clientId] !== frame
            if (hasNewFrame) {
                rescheduleFrameSend(clientId, channel, minInterval)
            } else {
                wsCachedPayload.remove(clientId)
                scheduled.set(false)
            }
        }
    }

    private fun rescheduleFrameSend(clientId: String, channel: Channel, delayMs: Long) {
        if (channel.isActive && wsConnections[clientId] === channel) {
            // The timer fires on the event loop, but serialization is moved back into wsSendScope
            // to keep it off the loop.
            channel.eventLoop().schedule(
                Runnable { wsSendScope.launch { processFrameSendAsync(clientId, channel, false) } },
                delayMs,
                TimeUnit.MILLISECONDS
            )
        } else {
            // Clearing the flag lets a later connection under this clientId schedule sends again.
            val ab = wsFrameSendScheduled[clientId]
            ab?.set(false)
            wsCachedPayload.remove(clientId)
        }
    }

    private fun enqueueWebSocketPayload(clientId: String, channel: Channel, payload: String) {
        if (!channel.isActive) return
        // Does not suspend; once 256 payloads are queued, the oldest is dropped to make room.
        wsNonFrameQueue.trySend(NonFramePayload(clientId, channel, payload))
    }

    private fun minFrameIntervalMs(): Long {
        val sampling = config?.streamSamplingRate ?: 1
        // A rate of 0 or below counts as 1 and gives 50 ms; a rate of 3 gives 150 ms.
        return 50L * Math.max((1.toLong()), sampling.toLong())
    }

    private fun maxPendingBytes(): Long {
        return 512L * 1024
    }

    private fun startWebSocketSender() {
        // Keeps a single consumer on the shared queue.
        if (wsNonFrameSenderJob != null && wsNonFrameSenderJob!!.isActive) return

        wsNonFrameSenderJob = wsSendScope.launch {
            for (item in wsNonFrameQueue) {
                val channel = item.channel
                val clientId = item.clientId
                val payload = item.payload
                if (!channel.isActive || wsConnections[clientId] !== channel) continue
                channel.eventLoop().execute {
                    if (!channel.isActive || wsConnections[clientId] !== channel) return@execute
                    if (!channel.isWritable) return@execute
                    val pending = wsPendingBytes[clientId] ?: 0L
                    // Non-frame payloads that cannot be written now are dropped, not retried.
                    if (pending > maxPendingBytes()) return@execute
                    val payloadBytes = payload.toByteArray(Charsets.UTF_8).size
                    writeWebSocketFrame(channel, clientId, payload, payloadBytes)
                }
            }
        }
    }
}
