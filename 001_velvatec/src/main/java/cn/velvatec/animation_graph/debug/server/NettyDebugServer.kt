/*
 * Runs a local debugging server for the animation graph on Netty: one listener serves a JSON API
 * under /api/ and an MCP endpoint under /mcp, and an optional second listener carries WebSocket
 * clients. Frames from DebugBridge enter through bridgeRemoteClient and are filtered per client by
 * its run flag and subscription. They are coalesced in a per-client latest-frame slot, serialized
 * as JSON or protobuf, and written on the channel's event loop under an interval and a
 * pending-bytes limit. Broadcasts take a separate bounded coroutine queue. Per-client state lives
 * in concurrent maps keyed by a random id stored on the channel, and stop resets them so start can
 * run again.
 */
package cn.velvatec.animation_graph.debug.server

import cn.velvatec.DbeCore
import cn.velvatec.animation_graph.debug.DebugEventListener
import cn.velvatec.animation_graph.debug.FrameDebugData
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import cn.velvatec.animation_graph.variable.PropertyChangeListener
import cn.velvatec.animation_graph.variable.PropertyRegistry
import cn.velvatec.animation_graph.variable.dictionary.DictionaryChangeListener
import cn.velvatec.animation_graph.variable.dictionary.DictionaryRegistry
import cn.velvatec.pack.PackReloadHooks
import cn.velvatec.pack.PackReloadListener
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import io.netty.util.AttributeKey
import io.netty.util.concurrent.DefaultEventExecutorGroup
import io.netty.util.concurrent.DefaultThreadFactory
import io.netty.util.concurrent.EventExecutorGroup
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import cn.velvatec.animation_graph.variable.PropertyChangeEvent
import cn.velvatec.animation_graph.variable.dictionary.DictionaryChangeEvent
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import java.util.UUID
import cn.velvatec.animation_graph.debug.sync.PreviewControlPayload
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.client.Minecraft
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import java.nio.charset.StandardCharsets
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.ik.solver.IkConstraint
import cn.velvatec.animation_graph.binding.ParameterBinding
import cn.velvatec.animation_graph.catalog.NodeSpecDto
import cn.velvatec.animation_graph.catalog.SparkNodeCatalog
import cn.velvatec.animation_graph.data.DistanceCurveType
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.integration.GraphAnimationControllerRegistry
import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.animation_graph.registry.GraphErrorReporter
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.registry.GraphRegistryMetadata
import cn.velvatec.animation_graph.registry.NodeRegistry
import cn.velvatec.animation_graph.serialization.GraphDefinitionParser
import cn.velvatec.animation_graph.serialization.GraphLoadException
import cn.velvatec.animation_graph.serialization.GraphValidationException
import cn.velvatec.animation_graph.serialization.GraphValidator
import cn.velvatec.animation_graph.serialization.SparkGraphAssetCodec
import cn.velvatec.animation_graph.util.DistanceCurveProvider
import cn.velvatec.animation_graph.variable.VarTypeUtils
import cn.velvatec.animation_graph.variable.VariableSchemaReporter
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.debug.taint.TaintMcpTools
import cn.velvatec.tools.debug.taint.TaintTickApplier
import com.google.gson.JsonObject
import java.nio.file.Files
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.Entity
import cn.velvatec.animation_graph.debug.buffer.DebugDataBuffer
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.variable.GraphParameterProvider
import cn.velvatec.animation_graph.variable.PropertyDescriptor
import cn.velvatec.animation_graph.variable.VarAccess
import cn.velvatec.animation_graph.variable.VarScope
import cn.velvatec.animation_graph.variable.VarSource
import cn.velvatec.animation_graph.variable.VarType
import cn.velvatec.model.ModelIndex
import java.net.URLDecoder
import java.nio.file.Path
import net.minecraft.world.level.storage.LevelResource
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.server.ServerLifecycleHooks
import cn.velvatec.tools.debug.mcp.McpHandler
import io.netty.buffer.ByteBuf
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.DefaultHttpContent
import io.netty.handler.codec.http.DefaultHttpResponse
import io.netty.handler.codec.http.DefaultLastHttpContent
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpHeaders
import io.netty.handler.codec.http.HttpVersion
import io.netty.util.CharsetUtil
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import io.netty.channel.SimpleChannelInboundHandler
import kotlinx.coroutines.delay
import net.neoforged.neoforge.network.PacketDistributor
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler.HandshakeComplete

/**
 * One instance owns both listeners and all client state. start and stop may alternate on it,
 * because stop clears every per-client map and installs a fresh non-frame queue before the next
 * start launches a new sender over it.
 */
class NettyDebugServer : DebugServerAdapter {
    /**
     * Caches are cleared after a client-side pack reload, the one that changes what the API index
     * lists.
     */
    private val reloadListener: PackReloadListener = object : PackReloadListener {
        override fun onReloadFinished(isClientSide: Boolean) {
            if (isClientSide) invalidateCaches()
        }
    }

    /**
     * Set by start and cleared by stop or by a failed start. While it is null, getPort returns
     * null and onWebSocketConnected returns without registering the client.
     */
    private var config: DebugServerConfig? = null

    /**
     * Single-thread group that accepts connections for both listeners.
     */
    private var bossGroup: EventLoopGroup? = null

    /**
     * I/O group shared by both listeners. Each accepted channel's event loop comes from here, and
     * every frame and queued write is handed to that loop through execute or schedule.
     */
    private var workerGroup: EventLoopGroup? = null

    /** HTTP 业务线程池，在 start 中创建、stop 中关闭 */
    internal var httpExecutorGroup: EventExecutorGroup? = null

    /**
     * Bound HTTP listener. isRunning requires it to be active.
     */
    private var serverChannel: Channel? = null

    /**
     * Second listener for WebSocket clients. It stays null when the HTTP and WebSocket ports are
     * equal, and isRunning then looks only at serverChannel.
     */
    private var wsServerChannel: Channel? = null

    /**
     * Millisecond timestamp of the last successful start. It holds 0 while stopped, and
     * getServerInfo reports that as zero uptime.
     */
    private val startTime = AtomicLong(0)

    /**
     * Counts debug frames written to clients, not broadcasts or command replies. stop resets it.
     */
    private val totalFramesSent = AtomicLong(0)

    /**
     * Result of the most recent completed event-loop probe, in whole milliseconds.
     */
    private val eventLoopLatencyMs = AtomicLong(0)

    /**
     * Wall-clock time at which the last probe ran on the loop.
     */
    private val lastEventLoopProbeMs = AtomicLong(0)

    /**
     * Client id to channel. Every send path compares the stored channel by identity with the one
     * it captured, so work queued before a disconnect is dropped instead of written.
     */
    private val wsConnections = ConcurrentHashMap<String, Channel>()

    /**
     * Optional per-client filter. A client without an entry receives frames of every graph and
     * entity.
     */
    private val wsSubscriptions = ConcurrentHashMap<String, WsSubscription>()

    /**
     * Run flag set by the start/resume and pause/stop commands. onFrameReceived skips a client
     * only on an explicit false, so a missing entry counts as running.
     */
    private val wsRunning = ConcurrentHashMap<String, Boolean>()

    /**
     * Bytes handed to writeAndFlush whose writes have not completed yet, per client. The count
     * rises before each write and falls in that write's listener, and both send paths compare it
     * with maxPendingBytes.
     */
    private val wsPendingBytes = ConcurrentHashMap<String, Long>()

    /**
     * Time of the last write of either kind, frame or broadcast. processFrameSendAsync uses it to
     * space frames by minFrameIntervalMs.
     */
    private val wsLastSendAtMs = ConcurrentHashMap<String, Long>()

    /**
     * Frame format per client, chosen by set_protocol. An absent entry means JSON.
     */
    private val wsProtocolPreference = ConcurrentHashMap<String, FrameProtocol>()

    /** Only the latest frame per client. */
    private val wsLatestFrame = ConcurrentHashMap<String, FrameDebugData>()

    /** True when a send of the latest frame is already scheduled for this client. */
    private val wsFrameSendScheduled = ConcurrentHashMap<String, AtomicBoolean>()

    /** Last-sent frame payload per client. */
    private val wsCachedPayload = ConcurrentHashMap<String, CachedFramePayload>()

    /**
     * MCP sessions by the id handed out on initialize. handleMcpPost checks the id exists before
     * accepting any later message, and handleMcpSse attaches a stream to it.
     */
    private val mcpSessions = ConcurrentHashMap<String, McpSession>()

    /** Dedicated scope/channel for non-frame WebSocket sends. */
    private val wsSendScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Holds at most 256 messages. When it is full, DROP_OLDEST discards the oldest queued message,
     * so trySend never suspends. The field is volatile because stop closes this queue and swaps in
     * a new one that the next start's sender loop reads.
     */
    @Volatile
    private var wsNonFrameQueue = kotlinx.coroutines.channels.Channel<NonFramePayload>(
        capacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Coroutine draining wsNonFrameQueue. startWebSocketSender launches a new one only when none
     * is active.
     */
    @Volatile
    private var wsNonFrameSenderJob: Job? = null

    /** Graph ids pending a debounced reload notification. */
    private val pendingReloadGraphIds = ConcurrentHashMap.newKeySet<ResourceLocation>()

    /**
     * Current debounce timer. Under reloadDebounceLock, every persisted graph save cancels it and
     * replaces it.
     */
    @Volatile private var reloadDebounceJob: Job? = null
    /**
     * Makes cancel-and-relaunch of the debounce timer one step, so saves from two threads cannot
     * leave two timers running.
     */
    private val reloadDebounceLock = Any()

    /**
     * Quiet period before a batch of persisted graph saves triggers a single pack reload.
     */
    private val reloadDebounceMs = 500L

    /**
     * Registered in start and removed in stop. Every provider change becomes a set of WebSocket
     * broadcasts through broadcastPropertyRegistryChange.
     */
    private val propertyChangeListener: PropertyChangeListener = PropertyChangeListener { event ->
        broadcastPropertyRegistryChange(event)
    }

    /**
     * Registered in start and removed in stop. Every dictionary change becomes one or two
     * broadcasts.
     */
    private val dictionaryChangeListener: DictionaryChangeListener = DictionaryChangeListener { event ->
        broadcastDictionaryChange(event)
    }

    /**
     * Built with the companion's compact gson. invalidateCaches clears it after client-side pack
     * reloads.
     */
    private val apiIndex = DebugApiIndexHolder.getOrCreate(gson)

    /**
     * Serves routes over apiIndex. start adds it to DebugApiProviderRegistry and stop removes it,
     * so routeHttp offers it requests only while the server runs.
     */
    private val builtinApiProvider = BuiltinDebugApiProvider(apiIndex)

    /**
     * The face this server shows to DebugBridge. start registers it only after the listeners are
     * bound, and stop unregisters it first, so frames stop arriving before the client maps are
     * cleared.
     */
    private val bridgeRemoteClient: RemoteDebugClient = object : RemoteDebugClient {
        override val clientId: String = "netty-debug-server"
        override val subscribedGraphId: String? = null
        // DebugBridge delivers each frame here. Nothing is written inline: onFrameReceived only
        // stores the frame and schedules a send per client, so the call returns quickly.
        override suspend fun sendFrame(frame: FrameDebugData) {
            onFrameReceived(frame)
        }
        override suspend fun sendMessage(message: String) {
        }
        override fun close(reason: String) {
        }
    }

    /**
     * With a separate WebSocket listener, both channels must be active. Without one, only the HTTP
     * channel counts. After stop or a failed start both are null, so the result is false.
     */
    override val isRunning: Boolean
        get() = wsServerChannel?.let { serverChannel?.isActive == true && it.isActive }
            ?: (serverChannel?.isActive == true)

    /**
     * Configured HTTP port, or null while stopped.
     */
    override fun getPort(): Int? = config?.port

    /**
     * Counts registered WebSocket clients, not raw sockets. A socket refused for the connection
     * limit is never added.
     */
    override fun getConnectedClients(): Int = wsConnections.size

    override fun start(config: DebugServerConfig) {
        // Guards against a second bind. Running is judged by live channels, not by config.
        if (isRunning) {
            throw IllegalStateException("Server already running on port ${this.config?.port}")
        }

        this.config = config
        // Listeners and the built-in API provider are hooked in before any bind happens. If a bind
        // fails, start rethrows the exception after shutting down the event-loop groups.
        PackReloadHooks.addListener(reloadListener)
        DebugApiProviderRegistry.add(builtinApiProvider)
        // Daemon threads keep these groups from holding the JVM open at exit. The boss group has
        // one accepting thread, and 0 lets Netty choose the worker thread count.
        this.bossGroup = NioEventLoopGroup(1, DefaultThreadFactory("spark-core-debug-boss", true))
        this.workerGroup = NioEventLoopGroup(0, DefaultThreadFactory("spark-core-debug-worker", true))

        val boss = bossGroup!!
        val worker = workerGroup!!
        // Sixteen daemon threads. stop shuts this group down together with the others.
        httpExecutorGroup = DefaultEventExecutorGroup(16, DefaultThreadFactory("spark-core-http-group", true))

        val httpPort = config.port
        // A missing wsPort defaults to the next port up, so port 8080 gives WebSocket port 8081.
        // When the two are equal, no second listener is bound and the HTTP initializer receives
        // true instead.
        val wsPort = config.wsPort ?: (config.port + 1)
        val usePathOnHttpPort = httpPort == wsPort

        // Both bootstraps share the boss and worker groups. A backlog of 128 bounds the queue of
        // connections not yet accepted, and SO_KEEPALIVE turns on TCP keepalive for accepted
        // sockets.
        val httpBootstrap = ServerBootstrap()
            .group(boss, worker)
            .channel(NioServerSocketChannel::class.java)
            .option(ChannelOption.SO_BACKLOG, 128)
            .childOption(ChannelOption.SO_KEEPALIVE, true)
            .childHandler(HttpChannelInitializer(usePathOnHttpPort, this))

        val wsBootstrap = if (!usePathOnHttpPort) {
            ServerBootstrap()
                .group(boss, worker)
                .channel(NioServerSocketChannel::class.java)
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(object : ChannelInitializer<SocketChannel>() {
                    override fun initChannel(ch: SocketChannel) {
                        ch.pipeline().addLast("connection-logger", WsConnectionLogger(this@NettyDebugServer))
                        // Order matters here. The codec and aggregator build one FullHttpRequest
                        // of at most 16 MiB. The protocol handler then upgrades requests on
                        // WS_PATH and passes on frames of up to 1 MiB, with extensions allowed.
                        // WsHandler comes last, so it sees both the handshake event and the data
                        // frames.
                        ch.pipeline().addLast(HttpServerCodec())
                        ch.pipeline().addLast(HttpObjectAggregator(MAX_HTTP_CONTENT_LENGTH))
                        ch.pipeline().addLast(WebSocketServerProtocolHandler(WS_PATH, null, true, 1048576))
                        ch.pipeline().addLast(WsHandler(this@NettyDebugServer))
                    }
                })
        } else null

        try {
            // syncUninterruptibly blocks until the bind finishes and rethrows any failure, so a
            // port already in use surfaces as an exception from start.
            serverChannel = httpBootstrap.bind(InetSocketAddress(config.host, httpPort)).syncUninterruptibly().channel()
            if (!usePathOnHttpPort) {
                try {
                    // If the second bind fails, the HTTP listener bound just before is closed and
                    // waited on, so its port is released before the outer handler shuts down the
                    // groups.
                    wsServerChannel = wsBootstrap?.bind(InetSocketAddress(config.host, wsPort))?.syncUninterruptibly()?.channel()
                } catch (e: Exception) {
                    serverChannel?.close()?.syncUninterruptibly()
                    serverChannel = null
                    wsServerChannel = null
                    throw e
                }
            }
        } catch (e: Exception) {
            // Any bind failure shuts down the boss and worker groups, clears config and the start
            // time, and rethrows. isRunning is false afterwards because both channels are null.
            bossGroup?.shutdownGracefully()
            workerGroup?.shutdownGracefully()
            bossGroup = null
            workerGroup = null
            this.config = null
            startTime.set(0L)
            throw e
        }

        // Starts draining the broadcast queue. Connections can already arrive at this point,
        // because both listeners are bound above.
        startWebSocketSender()

        // Uptime counts from here, after every bind has succeeded.
        startTime.set(System.currentTimeMillis())
        // Frames and registry events begin flowing only after the listeners and the sender exist.
        DebugBridge.registerRemoteClient(bridgeRemoteClient)
        PropertyRegistry.addChangeListener(propertyChangeListener)
        DictionaryRegistry.addChangeListener(dictionaryChangeListener)
        if (wsServerChannel != null) {
            logger.info("Debug server started (Netty) HTTP port {}, WS port {}", config.port, config.wsPort ?: (config.port + 1))
        } else {
            logger.info("Debug server started (Netty) on port {}", config.port)
        }
    }

    override fun stop() {
        // Teardown runs in reverse order. The event sources are detached first, so no frame or
        // broadcast is enqueued for a client whose map entries are about to be cleared.
        DebugBridge.unregisterRemoteClient(bridgeRemoteClient)
        PropertyRegistry.removeChangeListener(propertyChangeListener)
        DictionaryRegistry.removeChangeListener(dictionaryChangeListener)
        PackReloadHooks.removeListener(reloadListener)
        DebugApiProviderRegistry.remove(builtinApiProvider)
        // Closing each channel fires channelInactive, and onWebSocketDisconnected later runs on
        // that channel's loop. The maps are also cleared here directly, so nothing waits for those
        // callbacks.
        for (ch in wsConnections.values) {
            ch.close()
        }
        wsConnections.clear()
        wsSubscriptions.clear()
        wsRunning.clear()
        wsPendingBytes.clear()
        wsLastSendAtMs.clear()
        wsProtocolPreference.clear()
        wsLatestFrame.clear()
        wsFrameSendScheduled.clear()
        wsCachedPayload.clear()

        // The sender is cancelled and the old queue closed, which ends its for loop. A closed
        // coroutine Channel cannot be reopened, so a new one is installed for the next start's
        // sender.
        wsNonFrameSenderJob?.cancel()
        wsNonFrameSenderJob = null
        wsNonFrameQueue.close()
        wsNonFrameQueue = kotlinx.coroutines.channels.Channel(
            capacity = 256,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

        // Each listener is closed and waited on before its event-loop groups are shut down.
        // shutdownGracefully itself is not awaited.
        wsServerChannel?.close()?.syncUninterruptibly()
        wsServerChannel = null
        serverChannel?.close()?.syncUninterruptibly()
        serverChannel = null
        bossGroup?.shutdownGracefully()
        workerGroup?.shutdownGracefully()
        httpExecutorGroup?.shutdownGracefully()
        bossGroup = null
        workerGroup = null
        httpExecutorGroup = null
        config = null
        // Counters return to zero, so a later start reports fresh uptime and frame totals.
        startTime.set(0L)
        totalFramesSent.set(0L)

        logger.info("Debug server stopped (Netty)")
    }

    override fun registerFrameListener(listener: DebugEventListener) {
        logger.debug("registerFrameListener is deprecated: frames are pushed via DebugBridge")
    }

    override fun unregisterFrameListener(listener: DebugEventListener) {
    }

    /**
     * 清空 API 索引缓存（pack 重载成功时调用）。
     */
    fun invalidateCaches() {
        apiIndex.invalidate()
    }

    /**
     * Built from live state on every call. Uptime is now minus startTime: a start at 1,000,000 ms
     * read at 1,060,000 ms gives 60,000, and a stopped server gives 0.
     */
    override fun getServerInfo(): DebugServerAdapter.ServerInfo = DebugServerAdapter.ServerInfo(
        running = isRunning,
        port = getPort(),
        connectedClients = getConnectedClients(),
        totalFramesSent = totalFramesSent.get(),
        uptimeMs = if (startTime.get() > 0) System.currentTimeMillis() - startTime.get() else 0
    )

    /** 客户端帧协议偏好，默认为 JSON */
    enum class FrameProtocol { JSON, PROTOBUF }

    /**
     * Both logging helpers test isTraceEnabled first, so the remote address and class name are not
     * fetched when trace logging is off.
     */
    internal fun logNettyConnection(module: String, ctx: ChannelHandlerContext) {
        if (logger.isTraceEnabled) {
            logger.trace("[NETTY][{}] New connection from {}", module, ctx.channel().remoteAddress())
        }
    }

    internal fun logNettyRead(module: String, msg: Any) {
        if (logger.isTraceEnabled) {
            logger.trace("[NETTY][{}] channelRead: {}", module, msg.javaClass.simpleName)
        }
    }

    /**
     * The probe below is only submitted; its task runs later on a worker loop. The returned
     * latency is therefore whatever the last finished probe recorded. nonFrameQueueSize holds the
     * queue's string form, not a number.
     */
    fun getDebugMetrics(): Map<String, Any> {
        probeEventLoopLatency()
        return mapOf(
            "eventLoopLatencyMs" to eventLoopLatencyMs.get(),
            "lastProbeMs" to lastEventLoopProbeMs.get(),
            "wsClients" to wsConnections.size,
            "totalFramesSent" to totalFramesSent.get(),
            "pendingBytesPerClient" to wsPendingBytes.toMap(),
            "scheduledSendPerClient" to wsFrameSendScheduled.mapValues { it.value.get() },
            "cachedPayloadsCount" to wsCachedPayload.size,
            "nonFrameQueueSize" to wsNonFrameQueue.toString()
        )
    }

    /**
     * Measures queueing delay on one worker loop. The submit time is taken in nanoseconds, and
     * when the task runs, the difference divided by 1,000,000 becomes the latency: 52,000,000 ns
     * gives 52 ms, which is above 50 and logs a warning. The probe returns silently while stopped.
     */
    private fun probeEventLoopLatency() {
        val worker = workerGroup ?: return
        val loop = worker.next() ?: return
        val submitTime = System.nanoTime()
        loop.execute {
            val latency = (System.nanoTime() - submitTime) / 1_000_000
            eventLoopLatencyMs.set(latency)
            lastEventLoopProbeMs.set(System.currentTimeMillis())
            if (latency > 50) {
                logger.warn("Event loop latency: {}ms (high)", latency)
            }
        }
    }

    /**
     * Called for every frame the bridge pushes. It fans out to each active, not-paused client
     * whose subscription matches, and the actual write is deferred to scheduleFrameSend.
     */
    private fun onFrameReceived(frame: FrameDebugData) {
        if (wsConnections.isEmpty()) return
        wsConnections.forEach { (clientId, channel) ->
            if (channel.isActive && wsRunning[clientId] != false) {
                val sub = wsSubscriptions[clientId]
                if (sub != null) {
                    // A subscription field left null matches anything. With graphId set and
                    // entityId null, a client gets every entity's frames for that one graph.
                    if (sub.graphId != null && sub.graphId != frame.graphId) return@forEach
                    if (sub.entityId != null && sub.entityId != frame.entityId) return@forEach
                }
                scheduleFrameSend(clientId, channel, frame)
            }
        }
    }

    /**
     * Coalesces bursts per client. Only the newest frame is kept, and at most one send chain runs
     * at a time.
     */
    private fun scheduleFrameSend(clientId: String, channel: Channel, frame: FrameDebugData) {
        if (!channel.isActive) return

        // The slot is written before the flag is tested. A send already in flight therefore finds
        // this frame when it checks for a newer one after writing.
        wsLatestFrame[clientId] = frame

        // Only the newest frame is kept per client; at most one send is in flight at a time.
        val scheduled = wsFrameSendScheduled.computeIfAbsent(clientId) { AtomicBoolean(false) }

        // Only the caller that flips the flag from false to true launches a send; every other
        // caller just leaves its frame in the slot. Three frames arriving during one send cause no
        // extra launch, and only the third is sent next.
        if (!scheduled.compareAndSet(false, true)) return

        wsSendScope.launch {
            // forceReserialize is true because a new frame has arrived. Only rescheduled attempts
            // may reuse the cached bytes.
            processFrameSendAsync(clientId, channel, true)
        }
    }

    /**
     * One attempt of the send chain. It serializes or reuses the cached bytes off the event loop,
     * then on the loop either writes the frame or reschedules itself. The scheduled flag stays
     * true until the chain ends, and every exit path that stops the chain resets it.
     */
    internal suspend fun processFrameSendAsync(clientId: String, channel: Channel, forceReserialize: Boolean) {
        val scheduled = wsFrameSendScheduled[clientId] ?: return
        // The client is gone, or its id now maps to another channel. The flag is released and the
        // cached bytes dropped, and the attempt ends without writing.
        if (!channel.isActive || wsConnections[clientId] !== channel) {
            scheduled.set(false)
            wsCachedPayload.remove(clientId)
            return
        }

        // A missing slot, for example after a disconnect cleared it, ends the chain the same way.
        val frame = wsLatestFrame[clientId]
        if (frame == null) {
            scheduled.set(false)
            wsCachedPayload.remove(clientId)
            return
        }

        // The protocol is read on each attempt, so a set_protocol arriving between attempts takes
        // effect on the next serialization.
        val protocol = wsProtocolPreference[clientId] ?: FrameProtocol.JSON

        val cached = wsCachedPayload[clientId]
        val serializationResult: SerializationResult
        // Reuse needs a rescheduled attempt and a cache built from the very object now in the
        // slot. A newer frame, or a set_protocol that removed the cache, forces fresh
        // serialization.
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
                    // Protobuf results leave the JSON fields as an empty string and 0, so only
                    // protobufPayloadBytes feeds the byte accounting.
                    val protoData = ProtobufFrameSerializer.serialize(frame)
                    SerializationResult("", 0, protoData, protoData.size)
                }

                FrameProtocol.JSON -> {
                    val jsonData = gson.toJson(FrameDataDto.from(frame))
                    // The size is measured on the UTF-8 bytes, not the string length, because
                    // pending-byte accounting compares bytes. Multi-byte characters count more
                    // than once.
                    val bytes = jsonData.toByteArray(Charsets.UTF_8)
                    SerializationResult(jsonData, bytes.size, null, 0)
                }
            }
            // Elapsed time is kept as fractional milliseconds. Anything above 5.0 ms is logged at
            // debug.
            val serializeMs = (System.nanoTime() - serializeStart) / 1_000_000.0
            if (serializeMs > 5.0) {
                logger.debug("Frame serialization (${protocol.name}) took {} ms for client {}", serializeMs, clientId)
            }
            // The bytes are cached with the frame they came from, so a rescheduled attempt for the
            // same frame can skip serialization.
            wsCachedPayload[clientId] = CachedFramePayload(
                frame,
                serializationResult.jsonPayload,
                serializationResult.jsonPayloadBytes,
                serializationResult.protobufPayload,
                serializationResult.protobufPayloadBytes
            )
        }

        // Only the size of the format actually being sent counts against the pending-bytes limit.
        val effectiveBytes = if (protocol == FrameProtocol.PROTOBUF) {
            serializationResult.protobufPayloadBytes
        } else {
            serializationResult.jsonPayloadBytes
        }

        // The gate checks run on the channel's event loop, the same thread where its writes and
        // their completion listeners run.
        channel.eventLoop().execute {
            // Rechecked because the client may have disconnected while the coroutine was
            // serializing.
            if (!channel.isActive || wsConnections[clientId] !== channel) {
                scheduled.set(false)
                return@execute
            }

            // An unwritable channel means Netty's outbound buffer is full. The attempt retries
            // after one frame interval, keeping the frame in the slot.
            if (!channel.isWritable) {
                rescheduleFrameSend(clientId, channel, minFrameIntervalMs())
                return@execute
            }

            // Pacing example: last send at 1,000 ms, now 1,030 ms, interval 50 ms. elapsed is 30,
            // so the retry is scheduled 20 ms later. A client's first frame always passes, because
            // its last-send time starts at 0.
            val now = System.currentTimeMillis()
            val lastSendAt = wsLastSendAtMs[clientId] ?: 0L
            val elapsed = now - lastSendAt
            val minInterval = minFrameIntervalMs()
            if (elapsed < minInterval) {
                rescheduleFrameSend(clientId, channel, minInterval - elapsed)
                return@execute
            }

            // Backpressure example: 500,000 pending bytes plus a 30,000-byte frame gives 530,000,
            // which exceeds the 524,288 limit, so the attempt retries after one interval instead
            // of writing.
            val pending = wsPendingBytes[clientId] ?: 0L
            if (pending + effectiveBytes > maxPendingBytes()) {
                rescheduleFrameSend(clientId, channel, minInterval)
                return@execute
            }

            // Writes in the chosen format. Both writers add the frame's size to wsPendingBytes and
            // stamp the send time before writing.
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

            // Compared by identity: if scheduleFrameSend stored any frame during this run, the
            // slot differs and the chain continues after one interval with that frame. Otherwise
            // the cache is dropped and the flag released, so the next arrival launches a fresh
            // chain.
            val hasNewFrame = wsLatestFrame[clientId] !== frame
            if (hasNewFrame) {
                rescheduleFrameSend(clientId, channel, minInterval)
            } else {
                wsCachedPayload.remove(clientId)
                scheduled.set(false)
            }
        }
    }

    /**
     * Waits on the event loop's scheduler, then reruns processFrameSendAsync in a coroutine
     * without forcing reserialization. The flag stays set the whole time, so new arrivals only
     * replace the slot. For a stale client the chain ends instead.
     */
    private fun rescheduleFrameSend(clientId: String, channel: Channel, delayMs: Long) {
        if (channel.isActive && wsConnections[clientId] === channel) {
            channel.eventLoop().schedule(
                Runnable { wsSendScope.launch { processFrameSendAsync(clientId, channel, false) } },
                delayMs,
                TimeUnit.MILLISECONDS
            )
        } else {
            val ab = wsFrameSendScheduled[clientId]
            ab?.set(false)
            wsCachedPayload.remove(clientId)
        }
    }

    /**
     * Inactive channels are skipped at enqueue time. trySend on a full queue drops the oldest
     * message instead of failing, and on a closed queue it returns a failure that is ignored.
     */
    private fun enqueueWebSocketPayload(clientId: String, channel: Channel, payload: String) {
        if (!channel.isActive) return
        wsNonFrameQueue.trySend(NonFramePayload(clientId, channel, payload))
    }

    /**
     * The interval is 50 ms times the sampling rate, with the rate treated as at least 1. A rate
     * of 3 gives 150 ms; a null config, 0 or a negative rate gives 50 ms.
     */
    private fun minFrameIntervalMs(): Long {
        val sampling = config?.streamSamplingRate ?: 1
        return 50L * Math.max((1.toLong()), sampling.toLong())
    }

    /**
     * 512 KiB, that is 524,288 bytes, may be in flight per client before sends are held back.
     */
    private fun maxPendingBytes(): Long {
        return 512L * 1024
    }

    /**
     * Launches at most one drain loop; calling it while a sender is active does nothing. The for
     * loop ends when stop closes the queue.
     */
    private fun startWebSocketSender() {
        if (wsNonFrameSenderJob != null && wsNonFrameSenderJob!!.isActive) return

        wsNonFrameSenderJob = wsSendScope.launch {
            // Each message is checked here and again on the event loop, because the client may
            // disconnect in between.
            for (item in wsNonFrameQueue) {
                val channel = item.channel
                val clientId = item.clientId
                val payload = item.payload
                if (!channel.isActive || wsConnections[clientId] !== channel) continue
                channel.eventLoop().execute {
                    if (!channel.isActive || wsConnections[clientId] !== channel) return@execute
                    // Broadcast messages are dropped, not retried, when the channel is unwritable
                    // or over the limit. Unlike frames, the check ignores this message's own size:
                    // 500,000 pending bytes still lets a 40,000-byte message through.
                    if (!channel.isWritable) return@execute
                    val pending = wsPendingBytes[clientId] ?: 0L
                    if (pending > maxPendingBytes()) return@execute
                    val payloadBytes = payload.toByteArray(Charsets.UTF_8).size
                    writeWebSocketFrame(channel, clientId, payload, payloadBytes)
                }
            }
        }
    }

    /**
     * Shared by frames and broadcasts. It skips clients that have been replaced, and records the
     * bytes and the send time before handing the text frame to Netty.
     */
    private fun writeWebSocketFrame(channel: Channel, clientId: String, payload: String, payloadBytes: Int) {
        if (wsConnections[clientId] !== channel) return
        // Count the bytes as pending until the write has completed.
        wsPendingBytes.compute(clientId) { _, old -> kotlin.math.max(0L, (old ?: 0L) + payloadBytes.toLong()) }
        // Stamped on every text write, so a broadcast also pushes back the client's next frame by
        // the interval.
        wsLastSendAtMs[clientId] = System.currentTimeMillis()
        val f = channel.writeAndFlush(TextWebSocketFrame(payload))
        // The listener runs on success and on failure alike, so the count comes back down either
        // way. max(0, …) keeps it from going negative.
        f.addListener {
            wsPendingBytes.compute(clientId) { _, old -> kotlin.math.max(0L, (old ?: 0L) - payloadBytes.toLong()) }
        }
    }

    /**
     * Binary counterpart of writeWebSocketFrame with the same accounting. Unpooled.wrappedBuffer
     * wraps the array without copying it.
     */
    private fun writeWebSocketBinaryFrame(channel: Channel, clientId: String, payload: ByteArray) {
        if (wsConnections[clientId] !== channel) return
        val payloadBytes = payload.size
        wsPendingBytes.compute(clientId) { _, old -> kotlin.math.max(0L, (old ?: 0L) + payloadBytes.toLong()) }
        wsLastSendAtMs[clientId] = System.currentTimeMillis()
        val buf = Unpooled.wrappedBuffer(payload)
        val f = channel.writeAndFlush(BinaryWebSocketFrame(buf))
        f.addListener {
            wsPendingBytes.compute(clientId) { _, old -> kotlin.math.max(0L, (old ?: 0L) - payloadBytes.toLong()) }
        }
    }

    /**
     * Each change produces up to three broadcasts, in this order. First comes a generic
     * property_registry_changed notice. Next, a property.<change> message carries the provider's
     * current descriptors for added or updated, and no items for removed. Last comes a full
     * property.snapshot.
     */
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
                // A provider that is gone by the time this runs yields an empty item list instead
                // of an error.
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
        broadcastPropertySnapshot()
    }

    /**
     * Sends the complete descriptor list, so clients can rebuild their view without tracking
     * individual changes. It does nothing when no client is connected.
     */
    private fun broadcastPropertySnapshot() {
        if (wsConnections.isEmpty()) return
        val snapshotItems = PropertyRegistry.getAllDescriptors().map { desc -> descriptorToDto(desc) }
        val snapshotPayload = mapOf(
            "type" to "property.snapshot",
            "items" to snapshotItems
        )
        broadcastEvent(snapshotPayload)
    }

    /**
     * Every change broadcasts dictionary_changed with the change kind. Only updates add a second
     * dictionary.update message.
     */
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

        if (change == "updated") {
            broadcastEvent(
                mapOf(
                    "type" to "dictionary.update",
                    "dictionaryId" to dictionaryId
                )
            )
        }
    }

    /**
     * Serialized once, and the same string is queued for every client. The messages go through the
     * bounded queue, not straight to the channel, and the call does nothing when no client is
     * connected.
     */
    private fun broadcastEvent(payload: Map<String, Any?>) {
        if (wsConnections.isEmpty()) return
        val msg = gson.toJson(payload)
        for ((clientId, channel) in wsConnections) {
            enqueueWebSocketPayload(clientId, channel, msg)
        }
    }

    /**
     * Public so other code can announce a stopped blend-space preview. Like every broadcast, it
     * goes to all connected clients through the queue.
     */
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

    /**
     * Runs on the handshake event after the origin check has passed. The socket is refused with
     * close code 1008 once the limit is reached: with maxConnections 4 and four clients
     * registered, a fifth is closed and never added.
     */
    private fun onWebSocketConnected(channel: Channel) {
        val cfg = config ?: return

        if (wsConnections.size >= cfg.maxConnections) {
            channel.writeAndFlush(CloseWebSocketFrame(1008, "too many connections"))
                .addListener(ChannelFutureListener.CLOSE)
            return
        }

        // A random UUID becomes the client id. It is stored on the channel so the text and
        // disconnect handlers can find this client's map entries.
        val clientId = UUID.randomUUID().toString()
        channel.attr(attrClientId).set(clientId)
        wsConnections[clientId] = channel
        wsRunning[clientId] = true
        wsLastSendAtMs[clientId] = 0L
        // A fresh flag per connection, so a new client never inherits a send chain from a previous
        // one.
        wsFrameSendScheduled[clientId] = AtomicBoolean(false)
        logger.info("WebSocket client connected: {}", clientId)

        val welcomePayload = mapOf(
            "type" to "welcome",
            "clientId" to clientId,
            "serverInfo" to getServerInfo()
        )
        // The welcome and the first property snapshot are written straight to the channel,
        // bypassing the queue and the pending-byte count. They are written on this event-loop
        // task, ahead of any queued broadcast the loop runs later.
        channel.writeAndFlush(TextWebSocketFrame(gson.toJson(welcomePayload)))

        val snapshotItems = PropertyRegistry.getAllDescriptors().map { desc -> descriptorToDto(desc) }
        val snapshotPayload = mapOf(
            "type" to "property.snapshot",
            "items" to snapshotItems
        )
        channel.writeAndFlush(TextWebSocketFrame(gson.toJson(snapshotPayload)))
    }

    /**
     * Removes the client from every map. A channel that never got an id, whether refused at the
     * limit or never upgraded, is ignored.
     */
    private fun onWebSocketDisconnected(channel: Channel) {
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

    /** 解析客户端发来的 WebSocket 文本命令，分发到调试桥并回复客户端 */
    private fun onWebSocketText(channel: Channel, text: String) {
        // Text from a channel without a client id, such as one refused at the connection limit, is
        // ignored.
        val clientId = channel.attr(attrClientId).get() ?: return
        try {
            val json = JsonParser.parseString(text).asJsonObject
            // Commands are matched case-insensitively. A message without a command, or with an
            // unknown one, does nothing, and any JSON or type error lands in the catch below,
            // where it is only logged at debug.
            val command = json.get("command")?.asString?.lowercase() ?: return
            val payload = json.getAsJsonObject("payload")

            when (command) {
                "start", "resume" -> wsRunning[clientId] = true
                "pause", "stop" -> wsRunning[clientId] = false

                "subscribe" -> {
                    // Explicit JSON nulls and missing fields both become null, meaning no filter
                    // on that field. A new subscribe replaces the previous one instead of merging
                    // with it.
                    val graphId = payload?.get("graphId")?.takeIf { !it.isJsonNull }?.asString
                    val entityId = payload?.get("entityId")?.takeIf { !it.isJsonNull }?.asInt
                    wsSubscriptions[clientId] = WsSubscription(graphId, entityId)
                }
                "unsubscribe" -> wsSubscriptions.remove(clientId)

                "get_buffer_info" -> {
                    // Replies only to the asking client, directly on its channel rather than
                    // through the queue.
                    val info = bufferInfo(DebugBridge.frameBuffer)
                    channel.writeAndFlush(TextWebSocketFrame(gson.toJson(mapOf("type" to "buffer_info", "info" to info))))
                }

                "seek_frame" -> {
                    // Found frames become the bridge's seeked snapshot and are echoed back. An
                    // unknown id yields an error message, and a missing frameId yields no reply at
                    // all.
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
                    // Missing bounds default to the whole range, 0 through Long.MAX_VALUE.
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
                    // An unparseable graphId becomes null instead of failing the command. A
                    // blendSpace the codec rejects also becomes null.
                    val targetGraphId = params?.get("graphId")?.takeIf { !it.isJsonNull }?.asString
                        ?.let { try { ResourceLocation.parse(it) } catch (e: Exception) { null } }
                    val blendSpace = params?.get("blendSpace")?.takeIf { !it.isJsonNull }?.let { element ->
                        BlendSpaceDefinition.CODEC.parse(JsonOps.INSTANCE, element).result().orElse(null)
                    }
                    // Nothing happens unless assetId, assetType and entityId are all present. The
                    // local preview starts first; then the same request goes to the server, with
                    // the blend space re-encoded as a JSON string.
                    if (assetId != null && assetType != null && entityId != null) {
                        DebugBridge.startPreview(
                            assetId = assetId,
                            assetType = assetType,
                            entityId = entityId,
                            sourceGraphId = targetGraphId,
                            blendSpaceDefinition = blendSpace
                        )

                        // 同步到服务端
                        val blendSpaceJson = blendSpace?.let { encodeBlendSpaceJson(it) }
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
                    // Requires both entityId and a params object. Every field inside params is
                    // optional and passes through as null.
                    val entityId = payload?.get("entityId")?.takeIf { !it.isJsonNull }?.asInt
                    val params = payload?.getAsJsonObject("params")
                    if (entityId != null && params != null) {
                        // The asset id falls back to blendSpaceId. The server message always uses
                        // type BLEND_SPACE and sends an empty id when both are missing.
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
                    // Stops the local preview, then tells the server for the same entity, with
                    // empty type and asset strings.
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
                    // Any other value, for example XML, keeps the previous preference, while a
                    // missing value resets it to JSON. The cached payload is dropped either way,
                    // and the reply reports the preference now in effect.
                    if (protocol == "PROTOBUF") {
                        wsProtocolPreference[clientId] = FrameProtocol.PROTOBUF
                    } else if (protocol == "JSON" || protocol == null) {
                        wsProtocolPreference[clientId] = FrameProtocol.JSON
                    }
                    wsCachedPayload.remove(clientId)
                    val protocolName = wsProtocolPreference[clientId] ?: FrameProtocol.JSON
                    channel.writeAndFlush(TextWebSocketFrame(gson.toJson(mapOf(
                        "type" to "protocol_changed",
                        "protocol" to protocolName.name
                    ))))
                }

                "blendspace_preview" -> {
                    // All four fields are required; a partial message is ignored.
                    val blendSpaceId = payload?.get("blendSpaceId")?.takeIf { !it.isJsonNull }?.asString
                    val entityId = payload?.get("entityId")?.takeIf { !it.isJsonNull }?.asInt
                    val x = payload?.get("x")?.takeIf { !it.isJsonNull }?.asFloat
                    val y = payload?.get("y")?.takeIf { !it.isJsonNull }?.asFloat
                    if (blendSpaceId != null && entityId != null && x != null && y != null) {
                        DebugBridge.setBlendSpacePreview(blendSpaceId, x, y, entityId)
                    }
                }

                "blendspace_preview_stop" -> {
                    // Clears the preview state and leaves the preview graph for the entity, then
                    // broadcasts the stop to every client, the sender included.
                    val blendSpaceId = payload?.get("blendSpaceId")?.takeIf { !it.isJsonNull }?.asString
                    val entityId = payload?.get("entityId")?.takeIf { !it.isJsonNull }?.asInt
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
                        if (blendSpace != null) {
                            val definition = BlendSpaceDefinition.CODEC
                                .parse(JsonOps.INSTANCE, blendSpace)
                                .result()
                                .orElse(null)
                            // A definition the codec rejects is skipped, but the screen still
                            // opens. Opening runs on the game's main thread, where screens must be
                            // changed.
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
            // The full message text is logged with the exception, at debug level only.
            logger.debug("Failed to parse client message: {}", text, e)
        }
    }

    private val logger: Logger = DbeCore.logger("调试服务器")

    /**
     * Returns null when the codec fails, so a failed encoding sends no blend space instead of
     * throwing.
     */
    private fun encodeBlendSpaceJson(definition: BlendSpaceDefinition): String? =
        BlendSpaceDefinition.CODEC.encodeStart(JsonOps.INSTANCE, definition).result().orElse(null)?.toString()

    /**
     * Entry for every HTTP request. Checks run in order: foreign origin gives 403, any OPTIONS
     * gives 204, /mcp paths go to the MCP handler, anything outside /api/ gives 404, and the rest
     * are routed by path segments.
     */
    private fun handleHttp(ctx: ChannelHandlerContext, req: FullHttpRequest) {
        val method = req.method()
        val uri = req.uri()
        // The query string is cut off for path matching. It is decoded separately below.
        val rawPath = uri.substringBefore('?')
        // A browser page of another origin is refused; tools send no Origin header.
        if (isForeignOrigin(req.headers())) {
            sendText(ctx, req, HttpResponseStatus.FORBIDDEN, "origin not allowed"); return
        }
        // Any other OPTIONS request gets an empty 204 before any path check, whatever the path.
        if (method == HttpMethod.OPTIONS) {
            sendEmpty(ctx, req, HttpResponseStatus.NO_CONTENT); return
        }
        if (rawPath == "/mcp" || rawPath.startsWith("/mcp/")) {
            handleMcpRoot(ctx, req, method); return
        }
        if (!rawPath.startsWith("/api/")) {
            sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "not found"); return
        }
        // QueryStringDecoder splits the query and percent-decodes it as UTF-8. Repeated parameters
        // keep every value, and the routes read only the first.
        val qs = QueryStringDecoder(uri, StandardCharsets.UTF_8)
        val params = qs.parameters()
        // 切分路径段（去掉空段）
        val segs = rawPath.trim('/').split('/').filter { it.isNotEmpty() }
        // A bare /api/ leaves only [api] and gets 404.
        if (segs.size < 2 || segs[0] != "api") {
            sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "not found"); return
        }
        try {
            // routeHttp tries its routes in order and the first match answers. An exception thrown
            // inside becomes a 500 whose body is the exception message.
            routeHttp(ctx, req, method, segs, params)
        } catch (e: Exception) {
            logger.error("Debug HTTP handler failed: {} {}", method, rawPath, e)
            sendText(ctx, req, HttpResponseStatus.INTERNAL_SERVER_ERROR, e.message ?: "internal error")
        }
    }

    /**
     * 路由 HTTP 请求到对应的处理方法。
     */
    private fun routeHttp(ctx: ChannelHandlerContext, req: FullHttpRequest, method: HttpMethod, segments: List<String>, params: Map<String, List<String>>) {
        // GET /api/status
        if (segments.size == 2 && segments[1] == "status" && method == HttpMethod.GET) {
            // Same ServerInfo that WebSocket clients get in their welcome message.
            sendJson(ctx, req, HttpResponseStatus.OK, getServerInfo())
            return
        }

        // GET /api/node_specs
        if (segments.size == 2 && segments[1] == "node_specs" && method == HttpMethod.GET) {
            // Lists every registered implementation id in sorted order. Ids without a catalog
            // entry still appear, as a placeholder with type unknown.
            val registered = NodeRegistry.allRegisteredIds.sorted()
            val catalogById = SparkNodeCatalog.getAllNodeSpecs().associateBy { it.implId }
            val specs = registered.map { implId ->
                catalogById[implId] ?: NodeSpecDto(implId = implId, type = "unknown")
            }
            sendJson(ctx, req, HttpResponseStatus.OK, specs)
            return
        }

        // GET /api/binding_hints?prefix=$&graphId=...
        if (segments.size == 2 && segments[1] == "binding_hints" && method == HttpMethod.GET) {
            // The prefix is trimmed, and an empty one matches every path. graphId adds that
            // graph's parameters to the hints.
            val prefix = params["prefix"]?.firstOrNull()?.trim().orEmpty()
            val graphIdStr = params["graphId"]?.firstOrNull()?.trim()

            val out = bindingHints(prefix, graphIdStr)
            sendJson(ctx, req, HttpResponseStatus.OK, out)
            return
        }

        // GET /api/variables/schema_errors
        if (segments.size == 3 && segments[1] == "variables" && segments[2] == "schema_errors" && method == HttpMethod.GET) {
            // Reported schema errors, passed through as source, path and message.
            val errors = VariableSchemaReporter.getAll().map { err ->
                mapOf(
                    "source" to err.source,
                    "path" to err.path,
                    "message" to err.message,
                )
            }
            sendJson(ctx, req, HttpResponseStatus.OK, errors)
            return
        }

        // GET /api/graphs/errors - 获取蓝图加载错误
        if (segments.size == 3 && segments[1] == "graphs" && segments[2] == "errors" && method == HttpMethod.GET) {
            // Graph load errors, with per-node details flattened into plain maps.
            val errors = GraphErrorReporter.getAll().map { err ->
                mapOf(
                    "graphId" to err.graphId,
                    "packId" to err.packId,
                    "errorType" to err.errorType,
                    "message" to err.message,
                    "details" to err.details.map { detail ->
                        mapOf(
                            "type" to detail.type,
                            "message" to detail.message,
                            "nodeId" to detail.nodeId,
                            "suggestion" to detail.suggestion,
                        )
                    },
                )
            }
            sendJson(ctx, req, HttpResponseStatus.OK, errors)
            return
        }

        // GET /api/dictionary/{type}
        if (segments.size == 3 && segments[1] == "dictionary" && method == HttpMethod.GET) {
            // An unknown dictionary id returns an empty array with 200, not 404.
            val entries = getDictionaryEntries(segments[2])
            sendJson(ctx, req, HttpResponseStatus.OK, entries)
            return
        }

        // POST /api/validate/binding
        if (segments.size == 3 && segments[1] == "validate" && segments[2] == "binding" && method == HttpMethod.POST) {
            // Answers with 200 for every outcome except a missing value, so clients read the valid
            // flag instead of the status.
            val body = req.content().toString(Charsets.UTF_8)
            val payload = try {
                JsonParser.parseString(body).asJsonObject
            } catch (_: Exception) {
                null
            }

            // Fields count only when they are JSON strings; a number or an object is treated as
            // absent. A body that is not a JSON object leaves all three null and gets 400 missing
            // value.
            val value = payload?.get("value")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            val expectedTypeStr = payload?.get("expectedType")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            val graphIdStr = payload?.get("graphId")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

            if (value.isNullOrBlank()) {
                sendJson(ctx, req, HttpResponseStatus.BAD_REQUEST, mapOf("valid" to false, "error" to "missing value"))
                return
            }

            val result = try {
                // Parse errors are caught at the end of this block and reported as valid false.
                val binding = ParameterBinding.parse(value)
                val expectedType = expectedTypeStr?.let { parseVarType(it) }
                // An expectedType that parseVarType does not know is an error. Leaving it out is
                // allowed, and compatible is then null.
                if (expectedTypeStr != null && expectedType == null) {
                    mapOf("valid" to false, "error" to "invalid expectedType: $expectedTypeStr")
                } else {
                    val actualType = resolveBindingVarType(binding, value, graphIdStr)
                    // Graph parameters count as recognized even when their type cannot be
                    // resolved. Every other binding must match a registered descriptor.
                    val isRecognized = when (binding) {
                        is ParameterBinding.GraphParam -> true
                        else -> actualType != null
                    }

                    if (!isRecognized) {
                        mapOf("valid" to false, "error" to "unknown binding expression")
                    } else {
                        // compatible stays null when either type is unknown. Example: expectedType
                        // vec3 against a float property gives whatever VarTypeUtils.isCompatible
                        // decides for VECTOR3 and FLOAT.
                        val compatible = if (expectedType == null || actualType == null) null else VarTypeUtils.isCompatible(expectedType, actualType)
                        val bindingType = when (binding) {
                            is ParameterBinding.Literal -> "literal"
                            is ParameterBinding.GraphParam -> "graph_param"
                            is ParameterBinding.InputBinding -> "input"
                            is ParameterBinding.EntityField -> "entity_field"
                            is ParameterBinding.CacheValue -> "cache_value"
                            is ParameterBinding.MotionWarpTarget -> "warp_target"
                            is ParameterBinding.GasBinding -> "gas"
                            is ParameterBinding.AnimCurve -> "anim_curve"
                            is ParameterBinding.TurnBinding -> "turn"
                            is ParameterBinding.AnimMetaBinding -> "anim_meta"
                        }

                        mapOf(
                            "valid" to true,
                            "binding_type" to bindingType,
                            "var_type" to actualType?.let { varTypeToString(it) },
                            "compatible" to compatible,
                        )
                    }
                }
            } catch (e: Exception) {
                mapOf("valid" to false, "error" to (e.message ?: e.javaClass.simpleName))
            }

            sendJson(ctx, req, HttpResponseStatus.OK, result)
            return
        }

        // 交给已注册的扩展 API 提供者处理
        val responder = object : DebugApiResponder {
            override fun sendJsonString(ctx: ChannelHandlerContext, req: FullHttpRequest, status: HttpResponseStatus, json: String) {
                this@NettyDebugServer.sendJsonString(ctx, req, status, json)
            }
        }
        // Registered providers, including builtinApiProvider while running, get a turn in snapshot
        // order. The first that returns true has answered, and every route below is skipped. The
        // responder lets providers reuse this class's JSON writer with its CORS headers and
        // close-after-write.
        for (provider in DebugApiProviderRegistry.snapshot()) {
            if (provider.tryHandle(ctx, req, method, segments, params, responder)) {
                return
            }
        }

        // GET /api/animations/{name}/meta?modelIndex=xxx
        if (segments.size == 4 && segments[1] == "animations" && segments[3] == "meta" && method == HttpMethod.GET) {
            // The animation name is taken from the path as it stands, without URL decoding.
            // modelIndex comes from the decoded query string.
            val animationName = segments[2]
            val modelIndexStr = params["modelIndex"]?.firstOrNull()
            if (modelIndexStr.isNullOrBlank()) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "missing modelIndex")
                return
            }
            // modelIndex must have the form [type]namespace:path. Anything else gives 400.
            val modelIndex = parseModelIndex(modelIndexStr)
            if (modelIndex == null) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid modelIndex: $modelIndexStr")
                return
            }

            val animSet = AnimationClipSet.ORIGINS[modelIndex]
            if (animSet == null) {
                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "model not found: $modelIndex")
                return
            }

            val provider = DistanceCurveProvider(animSet, null, modelIndex)
            val linearCurve = provider.getCurve(animationName, DistanceCurveType.LINEAR_TRANSLATION)
            val angularCurve = provider.getCurve(animationName, DistanceCurveType.ANGULAR_ROTATION)

            // Without a linear distance curve the reported speed falls back to 1.0.
            val animatedSpeed = linearCurve?.averageSpeed ?: 1.0f
            sendJson(
                ctx,
                req,
                HttpResponseStatus.OK,
                mapOf(
                    "modelIndex" to modelIndex.toString(),
                    "animationName" to animationName,
                    "animatedSpeed" to animatedSpeed,
                    "hasLinearDistanceCurve" to (linearCurve != null),
                    "hasAngularDistanceCurve" to (angularCurve != null),
                ),
            )
            return
        }

        // GET /api/animations/{name}/curves?modelIndex=xxx
        if (segments.size == 4 && segments[1] == "animations" && segments[3] == "curves" && method == HttpMethod.GET) {
            // Lists curve base names found among the animation's bone keys.
            val animationName = segments[2]
	            val modelIndexStr = params["modelIndex"]?.firstOrNull()
	            if (modelIndexStr.isNullOrBlank()) {
	                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "missing modelIndex")
                return
            }
            val modelIndex = parseModelIndex(modelIndexStr)
            if (modelIndex == null) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid modelIndex: $modelIndexStr")
                return
            }

	            val animSet = AnimationClipSet.ORIGINS[modelIndex]
	            if (animSet == null) {
	                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "model not found: $modelIndex")
	                return
	            }

            val anim = animSet.getAnimation(animationName)
            if (anim == null) {
                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "animation not found: $animationName")
                return
            }

            // Keys containing .blend[, .panel_blend[ or .panel_blend# are cut back to their
            // prefix. For example, arm.blend[0], leg.panel_blend#2 and leg.panel_blend[1] give arm
            // and leg once each, in sorted order.
            val curves = anim.bones.keys.asSequence()
                .filter { it.contains(".blend[") || it.contains(".panel_blend[") || it.contains(".panel_blend#") }
                .map {
                    when {
                        it.contains(".blend[") || it.contains(".panel_blend#") -> it.substringBefore(".blend[").substringBefore(".panel_blend#")
                        it.contains(".panel_blend[") -> it.substringBefore(".panel_blend[")
                        else -> it
                    }
                }
                .distinct()
                .sorted()
                .toList()

            sendJson(
                ctx,
                req,
                HttpResponseStatus.OK,
                mapOf(
                    "modelIndex" to modelIndex.toString(),
                    "animationName" to animationName,
                    "curves" to curves,
                ),
            )
            return
        }

        // GET /api/models/{modelIndex}/bones
        if (segments.size == 4 && segments[1] == "models" && segments[3] == "bones" && method == HttpMethod.GET) {
            // This path segment is URL-decoded because the model index carries brackets and a
            // colon that clients may percent-encode.
            val modelIndexStr = urlDecode(segments[2])
            val modelIndex = parseModelIndex(modelIndexStr)
            if (modelIndex == null) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid modelIndex: $modelIndexStr")
                return
            }
            val model = ModelOrigin.ORIGINS[modelIndex]
            if (model == null) {
                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "model not found: $modelIndex")
                return
            }
            // Bone names are returned sorted, not in the model's own order.
            val bones = model.bones.keys.toList().sorted()
            sendJson(
                ctx,
                req,
                HttpResponseStatus.OK,
                mapOf(
                    "modelIndex" to modelIndex.toString(),
                    "bones" to bones,
                ),
            )
            return
        }

        // GET /api/ik_constraints?skeletonId=xxx&entityId=xxx&skipSkeletonFilter=true
        if (segments.size == 2 && segments[1] == "ik_constraints" && method == HttpMethod.GET) {
            // skipSkeletonFilter=true returns every constraint. Otherwise skeletonId takes
            // precedence over entityId, and a malformed value of either gives 400.
            val skipSkeletonFilter = params["skipSkeletonFilter"]?.firstOrNull() == "true"
            val skeletonId = if (skipSkeletonFilter) {
                null
            } else {
                val skeletonIdParam = params["skeletonId"]?.firstOrNull()?.trim()
                val entityIdParam = params["entityId"]?.firstOrNull()?.trim()

                val parsed = when {
                    !skeletonIdParam.isNullOrBlank() -> {
                        try {
                            ResourceLocation.parse(skeletonIdParam)
                        } catch (e: Exception) {
                            sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid skeletonId: $skeletonIdParam")
                            return
                        }
                    }
                    !entityIdParam.isNullOrBlank() -> {
                        val entityId = entityIdParam.toIntOrNull()
                        if (entityId == null) {
                            sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid entityId: $entityIdParam")
                            return
                        }
                        // An entity with no matching controller resolves to null, which turns the
                        // filter off, so every constraint is returned.
                        resolveSkeletonIdByEntity(entityId)
                    }
                    else -> null
                }

                parsed
            }

            // Sorted by id string so repeated calls list constraints in a stable order.
            val constraints = IkConstraint.ORIGINS.entries
                .sortedBy { it.key.toString() }
                .filter { skeletonId == null || matchesSkeletonFilter(it.value, skeletonId) }
                .map { (id, c) ->
                val resolvedSkeleton = resolveConstraintSkeletonId(c)
                mapOf(
                    "id" to id.toString(),
                    "constraintName" to c.constraintName,
                    "armatureName" to c.armatureName,
                    "constraintTargetBone" to c.constraintTargetBone,
                    "chainLength" to c.chainLength,
                    "iterations" to c.iterations,
                    "useStretch" to c.useStretch,
                    "influence" to c.influence,
                    "skeletonId" to resolvedSkeleton?.toString(),
                )
            }
            sendJson(ctx, req, HttpResponseStatus.OK, constraints)
            return
        }

        // GET /api/ik_constraints/{id}
        if (segments.size == 3 && segments[1] == "ik_constraints" && method == HttpMethod.GET) {
            // The id is URL-decoded, then parsed; an unparseable id gives 400 and an unknown one
            // 404.
            val idStr = urlDecode(segments[2])
            val resId = try {
                ResourceLocation.parse(idStr)
            } catch (e: Exception) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid ik constraint id: $idStr")
                return
            }

            val c = IkConstraint.ORIGINS[resId]
            if (c == null) {
                sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "ik constraint not found: $resId")
                return
            }

            val limits = c.ikChainBoneLimits.values.map { limit ->
                mapOf(
                    "name" to limit.name,
                    "limitRotationX" to limit.limitRotationX,
                    "minRotationXDeg" to limit.minRotationXDeg,
                    "maxRotationXDeg" to limit.maxRotationXDeg,
                    "limitRotationY" to limit.limitRotationY,
                    "minRotationYDeg" to limit.minRotationYDeg,
                    "maxRotationYDeg" to limit.maxRotationYDeg,
                    "limitRotationZ" to limit.limitRotationZ,
                    "minRotationZDeg" to limit.minRotationZDeg,
                    "maxRotationZDeg" to limit.maxRotationZDeg,
                    "stiffnessX" to limit.stiffnessX,
                    "stiffnessY" to limit.stiffnessY,
                    "stiffnessZ" to limit.stiffnessZ,
                    "ikStretch" to limit.ikStretch,
                )
            }

            // Chain bones are the limit map's keys, in that map's own iteration order.
            val chainBones = c.ikChainBoneLimits.keys.toList()

            val detail = mapOf(
                "id" to resId.toString(),
                "armatureName" to c.armatureName,
                "constraintTargetBone" to c.constraintTargetBone,
                "constraintName" to c.constraintName,
                "targetObject" to c.targetObject,
                "targetBone" to c.targetBone,
                "poleTargetObject" to c.poleTargetObject,
                "poleTargetBone" to c.poleTargetBone,
                "chainLength" to c.chainLength,
                "poleAngleRad" to c.poleAngleRad,
                "poleAngleDeg" to c.poleAngleDeg,
                "iterations" to c.iterations,
                "useTail" to c.useTail,
                "useStretch" to c.useStretch,
                "influence" to c.influence,
                "chainBones" to chainBones,
                "ikChainBoneLimits" to limits,
            )

            sendJson(ctx, req, HttpResponseStatus.OK, detail)
            return
        }

        // GET /api/armature_skeleton_map
        if (segments.size == 2 && segments[1] == "armature_skeleton_map" && method == HttpMethod.GET) {
            // Skeleton ids are turned into strings so the map serializes as plain JSON.
            val map = IkConstraint.ARMATURE_SKELETON_MAP.mapValues { it.value.toString() }
            sendJson(ctx, req, HttpResponseStatus.OK, map)
            return
        }

        // PUT /api/armature_skeleton_map：替换整张映射
        if (segments.size == 2 && segments[1] == "armature_skeleton_map" && method == HttpMethod.PUT) {
            // Replaces the whole armature-to-skeleton map with the request body. The body must be
            // a JSON object, or the reply is 400.
            val body = req.content().toString(Charsets.UTF_8)
            val json = try {
                JsonParser.parseString(body).asJsonObject
            } catch (_: Exception) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid json")
                return
            }

            // 持久化到 overlay 根目录
            val overlayRoot = resolveOverlayRoot()
            if (overlayRoot != null) {
                val targetPath = overlayRoot.resolve("ik_constraints/armature_skeleton_map.json")
                try {
                    Files.createDirectories(targetPath.parent)
                    // The file receives the request body as sent, entries rejected below included.
                    // A failed write is only logged and does not change the response.
                    Files.writeString(targetPath, prettyGson.toJson(json))
                    logger.info("Persisted armature_skeleton_map.json to {}", targetPath)
                } catch (e: Exception) {
                    logger.warn("Failed to persist armature_skeleton_map.json: {}", e.message)
                }
            }

            val accepted = mutableListOf<String>()
            val rejected = mutableListOf<Map<String, String>>()
            // The old map is cleared before refilling. Values that fail to parse, or are not
            // strings, go to rejected with the reason invalid ResourceLocation, so a body where
            // every value is bad leaves the map empty.
            IkConstraint.ARMATURE_SKELETON_MAP.clear()
            for ((k, v) in json.entrySet()) {
                val loc = runCatching { ResourceLocation.parse(v.asString) }.getOrNull()
                if (loc != null) {
                    IkConstraint.ARMATURE_SKELETON_MAP[k] = loc
                    accepted += k
                } else {
                    rejected += mapOf("key" to k, "value" to v.toString(), "reason" to "invalid ResourceLocation")
                }
            }
            sendJson(ctx, req, HttpResponseStatus.OK, mapOf("accepted" to accepted, "rejected" to rejected))
            return
        }

        // POST /api/validate/graph
        if (segments.size == 3 && segments[1] == "validate" && segments[2] == "graph" && method == HttpMethod.POST) {
            // Always answers 200 with a valid flag and an error list. graphId and modelIndex are
            // both optional query parameters.
            val graphIdStr = params["graphId"]?.firstOrNull()?.trim()
            val modelIndexStr = params["modelIndex"]?.firstOrNull()?.trim()

            // A malformed graphId is reported as INVALID_GRAPH_ID before the body is read.
            val graphId = if (graphIdStr.isNullOrBlank()) null else {
                try {
                    ResourceLocation.parse(graphIdStr)
                } catch (e: Exception) {
                    val resp = mapOf(
                        "valid" to false,
                        "graphId" to null,
                        "errors" to listOf(
                            mapOf(
                                "type" to "INVALID_GRAPH_ID",
                                "message" to "invalid graphId: $graphIdStr",
                                "suggestion" to (e.message ?: e.javaClass.simpleName),
                            )
                        ),
                    )
                    sendJson(ctx, req, HttpResponseStatus.OK, resp)
                    return
                }
            }

            val body = req.content().toString(Charsets.UTF_8)
            val element = try {
                JsonParser.parseString(body)
            } catch (e: Exception) {
                val resp = mapOf(
                    "valid" to false,
                    "graphId" to graphIdStr,
                    "errors" to listOf(
                        mapOf(
                            "type" to "INVALID_JSON",
                            "message" to "invalid json",
                            "suggestion" to (e.message ?: e.javaClass.simpleName),
                        )
                    ),
                )
                sendJson(ctx, req, HttpResponseStatus.OK, resp)
                return
            }

            // Load failures, validation failures and any other exception each map to their own
            // error type. Validation errors keep node, port, bone and type details.
            val definition = try {
                GraphDefinitionParser.parse(graphId, element)
            } catch (e: GraphLoadException) {
                val resp = mapOf(
                    "valid" to false,
                    "graphId" to graphIdStr,
                    "errors" to listOf(
                        mapOf(
                            "type" to "LOAD_ERROR",
                            "message" to (e.message ?: "graph load failed"),
                        )
                    ),
                )
                sendJson(ctx, req, HttpResponseStatus.OK, resp)
                return
            } catch (e: GraphValidationException) {
                val resp = mapOf(
                    "valid" to false,
                    "graphId" to e.graphId.toString(),
                    "errors" to e.errors.map { err ->
                        mapOf(
                            "type" to err.type.name,
                            "message" to err.message,
                            "nodeId" to err.nodeId,
                            "portName" to err.portName,
                            "boneName" to err.boneName,
                            "expectedType" to err.expectedType?.serializedName,
                            "actualType" to err.actualType?.serializedName,
                            "suggestion" to err.suggestion,
                        )
                    },
                )
                sendJson(ctx, req, HttpResponseStatus.OK, resp)
                return
            } catch (e: Exception) {
                val resp = mapOf(
                    "valid" to false,
                    "graphId" to graphIdStr,
                    "errors" to listOf(
                        mapOf(
                            "type" to "UNKNOWN_ERROR",
                            "message" to (e.message ?: e.javaClass.simpleName),
                        )
                    ),
                )
                sendJson(ctx, req, HttpResponseStatus.OK, resp)
                return
            }

            // The model check runs only when modelIndex is given and the graph itself parsed
            // cleanly.
            if (!modelIndexStr.isNullOrBlank()) {
                val modelIndex = parseModelIndex(modelIndexStr)
                if (modelIndex == null) {
                    val resp = mapOf(
                        "valid" to false,
                        "graphId" to definition.id.toString(),
                        "errors" to listOf(
                            mapOf(
                                "type" to "INVALID_MODEL_INDEX",
                                "message" to "invalid modelIndex: $modelIndexStr",
                            )
                        ),
                    )
                    sendJson(ctx, req, HttpResponseStatus.OK, resp)
                    return
                }
                val model = ModelOrigin.ORIGINS[modelIndex]
                if (model == null) {
                    val resp = mapOf(
                        "valid" to false,
                        "graphId" to definition.id.toString(),
                        "errors" to listOf(
                            mapOf(
                                "type" to "MODEL_NOT_FOUND",
                                "message" to "model not found: $modelIndex",
                            )
                        ),
                    )
                    sendJson(ctx, req, HttpResponseStatus.OK, resp)
                    return
                }

                try {
                    GraphValidator.validateWithModel(definition, model)
                } catch (e: GraphValidationException) {
                    val resp = mapOf(
                        "valid" to false,
                        "graphId" to e.graphId.toString(),
                        "errors" to e.errors.map { err ->
                            mapOf(
                                "type" to err.type.name,
                                "message" to err.message,
                                "nodeId" to err.nodeId,
                                "portName" to err.portName,
                                "boneName" to err.boneName,
                                "expectedType" to err.expectedType?.serializedName,
                                "actualType" to err.actualType?.serializedName,
                                "suggestion" to err.suggestion,
                            )
                        },
                    )
                    sendJson(ctx, req, HttpResponseStatus.OK, resp)
                    return
                }
            }

            val resp = mapOf(
                "valid" to true,
                "graphId" to definition.id.toString(),
                "errors" to emptyList<Any>(),
            )
            sendJson(ctx, req, HttpResponseStatus.OK, resp)
            return
        }

        // GET /api/graphs — 排除 __preview__/ 下的临时 ID
        if (segments.size == 2 && segments[1] == "graphs" && method == HttpMethod.GET) {
            // Temporary preview graphs under __preview__/ are hidden. Each remaining graph lists
            // its source, override status, skeleton, node count and the entities using it.
            val graphs = GraphRegistry.getAllGraphIds()
                .filterNot { it.path.startsWith("__preview__/") }
                .sortedBy { it.toString() }
                .map { graphId ->
                    val def = GraphRegistry.get(graphId)
                    val source = GraphRegistryMetadata.getSource(graphId)
                    val overriddenSource = GraphRegistryMetadata.overrides[graphId]
                    // Only controllers whose animatable is an Entity are listed, and duplicates by
                    // UUID collapse to one entry.
                    val entities = GraphAnimationControllerRegistry.getAllUsing(graphId)
                        .mapNotNull { ctrl: GraphAnimationController ->
                            val entity = ctrl.animatable.animatable as? Entity
                            entity?.let {
                                mapOf(
                                    "entityId" to it.id,
                                    "uuid" to it.uuid.toString(),
                                    "name" to it.name.string,
                                    "type" to BuiltInRegistries.ENTITY_TYPE.getKey(it.type).toString(),
                                )
                            }
                        }
                        .distinctBy { it["uuid"] }
                    mapOf(
                        "id" to graphId.toString(),
                        "source" to graphSourceDto(source),
                        "isOverridden" to GraphRegistryMetadata.isOverridden(graphId),
                        "overriddenSource" to graphSourceDto(overriddenSource),
                        "skeletonId" to (def?.skeletonId?.toString()),
                        "nodeCount" to (def?.nodes?.size ?: 0),
                        "entities" to entities,
                    )
                }
            sendJson(ctx, req, HttpResponseStatus.OK, graphs)
            return
        }

        // POST /api/graphs/reload_all
        if (segments.size == 3 && segments[1] == "graphs" && segments[2] == "reload_all" && method == HttpMethod.POST) {
            // Refreshes every controller and reloads definitions, then answers with an empty 200.
            GraphRuntimeReloader.refreshAllControllers(reason = "api_reload_all", reloadDefinitions = true)
            sendEmpty(ctx, req, HttpResponseStatus.OK)
            return
        }

        // GET /api/graphs/{id}
        // PUT /api/graphs/{id}?persist=true
        if (segments.size == 3 && segments[1] == "graphs") {
            // Handles GET and PUT only. Other methods fall through to the later routes and end in
            // 404. The errors and reload_all paths are matched earlier, so they never reach this
            // block.
            val idStr = urlDecode(segments[2])
            val graphId = try {
                ResourceLocation.parse(idStr)
            } catch (e: Exception) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid graph id: $idStr")
                return
            }

            if (method == HttpMethod.GET) {
                val def = GraphRegistry.get(graphId)
                if (def == null) {
                    sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "graph not found: $graphId")
                    return
                }
                val encoded = try {
                    // Encoding failures are logged and answered with a 500.
                    SparkGraphAssetCodec.encode(def, graphId)
                } catch (e: Exception) {
                    logger.warn("spark_graph encode failed for {}: {}", graphId, e.message)
                    null
                }
                if (encoded == null) {
                    sendText(ctx, req, HttpResponseStatus.INTERNAL_SERVER_ERROR, "graph encode failed")
                    return
                }
                // The encoded asset is sent as its own JSON text, without going through gson
                // again.
                sendJsonString(ctx, req, HttpResponseStatus.OK, encoded.toString())
                return
            }

            if (method == HttpMethod.PUT) {
                val body = req.content().toString(Charsets.UTF_8)
                val element = try {
                    JsonParser.parseString(body)
                } catch (e: Exception) {
                    sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid json")
                    return
                }

                // Unlike the validate route, parse failures here answer 400, with structured
                // errors for validation failures and plain text otherwise.
                val definition = try {
                    GraphDefinitionParser.parse(graphId, element)
                } catch (e: GraphValidationException) {
                    val resp = mapOf(
                        "valid" to false,
                        "graphId" to e.graphId.toString(),
                        "errors" to e.errors.map { err ->
                            mapOf(
                                "type" to err.type.name,
                                "message" to err.message,
                                "nodeId" to err.nodeId,
                                "portName" to err.portName,
                                "boneName" to err.boneName,
                                "expectedType" to err.expectedType?.serializedName,
                                "actualType" to err.actualType?.serializedName,
                                "suggestion" to err.suggestion,
                            )
                        },
                    )
                    sendJson(ctx, req, HttpResponseStatus.BAD_REQUEST, resp)
                    return
                } catch (e: Exception) {
                    sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "graph parse failed: ${e.message}")
                    return
                }

                // The body's graph id must equal the id in the path, so a PUT cannot overwrite a
                // different graph.
                if (definition.id != graphId) {
                    sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "graph.id mismatch: body=${definition.id} path=${graphId}")
                    return
                }

                // The registry is replaced at once. Writing to disk and reloading packs happen
                // only with persist.
                GraphRegistry.replace(graphId, definition)

                // Only the exact value true persists; persist=1 does not. The pack reload is
                // debounced, so several saves in quick succession cause one reload.
                val persist = params["persist"]?.firstOrNull() == "true"
                if (persist) {
                    persistGraphAsset(graphId, definition)
                    scheduleDebounceReload(graphId)
                }

                sendEmpty(ctx, req, HttpResponseStatus.OK)
                return
            }
        }

        // POST /api/graphs/{id}/reload
        if (segments.size == 4 && segments[1] == "graphs" && segments[3] == "reload" && method == HttpMethod.POST) {
            // Refreshes only the controllers affected by this graph, reloading definitions.
            val idStr = urlDecode(segments[2])
            val graphId = try {
                ResourceLocation.parse(idStr)
            } catch (e: Exception) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid graph id: $idStr")
                return
            }
            GraphRuntimeReloader.refreshControllersAffectedByGraph(
                graphId = graphId,
                reason = "api_reload:$graphId",
                reloadDefinitions = true,
            )
            sendEmpty(ctx, req, HttpResponseStatus.OK)
            return
        }

        // GET /api/frames/latest?count=N
        if (segments.size == 3 && segments[1] == "frames" && segments[2] == "latest" && method == HttpMethod.GET) {
            // count defaults to 10 when it is missing or not an integer.
            val count = params["count"]?.firstOrNull()?.toIntOrNull() ?: 10
            val frames = DebugBridge.frameBuffer.getLatestFrames(count).map { FrameDataDto.from(it) }
            sendJson(ctx, req, HttpResponseStatus.OK, frames)
            return
        }

        // GET /api/buffer/info
        if (segments.size == 3 && segments[1] == "buffer" && segments[2] == "info" && method == HttpMethod.GET) {
            sendJson(ctx, req, HttpResponseStatus.OK, bufferInfo(DebugBridge.frameBuffer))
            return
        }

        // GET /api/debug/metrics
        if (segments.size == 3 && segments[1] == "debug" && segments[2] == "metrics" && method == HttpMethod.GET) {
            sendJson(ctx, req, HttpResponseStatus.OK, getDebugMetrics())
            return
        }

        // POST /api/taint/init
        if (segments.size == 3 && segments[1] == "taint" && segments[2] == "init" && method == HttpMethod.POST) {
            // The taint routes hand the encoded result through as raw JSON.
            val result = TaintMcpTools.taintInit()
            sendJsonString(ctx, req, HttpResponseStatus.OK, TaintMcpTools.encodeResult(result))
            return
        }

        // POST /api/taint/trace
        if (segments.size == 3 && segments[1] == "taint" && segments[2] == "trace" && method == HttpMethod.POST) {
            val body = req.content().toString(Charsets.UTF_8)
            val payload = try {
                JsonParser.parseString(body).asJsonObject
            } catch (_: Exception) {
                sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid json")
                return
            }

            // Missing patterns default to * and the duration to 100 ticks. The trace starts from
            // the current tick counter.
            val classPattern = payload.get("classPattern")?.takeIf { !it.isJsonNull }?.asString ?: "*"
            val methodPattern = payload.get("methodPattern")?.takeIf { !it.isJsonNull }?.asString ?: "*"
            val condition = payload.get("condition")?.takeIf { !it.isJsonNull }?.asString
            val durationTicks = payload.get("durationTicks")?.takeIf { !it.isJsonNull }?.asInt ?: 100

            val currentTick = TaintTickApplier.tickCount
            val result = TaintMcpTools.taintTrace(classPattern, methodPattern, condition, durationTicks, currentTick)
            sendJsonString(ctx, req, HttpResponseStatus.OK, TaintMcpTools.encodeResult(result))
            return
        }

        // POST /api/taint/stop
        if (segments.size == 3 && segments[1] == "taint" && segments[2] == "stop" && method == HttpMethod.POST) {
            val body = req.content().toString(Charsets.UTF_8)
            val payload = try {
                // A blank or malformed body is allowed and means no traceId.
                if (body.isBlank()) null else JsonParser.parseString(body).asJsonObject
            } catch (_: Exception) {
                null
            }
            val traceId = payload?.get("traceId")?.takeIf { !it.isJsonNull }?.asString
            val result = TaintMcpTools.taintStop(traceId)
            sendJsonString(ctx, req, HttpResponseStatus.OK, TaintMcpTools.encodeResult(result))
            return
        }

        // GET /api/taint/report
        if (segments.size == 3 && segments[1] == "taint" && segments[2] == "report" && method == HttpMethod.GET) {
            // Missing filters are passed as empty strings; condition alone stays null.
            val traceId = params["traceId"]?.firstOrNull().orEmpty()
            val classPattern = params["classPattern"]?.firstOrNull().orEmpty()
            val methodPattern = params["methodPattern"]?.firstOrNull().orEmpty()
            val condition = params["condition"]?.firstOrNull()
            val result = TaintMcpTools.taintReport(traceId, classPattern, methodPattern, condition)
            sendJsonString(ctx, req, HttpResponseStatus.OK, TaintMcpTools.encodeResult(result))
            return
        }

        // GET /api/taint/instances
        if (segments.size == 3 && segments[1] == "taint" && segments[2] == "instances" && method == HttpMethod.GET) {
            val className = params["className"]?.firstOrNull().orEmpty()
            // limit defaults to 10 when it is missing or not an integer.
            val limit = params["limit"]?.firstOrNull()?.toIntOrNull() ?: 10
            val result = TaintMcpTools.taintGetInstances(className, limit)
            sendJsonString(ctx, req, HttpResponseStatus.OK, TaintMcpTools.encodeResult(result))
            return
        }

        // /api/mcp
        if (segments.size >= 2 && segments[1] == "mcp") {
            // MCP is also reachable under /api/mcp with any method.
            handleMcpRoot(ctx, req, method)
            return
        }

        // Nothing matched, so the request gets 404.
        sendText(ctx, req, HttpResponseStatus.NOT_FOUND, "not found")
    }

    /**
     * Registry descriptors come first, then the graph's own parameters when a valid graphId is
     * given. An unparseable graphId is ignored silently.
     */
    private fun bindingHints(prefix: String, graphIdStr: String?): List<Map<String, Any?>> {
        val out = mutableListOf<Map<String, Any?>>()
        PropertyRegistry.getAllDescriptors().forEach { desc ->
            if (desc.scope == VarScope.LOCAL) return@forEach
            if (prefix.isNotEmpty() && !desc.path.startsWith(prefix)) return@forEach
            out.add(
                mapOf(
                    "value" to desc.path,
                    "type" to varTypeToString(desc.type),
                    "scope" to varScopeToString(desc.scope),
                    "access" to varAccessToString(desc.access),
                    "source" to varSourceToString(desc.source),
                    "description" to desc.description,
                    "category" to desc.group,
                    "templateSlots" to desc.templateSlots.map { slot ->
                        mapOf("name" to slot.name, "dictionaryType" to slot.dictionaryType, "slotType" to varTypeToString(slot.slotType))
                    }
                )
            )
        }

        if (!graphIdStr.isNullOrBlank()) {
            runCatching { ResourceLocation.parse(graphIdStr) }.getOrNull()?.let { graphId ->
                val graphParamProvider = GraphParameterProvider(graphId)
                // Graph parameters are filtered by prefix only, not by scope, and carry no
                // template slots.
                graphParamProvider.getPropertyList().forEach { desc ->
                    if (prefix.isEmpty() || desc.path.startsWith(prefix)) {
                        out.add(
                            mapOf(
                                "value" to desc.path,
                                "type" to varTypeToString(desc.type),
                                "scope" to varScopeToString(desc.scope),
                                "access" to varAccessToString(desc.access),
                                "source" to varSourceToString(desc.source),
                                "description" to desc.description,
                                "category" to desc.group,
                                "templateSlots" to emptyList<Map<String, Any?>>()
                            )
                        )
                    }
                }
            }
        }

        return out
    }

    /**
     * Lower-case names for each variable type. Note that INTEGER is spelled int.
     */
    private fun varTypeToString(type: VarType): String = when (type) {
        VarType.FLOAT -> "float"
        VarType.INTEGER -> "int"
        VarType.BOOLEAN -> "boolean"
        VarType.STRING -> "string"
        VarType.VECTOR3 -> "vector3"
        VarType.QUATERNION -> "quaternion"
        VarType.POSE -> "pose"
        VarType.ANY -> "any"
    }

    /**
     * Same entry shape as bindingHints, used for the property snapshots and change broadcasts.
     */
    private fun descriptorToDto(desc: PropertyDescriptor): Map<String, Any?> {
        return mapOf(
            "value" to desc.path,
            "type" to varTypeToString(desc.type),
            "scope" to varScopeToString(desc.scope),
            "access" to varAccessToString(desc.access),
            "source" to varSourceToString(desc.source),
            "description" to desc.description,
            "category" to desc.group,
            "templateSlots" to desc.templateSlots.map { slot ->
                mapOf("name" to slot.name, "dictionaryType" to slot.dictionaryType, "slotType" to varTypeToString(slot.slotType))
            }
        )
    }

    /**
     * Accepts short and long aliases, case-insensitive and trimmed: vec3 and vector3 both give
     * VECTOR3. Unknown names give null.
     */
    private fun parseVarType(value: String): VarType? {
        return when (value.trim().lowercase()) {
            "float" -> VarType.FLOAT
            "int", "integer" -> VarType.INTEGER
            "bool", "boolean" -> VarType.BOOLEAN
            "string" -> VarType.STRING
            "vec3", "vector3" -> VarType.VECTOR3
            "quaternion", "quat" -> VarType.QUATERNION
            "pose" -> VarType.POSE
            "any" -> VarType.ANY
            else -> null
        }
    }

    /**
     * Graph parameters take their type from the named graph's definition, which needs a valid
     * graphId. Every other binding is looked up as a registered property path.
     */
    private fun resolveBindingVarType(binding: ParameterBinding, expression: String, graphIdStr: String?): VarType? {
        return when (binding) {
            is ParameterBinding.GraphParam -> {
                if (graphIdStr.isNullOrBlank()) return null
                val graphId = runCatching { ResourceLocation.parse(graphIdStr) }.getOrNull()
                val def = graphId?.let { GraphRegistry.get(it) }
                def?.parameters?.get(binding.paramName)?.let { VarTypeUtils.fromParameterType(it.type) }
            }
            else -> PropertyRegistry.findDescriptor(expression)?.type
        }
    }

    private fun varScopeToString(scope: VarScope): String = scope.name.lowercase()

    private fun varAccessToString(access: VarAccess): String = when (access) {
        VarAccess.READ_ONLY -> "read_only"
        VarAccess.READ_WRITE -> "read_write"
    }

    private fun varSourceToString(source: VarSource): String = source.name.lowercase()

    /**
     * Each entry's label is the text after its first colon: ns:walk gives walk, and a value
     * without a colon is its own label. An unknown dictionary gives an empty list.
     */
    private fun getDictionaryEntries(dictionaryId: String): List<Map<String, String>> {
        val dict = DictionaryRegistry.get(dictionaryId) ?: return emptyList()
        return dict.entries.map { value ->
            val label = value.substringAfter(":", value)
            mapOf("value" to value, "label" to label)
        }
    }

    /**
     * Takes the first controller animating the entity whose graph has a skeleton id. The sequence
     * stops at that first match.
     */
    private fun resolveSkeletonIdByEntity(entityId: Int): ResourceLocation? {
        return GraphAnimationControllerRegistry.all.asSequence()
            .mapNotNull { ctrl -> controllerSkeletonIdForEntity(entityId, ctrl) }
            .firstOrNull()
    }

    /** The skeleton of [ctrl]'s graph when [ctrl] animates the entity [entityId]. */
    private fun controllerSkeletonIdForEntity(entityId: Int, ctrl: GraphAnimationController): ResourceLocation? {
        val entity = ctrl.animatable.animatable as? Entity ?: return null
        if (entity.id != entityId) return null
        return ctrl.graphInstance?.definition?.skeletonId
    }

    /**
     * Resolution order: the constraint's own skeleton id, then the armature map, then the armature
     * name parsed as a resource location.
     */
    private fun resolveConstraintSkeletonId(constraint: IkConstraint): ResourceLocation? {
        return constraint.skeletonId
            ?: IkConstraint.ARMATURE_SKELETON_MAP[constraint.armatureName]
            ?: parseSkeletonIdFromArmature(constraint.armatureName)
    }

    /**
     * The fallback string comparison runs only when no id resolves, which means the armature name
     * failed to parse as a location or is blank. A blank name never matches.
     */
    private fun matchesSkeletonFilter(constraint: IkConstraint, skeletonId: ResourceLocation): Boolean {
        val resolved = resolveConstraintSkeletonId(constraint)
        if (resolved != null) return resolved == skeletonId
        val armature = constraint.armatureName
        if (armature.isBlank()) return false
        return armature == skeletonId.toString() || armature == skeletonId.path
    }

    /**
     * Blank names and names ResourceLocation.parse rejects both give null.
     */
    private fun parseSkeletonIdFromArmature(armatureName: String): ResourceLocation? {
        if (armatureName.isBlank()) return null
        return runCatching { ResourceLocation.parse(armatureName) }.getOrNull()
    }

    /**
     * Null in, null out, so graphs without recorded metadata serialize their source as null.
     */
    private fun graphSourceDto(source: GraphRegistryMetadata.GraphSource?): Map<String, String>? {
        return when (source) {
            is GraphRegistryMetadata.GraphSource.Pack -> mapOf(
                "type" to "PACK",
                "packId" to source.packId,
                "moduleId" to source.moduleId
            )

            is GraphRegistryMetadata.GraphSource.Vanilla -> mapOf("type" to "VANILLA")
            null -> null
        }
    }

    /**
     * Writes the graph to assetRoot/namespace/path.json. Failures are logged, not thrown, so the
     * PUT still answers 200.
     */
    private fun persistGraphAsset(graphId: ResourceLocation, definition: ParallelGraphDefinition) {
        val assetRoot = resolveSparkGraphAssetRoot()
        if (assetRoot == null) {
            logger.warn(
                "Cannot persist graph {}: spark_graph asset root not available (set spark.level.root)",
                graphId
            )
            return
        }
        val targetPath = assetRoot
            .resolve(graphId.namespace)
            .resolve(graphId.path + ".json")
            .normalize()
        // After normalizing, a path whose .. segments climb out of the asset root, such as
        // a/../../x, is refused.
        if (!targetPath.startsWith(assetRoot.normalize())) {
            logger.warn("Cannot persist graph {}: target path is outside the asset root", graphId)
            return
        }
        try {
            Files.createDirectories(targetPath.parent)
            val envelope = SparkGraphAssetCodec.encode(definition, graphId, 5, 0L)
            Files.writeString(targetPath, prettyGson.toJson(envelope))
            logger.info("Persisted graph {} to {}", graphId, targetPath)
        } catch (e: Exception) {
            logger.error("Failed to persist graph {} to {}: {}", graphId, targetPath, e.message)
        }
    }

    /**
     * The asset root is created on first use. null means no level folder could be found.
     */
    private fun resolveSparkGraphAssetRoot(): Path? {
        val levelRoot = resolveLevelRoot() ?: return null
        val assetRoot = levelRoot.resolve("mgmc_blueprints").resolve("spark_graphs")
        if (!Files.exists(assetRoot)) {
            try {
                Files.createDirectories(assetRoot)
            } catch (e: Exception) {
                logger.error("Failed to create spark_graph asset root {}: {}", assetRoot, e.message)
                return null
            }
        }
        return assetRoot
    }

    /**
     * spark.overlay.root wins when it names an existing directory. Otherwise a spark_engine folder
     * under the level root is used, created if needed.
     */
    private fun resolveOverlayRoot(): Path? {
        System.getProperty("spark.overlay.root")?.let { custom ->
            val path = Path.of(custom)
            if (Files.exists(path) && Files.isDirectory(path)) return path
            logger.warn("Custom overlay path does not exist: {}", custom)
        }

        val levelRoot = resolveLevelRoot() ?: return null
        val overlayRoot = levelRoot.resolve("spark_engine")
        if (!Files.exists(overlayRoot)) {
            try {
                Files.createDirectories(overlayRoot)
            } catch (e: Exception) {
                logger.error("Failed to create overlay root {}: {}", overlayRoot, e.message)
                return null
            }
        }
        return overlayRoot
    }

    /**
     * Tried in order: the spark.level.root property, the running server's world folder, then
     * saves/<spark.level.name> in the game directory. The first that is an existing directory
     * wins; if none is, the result is null.
     */
    private fun resolveLevelRoot(): Path? {
        System.getProperty("spark.level.root")?.let { custom ->
            val path = Path.of(custom)
            if (Files.exists(path) && Files.isDirectory(path)) return path
        }

        try {
            val server = ServerLifecycleHooks.getCurrentServer()
            if (server != null) {
                val path = server.getWorldPath(LevelResource.ROOT)
                if (Files.exists(path) && Files.isDirectory(path)) return path
            }
        } catch (e: Exception) {
            logger.debug("resolveLevelRoot via server failed: {}", e.message)
        }

        val levelName = System.getProperty("spark.level.name") ?: return null
        val savesDir = FMLPaths.GAMEDIR.get().resolve("saves")
        val levelRoot = savesDir.resolve(levelName)
        return if (Files.exists(levelRoot) && Files.isDirectory(levelRoot)) levelRoot else null
    }

    /**
     * Summarizes the frame buffer for the buffer_info command and the /api/buffer/info route.
     */
    private fun bufferInfo(buffer: DebugDataBuffer): Map<String, Any> {
        return mapOf(
            "size" to buffer.getSize(),
            "oldestFrameId" to buffer.getOldestFrameId(),
            "latestFrameId" to buffer.getLatestFrameId(),
            "compressionEnabled" to buffer.getConfig().compressionEnabled
        )
    }

    // Parses "[type]namespace:path" into a model index.
    private fun parseModelIndex(raw: String): ModelIndex? {
        // Example: [x]ns:body gives type x and location ns:body. Empty brackets, a missing
        // location or an unparseable location give null.
        val match = Regex("^\\[([^]]+)](.+)$").matchEntire(raw.trim()) ?: return null
        val type = match.groupValues[1]
        val locationRaw = match.groupValues[2]
        val location = runCatching { ResourceLocation.parse(locationRaw) }.getOrNull() ?: return null
        return ModelIndex(type, location)
    }

    private fun urlDecode(value: String): String {
        // URLDecoder also turns + into a space, so a literal plus must be sent as %2B.
        return URLDecoder.decode(value, StandardCharsets.UTF_8)
    }

    /**
     * gson writes a null object as the text null.
     */
    private fun sendJson(ctx: ChannelHandlerContext, req: FullHttpRequest, status: HttpResponseStatus, obj: Any?) {
        sendJsonString(ctx, req, status, gson.toJson(obj))
    }

    private fun sendJsonString(
        ctx: ChannelHandlerContext,
        req: FullHttpRequest,
        status: HttpResponseStatus,
        json: String
    ) {
        // The body is copied into a fresh buffer, and Content-Length is its UTF-8 byte count.
        val content = Unpooled.copiedBuffer(json, CharsetUtil.UTF_8)
        val res = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, content)
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8")
        res.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes())
        addCorsHeaders(res)
        writeResponse(ctx, req, res)
    }

    /**
     * Extra headers with null values are skipped. Used to return mcp-session-id on initialize.
     */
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

    /**
     * Writes response headers, then a single SSE event. With closeAfter true, the event goes out
     * as the last chunk and the connection closes after it.
     */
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

        // Line endings are normalized so every line gets its own data: prefix. For example, a\r\nb
        // becomes data: a, data: b, and a blank line ends the event.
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

    /**
     * Plain-text variant with the same CORS headers and close-after-write.
     */
    private fun sendText(ctx: ChannelHandlerContext, req: FullHttpRequest, status: HttpResponseStatus, text: String) {
        val content = Unpooled.copiedBuffer(text, CharsetUtil.UTF_8)
        val res = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, content)
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8")
        res.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes())
        addCorsHeaders(res)
        writeResponse(ctx, req, res)
    }

    /**
     * Bodiless response, used for 204 preflights and for the 200 and 202 acknowledgements.
     */
    private fun sendEmpty(ctx: ChannelHandlerContext, req: FullHttpRequest, status: HttpResponseStatus) {
        val res = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status)
        addCorsHeaders(res)
        writeResponse(ctx, req, res)
    }

    private fun addCorsHeaders(res: DefaultFullHttpResponse) {
        addCorsHeaders(res.headers())
    }

    /** True when the request comes from a browser page whose origin is not this server's own. */
    internal fun isForeignOrigin(headers: HttpHeaders): Boolean =
        headers.get(HttpHeaderNames.ORIGIN).let { it != null && it != "http://" + headers.get(HttpHeaderNames.HOST) }

    /**
     * Allows the listed methods and headers for browser preflights. mcp-session-id is exposed so
     * scripts can read it, and the preflight result may be cached for 600 seconds.
     */
    private fun addCorsHeaders(headers: HttpHeaders) {
        headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, "GET,POST,PUT,OPTIONS,DELETE")
        headers.set(
            HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS,
            "Content-Type,Authorization,Accept,mcp-session-id,last-event-id"
        )
        headers.set(HttpHeaderNames.ACCESS_CONTROL_EXPOSE_HEADERS, "mcp-session-id")
        headers.set(HttpHeaderNames.ACCESS_CONTROL_MAX_AGE, "600")
    }

    /**
     * Plain substring test, so any Accept value that mentions text/event-stream passes.
     */
    private fun requiresEventStream(req: FullHttpRequest): Boolean {
        val accept = req.headers().get(HttpHeaderNames.ACCEPT)
        return accept != null && accept.contains("text/event-stream")
    }

    /**
     * Opens the long-lived SSE stream for an existing MCP session. Resumption is not offered, a
     * valid session id is required, and the stream stays open until the client closes it.
     */
    private fun handleMcpSse(ctx: ChannelHandlerContext, req: FullHttpRequest) {
        val lastEventId = req.headers().get("last-event-id")?.trim()
        logger.debug("[MCP] GET SSE uri={}, sessionId={}, lastEventId={}", req.uri(), req.headers().get("mcp-session-id"), lastEventId)
        // Any last-event-id is answered with 404, asking the client to initialize again.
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
        
        // Chunked transfer with keep-alive, so the connection stays open after the headers.
        val res = DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/event-stream; charset=utf-8")
        res.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-cache")
        res.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE)
        res.headers().set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED)
        addCorsHeaders(res.headers())
        ctx.writeAndFlush(res)

        // A line starting with a colon is an SSE comment, which clients ignore. It gets bytes onto
        // the stream right away.
        val ping = DefaultHttpContent(Unpooled.copiedBuffer(":ok\n\n", CharsetUtil.UTF_8))
        ctx.writeAndFlush(ping)

        // A newer stream for the same session replaces the stored context.
        session.sseContext = ctx
        
        ctx.channel().closeFuture().addListener(ChannelFutureListener {
            // Only clear if this context is still the session context.
            val current = mcpSessions[sessionId]
            // Cleared only when the closing stream is still the stored one, so closing an older
            // stream leaves a newer one attached.
            if (current != null && current.sseContext == ctx) {
                current.sseContext = null
            }
        })
    }

    /**
     * Sorts an MCP POST into initialize, notification, response or request. Invalid JSON gives 400
     * before any Accept problem is reported.
     */
    private fun handleMcpPost(ctx: ChannelHandlerContext, req: FullHttpRequest) {
        val accept = req.headers().get(HttpHeaderNames.ACCEPT)
        val badRequestErrors = mutableListOf<String>()
        // Every MCP POST must accept both text/event-stream and application/json. Missing either
        // collects an error reported below.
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
        // A non-null id marks a request; a result or error field marks a response from the client.
        val method = json.get("method")?.takeIf { !it.isJsonNull }?.asString
        val hasId = json.has("id") && !json.get("id").isJsonNull
        val isResponse = json.has("result") || json.has("error")
        logger.debug("[MCP] POST uri={}, method={}, hasId={}, isResponse={}, sessionId={}",
            req.uri(), method, hasId, isResponse, req.headers().get("mcp-session-id"))

        // Initialize is the only message without a session. It creates one and returns its id in
        // the mcp-session-id header.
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

        // Notifications must carry a known session, then get a bodiless 202.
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

        // Client responses are acknowledged with 202 in the same way.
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

        // Requests are handled and answered as one SSE event whose id is the session id, after
        // which the connection closes.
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

        // Anything else, such as a body with neither a method nor a result, is rejected.
        sendText(ctx, req, HttpResponseStatus.BAD_REQUEST, "invalid mcp request")
    }

    // -------------------- HTTP --------------------

    internal class ApiHandler(private val server: NettyDebugServer) :
        SimpleChannelInboundHandler<FullHttpRequest>() {

        /**
         * Times each request. handleHttp already turns routing exceptions into 500, so the catch
         * here covers failures outside routeHttp.
         */
        override fun channelRead0(ctx: ChannelHandlerContext, req: FullHttpRequest) {
            try {
                val startTime = System.nanoTime()
                server.handleHttp(ctx, req)
                val elapsed = (System.nanoTime() - startTime) / 1_000_000.0
                // Requests slower than 5 ms are logged at info with two decimals.
                if (elapsed > 5.0) {
                    logger.info("[HTTP] handleHttp completed in {}ms for {} {}", String.format("%.2f", elapsed), req.method(), req.uri())
                }
            } catch (e: Exception) {
                logger.error("Error handling HTTP request", e)
                server.sendText(ctx, req, HttpResponseStatus.INTERNAL_SERVER_ERROR, e.message ?: "Internal Error")
            }
        }

        /**
         * Pipeline errors close the connection without a response.
         */
        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            logger.debug("HTTP handler error", cause)
            ctx.close()
        }
    }

    /**
     * GET opens the SSE stream, POST carries messages, and other methods get 405.
     */
    private fun handleMcpRoot(ctx: ChannelHandlerContext, req: FullHttpRequest, method: HttpMethod) {
        when (method) {
            HttpMethod.GET -> handleMcpSse(ctx, req)
            HttpMethod.POST -> handleMcpPost(ctx, req)
            HttpMethod.OPTIONS -> sendEmpty(ctx, req, HttpResponseStatus.NO_CONTENT)
            else -> sendText(ctx, req, HttpResponseStatus.METHOD_NOT_ALLOWED, "method not allowed")
        }
    }

    /**
     * Every full response asks the client to close, and the channel closes once the write
     * completes, so connections are never reused.
     */
    private fun writeResponse(ctx: ChannelHandlerContext, req: FullHttpRequest, res: DefaultFullHttpResponse) {
        res.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE)
        ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE)
    }

    /**
     * The frame reference lets processFrameSendAsync confirm, by identity, that the bytes belong
     * to the frame now in the slot.
     */
    private data class CachedFramePayload(
        val frame: FrameDebugData,
        val payload: String,
        val payloadBytes: Int,
        val protobufPayload: ByteArray? = null,
        val protobufPayloadBytes: Int = 0,
    )

    /**
     * sseContext is volatile because a handler thread sets it and the channel's close listener
     * clears it.
     */
    private data class McpSession(
        val id: String,
        @Volatile var sseContext: ChannelHandlerContext? = null,
    )

    /**
     * Each call adds the id and restarts the 500 ms timer. Saves at 0, 200 and 400 ms cause one
     * reload at about 900 ms covering all three ids.
     */
    private fun scheduleDebounceReload(graphId: ResourceLocation) {
        pendingReloadGraphIds.add(graphId)
        logger.debug("Scheduled reload for graph {}, pending count: {}", graphId, pendingReloadGraphIds.size)

        /**
         * Cancel and relaunch happen under one lock, so only the newest timer survives.
         */
        synchronized(reloadDebounceLock) {
            reloadDebounceJob?.cancel()
            reloadDebounceJob = wsSendScope.launch {
                delay(reloadDebounceMs)
                executeReload()
            }
        }
    }

    /**
     * Takes a snapshot of the pending ids and clears the set. An empty batch does nothing.
     */
    private fun executeReload() {
        val graphIds = pendingReloadGraphIds.toList()
        pendingReloadGraphIds.clear()

        if (graphIds.isEmpty()) return

        try {
            // Graphs are read before content, then running controllers refresh, and connected
            // players are sent the resulting pack data. The ids are only logged; the reload itself
            // covers every pack.
            PackLoader.readPackageGraph(false)
            PackLoader.readPackageContent(false)
            GraphRuntimeReloader.refreshAllControllers("graph_save_reload")
            PacketDistributor.sendToAllPlayers(PackReloadPayload(PackLoader.collectRemote()))
            logger.info("Triggered package reload for {} graphs: {}", graphIds.size, graphIds.joinToString(", "))
        } catch (e: Exception) {
            logger.error("Failed to trigger package reload for graphs {}: {}", graphIds, e.message)
        }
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
        /**
         * A completed upgrade is checked against the handshake's Origin header before the client
         * is registered. Other user events pass on.
         */
        override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
            if (evt is HandshakeComplete) {
                // A foreign origin is closed before any client id or welcome is assigned.
                if (server.isForeignOrigin(evt.requestHeaders())) { ctx.close(); return }
                server.onWebSocketConnected(ctx.channel())
                return
            }
            super.userEventTriggered(ctx, evt)
        }

        /**
         * Runs for every closed channel, registered or not. onWebSocketDisconnected ignores
         * channels without an id.
         */
        override fun channelInactive(ctx: ChannelHandlerContext) {
            server.onWebSocketDisconnected(ctx.channel())
            super.channelInactive(ctx)
        }

        override fun channelRead0(ctx: ChannelHandlerContext, frame: WebSocketFrame) {
            when (frame) {
                is TextWebSocketFrame -> server.onWebSocketText(ctx.channel(), frame.text())
                is PingWebSocketFrame -> {
                    // retain() is needed because SimpleChannelInboundHandler releases the ping
                    // after this method returns, while the pong reuses its buffer.
                    ctx.writeAndFlush(
                        PongWebSocketFrame(frame.content().retain())
                    )
                }
                is CloseWebSocketFrame -> {
                    // Close frames end the connection, and channelInactive then cleans up the
                    // client.
                    ctx.close()
                }
                else -> {}
            }
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            // Errors close the channel, which triggers the same cleanup through channelInactive.
            logger.debug("WebSocket handler error", cause)
            ctx.close()
        }
    }

    /**
     * null in either field means no filter on it.
     */
    private data class WsSubscription(
        val graphId: String? = null,
        val entityId: Int? = null
    )

    companion object {
        private val logger: Logger = DbeCore.logger("调试服务器")

        /**
         * HTML escaping is off, so characters such as < and = stay literal in the JSON sent to
         * clients.
         */
        private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

        /**
         * Pretty-printed output used only for files written to disk.
         */
        private val prettyGson: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

        /**
         * Channel attribute holding the client id from onWebSocketConnected.
         */
        private val attrClientId = AttributeKey.valueOf<String>("dbe_debug_client_id")

        /**
         * Upgrade path on the WebSocket listener. Other paths on that port are not upgraded.
         */
        private const val WS_PATH = "/ws/debug"

        /**
         * 16 MiB, the largest request body the aggregators accept.
         */
        private const val MAX_HTTP_CONTENT_LENGTH = 16777216
    }
}
