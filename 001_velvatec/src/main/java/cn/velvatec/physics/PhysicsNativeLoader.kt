/*
 * Loads native libraries packed inside the dbe_npc mod under natives/<module>/. load copies the
 * file into a per-module folder of a temp directory that is created lazily, then passes its
 * absolute path to System.load. Module folders are cached by name, and loaded libraries are
 * tracked by a module/library key in concurrent collections. A repeated call therefore copies the
 * file again but skips loading it. Any failure is logged and rethrown to the caller.
 */
package cn.velvatec.physics

import cn.velvatec.npc.DbeNpc

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

import net.neoforged.fml.ModList
import net.neoforged.fml.ModLoadingException
import net.neoforged.fml.ModLoadingIssue

object PhysicsNativeLoader {
    private val LOGGER = DbeNpc.logger("物理原生加载器")

    private val tempRoot: Path by lazy {
        Files.createTempDirectory("dbe_physics_natives").apply { toFile().deleteOnExit() }
    }

    @JvmStatic
    fun load(moduleName: String, libName: String) {
        try {
            val target = copyIntoTemp(moduleName, libName)
            loadFromTemp(moduleName, libName, target)
        } catch (t: Throwable) {
            LOGGER.error("Failed to load native library: $libName", t)
            throw t
        }
    }

    private val moduleDirs = ConcurrentHashMap<String, Path>()
    private val loadedLibraries = ConcurrentHashMap.newKeySet<String>()

    private fun copyIntoTemp(moduleName: String, libName: String): Path {
        val moduleDir = moduleDirs.computeIfAbsent(moduleName) { createModuleDir(moduleName) }
        val src = ModList.get().getModFileById("dbe_npc")
            .file
            .findResource("natives/$moduleName")
            .resolve(libName)
        // A missing source file is reported as a mod loading error before anything is copied.
        if (!Files.exists(src)) {
            throw ModLoadingException(ModLoadingIssue.error("未找到Native核心文件: $src"))
        }
        val target = moduleDir.resolve(libName)
        Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING)
        target.toFile().deleteOnExit()
        return target
    }

    private fun loadFromTemp(moduleName: String, libName: String, targetFile: Path) {
        val key = "$moduleName/$libName"
        // add returns false for a key that is already present, so a second request for the same
        // module and library only logs at debug level.
        if (loadedLibraries.add(key)) {
            try {
                System.load(targetFile.toAbsolutePath().toString())
            } catch (t: Throwable) {
                LOGGER.error("Failed to load native library: ${targetFile.toAbsolutePath()}", t)
                throw t
            }
        } else {
            LOGGER.debug("Native库已加载，跳过重复操作: $key")
        }
    }

    private fun createModuleDir(name: String): Path {
        val dir = tempRoot.resolve(name)
        Files.createDirectories(dir)
        dir.toFile().deleteOnExit()
        return dir
    }
}
