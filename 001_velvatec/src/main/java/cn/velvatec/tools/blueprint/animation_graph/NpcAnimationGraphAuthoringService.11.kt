package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonObject
import java.util.ArrayDeque
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel

object NpcAnimationGraphAuthoringService {
    private val LOGGER = DbeNpc.logger("AnimationGraphAuthoring")

    /**
     * Walks the graph references breadth-first from the root, making sure every child owned by the
     * same owner exists on disk (draft, copy or default), optionally writing the generated
     * blueprint for each, then removing hinted graphs that are no longer reached.
     */
    private fun synchronizeAnimationGraphClosure(
        level: ServerLevel,
        manager: BlueprintManager,
        rootSource: AnimationGraphFileStore.AnimationGraphSource,
        deletedGraphRefs: Set<ResourceLocation>,
        pendingGraphCopies: Map<ResourceLocation, ResourceLocation>,
        writeGeneratedBlueprint: Boolean,
        submittedDraftSources: Map<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource> = emptyMap(),
    ): BlueprintSaveStatus {
        val ownerGraphId = AnimationGraphFileStore.ownerGraphId(rootSource.graphId)
        val unresolvedLegacyRefs = unresolvedLegacyInternalGraphReferences(rootSource.blueprint, ownerGraphId)
        if (unresolvedLegacyRefs.isNotEmpty()) {
            return BlueprintSaveStatus(
                false,
                "Animation graph has unresolved legacy child references: ${unresolvedLegacyRefs.take(4).joinToString(",")}"
            )
        }
        val sourcesByGraphId = AnimationGraphFileStore.listSources(true)
            .filter { AnimationGraphFileStore.ownerGraphId(it.graphId) == ownerGraphId }
            .associateBy { it.graphId }
            .toMutableMap()
        val draftGraphIds = submittedDraftSources.mapNotNull { (graphId, source) ->
            if (AnimationGraphFileStore.ownerGraphId(graphId) != ownerGraphId) {
                return@mapNotNull null
            }
            val existing = sourcesByGraphId[graphId] ?: AnimationGraphFileStore.read(graphId)
            // A blank default-clip draft may not replace a stored graph that has real content;
            // such a draft is dropped from the accepted set and the stored version is kept.
            if (existing != null && isBlankDefaultClipGraph(source) && !isBlankDefaultClipGraph(existing)) {
                LOGGER.warn(
                    "[AnimGraphSync] skip blank default draft overwrite graphId={} blueprint={}",
                    graphId,
                    source.blueprintName,
                )
                return@mapNotNull null
            }
            sourcesByGraphId[graphId] = source
            graphId
        }.toSet()
        LOGGER.debug(
            "[AnimGraphClosureTrace] start owner={} root={} fileSources={} submittedDrafts={} acceptedDrafts={} rootRefs={}",
            ownerGraphId,
            rootSource.graphId,
            sourcesByGraphId.size,
            submittedDraftSources.keys.joinToString(","),
            draftGraphIds.joinToString(","),
            extractReferencedGraphIds(rootSource.blueprint, rootSource.graphId).joinToString(",")
        )
        // The root is put in after drafts are merged, so the root passed in always wins over a
        // draft or stored file with the same id.
        sourcesByGraphId[rootSource.graphId] = rootSource

        val pendingCopies = pendingGraphCopies.toMutableMap()
        val reachable = linkedSetOf<ResourceLocation>()
        val queue = ArrayDeque<AnimationGraphFileStore.AnimationGraphSource>()
        queue.add(rootSource)
        var created = 0
        var copied = 0
        var generated = 0
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            extractReferencedGraphIds(current.blueprint, current.graphId).forEach { graphId ->
                if (AnimationGraphFileStore.ownerGraphId(graphId) != ownerGraphId || graphId == ownerGraphId || !reachable.add(graphId)) {
                    return@forEach
                }
                var sourceOrigin = if (graphId in draftGraphIds) "draft" else "existing"
                // A child with no stored or draft source is first copied from a pending copy, and
                // only when that yields nothing is it created from the default template; either
                // result is written at once so later checks can read it.
                val source = sourcesByGraphId[graphId] ?: run {
                    val copiedSource = createCopiedInternalGraphSource(
                        rootSource = rootSource,
                        graphId = graphId,
                        pendingCopies = pendingCopies,
                        sourcesByGraphId = sourcesByGraphId,
                    )
                    if (copiedSource != null) {
                        sourceOrigin = "copied"
                        AnimationGraphFileStore.write(copiedSource)
                        sourcesByGraphId[graphId] = copiedSource
                        copied++
                        copiedSource
                    } else {
                        sourceOrigin = "default_created"
                        val defaultSource = createDefaultInternalGraphSource(rootSource, graphId)
                        AnimationGraphFileStore.write(defaultSource)
                        sourcesByGraphId[graphId] = defaultSource
                        created++
                        defaultSource
                    }
                }
                LOGGER.debug(
                    "[AnimGraphClosureTrace] visit parent={} child={} origin={} blankDefault={} refs={}",
                    current.graphId,
                    graphId,
                    sourceOrigin,
                    isBlankDefaultClipGraph(source),
                    extractReferencedGraphIds(source.blueprint, source.graphId).joinToString(",")
                )
                // Accepted drafts are kept only in memory until the walk reaches them, so a draft
                // that is no longer referenced from the root is never written.
                if (graphId in draftGraphIds) {
                    AnimationGraphFileStore.write(source)
                }
                if (writeGeneratedBlueprint) {
                    val status = persistGeneratedAnimationGraphFiles(level, manager, source)
                    if (!status.success) {
                        // A failed generation stops the whole sync early; files already written
                        // for earlier children stay on disk and no deletions run.
                        return status
                    }
                    generated++
                }
                queue.add(source)
            }
        }

        val ownedDeletedRefs = deletedGraphRefs.filter { AnimationGraphFileStore.ownerGraphId(it) == ownerGraphId }
        // Deletion hints are honoured only for ids of this owner that are not the owner itself and
        // were not reached, so a graph that is deleted and referenced again in the same save
        // survives.
        ownedDeletedRefs.filter { it != ownerGraphId && it !in reachable }.forEach { graphId ->
            val source = sourcesByGraphId[graphId]
            if (source != null) {
                deleteAnimationGraphFiles(level, manager, source)
            } else {
                AnimationGraphFileStore.delete(graphId)
                deleteGeneratedBlueprintFiles(level, manager, defaultBlueprintNameForGraph(graphId))
                deleteRuntimeMirror(level, graphId)
            }
        }
        LOGGER.debug(
            "[AnimGraphSync] closure owner={} reachable={} created={} copied={} generated={} deletedHints={} drafts={}",
            ownerGraphId,
            reachable.size,
            created,
            copied,
            generated,
            deletedGraphRefs.size,
            draftGraphIds.size
        )
        return BlueprintSaveStatus(true, "Synchronized animation graph closure.")
    }

    /**
     * Read-only check run after a save: every graph reached from the root must be readable from
     * the store, and when required, must have its generated blueprint. It returns the first
     * failure it finds.
     */
    private fun validateAnimationGraphStorageSync(
        level: ServerLevel,
        manager: BlueprintManager,
        rootSource: AnimationGraphFileStore.AnimationGraphSource,
        requireGeneratedBlueprint: Boolean,
    ): BlueprintSaveStatus {
        val ownerGraphId = AnimationGraphFileStore.ownerGraphId(rootSource.graphId)
        val unresolvedLegacyRefs = unresolvedLegacyInternalGraphReferences(rootSource.blueprint, ownerGraphId)
        if (unresolvedLegacyRefs.isNotEmpty()) {
            return BlueprintSaveStatus(
                false,
                "Animation graph storage still has unresolved legacy child references: ${unresolvedLegacyRefs.take(4).joinToString(",")}"
            )
        }
        val sourcesByGraphId = AnimationGraphFileStore.listSources(true)
            .filter { AnimationGraphFileStore.ownerGraphId(it.graphId) == ownerGraphId }
            .associateBy { it.graphId }
            .toMutableMap()
        sourcesByGraphId[rootSource.graphId] = rootSource

        val reachable = linkedSetOf<ResourceLocation>()
        val queue = ArrayDeque<AnimationGraphFileStore.AnimationGraphSource>()
        queue.add(rootSource)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // Here the root itself is counted as reached, unlike in the sync walk, and duplicates
            // are skipped when dequeued rather than when queued.
            if (!reachable.add(current.graphId)) {
                continue
            }
            // This reads the store instead of the in-memory map, so a root that was never written
            // is reported as missing even though the map holds it.
            if (AnimationGraphFileStore.read(current.graphId) == null) {
                return BlueprintSaveStatus(false, "Animation graph source missing after save: ${current.graphId}")
            }
            if (requireGeneratedBlueprint && !generatedBlueprintExists(level, manager, current.blueprintName)) {
                return BlueprintSaveStatus(false, "Generated animation blueprint missing after save: ${current.blueprintName}")
            }
            extractReferencedGraphIds(current.blueprint, current.graphId).forEach { graphId ->
                if (AnimationGraphFileStore.ownerGraphId(graphId) != ownerGraphId || graphId == ownerGraphId) {
                    return@forEach
                }
                val source = sourcesByGraphId[graphId]
                    ?: return BlueprintSaveStatus(false, "Referenced animation graph source missing after save: $graphId")
                queue.add(source)
            }
        }
        LOGGER.debug(
            "[AnimGraphSync] validateStorage owner={} reachable={} requireGenerated={}",
            ownerGraphId,
            reachable.size,
            requireGeneratedBlueprint
        )
        return BlueprintSaveStatus(true, "Animation graph storage synchronized.")
    }

    /**
     * Builds a new animation graph that copies model index and skeleton from the root, with fixed
     * head-look, leg-lag and collision defaults in its metadata.
     */
    private fun createDefaultInternalGraphSource(
        rootSource: AnimationGraphFileStore.AnimationGraphSource,
        graphId: ResourceLocation,
    ): AnimationGraphFileStore.AnimationGraphSource {
        // A blank or unparsable skeleton id gives a null skeleton for the template, while the raw
        // string is still stored in skeletonId below.
        val skeleton = rootSource.skeletonId.trim().takeIf { it.isNotBlank() }?.let(ResourceLocation::tryParse)
        val metadata = JsonObject().apply {
            addProperty("model_index", rootSource.modelIndex)
            addProperty("authoring", "npc_editor")
            addProperty("graph_role", "animation")
            addProperty("graph_scope", graphScopeFor(graphId))
            addProperty("head_look_enabled", true)
            addProperty("head_look_max_yaw_angle", 70)
            addProperty("head_look_body_group", "")
            // Head-look body ratio is 1.0 / 4.0 = 0.25.
            addProperty("head_look_body_ratio", 1.0 / 4.0)
            addProperty("head_look_smooth_time", 0.05)
            addProperty("game_body_max_yaw_offset", 50)
            addProperty("leg_direction_lag_enabled", false)
            addProperty("leg_direction_lag_group", "hip")
            addProperty("leg_direction_lag_percent", 50)
            addProperty("model_collision_enabled", false)
        }
        val config = markGraphScope(
            SparkAnimationGraphSidecarConfig.markUnified(SparkAnimationGraphSidecarConfig.empty(metadata), metadata),
            graphId,
        )
        val blueprint = ForMcAnimationGraphAuthoringCodec.createTemplate(graphId, skeleton, metadata)
        return AnimationGraphFileStore.AnimationGraphSource(
            graphId = graphId,
            blueprintName = defaultBlueprintNameForGraph(graphId),
            modelType = "animation",
            modelIndex = rootSource.modelIndex,
            skeletonId = rootSource.skeletonId,
            blueprint = blueprintWithoutPersistedSidecarConfig(blueprint),
            sidecarConfig = config,
        )
    }

}
