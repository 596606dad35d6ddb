/*
 * Points the level-root and overlay-root system properties at the running server's world folder,
 * then drives the pack loader through its server-side steps, while the client path runs only
 * initialize and readPackageGraph on the setup work queue. Each property is written only when it
 * is unset or its matching auto flag is "true", so a value given before startup without the flag
 * persists, while a value set here is refreshed on every later server start.
 */
package cn.velvatec.pack

import cn.velvatec.DbeCore
import java.nio.file.Path
import net.minecraft.world.level.storage.LevelResource
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent

/**
 * 拓展包加载器服务器事件应用器。
 *
 * 在服务器启动阶段自动设置覆盖层根路径，并触发包加载。
 */
object PackLoaderApplier {
    /**
     * Marker properties recording that the matching root was filled in by this code rather than
     * supplied beforehand.
     */
    private const val AUTO_LEVEL_FLAG = "spark.level.root.auto"
    private const val AUTO_OVERLAY_FLAG = "spark.overlay.root.auto"

    /**
     * 服务器启动时的回调。
     *
     * 自动检测或设置覆盖层根路径，然后初始化包加载器。
     *
     * @param event 服务器即将启动事件
     */
    @SubscribeEvent
    fun serverStart(event: ServerAboutToStartEvent) {
        try {
            val levelRoot: Path = event.server.getWorldPath(LevelResource.ROOT)
            val levelProp = System.getProperty("spark.level.root")
            val levelAuto = System.getProperty(AUTO_LEVEL_FLAG) == "true"
            if (levelProp == null || levelAuto) {
                System.setProperty("spark.level.root", levelRoot.toAbsolutePath().toString())
                System.setProperty(AUTO_LEVEL_FLAG, "true")
            }

            // The overlay root is always the "spark_engine" subfolder of the world root, e.g.
            // <world>/spark_engine.
            val overlayRoot = levelRoot.resolve("spark_engine")
            val overlayProp = System.getProperty("spark.overlay.root")
            val overlayAuto = System.getProperty(AUTO_OVERLAY_FLAG) == "true"
            if (overlayProp == null || overlayAuto) {
                System.setProperty("spark.overlay.root", overlayRoot.toAbsolutePath().toString())
                System.setProperty(AUTO_OVERLAY_FLAG, "true")
            }
            DbeCore.logger("拓展包加载器").info("Auto overlay root set to {}", System.getProperty("spark.overlay.root"))
        } catch (e: Exception) {
            // Any failure here is only logged at debug level, and package loading below still runs
            // with whatever property values exist.
            DbeCore.logger("拓展包加载器").debug("Failed to auto set overlay root: {}", e.message)
        }

        // Order matters: initialize first, then the package graph, then package content.
        PackLoader.initialize(isClientSide = false)
        PackLoader.readPackageGraph(isClientSide = false)
        PackLoader.readPackageContent(isClientSide = false)
    }

    /**
     * 客户端启动时的回调。
     *
     * 初始化客户端的包加载器并加载本地包图。
     *
     * @param event 客户端设置事件
     */
    fun clientStart(event: FMLClientSetupEvent) {
        // enqueueWork defers these steps to the main thread instead of the parallel setup thread;
        // content is not read on the client here.
        event.enqueueWork {
            PackLoader.initialize(isClientSide = true)
            PackLoader.readPackageGraph(isClientSide = true)
        }
    }
}
