package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel

object NpcAnimationGraphAuthoringService {
    private val LOGGER = DbeNpc.logger("AnimationGraphAuthoring")

    // Re-keys submitted draft sources under the owner's graph ids and rewrites their graph references to match.
    private fun normalizeSubmittedDraftSourcesForOwner(
        ownerGraphId: ResourceLocation,
        submittedDraftSources: Map<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource>,
        graphIdRemap: Map<ResourceLocation, ResourceLocation>
    ): Map<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource> {
        // With no drafts submitted, an empty result is returned and nothing is logged.
        if (submittedDraftSources.isEmpty()) return emptyMap()
        val result = linkedMapOf<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource>()
        submittedDraftSources.forEach { (submittedGraphId, source) ->
            val targetGraphId = graphIdRemap[submittedGraphId]
                ?: remapLegacyInternalGraphIdToOwner(submittedGraphId, ownerGraphId)
                ?: submittedGraphId
            // Per-source remap adds this draft's own rename, so self-references inside its
            // blueprint follow the new id as well.
            val sourceGraphRemap = buildMap {
                putAll(graphIdRemap)
                if (targetGraphId != submittedGraphId) {
                    put(submittedGraphId, targetGraphId)
                }
            }
            // The submitted draft is never mutated; all rewrites below work on this copy, so the
            // caller's map stays as submitted.
            val blueprint = source.blueprint.deepCopy()
            if (targetGraphId != submittedGraphId) {
                rewriteOwnGraphIdInPlace(blueprint, submittedGraphId, targetGraphId)
            }
            rewriteGraphReferencesInPlace(blueprint, sourceGraphRemap)
            rewriteGraphSyncMarkersInPlace(blueprint, sourceGraphRemap)
            // Any legacy nested ids found inside this blueprint are folded into the remap applied
            // to its config, so config references follow the same renames.
            val nestedRemap = normalizeLegacyInternalGraphReferences(blueprint, ownerGraphId)
            val graphRemapWithDraft = if (nestedRemap.isEmpty()) {
                sourceGraphRemap
            } else {
                buildMap {
                    putAll(sourceGraphRemap)
                    putAll(nestedRemap)
                }
            }
            val config = source.config.deepCopy().also { config ->
                rewriteGraphReferencesInPlace(config, graphRemapWithDraft)
            }
            // Two submitted ids that map to one target collapse into one entry; the later one in
            // iteration order wins.
            result[targetGraphId] = source.copy(
                graphId = targetGraphId,
                blueprintName = defaultBlueprintNameForGraph(targetGraphId),
                blueprint = blueprintWithoutPersistedSidecarConfig(blueprint),
                config = markGraphScope(config, targetGraphId)
            )
            if (targetGraphId != submittedGraphId) {
                LOGGER.debug(
                    "[AnimGraphSync] normalizeDraftGraph submitted={} target={} owner={}",
                    submittedGraphId,
                    targetGraphId,
                    ownerGraphId
                )
            }
        }
        return result
    }

    /**
     * Removes every stored source whose normalized blueprint name equals this source's but whose
     * graph id differs.
     */
    private fun deleteReplacedAnimationGraphSource(
        level: ServerLevel,
        manager: BlueprintManager,
        source: AnimationGraphFileStore.AnimationGraphSource
    ) {
        val normalizedBlueprintName = AnimationGraphFileStore.normalizeBlueprintName(source.blueprintName)
        val replaced = AnimationGraphFileStore.listSources(includeInternal = true)
            .filter { existing ->
                AnimationGraphFileStore.normalizeBlueprintName(existing.blueprintName) == normalizedBlueprintName &&
                        existing.graphId != source.graphId
            }
            .distinctBy { it.graphId }
        if (replaced.isEmpty()) return
        replaced.forEach { oldSource ->
            LOGGER.debug(
                "[AnimGraphSync] replaceSource blueprint={} oldGraphId={} newGraphId={}",
                source.blueprintName,
                oldSource.graphId,
                source.graphId
            )
            deleteAnimationGraphFiles(level, manager, oldSource)
        }
    }

    private fun persistAnimationGraphSource(
        level: ServerLevel,
        manager: BlueprintManager,
        source: AnimationGraphFileStore.AnimationGraphSource,
        writeGeneratedBlueprint: Boolean,
        submittedDraftSources: Map<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource> = emptyMap()
    ): BlueprintSaveStatus {
        LOGGER.debug(
            "[AnimGraphSync] persistSource start graphId={} blueprint={} role={} writeGenerated={} blendSpaces={}",
            source.graphId,
            source.blueprintName,
            source.graphRole,
            writeGeneratedBlueprint,
            countBlendSpaces(source.config)
        )
        // Any exception is turned into a failed status; files already written or deleted before
        // the throw stay as they are.
        return runCatching {
            // Every remap and rename below is resolved against the owner graph, so internal graphs
            // are re-keyed under their owning root.
            val ownerGraphId = AnimationGraphFileStore.ownerGraphId(source.graphId)
            val cleanBlueprint = blueprintWithoutPersistedSidecarConfig(source.blueprint)
            val legacyGraphRemap = normalizeLegacyInternalGraphReferences(cleanBlueprint, ownerGraphId)
            val normalizedDraftSources = normalizeSubmittedDraftSourcesForOwner(
                ownerGraphId = ownerGraphId,
                submittedDraftSources = submittedDraftSources,
                graphIdRemap = legacyGraphRemap
            )
            // Renames, deletes and copies are collected before the sync markers are stripped,
            // since they are read from that same blueprint.
            val pendingGraphRenames = collectPendingGraphRenames(cleanBlueprint, source.graphId)
            val pendingGraphDeletes = collectPendingGraphDeletes(cleanBlueprint, source.graphId)
            val pendingGraphCopies = collectPendingGraphCopies(cleanBlueprint, source.graphId)
            LOGGER.debug(
                "[AnimGraphSaveTrace] persistStart graphId={} internal={} refs={} drafts={} renames={} deletes={} copies={} writeGenerated={} blueprintChars={}",
                source.graphId,
                AnimationGraphFileStore.isInternalGraphId(source.graphId),
                extractReferencedGraphIds(cleanBlueprint, source.graphId).joinToString(","),
                normalizedDraftSources.keys.joinToString(","),
                pendingGraphRenames.size,
                pendingGraphDeletes.joinToString(","),
                pendingGraphCopies.size,
                writeGeneratedBlueprint,
                cleanBlueprint.toString().length
            )
            // Renames run before any write; on failure the whole save stops before the root source
            // or its closure is touched.
            val renameStatus = if (pendingGraphRenames.isNotEmpty()) {
                moveRenamedInternalGraphSources(level, manager, ownerGraphId, pendingGraphRenames)
            } else {
                null
            }
            if (renameStatus != null && !renameStatus.success) {
                return@runCatching renameStatus
            }
            // Markers are stripped only after the pending operations were collected, so they are
            // never written to disk.
            stripTransientGraphSyncMarkers(cleanBlueprint)
            val cleanSource = source.copy(blueprint = cleanBlueprint)
            // Older sources sharing this blueprint name under another graph id are deleted first,
            // so one blueprint name maps to exactly one graph on disk.
            deleteReplacedAnimationGraphSource(level, manager, cleanSource)
            AnimationGraphFileStore.write(cleanSource)
            // Only root (non-internal) graphs drive closure sync, orphan pruning and the final
            // storage check; an internal graph is saved on its own.
            val closureStatus = if (!AnimationGraphFileStore.isInternalGraphId(cleanSource.graphId)) {
                synchronizeAnimationGraphClosure(
                    level = level,
                    manager = manager,
                    rootSource = cleanSource,
                    deletedGraphRefs = pendingGraphDeletes,
                    copiedGraphSources = pendingGraphCopies,
                    writeGeneratedBlueprint = writeGeneratedBlueprint,
                    submittedDraftSources = normalizedDraftSources
                )
            } else {
                null
            }
            // A failed closure sync returns before pruning, so internal sources are not removed
            // from a half-synced closure.
            if (closureStatus != null && !closureStatus.success) {
                return@runCatching closureStatus
            }
            if (!AnimationGraphFileStore.isInternalGraphId(cleanSource.graphId)) {
                pruneOrphanInternalGraphSources(level, manager, cleanSource)
            }
            val status = if (writeGeneratedBlueprint) {
                persistGeneratedAnimationGraphFiles(level, manager, cleanSource)
            } else {
                BlueprintSaveStatus(
                    success = true,
                    message = "Saved animation graph source: ${cleanSource.graphId}"
                )
            }
            // The storage check replaces the status, so a successful write can still be reported
            // as failed if disk and runtime disagree.
            if (status.success && !AnimationGraphFileStore.isInternalGraphId(cleanSource.graphId)) {
                validateAnimationGraphStorageSync(
                    level = level,
                    manager = manager,
                    rootSource = cleanSource,
                    requireGeneratedBlueprint = writeGeneratedBlueprint
                )
            } else {
                status
            }.also { status ->
                LOGGER.debug(
                    "[AnimGraphSync] persistSource done graphId={} blueprint={} success={} message={}",
                    cleanSource.graphId,
                    cleanSource.blueprintName,
                    status.success,
                    status.message
                )
            }
        }.getOrElse { error ->
            val message = error.message ?: error::class.java.simpleName
            LOGGER.warn(
                "[AnimGraphSync] persistSource failed graphId={} blueprint={} error={}",
                source.graphId,
                source.blueprintName,
                message
            )
            BlueprintSaveStatus(
                success = false,
                message = message
            )
        }
    }

    /**
     * Stops at the first conflicting or failed rename; renames applied before it are not undone.
     */
    private fun moveRenamedInternalGraphSources(
        level: ServerLevel,
        manager: BlueprintManager,
        ownerGraphId: ResourceLocation,
        renames: List<PendingGraphRename>
    ): BlueprintSaveStatus {
        // Duplicate renames are dropped, and renames not accepted for this owner are skipped
        // silently.
        renames.distinct().forEach { rename ->
            if (!acceptsPendingGraphRenameForOwner(ownerGraphId, rename.oldGraphId, rename.newGraphId)) return@forEach
            val oldSource = AnimationGraphFileStore.read(rename.oldGraphId)
            // A missing old source is not an error, so a rename already applied earlier is a
            // no-op.
            if (oldSource == null) {
                LOGGER.debug(
                    "[AnimGraphSync] renameInternal miss oldGraphId={} newGraphId={} reason=old_missing",
                    rename.oldGraphId,
                    rename.newGraphId
                )
                return@forEach
            }
            // An existing target fails the save instead of overwriting another graph's source.
            if (AnimationGraphFileStore.exists(rename.newGraphId)) {
                LOGGER.debug(
                    "[AnimGraphSync] renameInternal conflict oldGraphId={} newGraphId={} reason=new_exists",
                    rename.oldGraphId,
                    rename.newGraphId
                )
                return BlueprintSaveStatus(
                    success = false,
                    message = "Animation graph rename target already exists: ${rename.newGraphId}"
                )
            }

            val blueprintCopy = oldSource.blueprint.deepCopy()
            rewriteOwnGraphIdInPlace(blueprintCopy, rename.oldGraphId, rename.newGraphId)
            // References to the old id inside the moved blueprint itself are also pointed at the
            // new id.
            rewriteGraphReferencesInPlace(blueprintCopy, mapOf(rename.oldGraphId to rename.newGraphId))
            val newSource = oldSource.copy(
                graphId = rename.newGraphId,
                blueprintName = defaultBlueprintNameForGraph(rename.newGraphId),
                blueprint = blueprintWithoutPersistedSidecarConfig(blueprintCopy)
            )
            if (!AnimationGraphFileStore.move(rename.oldGraphId, newSource)) {
                return BlueprintSaveStatus(
                    success = false,
                    message = "Animation graph rename failed: ${rename.oldGraphId} -> ${rename.newGraphId}"
                )
            }
            // Generated files for the new name are written before the old blueprint's files and
            // runtime mirror are removed; the result of this write is not checked.
            persistGeneratedAnimationGraphFiles(level, manager, newSource)
            deleteGeneratedBlueprintFiles(level, manager, oldSource.blueprintName)
            deleteRuntimeMirror(level, rename.oldGraphId)
            LOGGER.debug(
                "[AnimGraphSync] renameInternal moved oldGraphId={} newGraphId={} oldBlueprint={} newBlueprint={}",
                rename.oldGraphId,
                rename.newGraphId,
                oldSource.blueprintName,
                newSource.blueprintName
            )
        }
        return BlueprintSaveStatus(true, "Moved renamed animation graph sources.")
    }

}
