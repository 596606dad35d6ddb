/*
 * Resolves the folder that holds DBE NPC files. A non-blank `dbe_npc.configRoot` system property
 * wins; otherwise the FML config directory is used, or a relative `config` path. Each result gets
 * a `dbe_npc` child and is made absolute and normalized.
 */
package cn.velvatec.tools.storage.root

import java.nio.file.Path
import java.nio.file.Paths

import net.neoforged.fml.loading.FMLPaths

/**
 * DBE NPC 自有文件的根目录，默认在 `config/dbe_npc` 下。
 */
object DbeStorageRoots {
    private const val CONFIG_ROOT_PROPERTY = "dbe_npc.configRoot"

    fun root(): Path {
        val override = System.getProperty(CONFIG_ROOT_PROPERTY)?.trim()?.takeIf { it.isNotBlank() }
        if (override != null) {
            return Paths.get(override).resolve("dbe_npc").toAbsolutePath().normalize()
        }
        // If reading the FML config path throws, `getOrNull` yields null and the relative fallback
        // is used.
        val configRoot = runCatching {
            FMLPaths.CONFIGDIR.get()
        }.getOrNull() ?: Paths.get("config")
        return configRoot.resolve("dbe_npc").toAbsolutePath().normalize()
    }

    fun stateTreesRoot(): Path {
        return root().resolve("state_trees").toAbsolutePath().normalize()
    }
}
