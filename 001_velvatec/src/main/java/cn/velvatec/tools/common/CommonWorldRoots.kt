/*
 * Finds the absolute, normalized folder of the current world save. It uses the running server's
 * world path when a server exists. Otherwise it uses a path from a system property, and failing
 * that the game directory joined with the level name from server.properties.
 */
package cn.velvatec.tools.common

import java.io.FileInputStream
import java.nio.file.Path
import java.util.Properties

import net.minecraft.world.level.storage.LevelResource
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.server.ServerLifecycleHooks

object CommonWorldRoots {
    @JvmStatic
    fun getLevelRoot(): Path {
        val server = ServerLifecycleHooks.getCurrentServer()
        return if (server != null) {
            server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
        } else {
            // Reached only when no server is running; for example, /srv/world/overlay/data
            // resolves to /srv/world, while a one-part path like data stays as is.
            val overrideRoot = System.getProperty("spark.overlay.root")
            if (overrideRoot != null) {
                val parsedRoot = Path.of(overrideRoot)
                // The level root is two directories above the override path, when it has them.
                (parsedRoot.parent?.parent ?: parsedRoot).toAbsolutePath().normalize()
            } else {
                // If the FML game directory cannot be read, the relative directory run is used
                // instead.
                val gameDir = runCatching { FMLPaths.GAMEDIR.get() }.getOrNull() ?: Path.of("run")
                val propsFile = gameDir.resolve("server.properties").toFile()
                var levelName = "world"
                if (propsFile.exists()) {
                    // Any read or parse error is swallowed and the name stays world, as it also
                    // does when level-name is absent.
                    runCatching {
                        val props = Properties()
                        FileInputStream(propsFile).use { props.load(it) }
                        levelName = props.getProperty("level-name", levelName)
                    }
                }
                gameDir.resolve(levelName).toAbsolutePath().normalize()
            }
        }
    }
}
