/*
 * Merges overlay files from several modules into one synthetic pack with id "dbe:overlay",
 * grouping files by module id. A module whose collection throws is treated as contributing
 * nothing, and the method returns null when no module yields any entry.
 */
package cn.velvatec.pack

import cn.velvatec.pack.graph.PackDefinition
import cn.velvatec.pack.graph.PackMetadata
import cn.velvatec.pack.modules.PackModule
import net.minecraft.resources.ResourceLocation

/**
 * 拓展包模块覆盖层收集器。
 *
 * 从多个模块收集覆盖层文件并构造覆盖包定义。
 */
object PackModuleOverlayCollector {

    /**
     * 构建覆盖包。
     *
     * 从指定的模块列表收集覆盖层条目，并创建一个虚拟的覆盖包定义。
     *
     * @param modules 要收集的模块集合
     * @param context 覆盖层收集上下文
     * @return 包含所有模块覆盖层条目的包定义，如果无条目则返回 null
     */
    fun buildOverlayPackage(modules: Collection<PackModule>, context: PackModule.OverlayCollectContext): PackDefinition? {
        // Insertion order follows module order; modules sharing an id merge into one group, later
        // paths overwriting earlier ones, e.g. two modules "a" both supplying "x.json" leave the
        // second one's bytes.
        val grouped = LinkedHashMap<String, MutableMap<String, ByteArray>>()
        modules.forEach { module ->
            val entries = runCatching { module.collectOverlayEntries(context) }.getOrDefault(emptyMap())
            if (entries.isEmpty()) return@forEach
            val target = grouped.getOrPut(module.id) { LinkedHashMap() }
            // Blank paths are dropped per file, but the group was already created by getOrPut
            // above.
            entries.forEach { (path, data) ->
                if (path.isNotBlank()) target[path] = data
            }
        }
        if (grouped.isEmpty()) return null

        val meta = PackMetadata(
            id = ResourceLocation.fromNamespaceAndPath("dbe", "overlay"),
            version = "1.0",
            name = net.minecraft.network.chat.Component.literal("Spark Module Overlay"),
            category = net.minecraft.network.chat.Component.literal("Runtime"),
            description = net.minecraft.network.chat.Component.literal("Dynamically collected overlay resources"),
            dependencies = emptyList()
        )
        return PackDefinition(meta, grouped)
    }
}
