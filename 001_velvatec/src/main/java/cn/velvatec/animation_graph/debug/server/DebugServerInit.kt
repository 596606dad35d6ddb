package cn.velvatec.animation_graph.debug.server

import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent
import org.slf4j.LoggerFactory

/**
 * Starts the animation graph debug server at common setup when the setting asks for it. Settings
 * (system properties): `dbe.animationGraph.debugServer` (true to start, off by default),
 * `.port` (default 25590), `.wsPort` (default port + 1), `.host` (default 127.0.0.1, this machine
 * only).
 */
object DebugServerInit {
    private val logger = LoggerFactory.getLogger(DebugServerInit::class.java)

    private const val SETTING = "dbe.animationGraph.debugServer"
    private const val DEFAULT_PORT = 25590

    fun register(modEventBus: IEventBus) {
        modEventBus.addListener(FMLCommonSetupEvent::class.java) { startIfEnabled() }
    }

    /** Starts the server when the setting is on and none is running; a failed start is logged only. */
    fun startIfEnabled() {
        if (!System.getProperty(SETTING, "false").toBoolean()) return
        if (DebugServerRegistry.adapter?.isRunning == true) return
        val port = System.getProperty("$SETTING.port")?.toIntOrNull() ?: DEFAULT_PORT
        val config = DebugServerConfig(
            port = port,
            wsPort = System.getProperty("$SETTING.wsPort")?.toIntOrNull(),
            host = System.getProperty("$SETTING.host")?.takeIf { it.isNotBlank() } ?: DebugServerConfig.LOCALHOST
        )
        val server = NettyDebugServer()
        try {
            server.start(config)
            DebugServerRegistry.adapter = server
            logger.info("Animation graph debug server listening on {}:{}", config.host, port)
        } catch (e: Exception) {
            logger.warn("Animation graph debug server failed to start on {}:{}", config.host, port, e)
        }
    }
}
