package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.ArrayDeque
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import org.slf4j.Logger

object NpcAnimationGraphAuthoringService {
    private val LOGGER: Logger = DbeNpc.logger("AnimationGraphAuthoring")

    private fun createCopiedInternalGraphSource(
        rootSource: AnimationGraphFileStore.AnimationGraphSource,
        targetGraphId: ResourceLocation,
        pendingCopies: MutableMap<ResourceLocation, ResourceLocation>,
        sourcesByGraphId: MutableMap<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource>,
    ): AnimationGraphFileStore.AnimationGraphSource? {
        // A target with no pending source entry cannot be copied, and the caller treats null as a
        // failed closure.
        val sourceGraphId = pendingCopies[targetGraphId] ?: return null
        val sourceSource = sourcesByGraphId[sourceGraphId]
            ?: AnimationGraphFileStore.read(sourceGraphId)?.also {
                sourcesByGraphId[sourceGraphId] = it
            }
            ?: return null
        // The source root maps to the target root first, so the rewrite turns self references into
        // the new id before any child entries apply.
        val remap = linkedMapOf(sourceGraphId to targetGraphId)
        // Only children under the same owner graph are copied; references to graphs of other
        // owners are left pointing at their originals.
        for (childSourceGraphId in extractReferencedGraphIds(sourceSource.blueprint, sourceGraphId)
            .filter { AnimationGraphFileStore.ownerGraphId(it) == AnimationGraphFileStore.ownerGraphId(sourceGraphId) }
        ) {
            val childTargetGraphId = copiedChildGraphId(childSourceGraphId, sourceGraphId, targetGraphId)
            // A child that sits outside the source root's path keeps its own id, so it is neither
            // remapped nor copied.
            if (childTargetGraphId != childSourceGraphId) {
                remap[childSourceGraphId] = childTargetGraphId
                // putIfAbsent keeps the first source recorded for a target, so a child reached
                // from two parents is copied once.
                pendingCopies.putIfAbsent(childTargetGraphId, childSourceGraphId)
            }
        }
        val copiedBlueprint = rewriteCopiedBlueprint(sourceSource.blueprint, sourceGraphId, targetGraphId, remap)
        val copiedConfig = sourceSource.config.deepCopy().also { copy ->
            rewriteGraphReferencesInPlace(copy, remap)
        }.let { config -> markGraphScope(config, targetGraphId) }
        LOGGER.debug(
            "[AnimGraphSync] copyInternal source={} target={} nestedRefs={}",
            sourceGraphId,
            targetGraphId,
            remap.size - 1,
        )
        return sourceSource.copy(
            graphId = targetGraphId,
            blueprintName = defaultBlueprintNameForGraph(targetGraphId),
            graphRole = "animation",
            modelIndex = rootSource.modelIndex,
            skeletonId = rootSource.skeletonId,
            blueprint = blueprintWithoutPersistedSidecarConfig(copiedBlueprint),
            config = copiedConfig,
        )
    }

    private fun createCopiedGraphClosureForResolve(
        entity: LivingEntity,
        targetGraphId: ResourceLocation,
        graphRole: String,
        payload: C2SResolveNpcAnimationGraphPayload,
    ): List<AnimationGraphFileStore.AnimationGraphSource>? {
        if (graphRole != "animation") {
            return null
        }
        val sourceGraphId = payload.copySourceGraphId
            .trim()
            .takeIf(String::isNotBlank)
            ?.let(ResourceLocation::tryParse)
            ?: return null
        if (sourceGraphId == targetGraphId) {
            return null
        }
        val targetOwner = AnimationGraphFileStore.ownerGraphId(targetGraphId)
        if (AnimationGraphFileStore.ownerGraphId(sourceGraphId) != targetOwner) {
            LOGGER.warn(
                "[AnimGraphResolveCopy] skip source={} target={} reason=owner_mismatch",
                sourceGraphId,
                targetGraphId,
            )
            return null
        }
        // An unsaved draft sent by the client wins over the stored file for the copy source.
        val sourceSource = sourceFromResolveCopyDraft(entity, sourceGraphId, payload)
            ?: AnimationGraphFileStore.read(sourceGraphId)
            ?: run {
                LOGGER.warn(
                    "[AnimGraphResolveCopy] skip source={} target={} reason=source_missing",
                    sourceGraphId,
                    targetGraphId,
                )
                return null
            }
        // Without a stored owner graph, the source itself supplies model index and skeleton for
        // every copy.
        val rootSource = AnimationGraphFileStore.read(targetOwner) ?: sourceSource
        // The requested target is seeded as the first pending copy, and the breadth-first loop
        // below discovers nested children from it.
        val pendingCopies = linkedMapOf(targetGraphId to sourceGraphId)
        // Copied sources are recorded here too, so a later lookup of the same id reuses the copy
        // instead of reading the file again.
        val sourcesByGraphId = mutableMapOf(sourceGraphId to sourceSource)
        val copiedSources = linkedMapOf<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource>()
        val queued = linkedSetOf<ResourceLocation>()
        val queue = ArrayDeque<ResourceLocation>()

        fun enqueue(graphId: ResourceLocation) {
            if (graphId !in copiedSources && queued.add(graphId)) {
                queue.add(graphId)
            }
        }

        enqueue(targetGraphId)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            queued.remove(current)
            // A graph can be queued again after it was copied, so this check keeps it from being
            // copied twice.
            if (current in copiedSources) {
                continue
            }
            val nestedSourceGraphId = pendingCopies[current]
            val copiedSource = createCopiedInternalGraphSource(rootSource, current, pendingCopies, sourcesByGraphId)
            if (copiedSource == null) {
                LOGGER.warn(
                    "[AnimGraphResolveCopy] skip source={} target={} reason=nested_source_missing",
                    nestedSourceGraphId,
                    current,
                )
                // One missing nested source aborts the whole closure, so no partial copy set is
                // returned.
                return null
            }
            copiedSources[current] = copiedSource
            sourcesByGraphId[current] = copiedSource
            // Copying a graph can add new child targets to pendingCopies, so every pending target
            // is offered to the queue again; ones already copied or queued are skipped by enqueue.
            for (pendingTargetGraphId in pendingCopies.keys) {
                enqueue(pendingTargetGraphId)
            }
        }
        LOGGER.debug(
            "[AnimGraphResolveCopy] copiedClosure source={} target={} sourceDraft={} graphs={}",
            sourceGraphId,
            targetGraphId,
            payload.copySourceBlueprintJson.isNotBlank(),
            copiedSources.size,
        )
        return copiedSources.values.toList()
    }

    private fun sourceFromResolveCopyDraft(
        entity: LivingEntity,
        sourceGraphId: ResourceLocation,
        payload: C2SResolveNpcAnimationGraphPayload,
    ): AnimationGraphFileStore.AnimationGraphSource? {
        val raw = payload.copySourceBlueprintJson
            .takeIf(String::isNotBlank)
            ?: return null
        // Bad JSON or a non-object root gives null, so the caller falls back to the stored source.
        val blueprint = runCatching {
            JsonParser.parseString(raw)
                .asJsonObjectOrNull()
                ?.deepCopy()
        }.getOrNull() ?: return null
        // A draft that names some other graph id is rewritten to the requested source id, so
        // references match the id it is copied under.
        graphIdForBlueprint(defaultBlueprintNameForGraph(sourceGraphId), blueprint)
            ?.takeIf { draftGraphId -> draftGraphId != sourceGraphId }
            ?.let { draftGraphId -> rewriteOwnGraphIdInPlace(blueprint, draftGraphId, sourceGraphId) }
        return sourceFor(
            entity = entity,
            blueprintName = defaultBlueprintNameForGraph(sourceGraphId),
            blueprint = blueprint,
            config = parseConfig(payload.copySourceConfigJson) ?: JsonObject(),
            graphRole = "animation",
        )
    }

    private fun sourceFromResolveTargetDraft(
        entity: LivingEntity,
        targetGraphId: ResourceLocation,
        blueprintName: String,
        graphRole: String,
        payload: C2SResolveNpcAnimationGraphPayload,
    ): AnimationGraphFileStore.AnimationGraphSource? {
        val raw = payload.draftBlueprintJson.takeIf(String::isNotBlank) ?: return null
        val blueprint = runCatching {
            JsonParser.parseString(raw)
                .asJsonObjectOrNull()
                ?.deepCopy()
        }.getOrNull() ?: return null
        // The draft blueprint is given the target id when its own id differs, so it is stored
        // under the graph being resolved.
        graphIdForBlueprint(blueprintName, blueprint)
            ?.takeIf { draftGraphId -> draftGraphId != targetGraphId }
            ?.let { draftGraphId -> rewriteOwnGraphIdInPlace(blueprint, draftGraphId, targetGraphId) }
        return sourceFor(
            entity = entity,
            blueprintName = blueprintName,
            blueprint = blueprint,
            config = parseConfig(payload.draftConfigJson) ?: JsonObject(),
            graphRole = graphRole,
        )
    }

    private fun copiedChildGraphId(
        childSourceGraphId: ResourceLocation,
        sourceRootGraphId: ResourceLocation,
        targetRootGraphId: ResourceLocation,
    ): ResourceLocation {
        // Only children in the same namespace whose path lies under the source root path are
        // moved. For example, with source root a:x and target a:y, the child a:x/idle becomes
        // a:y/idle.
        if (childSourceGraphId.namespace != sourceRootGraphId.namespace) {
            return childSourceGraphId
        }
        // The trailing slash means a sibling such as a:x2 does not match the root a:x.
        val sourcePrefix = sourceRootGraphId.path + "/"
        if (!childSourceGraphId.path.startsWith(sourcePrefix)) {
            return childSourceGraphId
        }
        val suffix = childSourceGraphId.path.removePrefix(sourcePrefix)
        return ResourceLocation.fromNamespaceAndPath(
            targetRootGraphId.namespace,
            "${targetRootGraphId.path}/$suffix",
        )
    }

    private fun persistGeneratedAnimationGraphFiles(
        level: ServerLevel,
        manager: BlueprintManager,
        source: AnimationGraphFileStore.AnimationGraphSource,
    ): BlueprintSaveStatus {
        LOGGER.debug(
            "[AnimGraphSync] persistGenerated start graphId={} blueprint={}",
            source.graphId,
            source.blueprintName,
        )
        return writeGeneratedAuthoringBlueprint(level, manager, source).also { status ->
            LOGGER.debug(
                "[AnimGraphSync] persistGenerated done graphId={} blueprint={} success={} message={}",
                source.graphId,
                source.blueprintName,
                status.success,
                status.message,
            )
        }
    }

    private fun pruneOrphanInternalGraphSources(
        level: ServerLevel,
        manager: BlueprintManager,
        rootSource: AnimationGraphFileStore.AnimationGraphSource,
    ) {
        val ownerGraphId = AnimationGraphFileStore.ownerGraphId(rootSource.graphId)
        // All internal graphs of this owner, keyed by id; the owner itself is never a pruning
        // candidate.
        val internalSources = AnimationGraphFileStore.listSources(true)
            .filter { source ->
                source.graphId != ownerGraphId &&
                    AnimationGraphFileStore.ownerGraphId(source.graphId) == ownerGraphId
            }
            .associateBy { source -> source.graphId }
        if (internalSources.isEmpty()) {
            return
        }
        val reachable = linkedSetOf<ResourceLocation>()

        // Walks graph references from the given source, marking internal graphs of the same owner as reachable.
        fun collectReachable(source: AnimationGraphFileStore.AnimationGraphSource) {
            for (childGraphId in extractReferencedGraphIds(source.blueprint, source.graphId)) {
                if (AnimationGraphFileStore.ownerGraphId(childGraphId) != ownerGraphId) {
                    continue
                }
                // A graph already reached is skipped, so reference cycles end the recursion.
                if (!reachable.add(childGraphId)) {
                    continue
                }
                // Children with no stored internal source are still marked reachable but are not
                // walked further.
                internalSources[childGraphId]?.let { child -> collectReachable(child) }
            }
        }

        collectReachable(rootSource)
        val orphaned = internalSources.values.filterNot { it.graphId in reachable }
        if (orphaned.isEmpty()) {
            return
        }
        // Each orphan has its source file, its generated blueprint files and its runtime mirror
        // deleted separately, and each result is logged on its own.
        for (source in orphaned) {
            val sourceDeleted = AnimationGraphFileStore.delete(source.graphId)
            val generatedDeleted = deleteGeneratedBlueprintFiles(level, manager, source.blueprintName)
            val runtimeDeleted = deleteRuntimeMirror(level, source.graphId)
            LOGGER.debug(
                "[AnimGraphSync] pruneOrphan owner={} graphId={} blueprint={} sourceDeleted={} generatedDeleted={} runtimeDeleted={}",
                ownerGraphId,
                source.graphId,
                source.blueprintName,
                sourceDeleted,
                generatedDeleted,
                runtimeDeleted,
            )
        }
        // The scan cache is cleared once after all deletions, and only when at least one orphan
        // existed.
        invalidateBlueprintScanCache()
    }
}
