package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.animation_graph.C2SCopyNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonObject
import kotlin.Pair
import ltd.opens.mg.mc.MaingraphforMC
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer

object NpcAnimationGraphAuthoringService {
    private val LOGGER = DbeNpc.logger("AnimationGraphAuthoring")

    // Copies the graph together with every subgraph it references, remapping graph ids across the copied set.
    fun copy(player: ServerPlayer, payload: C2SCopyNpcAnimationGraphPayload): EditResult {
        val requestedGraphRole = normalizeGraphRole(payload.graphRole)
        if (!DbeEditorPermissions.canEdit(player)) return denied(payload.entityId, payload.sourceGraphId, requestedGraphRole)
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.sourceGraphId, "Animation graph copy requires a server level.", requestedGraphRole)
        val entity = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.sourceGraphId, "Editor target not found: ${payload.entityId}", requestedGraphRole)
        val sourceGraphId = ResourceLocation.tryParse(payload.sourceGraphId.trim())
            ?: return failed(payload.entityId, payload.sourceGraphId, "Invalid graph id: ${payload.sourceGraphId}", requestedGraphRole)
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, payload.sourceGraphId, "MGMC BlueprintManager is not available.", requestedGraphRole)
        val scanned = scanBlueprints(level, manager, includeArchived = true)
        val blueprintsByGraphId = LinkedHashMap<ResourceLocation, Pair<String, JsonObject>>()
        // Blueprints are visited in name order, and putIfAbsent keeps the first name for each
        // graph id. When two blueprints declare the same graph id, the lexically smallest name
        // always wins, so the choice stays stable from one scan to the next.
        for (entry in scanned.sortedBy { it.first }) {
            val graphId = graphIdForBlueprint(entry.first, entry.second) ?: continue
            blueprintsByGraphId.putIfAbsent(graphId, entry)
        }
        val source = blueprintsByGraphId[sourceGraphId]
            ?: return failed(payload.entityId, sourceGraphId.toString(), "Animation graph not found: $sourceGraphId", requestedGraphRole)
        val sourceGraphRole = extractGraphRole(source.first)
        if (sourceGraphRole != requestedGraphRole) {
            return failed(payload.entityId, source.first, "Animation graph $sourceGraphId is role '$sourceGraphRole', not '$requestedGraphRole'.", requestedGraphRole)
        }

        val sourceGraphIds = collectGraphCopyClosure(sourceGraphId, blueprintsByGraphId)
        if (sourceGraphIds.isEmpty()) {
            return failed(payload.entityId, source.first, "Animation graph not found: $sourceGraphId", requestedGraphRole)
        }

        // Starts from every graph id already in use, including archived ones because the scan
        // asked for them. Each copied id is added as soon as it is picked, so two members of the
        // closure can never be given the same new id.
        val reservedGraphIds = blueprintsByGraphId.keys.toMutableSet()
        val reservedBlueprintNames = scanned.mapTo(LinkedHashSet()) { NpcAnimationGraphBlueprintScanner.normalizeBlueprintName(it.first) }
        val graphIdRemap = LinkedHashMap<ResourceLocation, ResourceLocation>()
        for (graphId in sourceGraphIds) {
            val copiedGraphId = uniqueCopiedGraphId(graphId, reservedGraphIds)
            graphIdRemap[graphId] = copiedGraphId
            reservedGraphIds.add(copiedGraphId)
        }

        // The plan keeps the closure's order. Entries whose id is missing from the lookup or from
        // the remap are dropped quietly, so the root check below is the only guard that anything
        // at all gets copied.
        val copyPlan = sourceGraphIds.mapNotNull { sourceGraphId ->
            val sourceEntry = blueprintsByGraphId[sourceGraphId] ?: return@mapNotNull null
            val copiedGraphId = graphIdRemap[sourceGraphId] ?: return@mapNotNull null
            val copiedBlueprintName = uniqueCopiedBlueprintName(
                level = level,
                manager = manager,
                sourceBlueprintName = sourceEntry.first,
                targetGraphId = copiedGraphId,
                reservedNames = reservedBlueprintNames,
            )
            // Names are reserved in normalized form, the same form used for the scanned names.
            // This stops two copies from getting names that differ only in the way normalization
            // ignores.
            reservedBlueprintNames.add(NpcAnimationGraphBlueprintScanner.normalizeBlueprintName(copiedBlueprintName))
            GraphCopyPlanEntry(
                sourceGraphId = sourceGraphId,
                sourceBlueprintName = sourceEntry.first,
                sourceBlueprint = sourceEntry.second,
                targetGraphId = copiedGraphId,
                targetBlueprintName = copiedBlueprintName,
            )
        }
        // A closure that has content but no root entry still fails here. The debug line counts all
        // plan entries, so one root plus two subgraphs logs entries=3.
        val rootCopy = copyPlan.firstOrNull { it.sourceGraphId == sourceGraphId }
            ?: return failed(payload.entityId, source.first, "Animation graph copy plan is empty for $sourceGraphId.", requestedGraphRole)
        LOGGER.debug(
            "[AnimGraphCopy] plan role={} rootSource={} rootTarget={} entries={} remap={}",
            requestedGraphRole,
            sourceGraphId,
            rootCopy.targetGraphId,
            copyPlan.size,
            graphIdRemap.entries.joinToString(",") { "${it.key}->${it.value}" },
        )

        // Each entry is written in turn, and the first failure returns at once. Files written for
        // earlier entries are not rolled back, so a partial copy can stay on disk.
        for (copyEntry in copyPlan) {
            val copiedBlueprint = rewriteCopiedBlueprint(
                blueprint = copyEntry.sourceBlueprint,
                sourceGraphId = copyEntry.sourceGraphId,
                targetGraphId = copyEntry.targetGraphId,
                graphIdRemap = graphIdRemap,
            )
            val existing = AnimationGraphFileStore.read(copyEntry.sourceGraphId)
            // If the source has no stored sidecar, the copy gets an empty config built from the
            // entity's metadata defaults. The result is deep-copied before the remap rewrites it
            // in place, so the source config object is never changed.
            val copiedConfig = (existing?.config ?: SparkAnimationGraphSidecarConfig.empty(
                animationGraphMetadataDefaults(entity, sourceGraphRole),
            )).deepCopy().also { config ->
                rewriteGraphReferencesInPlace(config, graphIdRemap)
            }
            val copiedSource = sourceFor(
                entity = entity,
                blueprintName = copyEntry.targetBlueprintName,
                blueprint = copiedBlueprint,
                config = copiedConfig,
                graphRole = sourceGraphRole,
            ) ?: return failed(payload.entityId, rootCopy.targetBlueprintName, "Copied animation graph id is missing in '${copyEntry.targetBlueprintName}'.", requestedGraphRole)
            LOGGER.debug(
                "[AnimGraphCopy] persist sourceGraphId={} targetGraphId={} sourceBlueprint={} targetBlueprint={} blendSpaces={} references={}",
                copyEntry.sourceGraphId,
                copiedSource.graphId,
                copyEntry.sourceBlueprintName,
                copiedSource.blueprintName,
                countBlendSpaces(copiedSource.config),
                extractReferencedGraphIds(copiedSource.blueprint, copiedSource.graphId).size,
            )
            val persisted = persistAnimationGraphSource(level, manager, copiedSource, requireParseable = true)
            if (!persisted.success) {
                return failed(payload.entityId, rootCopy.targetBlueprintName, "Failed to copy animation blueprint '${copyEntry.sourceBlueprintName}' to '${copyEntry.targetBlueprintName}': ${persisted.message}", requestedGraphRole)
            }
        }

        // The root blueprint is read back as it was persisted, so registration sees what is
        // actually stored. If that read fails, the in-memory rewrite is used instead.
        val rootBlueprint = loadBlueprint(level, manager, rootCopy.targetBlueprintName) ?: rewriteCopiedBlueprint(
            blueprint = rootCopy.sourceBlueprint,
            sourceGraphId = rootCopy.sourceGraphId,
            targetGraphId = rootCopy.targetGraphId,
            graphIdRemap = graphIdRemap,
        )
        val registration = registerBlueprintWithDependencies(
            level = level,
            entity = entity,
            manager = manager,
            blueprintName = rootCopy.targetBlueprintName,
            blueprint = rootBlueprint,
            msgUser = false,
            graphRole = sourceGraphRole,
            forcePrimary = false,
        )
        return if (registration.ok) {
            // A copy never becomes the primary graph and never restarts or reopens the editor.
            // Those flags are forced off even when registration succeeded.
            registration.copy(
                restart = false,
                message = "Copied animation graph $sourceGraphId and ${copyPlan.size - 1} subgraph(s) as ${rootCopy.targetGraphId}.",
                primaryAnimationGraphId = false,
                reopenEditor = false,
            )
        } else {
            registration.copy(restart = false, primaryAnimationGraphId = false)
        }
    }

    fun delete(player: ServerPlayer, payload: C2SDeleteNpcAnimationGraphPayload): EditResult {
        val requestedGraphRole = normalizeGraphRole(payload.graphRole)
        if (!DbeEditorPermissions.canEdit(player)) return denied(payload.entityId, payload.blueprintName, requestedGraphRole)
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.blueprintName, "Animation graph delete requires a server level.", requestedGraphRole)
        val entity = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.blueprintName, "Editor target not found: ${payload.entityId}", requestedGraphRole)
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, payload.blueprintName, "MGMC BlueprintManager is not available.", requestedGraphRole)
        // A blank or unparseable id is rejected before any lookup happens.
        val requestedGraphId = payload.graphId.trim().takeUnless(String::isBlank)?.let(ResourceLocation::tryParse)
            ?: return failed(payload.entityId, payload.blueprintName, "Invalid animation graph id: ${payload.graphId}", requestedGraphRole)
        // An explicit blueprint name wins. Otherwise the name is taken from the blueprint that
        // declares the requested graph id.
        val blueprintName = normalizeBlueprintName(payload.blueprintName)
            ?: findBlueprintByGraphId(level, manager, requestedGraphId)?.first
            ?: return failed(payload.entityId, payload.blueprintName, "Blueprint name is required.", requestedGraphRole)
        // The store is looked up by graph id first and by blueprint name second. The id check
        // below then rejects a name-based match that now holds a different graph.
        val source = AnimationGraphFileStore.read(requestedGraphId)
            ?: AnimationGraphFileStore.readByBlueprintName(blueprintName)
            ?: return failed(payload.entityId, blueprintName, "Animation graph source not found: $requestedGraphId", requestedGraphRole)
        val actualGraphId = graphIdForBlueprint(blueprintName, source.blueprint)
            ?: return failed(payload.entityId, blueprintName, "Animation graph id is missing in '$blueprintName'.", requestedGraphRole)
        if (actualGraphId != requestedGraphId) {
            return failed(payload.entityId, blueprintName, "Selected graph id changed. Expected $requestedGraphId but '$blueprintName' contains $actualGraphId.", requestedGraphRole)
        }
        val actualRole = extractGraphRole(blueprintName)
        if (actualRole != requestedGraphRole) {
            return failed(payload.entityId, blueprintName, "Animation graph $actualGraphId is role '$actualRole', not '$requestedGraphRole'.", requestedGraphRole)
        }
        LOGGER.debug(
            "[AnimGraphDelete] request graphId={} blueprint={} role={} model={} skeleton={}",
            actualGraphId,
            source.blueprintName,
            actualRole,
            source.modelIndex,
            source.skeletonId,
        )

        val deleteStatus = deleteAnimationGraphFiles(level, manager, source)
        if (!deleteStatus.success) {
            return failed(payload.entityId, blueprintName, deleteStatus.message, requestedGraphRole)
        }

        // Both binding checks must run before unregister, because findGraphFor would no longer
        // return the deleted graph after it.
        val modelIndex = modelIndexOf(entity)
        val wasBoundToEntity = GraphRegistry.findGraphFor(modelIndex)?.id == actualGraphId
        val wasSavedToPlayer = entity is ServerPlayer &&
            PlayerModelBindingService.savedBinding(entity).resolveAnimationGraphId() == actualGraphId
        GraphRegistry.unregister(actualGraphId)
        if (wasBoundToEntity) {
            GraphRegistry.unbindModel(modelIndex)
        }
        // Players are unbound and synced when the graph was live on them or only saved in their
        // model binding. Other entities have their graph disabled only when it was bound live.
        if (entity is ServerPlayer && (wasBoundToEntity || wasSavedToPlayer)) {
            PlayerAnimationGraphBindingService.unbind(entity)
            PlayerAnimationGraphBindingService.syncUnbound(entity)
        } else if (wasBoundToEntity) {
            disableEntityGraph(entity)
        }
        // Controllers that use the deleted graph are refreshed on the server side. Then the init
        // state is broadcast so that viewers drop the graph.
        GraphRuntimeReloader.refreshControllersAffectedByGraph(
            graphId = actualGraphId,
            sourceTag = "npc_editor_animgraph_delete",
            side = GraphRuntimeReloader.RuntimeSide.SERVER,
        )
        broadcastAnimationGraphInit(entity, "npc_editor_animgraph_delete")
        return EditResult(
            payload.entityId,
            "",
            true,
            "Deleted animation graph $actualGraphId from '$blueprintName'.",
            restart = false,
            graphRole = requestedGraphRole,
            modelIndex = modelIndex.toString(),
            primaryAnimationGraphId = wasBoundToEntity,
        )
    }
}
