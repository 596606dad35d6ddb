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

class NettyDebugServer : DebugServerAdapter {

    /**
     * Caches are cleared only after a successful reload; a failed reload keeps the current API
     * index.
     */
    private val reloadListener: PackReloadListener = PackReloadListener { success ->
        if (success) invalidateCaches()
    }

    private var config: DebugServerConfig? = null
    private var bossGroup: EventLoopGroup? = null
    private var workerGroup: EventLoopGroup? = null
    /** HTTP 业务线程池，在 start 中创建、stop 中关闭 */
    internal var httpExecutorGroup: EventExecutorGroup? = null
    private var serverChannel: Channel? = null
    private var wsServerChannel: Channel? = null

    private val startTime = AtomicLong(0)
    private val totalFramesSent = AtomicLong(0)
    private val eventLoopLatencyMs = AtomicLong(0)
    private val lastEventLoopProbeMs = AtomicLong(0)

    private val wsConnections = ConcurrentHashMap<String, Channel>()
    private val wsSubscriptions = ConcurrentHashMap<String, WsSubscription>()
    private val wsRunning = ConcurrentHashMap<String, Boolean>()
    private val wsPendingBytes = ConcurrentHashMap<String, Long>()
    private val wsLastSendAtMs = ConcurrentHashMap<String, Long>()
    private val wsProtocolPreference = ConcurrentHashMap<String, FrameProtocol>()
    /** Only the latest frame per client. */
    private val wsLatestFrame = ConcurrentHashMap<String, FrameDebugData>()
    /** True when a send of the latest frame is already scheduled for this client. */
    private val wsFrameSendScheduled = ConcurrentHashMap<String, AtomicBoolean>()
    /** Last-sent frame payload per client. */
    private val wsCachedPayload = ConcurrentHashMap<String, CachedFramePayload>()
    private val mcpSessions = ConcurrentHashMap<String, McpSession>()

    /** Dedicated scope/channel for non-frame WebSocket sends. */
    private val wsSendScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Closed and replaced with a fresh channel in stop, so a later start sends through an open
     * queue. Volatile so sender coroutines see the replacement.
     */
    @Volatile
    private var wsNonFrameQueue = kotlinx.coroutines.channels.Channel<NonFramePayload>(
        capacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    @Volatile
    private var wsNonFrameSenderJob: Job? = null

    /** Graph ids pending a debounced reload notification. */
    private val pendingReloadGraphIds = ConcurrentHashMap.newKeySet<ResourceLocation>()
    @Volatile
    private var reloadDebounceJob: Job? = null
    private val reloadDebounceLock = Any()
    private val reloadDebounceMs = 500L

    private val propertyChangeListener: PropertyChangeListener = PropertyChangeListener { event ->
        broadcastPropertyRegistryChange(event)
    }

    private val dictionaryChangeListener: DictionaryChangeListener = DictionaryChangeListener { event ->
        broadcastDictionaryChange(event)
    }

    /**
     * Built from the companion gson when the server object is created, not in start, so
     * invalidateCaches works even while stopped.
     */
    private val apiIndex = DebugApiIndexHolder.getOrCreate(gson)
    private val builtinApiProvider = BuiltinDebugApiProvider(apiIndex)

    /**
     * Frames that DebugBridge pushes to this client go into onFrameReceived. Plain messages and
     * close requests are ignored here.
     */
    private val bridgeRemoteClient: RemoteDebugClient = object : RemoteDebugClient {
        override val clientId: String = "netty-debug-server"
        override val subscribedGraphId: String? = null
        override suspend fun sendFrame(frame: FrameDebugData) {
            onFrameReceived(frame)
        }
        override suspend fun sendMessage(message: String) {
        }
        override fun close(reason: String) {
        }
    }

    /**
     * With a separate WebSocket port, both listening channels must be active. With a shared port,
     * only the HTTP channel counts.
     */
    override val isRunning: Boolean
        get() = wsServerChannel?.let { serverChannel?.isActive == true && it.isActive }
            ?: (serverChannel?.isActive == true)

    override fun getPort(): Int? = config?.port

    override fun getConnectedClients(): Int = wsConnections.size

    override fun start(config: DebugServerConfig) {
        if (isRunning) {
            throw IllegalStateException("Server already running on port ${this.config?.port}")
        }

        this.config = config
        PackReloadHooks.addListener(reloadListener)
        DebugApiProviderRegistry.add(builtinApiProvider)
        this.bossGroup = NioEventLoopGroup(1, DefaultThreadFactory("spark-core-debug-boss", true))
        // A thread count of 0 uses Netty's default size. The factories create daemon threads, so
        // they never keep the JVM alive.
        this.workerGroup = NioEventLoopGroup(0, DefaultThreadFactory("spark-core-debug-worker", true))

        val boss = bossGroup!!
        val worker = workerGroup!!
        httpExecutorGroup = DefaultEventExecutorGroup(16, DefaultThreadFactory("spark-core-http-group", true))

        val httpPort = config.port
        // Defaults to the next port, e.g. port 8080 gives WebSocket port 8081. If both ports are
        // equal, the HTTP pipeline serves WebSocket by path and no second listener is bound.
        val wsPort = config.wsPort ?: (config.port + 1)
        val usePathOnHttpPort = httpPort == wsPort

        val httpBootstrap = ServerBootstrap()
            .group(boss, worker)
            .channel(NioServerSocketChannel::class.java)
            .option(ChannelOption.SO_BACKLOG, 128)
            .childOption(ChannelOption.SO_KEEPALIVE, true)
            .childHandler(StartHttpBootstrapHandler(usePathOnHttpPort, this))

        val wsBootstrap = if (!usePathOnHttpPort) {
            ServerBootstrap()
                .group(boss, worker)
                .channel(NioServerSocketChannel::class.java)
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(object : ChannelInitializer<SocketChannel>() {
                    override fun initChannel(ch: SocketChannel) {
                        ch.pipeline().addLast("connection-logger", ConnectionLoggerHandler(this@NettyDebugServer))
                        ch.pipeline().addLast(HttpServerCodec())
                        ch.pipeline().addLast(HttpObjectAggregator(MAX_HTTP_CONTENT_LENGTH))
                        // Upgrades requests on WS_PATH with no subprotocols and extensions
                        // allowed. Each WebSocket frame may be at most 1048576 bytes (1 MiB).
                        ch.pipeline().addLast(WebSocketServerProtocolHandler(WS_PATH, null, true, 1048576))
                        ch.pipeline().addLast(WsHandler(this@NettyDebugServer))
                    }
                })
        } else null

        try {
            serverChannel = httpBootstrap.bind(InetSocketAddress("127.0.0.1", httpPort)).syncUninterruptibly().channel()
            if (!usePathOnHttpPort) {
                // If the WebSocket bind fails, the already bound HTTP channel is closed before
                // rethrowing, so the outer catch leaves no listener open.
                try {
                    wsServerChannel = wsBootstrap?.bind(InetSocketAddress("127.0.0.1", wsPort))?.syncUninterruptibly()?.channel()
                } catch (e: Exception) {
                    serverChannel?.close()?.syncUninterruptibly()
                    serverChannel = null
                    wsServerChannel = null
                    throw e
                }
            }
        } catch (e: Exception) {
            bossGroup?.shutdownGracefully()
            workerGroup?.shutdownGracefully()
            bossGroup = null
            workerGroup = null
            this.config = null
            startTime.set(0L)
            throw e
        }

        // Runs only after both binds succeed, so a failed start leaves no sender job behind.
        startWebSocketSender()

        // A non-zero startTime marks the server as started. getServerInfo reports zero uptime
        // while it is 0.
        startTime.set(System.currentTimeMillis())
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
        // Listeners are removed before the per-client maps are cleared, so fewer events arrive
        // while the state is being torn down.
        DebugBridge.unregisterRemoteClient(bridgeRemoteClient)
        PropertyRegistry.removeChangeListener(propertyChangeListener)
        DictionaryRegistry.removeChangeListener(dictionaryChangeListener)
        PackReloadHooks.removeListener(reloadListener)
        DebugApiProviderRegistry.remove(builtinApiProvider)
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

        wsNonFrameSenderJob?.cancel()
        wsNonFrameSenderJob = null
        // A closed coroutine channel cannot be reopened, so a new one with the same capacity and
        // overflow policy is created for the next start.
        wsNonFrameQueue.close()
        wsNonFrameQueue = kotlinx.coroutines.channels.Channel(
            capacity = 256,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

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
        startTime.set(0L)
        // totalFramesSent counts only frames sent since the most recent start.
        totalFramesSent.set(0L)

        logger.info("Debug server stopped (Netty)")
    }

    override fun registerFrameListener(listener: DebugEventListener) {
        // Frames reach this server through bridgeRemoteClient, so listeners passed here are never
        // called.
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

    override fun getServerInfo(): DebugServerAdapter.ServerInfo = DebugServerAdapter.ServerInfo(
        running = isRunning,
        port = getPort(),
        connectedClients = getConnectedClients(),
        totalFramesSent = totalFramesSent.get(),
        uptimeMs = if (startTime.get() > 0) System.currentTimeMillis() - startTime.get() else 0
    )

    enum class FrameProtocol {
        JSON,
        PROTOBUF
    }

    internal fun logNettyConnection(module: String, ctx: ChannelHandlerContext) {
        // The trace check skips the remote address lookup whenever trace logging is off.
        if (logger.isTraceEnabled) {
            logger.trace("[NETTY][{}] New connection from {}", module, ctx.channel().remoteAddress())
        }
    }

    internal fun logNettyRead(module: String, msg: Any) {
        if (logger.isTraceEnabled) {
            logger.trace("[NETTY][{}] channelRead: {}", module, msg.javaClass.simpleName)
        }
    }

    companion object {
        private val logger: Logger = DbeCore.logger("调试服务器")
        private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
        private val prettyGson: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()
        /**
         * Attribute key under which a channel stores its client id. The ws* maps are keyed by that
         * id.
         */
        private val attrClientId = AttributeKey.valueOf<String>("dbe_debug_client_id")
        private const val WS_PATH = "/ws/debug"
        /**
         * 16777216 bytes is 16 MiB, the largest aggregated HTTP request body allowed.
         */
        private const val MAX_HTTP_CONTENT_LENGTH = 16777216
    }
}
