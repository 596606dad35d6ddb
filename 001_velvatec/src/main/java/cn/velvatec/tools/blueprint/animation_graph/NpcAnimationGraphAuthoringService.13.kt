package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.core.sync.LocalStorageAction
import com.google.gson.JsonObject
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.storage.LevelResource

object NpcAnimationGraphAuthoringService {
    private val LOGGER = DbeNpc.logger("AnimationGraphAuthoring")

    /**
     * 清理临时 Animation Graph 源（内部图 ID），逐个删除其源文件与生成文件。
     */
    private fun deleteTemporaryAnimationGraphSources(
        level: ServerLevel,
        manager: BlueprintManager,
        sources: Iterable<AnimationGraphFileStore.AnimationGraphSource>
    ) {
        // Only internal graph IDs are cleaned up; sources with any other graph ID are left on
        // disk.
        sources
            .filter { AnimationGraphFileStore.isInternalGraphId(it.graphId) }
            .sortedByDescending { isExternalBlueprintName(it.blueprintName) }
            .forEach { source ->
                val status = deleteAnimationGraphFiles(level, manager, source)
                NpcAnimationGraphAuthoringService.LOGGER.debug(
                    "[AnimGraphTemp] cleanup graphId={} blueprint={} success={} message={}",
                    source.graphId,
                    source.blueprintName,
                    status.success,
                    status.message
                )
            }
    }

    /**
     * 删除 Animation Graph 的源文件、生成蓝图文件和 runtime 镜像。
     *
     * @param level 当前逻辑世界。
     * @param manager 蓝图管理器。
     * @param source 待删除的图源。
     * @return 删除结果。
     */
    private fun deleteAnimationGraphFiles(
        level: ServerLevel,
        manager: BlueprintManager,
        source: AnimationGraphFileStore.AnimationGraphSource
    ): BlueprintDeleteStatus {
        NpcAnimationGraphAuthoringService.LOGGER.debug(
            "[AnimGraphSync] deleteFiles start graphId={} blueprint={} role={}",
            source.graphId,
            source.blueprintName,
            source.graphRole
        )
        return try {
            // The three deletions run one after another, so a throw in a later step leaves the
            // earlier deletions in place while the status reports failure.
            val deletedSource = AnimationGraphFileStore.delete(source.graphId)
            val deletedExternalBlueprint = deleteGeneratedBlueprintFiles(level, manager, source.blueprintName)
            val deletedRuntime = deleteRuntimeMirror(level, source.graphId)
            // The scan cache is invalidated even when nothing was deleted, so the next scan never
            // reads a stale file list.
            invalidateBlueprintScanCache()
            NpcAnimationGraphAuthoringService.LOGGER.debug(
                "[AnimGraphSync] deleteFiles done graphId={} blueprint={} sourceDeleted={} generatedDeleted={} runtimeDeleted={}",
                source.graphId,
                source.blueprintName,
                deletedSource,
                deletedExternalBlueprint,
                deletedRuntime
            )
            // The refresh event fires only if at least one file actually went away, so deleting an
            // already absent graph notifies no one.
            val deletedAny = deletedSource || deletedExternalBlueprint > 0 || deletedRuntime
            if (deletedAny) {
                notifyAnimationGraphRefresh(source.graphId, LocalStorageAction.DELETE, "animation_graph_delete")
            }
            BlueprintDeleteStatus(deletedAny, "Deleted animation graph source and generated files.")
        } catch (t: Throwable) {
            // A Throwable without a message is reported by its simple class name, so the status
            // message is never null.
            val msg = t.message ?: t.javaClass.simpleName
            NpcAnimationGraphAuthoringService.LOGGER.warn(
                "[AnimGraphSync] deleteFiles failed graphId={} blueprint={} error={}",
                source.graphId,
                source.blueprintName,
                msg
            )
            BlueprintDeleteStatus(false, msg)
        }
    }

    /**
     * 通过统一本地存储板块通知 Animation Graph 资源变更。
     */
    private fun notifyAnimationGraphRefresh(graphId: ResourceLocation, action: LocalStorageAction, reason: String) {
        LocalStorageRefreshCenter.notifyBoardChange(
            LocalStorageBoard.ANIMATION_GRAPH,
            graphId.toString(),
            action,
            reason,
            "graph"
        )
    }

    /**
     * 图刷新后向实体的 StateTree 广播 entity.init 事件，触发重新初始化。
     */
    private fun broadcastAnimationGraphInit(entity: Entity, refreshReason: String) {
        StateTreeBridgeService.broadcast(
            entity,
            "entity.init",
            mapOf(
                "reason" to "animation_graph_refresh",
                "refresh_reason" to refreshReason
            )
        )
    }

    /**
     * 写出由图源蓝图与 sidecar 配置合成的生成蓝图文件。
     */
    private fun writeGeneratedAuthoringBlueprint(
        level: ServerLevel,
        manager: BlueprintManager,
        source: AnimationGraphFileStore.AnimationGraphSource
    ): BlueprintSaveStatus {
        return try {
            val root = manager.getBlueprintsDir(level).normalize()
            // Only the first candidate is written; an empty list means the name was blank or
            // escaped the blueprint root.
            val file = blueprintFileCandidates(root, source.blueprintName).getOrNull(0)
                ?: return BlueprintSaveStatus(false, "Invalid generated animation blueprint path: ${source.blueprintName}")
            // The sidecar config is merged into the blueprint before writing, so the generated
            // file holds both.
            val generatedBlueprint = synchronizeSidecarConfigIntoAuthoringBlueprint(
                source.blueprint,
                source.config
            )
            Files.createDirectories(file.parent)
            Files.writeString(
                file,
                AnimationGraphFileStore.prettyJson(generatedBlueprint),
                StandardCharsets.UTF_8
            )
            // Invalidated after the write so a scan cannot return the state from before the file
            // existed.
            invalidateBlueprintScanCache()
            NpcAnimationGraphAuthoringService.LOGGER.debug(
                "[AnimGraphStorage] writeGeneratedAuthoringBlueprint graphId={} blueprint={} file={} uiInputValueNodes={} execDefaultNodes={} bytes={}",
                source.graphId,
                source.blueprintName,
                file,
                countUiInputValueNodes(generatedBlueprint),
                countExecutionDefaultNodes(generatedBlueprint),
                Files.size(file)
            )
            BlueprintSaveStatus(true, "Saved generated animation graph blueprint: ${source.blueprintName}")
        } catch (t: Throwable) {
            BlueprintSaveStatus(false, t.message ?: t.javaClass.simpleName)
        }
    }

    /**
     * 删除指定蓝图名对应的生成蓝图文件，返回实际删除的文件数。
     */
    private fun deleteGeneratedBlueprintFiles(level: ServerLevel, manager: BlueprintManager, blueprintName: String): Int {
        val root = manager.getBlueprintsDir(level).normalize()
        var deleted = 0
        blueprintFileCandidates(root, blueprintName).forEach { file ->
            if (Files.isRegularFile(file)) {
                // The count rises only when deleteIfExists reports that a file was removed.
                if (Files.deleteIfExists(file)) {
                    deleted++
                }
                // Empty parent directories are pruned up to, but never including, the blueprints
                // root.
                deleteEmptyParents(file.parent, root)
            }
        }
        return deleted
    }

    /**
     * 删除 runtime 蓝图镜像。
     */
    private fun deleteRuntimeMirror(level: ServerLevel, graphId: ResourceLocation): Boolean {
        // The runtime mirror lives at
        // <world>/mgmc_blueprints/spark_graphs/<namespace>/<path>.json.
        val runtimeRoot = level.server.getWorldPath(LevelResource.ROOT)
            .resolve("mgmc_blueprints")
            .resolve("spark_graphs")
            .resolve(graphId.namespace)
            .normalize()
        val file = runtimeRoot.resolve("${graphId.path}.json").normalize()
        // A graph path holding ".." segments could normalize outside the namespace directory; such
        // a file is not touched and false is returned.
        if (!file.startsWith(runtimeRoot)) {
            return false
        }
        val deleted = Files.deleteIfExists(file)
        deleteEmptyParents(file.parent, runtimeRoot)
        return deleted
    }

    /**
     * 从 start 向上逐级删除空目录，到 stopAt 为止（不含 stopAt）。
     */
    private fun deleteEmptyParents(start: Path?, stopAt: Path) {
        var current = start?.toAbsolutePath()?.normalize() ?: return
        val stop = stopAt.toAbsolutePath().normalize()
        // The loop stops at the first directory that is non-empty, outside stop, equal to stop, or
        // not a directory, so stop itself is never removed.
        while (current.startsWith(stop) && current != stop && Files.isDirectory(current)) {
            // The stream is closed by use, which releases the directory handle before the
            // directory is deleted.
            Files.list(current).use { stream ->
                if (stream.findAny().isPresent) {
                    return
                }
            }
            Files.deleteIfExists(current)
            // Climbing to the filesystem root yields a null parent, which ends the walk.
            current = current.parent ?: return
        }
    }

    /**
     * 统计蓝图 UI 标签页中 `inputValues` 非空的节点数量。
     */
    private fun countUiInputValueNodes(blueprint: JsonObject): Int {
        val ui = blueprint.getAsJsonObjectOrNull("ui") ?: return 0
        return ui.getAsJsonArrayOrNull("nodes")?.count { it.asJsonObjectOrNull()?.getAsJsonObjectOrNull("inputValues")?.entrySet()?.isNotEmpty() == true } ?: 0
    }

    /**
     * 统计执行链节点中 `default_params` 非空的节点数量。
     */
    private fun countExecutionDefaultNodes(blueprint: JsonObject): Int {
        return blueprint.getAsJsonArrayOrNull("execution")?.count {
            it.asJsonObjectOrNull()?.getAsJsonObjectOrNull("default_params")?.entrySet()?.isNotEmpty() == true
        } ?: 0
    }

    /**
     * 根据蓝图名构建落盘候选路径。
     *
     * <p>规范化后的路径必须位于蓝图根目录内，否则返回空列表。</p>
     *
     * @param root 蓝图根目录。
     * @param blueprintName 蓝图名，可带 `.json` 后缀。
     * @return 安全候选路径。
     */
    internal fun blueprintFileCandidates(root: Path, blueprintName: String): List<Path> {
        val safeRoot = root.normalize()
        // Backslashes become slashes and outer slashes are trimmed, so "\\a\\b\\" and "/a/b" both
        // resolve as "a/b".
        val normalized = blueprintName.trim().replace('\\', '/').trim('/')
        if (normalized.isBlank()) {
            return emptyList()
        }
        // The suffix check ignores case, so "X.JSON" is kept as is and does not become
        // "X.JSON.json".
        val relative = if (normalized.endsWith(".json", ignoreCase = true)) {
            normalized
        } else {
            "$normalized.json"
        }
        val primary = safeRoot.resolve(relative).normalize()
        // A name such as "../x" normalizes outside the root and yields an empty list, which
        // callers treat as an invalid path.
        if (!primary.startsWith(safeRoot)) {
            return emptyList()
        }
        return listOf(primary)
    }

    /**
     * 判断图源文件是否存在。
     */
    private fun blueprintFileExists(level: ServerLevel, manager: BlueprintManager, blueprintName: String): Boolean {
        // This checks the graph source store and not the blueprints directory; level and manager
        // are not read.
        return AnimationGraphFileStore.readByBlueprintName(blueprintName) != null
    }

    /**
     * 规范化扫描到的蓝图名。
     */
    private fun normalizeScannedBlueprintName(value: String): String {
        return NpcAnimationGraphBlueprintScanner.normalizeBlueprintName(value)
    }

    /**
     * 从图源提取图角色。
     */
    private fun extractGraphRole(blueprintName: String): String {
        // When no graph source is found, the role falls back to "animation".
        return AnimationGraphFileStore.readByBlueprintName(blueprintName)
            ?.let { normalizeGraphRole(it.graphRole) }
            ?: "animation"
    }

    /**
     * 从 Animation Graph 图源提取源模型索引。
     *
     * <p>优先使用图源 modelIndex 与 metadata / model_index 中可规范化的非默认模型索引；都没有时从
     * skeletonId 推导，最后退回第一个非空候选值。</p>
     */
    private fun extractModelIndex(blueprintName: String): String {
        val source = AnimationGraphFileStore.readByBlueprintName(blueprintName)
        val metadata = source?.config?.getAsJsonObjectOrNull("metadata")
        val graphModelIndex = source?.modelIndex
        val metadataModelIndex = metadata?.getAsStringOrNull("model_index")
        // The graph's own modelIndex comes before metadata.model_index, and blank values are
        // dropped.
        val candidates = listOfNotNull(graphModelIndex, metadataModelIndex)
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // The first candidate that canonicalizes to a non-default index wins.
        val validated = candidates
            .firstNotNullOfOrNull { canonicalNonDefaultEntityModelIndex(it) }
        if (validated != null) {
            return validated
        }
        // When no candidate qualifies, an index derived from the skeleton ID comes next.
        modelIndexFromSkeletonId(extractSkeletonId(blueprintName))?.let { return it }
        // As a last resort the first raw candidate is used, canonicalized if possible and kept as
        // trimmed text otherwise; with no candidates the result is "".
        return candidates.firstOrNull()
            ?.let { canonicalEntityModelIndex(it) ?: it }
            ?: ""
    }

}
