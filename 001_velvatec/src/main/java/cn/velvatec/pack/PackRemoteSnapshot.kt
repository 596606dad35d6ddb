/*
 * Builds a fresh pack map from the local packs plus packs received remotely. Local packs first
 * lose every entry key listed in remotelyOwnedModuleIds, and packs left empty are dropped; each
 * remote pack is then merged over a surviving local pack of the same id. Byte arrays are copied
 * throughout, so the result shares no arrays with either input.
 */
package cn.velvatec.pack

import cn.velvatec.pack.graph.PackDefinition
import net.minecraft.resources.ResourceLocation

/**
 * 拓展包远程快照替换器。
 *
 * 在服务器与客户端之间同步拓展包状态时，管理包对象的重建与条目合并。
 */
object PackRemoteSnapshot {
    /**
     * 替换远程包。
     *
     * 根据远程包定义重建本地包快照，保留本地条目并合并远程条目。
     *
     * @param current 当前包映射
     * @param remote 从远程服务器同步过来的包定义列表
     * @param remotelyOwnedModuleIds 远程拥有的模块 ID 集合（这些模块的本地条目会被移除）
     * @return 替换后的包映射
     */
    fun replace(
        current: Map<ResourceLocation, PackDefinition>,
        remote: List<PackDefinition>,
        remotelyOwnedModuleIds: Set<String>
    ): LinkedHashMap<ResourceLocation, PackDefinition> {
        val next = LinkedHashMap<ResourceLocation, PackDefinition>()

        // Example: local pack with keys {a, b} and owned set {a} keeps only {b}; with owned set
        // {a, b} the pack is removed.
        current.forEach { (id, pack) ->
            val kept = copyEntries(pack.entries.filterKeys { it !in remotelyOwnedModuleIds })
            if (kept.isNotEmpty()) {
                next[id] = PackDefinition(pack.meta, kept)
            }
        }

        // Removing then reinserting moves the pack to the end of the order and uses the remote
        // metadata; putAll replaces a whole key's file map, so local b={x, y} and remote b={x}
        // give b={x}.
        remote.forEach { pack ->
            val merged = next.remove(pack.meta.id)?.entries
                ?.let(::copyEntries)
                ?: LinkedHashMap()
            merged.putAll(copyEntries(pack.entries))
            next[pack.meta.id] = PackDefinition(pack.meta, merged)
        }
        return next
    }

    private fun copyEntries(entries: Map<String, Map<String, ByteArray>>): LinkedHashMap<String, MutableMap<String, ByteArray>> {
        val out = LinkedHashMap<String, MutableMap<String, ByteArray>>()
        entries.forEach { (namespace, files) ->
            val fileMap = LinkedHashMap<String, ByteArray>()
            files.forEach { (path, data) -> fileMap[path] = data.copyOf() }
            out[namespace] = fileMap
        }
        return out
    }
}
