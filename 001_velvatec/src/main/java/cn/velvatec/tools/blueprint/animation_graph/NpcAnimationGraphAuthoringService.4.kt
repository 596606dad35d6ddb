package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRenameNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.npc.player.VanillaPlayerRestoreService
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import ltd.opens.mg.mc.MaingraphforMC
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer

object NpcAnimationGraphAuthoringService {
    private val LOGGER = DbeNpc.logger("AnimationGraphAuthoring")
    fun listGraphs(player: ServerPlayer, payload: C2SRequestNpcAnimationGraphListPayload): GraphListResult {
        val graphRole = normalizeGraphRole(payload.graphRole)
        // Permission is checked before any level or manager lookup, so a denied caller learns
        // nothing about the target.
        if (!DbeEditorPermissions.canEdit(player)) {
            return GraphListResult(payload.entityId, graphRole, emptyList(), "Animation graph list requires permission level 2.")
        }
        val level = player.level() as? ServerLevel
            ?: return GraphListResult(payload.entityId, graphRole, emptyList(), "Animation graph list requires a server level.")
        // The target is only checked for existence; listing does not depend on the entity itself.
        resolveEditorTarget(level, player, payload.entityId)
            ?: return GraphListResult(payload.entityId, graphRole, emptyList(), "Editor target not found: ${payload.entityId}")
        val manager = MaingraphforMC.getServerManager()
            ?: return GraphListResult(payload.entityId, graphRole, emptyList(), "MGMC BlueprintManager is not available.")

        val scannedSource = scanBlueprints(level, manager, includeInternal = false)
            .mapNotNull { (blueprintName, blueprint) ->
                val graphId = graphIdForBlueprint(blueprintName, blueprint) ?: return@mapNotNull null
                val targetRole = extractGraphRole(blueprintName)
                // Only blueprints whose name carries the requested role are listed; graphs of
                // other roles are dropped before duplicate removal and parent linking.
                if (targetRole != graphRole) {
                    return@mapNotNull null
                }
                ScannedGraphListEntry(
                    blueprintName = blueprintName,
                    graphId = graphId,
                    modelIndex = extractModelIndex(blueprintName),
                    skeletonId = extractSkeletonId(blueprintName),
                    referencedGraphIds = extractReferencedGraphIds(blueprint, graphId),
                    displayName = runCatching {
                        val source = AnimationGraphFileStore.read(graphId)
                        source?.config?.get("display_name")?.asString
                    }
                        .getOrNull()
                        ?.trim()
                        .orEmpty()
                        .ifBlank {
                            // Falls back to the last path segment of the id, then the full id
                            // string, so the display name is never blank (e.g. "npc:walk/idle"
                            // gives "idle").
                            graphId.path.substringAfterLast('/', graphId.path).ifBlank { graphId.toString() }
                        },
                )
            }
            .sortedWith(compareBy<ScannedGraphListEntry> { it.modelIndex }.thenBy { it.blueprintName })
        // Collapses duplicate graph ids: the earlier copy in modelIndex/blueprintName order wins,
        // so the kept blueprintName is deterministic.
        val scanned = scannedSource
            .distinctBy { it.graphId }
        val graphIds = scanned.mapTo(linkedSetOf()) { it.graphId.toString() }
        // Maps each listed graph to the listed graphs that reference it.
        val parentGraphIdsByGraphId = linkedMapOf<String, MutableSet<String>>()
        for (parent in scanned) {
            val parentGraphId = parent.graphId.toString()
            for (referencedGraphId in parent.referencedGraphIds) {
                val childGraphId = referencedGraphId.toString()
                // Only edges between listed graphs of this role count, and a graph referencing
                // itself is never its own parent.
                if (childGraphId in graphIds && childGraphId != parentGraphId) {
                    parentGraphIdsByGraphId.getOrPut(childGraphId) { linkedSetOf() }.add(parentGraphId)
                }
            }
        }
        // Re-sorted with the same key as the scan, so entry order matches the scanned order.
        val entries = scanned.map { entry ->
            GraphListEntry(
                blueprintName = entry.blueprintName,
                graphId = entry.graphId.toString(),
                modelIndex = entry.modelIndex,
                skeletonId = entry.skeletonId,
                parentGraphIds = parentGraphIdsByGraphId[entry.graphId.toString()]?.toList() ?: emptyList(),
                displayName = entry.displayName,
            )
        }.sortedWith(compareBy<GraphListEntry> { it.modelIndex }.thenBy { it.blueprintName })
        LOGGER.debug(
            "[AnimGraphList] role={} scanned={} entries={} graphIds={}",
            graphRole,
            scanned.size,
            entries.size,
            entries.take(16).joinToString(",") { "${it.modelIndex}:${it.graphId}" },
        )
        return GraphListResult(payload.entityId, graphRole, entries)
    }

    fun renameDisplayName(player: ServerPlayer, payload: C2SRenameNpcAnimationGraphPayload): EditResult {
        if (!DbeEditorPermissions.canEdit(player)) {
            return denied(payload.entityId, payload.graphId)
        }
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.graphId, "Animation graph rename requires a server level.")
        resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.graphId, "Editor target not found: ${payload.entityId}")
        val graphId = ResourceLocation.tryParse(payload.graphId)
            ?: return failed(payload.entityId, payload.graphId, "Invalid animation graph id: ${payload.graphId}")
        val displayName = payload.displayName.trim()
        if (displayName.isBlank()) {
            return failed(payload.entityId, payload.graphId, "动画图名称不能为空")
        }
        // Length is measured after trimming, in UTF-16 chars, so 80 is the limit on the stored
        // name.
        if (displayName.length > 80) {
            return failed(payload.entityId, payload.graphId, "动画图名称不能超过 80 个字符")
        }

        val source = AnimationGraphFileStore.read(graphId)
            ?: return failed(payload.entityId, payload.graphId, "找不到动画图：$graphId")
        val graphRole = normalizeGraphRole(payload.graphRole)
        // Rejects renaming a graph through a request of a different role; the failure carries the
        // stored blueprint name rather than the request id.
        if (source.graphRole != graphRole) {
            return failed(payload.entityId, source.blueprintName, "动画图类型不匹配")
        }

        // Edits a deep copy so the config held by the read source is not mutated if the write
        // fails.
        val updatedConfig = source.config.deepCopy().apply {
            addProperty("display_name", displayName)
        }
        // Any exception from write, read-back or the check becomes a failed result carrying the
        // exception message or class name.
        return runCatching {
            AnimationGraphFileStore.write(source.copy(config = updatedConfig))
            // Reads the file back after writing and fails unless the stored display_name equals
            // the trimmed input, so a silently dropped write is reported as failure.
            val written = AnimationGraphFileStore.read(graphId)
            val writtenDisplayName = written?.config?.let { config -> config.getAsStringOrNull("display_name") }?.trim()
            check(writtenDisplayName == displayName) { "动画图名称没有写入正式文件" }
            EditResult(
                entityId = payload.entityId,
                blueprintName = source.blueprintName,
                success = true,
                message = "动画图已改名为 $displayName",
                removed = false,
                graphRole = graphRole,
            )
        }.getOrElse { error ->
            failed(payload.entityId, source.blueprintName, "动画图改名失败：${error.message ?: error.javaClass.simpleName}")
        }
    }
    fun reload(player: ServerPlayer, payload: C2SReloadNpcAnimationGraphPayload): EditResult {
        if (!DbeEditorPermissions.canEdit(player)) {
            return denied(payload.entityId, payload.blueprintName)
        }
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.blueprintName, "Animation graph editor requires a server level.")
        val entity = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.blueprintName, "Editor target not found: ${payload.entityId}")
        // Only a rebind is refused for a vanilla player; a plain reload of the same blueprint
        // still proceeds.
        if (payload.rebindEntity && entity is ServerPlayer && VanillaPlayerRestoreService.isVanilla(entity)) {
            return failed(payload.entityId, payload.blueprintName, "原版玩家不能绑定动画图，请先选择自定义模型")
        }
        // A name that normalizes to null is treated as missing; later failures report the
        // normalized name instead of the raw payload value.
        val blueprintName = normalizeBlueprintName(payload.blueprintName)
            ?: return failed(payload.entityId, payload.blueprintName, "Blueprint name is required.")
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, blueprintName, "MGMC BlueprintManager is not available.")
        val blueprint = loadBlueprint(level, manager, blueprintName)
            ?: return failed(payload.entityId, blueprintName, "MGMC blueprint not found: $blueprintName")
        // Registration also handles the blueprint's dependencies and, when rebindEntity is set,
        // binding to the resolved entity.
        return registerBlueprintWithDependencies(
            level = level,
            entity = entity,
            manager = manager,
            blueprintName = blueprintName,
            blueprint = blueprint,
            rebindEntity = payload.rebindEntity,
            graphRole = normalizeGraphRole(payload.graphRole),
        )
    }
}
