package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphBlendSpacesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphConfigPayload
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.animation_graph.AnimationGraphSaveDrafts
import cn.velvatec.tools.storage.animation_graph.AnimationGraphTemporaryFiles
import com.google.gson.JsonParser
import ltd.opens.mg.mc.MaingraphforMC
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import org.slf4j.Logger

object NpcAnimationGraphAuthoringService {

    private val LOGGER: Logger = DbeNpc.logger("AnimationGraphAuthoring")

    fun saveConfig(player: ServerPlayer, payload: C2SSaveNpcAnimationGraphConfigPayload): EditResult {
        // Permission is checked before any lookup so a denied player learns nothing about the
        // target or blueprint.
        if (!DbeEditorPermissions.canEdit(player))
            return denied(payload.entityId, payload.blueprintName)
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.blueprintName, "Animation graph editor requires a server level.")
        val target = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.blueprintName, "Editor target not found: ${payload.entityId}")
        val blueprintName = normalizeBlueprintName(payload.blueprintName)
            ?: return failed(payload.entityId, payload.blueprintName, "Blueprint name is required.")
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, blueprintName, "MGMC BlueprintManager is not available.")
        // A blank blueprintJson means no override, and the stored blueprint is loaded instead; a
        // non-blank value that is not a JSON object is rejected rather than ignored.
        val rawBlueprint = if (payload.blueprintJson.isBlank()) {
            null
        } else {
            runCatching {
                JsonParser.parseString(payload.blueprintJson)
                    .takeIf { it.isJsonObject }
                    ?.asJsonObject
            }.getOrNull()
                ?: return failed(payload.entityId, blueprintName, "Animation graph blueprint override must be a JSON object.")
        }
        val baseBlueprint = rawBlueprint ?: loadBlueprint(level, manager, blueprintName)
            ?: return failed(payload.entityId, blueprintName, "MGMC blueprint not found: $blueprintName")
        val config = parseConfig(payload.configJson)
            ?: return failed(payload.entityId, blueprintName, "Animation graph config must be a JSON object.")
        // markUnified can still return null after parseConfig succeeded, so the same object-shape
        // error is reported for both.
        val unifiedConfig = SparkAnimationGraphSidecarConfig.markUnified(config)
            ?: return failed(payload.entityId, blueprintName, "Animation graph config must be a JSON object.")
        // A graph_role in the config metadata wins only when it normalizes; an unknown role falls
        // back to the role taken from the blueprint name, as does a missing one.
        val graphRole = unifiedConfig.getAsJsonObjectOrNull("metadata")
            ?.getAsStringOrNull("graph_role")
            ?.let { requestedGraphRole -> normalizeGraphRole(requestedGraphRole) ?: extractGraphRole(blueprintName) }
            ?: extractGraphRole(blueprintName)
        // Persisted sidecar config is stripped from the blueprint so the config travels only in
        // unifiedConfig; the logged syncBlueprint flag is true when stripping changed anything.
        val syncedBlueprint = blueprintWithoutPersistedSidecarConfig(baseBlueprint)
        LOGGER.debug(
            "[AnimGraphSidecar] saveConfig blueprint={} role={} params={} syncBlueprint={} blueprintOverride={}",
            blueprintName,
            graphRole,
            unifiedConfig.getAsJsonObjectOrNull("parameters")?.entrySet()?.size ?: 0,
            syncedBlueprint.toString() != baseBlueprint.toString(),
            rawBlueprint != null,
        )
        val blueprint = syncedBlueprint
        val mainSource = sourceFor(target, blueprintName, blueprint, unifiedConfig, graphRole)
            ?: return failed(payload.entityId, blueprintName, "Animation graph id is missing in '$blueprintName'.", graphRole)
        val submittedDrafts = parseSubmittedGraphDrafts(payload.draftGraphsJson)
        LOGGER.debug(
            "[AnimGraphDraftAcceptTrace] save blueprint={} rawChars={} parsedDrafts={} graphs={}",
            blueprintName,
            payload.draftGraphsJson.length,
            submittedDrafts.size,
            submittedDrafts.joinToString(",") { it.graphId.toString() },
        )
        // Each submitted draft is rebuilt through sourceFor and kept only if the rebuilt graph id
        // equals the one the client sent, so a draft can never be written under a different graph
        // id than it claims; a later draft with the same id replaces an earlier one in the map.
        val submittedDraftSources = submittedDrafts.mapNotNull { submitted ->
            val source = sourceFor(
                entity = target,
                blueprintName = submitted.blueprintName,
                blueprint = blueprintWithoutPersistedSidecarConfig(submitted.blueprint),
                config = submitted.config,
                graphRole = submitted.graphRole,
            )
            if (source == null) {
                LOGGER.debug(
                    "[AnimGraphDraftAcceptTrace] drop reason=source_missing submitted={} blueprint={} role={} authoring={}",
                    submitted.graphId,
                    submitted.blueprintName,
                    submitted.graphRole,
                    ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(submitted.blueprint),
                )
                null
            } else if (source.graphId != submitted.graphId) {
                LOGGER.debug(
                    "[AnimGraphDraftAcceptTrace] drop reason=graph_id_mismatch submitted={} actual={} blueprint={}",
                    submitted.graphId,
                    source.graphId,
                    submitted.blueprintName,
                )
                null
            } else {
                LOGGER.debug(
                    "[AnimGraphDraftAcceptTrace] accept graphId={} blueprint={} nodes={} role={}",
                    source.graphId,
                    source.blueprintName,
                    countBlueprintNodes(source.blueprint),
                    source.graphRole,
                )
                source.graphId to source
            }
        }.toMap()
        LOGGER.debug(
            "[AnimGraphSave] source graphId={} blueprint={} role={} model={} skeleton={} blueprintNodes={} configKeys={} blendSpaces={} syncBlueprint={} draftGraphs={}",
            mainSource.graphId,
            mainSource.blueprintName,
            mainSource.graphRole,
            mainSource.modelIndex,
            mainSource.skeletonId,
            countBlueprintNodes(mainSource.blueprint),
            mainSource.config.entrySet().size,
            countBlendSpaces(mainSource.config),
            syncedBlueprint.toString() != baseBlueprint.toString(),
            submittedDraftSources.size,
        )
        LOGGER.debug(
            "[AnimGraphBlendSpaceSave] graphId={} {}",
            mainSource.graphId,
            summarizeBlendSpaces(mainSource.config),
        )
        // Staging and then committing by the player's uuid and graph id hands the same source back
        // through the draft store; a null commit means the draft was removed in between, and the
        // save stops before any file is written.
        AnimationGraphSaveDrafts.stage(player.uuid, mainSource)
        val committedMainSource = AnimationGraphSaveDrafts.commit(player.uuid, mainSource.graphId)
            ?: return failed(payload.entityId, blueprintName, "Animation graph save draft was lost before commit.", graphRole)
        // The main source and every accepted draft are written together; any failure here aborts
        // before the temporary files are confirmed for this player.
        val persistStatus = persistAnimationGraphSource(level, manager, committedMainSource, true, submittedDraftSources)
        if (!persistStatus.success) {
            return failed(payload.entityId, blueprintName, "Failed to update animation graph files: ${persistStatus.message}", graphRole)
        }
        // Ownership of the temporary files is confirmed only after the write succeeded, so a
        // failed save leaves them unconfirmed.
        AnimationGraphTemporaryFiles.confirmOwner(player.uuid, committedMainSource.graphId)
        LOGGER.debug(
            "[AnimGraphSave] committed source graphId={} blueprint={} role={}",
            committedMainSource.graphId,
            committedMainSource.blueprintName,
            committedMainSource.graphRole,
        )
        // Registration uses the committed blueprint but the config from this request, with saved
        // set to true since the files are on disk.
        val registered = registerBlueprintWithDependencies(
            level = level,
            entity = target,
            manager = manager,
            blueprintName = blueprintName,
            blueprint = committedMainSource.blueprint,
            config = unifiedConfig,
            saved = true,
            activeGraphRole = graphRole,
        )
        if (!registered.ok) {
            LOGGER.warn(
                "[AnimGraphSave] source saved but runtime validation failed graphId={} blueprint={} message={}",
                committedMainSource.graphId,
                committedMainSource.blueprintName,
                registered.message,
            )
            // The files are already on disk, so the save itself is reported as successful.
            return registered.copy(
                ok = true,
                message = "本地文件已保存，但运行图校验失败：${registered.message}",
                blueprintJson = "",
                configJson = SparkAnimationGraphSidecarConfig.normalize(unifiedConfig).toString(),
                runtimeApplied = false,
                saved = false,
            )
        }
        return registered
    }

    fun saveBlendSpaces(player: ServerPlayer, payload: C2SSaveNpcAnimationGraphBlendSpacesPayload): EditResult {
        if (!DbeEditorPermissions.canEdit(player))
            return denied(payload.entityId, payload.blueprintName)
        val level = player.level() as? ServerLevel
            ?: return failed(payload.entityId, payload.blueprintName, "Animation graph editor requires a server level.")
        val target = resolveEditorTarget(level, player, payload.entityId)
            ?: return failed(payload.entityId, payload.blueprintName, "Editor target not found: ${payload.entityId}")
        val blueprintName = normalizeBlueprintName(payload.blueprintName)
            ?: return failed(payload.entityId, payload.blueprintName, "Blueprint name is required.")
        val manager = MaingraphforMC.getServerManager()
            ?: return failed(payload.entityId, blueprintName, "MGMC BlueprintManager is not available.")
        val blendSpaces = runCatching {
            JsonParser.parseString(payload.blendSpacesJson)
                .takeIf { it.isJsonArray }
                ?.asJsonArray
        }.getOrNull()
            ?: return failed(payload.entityId, blueprintName, "Blend space payload must be a JSON array.")
        val sourceFile = AnimationGraphFileStore.readByBlueprintName(blueprintName)
            ?: return failed(payload.entityId, blueprintName, "Animation graph source not found: $blueprintName.")
        // A blueprint name may resolve to an internal sub-graph; the owner graph is looked up so
        // blend spaces always land on the main graph's config, falling back to the file read by
        // name when no owner file exists.
        val contextSource = AnimationGraphFileStore.read(AnimationGraphFileStore.ownerGraphId(sourceFile.graphId)) ?: sourceFile
        // Even after resolving the owner, an internal graph id is rejected, because blend spaces
        // are only kept on a main animation graph.
        if (AnimationGraphFileStore.isInternalGraphId(contextSource.graphId))
            return failed(payload.entityId, blueprintName, "Blend spaces can only be saved on a main animation graph.", contextSource.graphRole)

        val updatedConfig = SparkAnimationGraphSidecarConfig.markUnified(
            contextSource.config.deepCopy().apply {
                // The owner config is deep-copied before blend_spaces is replaced, so the config
                // object held by the file store's source is not changed, even when registration
                // fails.
                add("blend_spaces", blendSpaces.deepCopy())
            }
        )
        // Registration runs before any file write, so a blend space set the runtime rejects never
        // reaches disk; ticking is held off while the graph is swapped.
        val registered = registerBlueprintWithDependencies(
            level = level,
            entity = target,
            manager = manager,
            blueprintName = contextSource.blueprintName,
            blueprint = contextSource.blueprint,
            config = updatedConfig,
            registerMainOnly = true,
            activeGraphRole = contextSource.graphRole,
            preventTickingDuringRegistration = true,
        )
        // On a failed registration nothing is written, and the attempted config is returned so the
        // editor keeps the user's edits.
        if (!registered.ok)
            return registered.copy(configJson = updatedConfig.toString())

        // The return inside onFailure leaves saveBlendSpaces itself, so a failed write skips the
        // success result below even though the runtime already holds the new blend spaces.
        runCatching {
            AnimationGraphFileStore.writeOwnerBlendSpaces(contextSource.graphId, updatedConfig)
        }.onSuccess {
            LOGGER.debug(
                "[AnimGraphBlendSpaceSave] graphId={} {}",
                contextSource.graphId,
                summarizeBlendSpaces(updatedConfig),
            )
        }.onFailure { error ->
            return failed(
                payload.entityId,
                contextSource.blueprintName,
                "Failed to update blend space files: ${error.message ?: error.javaClass.simpleName}",
                contextSource.graphRole,
            ).copy(configJson = updatedConfig.toString())
        }

        return registered.copy(
            message = "Saved animation graph blend spaces.",
            configJson = updatedConfig.toString(),
            graphRole = contextSource.graphRole,
            saved = true,
        )
    }
}
