/*
 * Loads parallel graph definitions from pack JSON files and swaps them into the graph registry as
 * one pack snapshot. onStart registers the builtin nodes, records the graph ids the previous pack
 * snapshot contributed and clears the pending maps. Each read parses one file into a pending graph
 * plus its pack source, and a later file with the same id replaces the earlier one. onFinish
 * replaces the metadata and registry snapshots, then retries pending controller bindings.
 */
package cn.velvatec.pack.modules

import cn.velvatec.DbeCore
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.integration.GraphAnimationControllerBinding
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.registry.GraphRegistryMetadata
import cn.velvatec.animation_graph.registry.GraphRegistryMetadata.GraphSource
import cn.velvatec.animation_graph.registry.ParallelGraphBuiltinNodes
import cn.velvatec.animation_graph.serialization.GraphDefinitionParser
import cn.velvatec.pack.graph.PackDefinition
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation

class PackParallelGraphModule : PackModule {
    override val id: String = "spark_graphs"

    /**
     * Linked maps keep each id at its first-read position, while a later file overwrites the
     * stored value.
     */
    private val pendingGraphs = linkedMapOf<ResourceLocation, ParallelGraphDefinition>()
    private val pendingSources = linkedMapOf<ResourceLocation, GraphSource.Pack>()
    /**
     * These ids are not reported as overrides, and they are handed to the registry replacement in
     * onFinish.
     */
    private var previousPackGraphIds = setOf<ResourceLocation>()

    override fun onStart(isClientSide: Boolean) {
        val logger = DbeCore.logger("并行图拓展包")
        logger.info("开始读取并行图定义…")

        ParallelGraphBuiltinNodes.registerAll()
        previousPackGraphIds = GraphRegistryMetadata.getPackGraphIds()
        pendingGraphs.clear()
        pendingSources.clear()
    }

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: PackDefinition, isClientSide: Boolean) {
        // Non-JSON files are ignored; malformed JSON makes parsing throw out of read.
        if (!fileName.endsWith(".json")) return

        val jsonContent = String(content, Charsets.UTF_8)
        val json = JsonParser.parseString(jsonContent)
        val graph = GraphDefinitionParser.parse(null, json)
        // Overrides a graph from this load pass, or a registered graph that did not come from the previous pack snapshot
        val overrides = pendingGraphs.containsKey(graph.id) || (graph.id !in previousPackGraphIds && GraphRegistry.contains(graph.id))

        pendingGraphs[graph.id] = graph
        // The source records the pack's meta id together with this module's id, spark_graphs.
        pendingSources[graph.id] = GraphSource.Pack(
            pack.meta.id.toString(),
            id
        )

        DbeCore.logger("并行图拓展包").debug(
            "从 pack 加载图定义: ${graph.id}${if (overrides) " [覆盖已有图]" else ""}"
        )
    }

    override fun onFinish(isClientSide: Boolean) {
        GraphRegistryMetadata.replacePackSnapshot(pendingSources)
        GraphRegistry.replacePackSnapshot(previousPackGraphIds, pendingGraphs.values)
        // Bindings are retried only after the new graphs have been registered, so they can resolve
        // against them.
        GraphAnimationControllerBinding.retryPendingBindings()

        val graphIds = GraphRegistry.getAllGraphIds()
        DbeCore.logger("并行图拓展包").info(buildString {
            appendLine()
            appendLine("已注册并行图定义 ${graphIds.size} 个:")
            graphIds.forEach { graphId ->
                appendLine(" - $graphId")
            }
        })
    }

    override fun collectOverlayEntries(context: PackModule.OverlayCollectContext): Map<String, ByteArray> {
        val logger = DbeCore.logger("并行图拓展包")
        val levelRoot = context.levelRoot ?: return emptyMap()
        // For example, a level root /w gives the directory /w/mgmc_blueprints/spark_graphs.
        val baseDir = levelRoot.resolve("mgmc_blueprints").resolve(id)
        return PackOverlayEntryScanner.collectJsonFiles(baseDir, "mgmc", logger)
    }
}
