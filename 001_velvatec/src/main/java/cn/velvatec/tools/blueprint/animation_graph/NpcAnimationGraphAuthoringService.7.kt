package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.animation_graph.serialization.SparkGraphAssetCodec
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.animation_graph.C2SRollbackNpcAnimationGraphTempFilesPayload
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.animation_graph.AnimationGraphTemporaryFiles
import com.google.gson.JsonObject
import ltd.opens.mg.mc.MaingraphforMC
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity

/**
 * Server-side handlers for authoring animation graphs on NPCs; every path returns early when the
 * caller, level, graph id or blueprint manager is unusable.
 */
object NpcAnimationGraphAuthoringService {
    private val LOGGER = DbeNpc.logger("AnimationGraphAuthoring")

    fun rollbackTemporaryFiles(
        player: ServerPlayer,
        payload: C2SRollbackNpcAnimationGraphTempFilesPayload,
    ) {
        // Denied rollbacks are logged with only the first eight characters of the player UUID.
        if (!DbeEditorPermissions.canEdit(player)) {
            LOGGER.warn(
                "[AnimGraphTemp] rollback denied player={} owner={}",
                player.uuid.toString().take(8),
                payload.ownerGraphId,
            )
            return
        }

        // A level that is not a ServerLevel, an unparsable owner id, or no server manager all end
        // the rollback silently, before any temporary file is touched.
        val level = player.level() as? ServerLevel ?: return
        val ownerGraphId = ResourceLocation.tryParse(payload.ownerGraphId.trim()) ?: run {
            LOGGER.warn("[AnimGraphTemp] rollback invalid owner={}", payload.ownerGraphId)
            return
        }
        val manager = MaingraphforMC.getServerManager() ?: return

        // Temporary files are collected per player and owner, so one player's rollback is limited
        // to their own candidates.
        val sources = AnimationGraphTemporaryFiles.rollbackOwner(player.uuid, ownerGraphId)
        val ownerSource = AnimationGraphFileStore.read(ownerGraphId)
        // When the owner graph has no stored source, the reference set is empty; it is used only
        // for trace logging and never decides what gets deleted.
        val ownerDirectRefs = ownerSource?.let { extractReferencedGraphIds(it.blueprint, it.graphId) } ?: emptySet()
        LOGGER.debug(
            "[AnimGraphTempTrace] rollbackStart player={} owner={} candidates={} ownerExists={} directRefs={}",
            player.uuid.toString().take(8),
            AnimationGraphFileStore.ownerGraphId(ownerGraphId),
            sources.size,
            ownerSource != null,
            ownerDirectRefs.joinToString(","),
        )

        var deleted = 0
        sources.forEach { source ->
            // Only files that belong to the requested owner graph are removed.
            if (AnimationGraphFileStore.ownerGraphId(source.graphId) != AnimationGraphFileStore.ownerGraphId(ownerGraphId)) {
                return@forEach
            }
            LOGGER.debug(
                "[AnimGraphTempTrace] rollbackCandidate graphId={} blueprint={} directReferencedByOwner={} sourceExistsBefore={}",
                source.graphId,
                source.blueprintName,
                ownerDirectRefs.contains(source.graphId),
                AnimationGraphFileStore.exists(source.graphId),
            )
            // Only successful deletions are counted, so "deleted" can be below "requested" in the
            // summary log.
            if (deleteAnimationGraphFiles(level, manager, source).success) {
                deleted++
            }
        }
        LOGGER.debug(
            "[AnimGraphTemp] rollbackFiles owner={} requested={} deleted={}",
            AnimationGraphFileStore.ownerGraphId(ownerGraphId),
            sources.size,
            deleted,
        )
    }

    private fun preflightBlueprintRegistration(
        level: ServerLevel,
        entity: LivingEntity,
        blueprintName: String,
        blueprint: JsonObject,
        configOverride: JsonObject? = null,
        rebindEntity: Boolean = true,
        graphRole: String = "animation",
    ): EditResult? {
        val graphId = graphIdForBlueprint(blueprintName, blueprint)
        val isInternalGraph = graphId?.let { AnimationGraphFileStore.isInternalGraphId(it) } ?: false
        // Internal graphs never rebind the entity, so they are not validated here.
        val effectiveRebindEntity = rebindEntity && !isInternalGraph
        // Validation runs only for animation graphs that will rebind the entity; every other
        // combination returns null, letting registration proceed unchecked.
        if (graphRole == "animation" && effectiveRebindEntity) {
            return runCatching {
                val metadataDefaults = animationGraphMetadataDefaults(entity, graphRole, graphId)
                val config = configOverride ?: readRequiredSourceConfig(blueprintName, entity, graphRole)
                val prepared = prepareBlueprintForRegistration(level, blueprintName, blueprint, config, metadataDefaults)
                val authoringBlueprint = prepared.blueprint
                val registrationConfig = graphId?.let { markGraphScope(prepared.config, it) } ?: prepared.config
                // Decoding below assumes authoring form, so a non-authoring source is turned into
                // a failure result here rather than being decoded.
                check(ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(authoringBlueprint)) {
                    "Animation graph source must be an authoring blueprint: $blueprintName"
                }
                val definition = ForMcAnimationGraphAuthoringCodec.decode(null, authoringBlueprint, registrationConfig)
                val bindingModelIndex = modelIndexOf(entity)
                // A non-null validation message becomes a failed result carrying the encoded graph
                // and normalized config; a null message makes the runCatching yield null, so
                // preflight passes.
                graphModelValidationMessage(definition, bindingModelIndex)?.let { message ->
                    EditResult(
                        entity.id,
                        blueprintName,
                        false,
                        message,
                        false,
                        SparkGraphAssetCodec.encode(definition).toString(),
                        SparkAnimationGraphSidecarConfig.normalize(registrationConfig).toString(),
                        graphRole,
                        bindingModelIndex.toString(),
                        false,
                    )
                }
            }.getOrElse { error ->
                val message = error.message ?: error.javaClass.simpleName
                EditResult(
                    entity.id,
                    blueprintName,
                    false,
                    "Animation blueprint validation failed: $message",
                    false,
                    blueprint.toString(),
                    (configOverride ?: readConfigOrNull(blueprintName))?.toString() ?: "",
                    graphRole,
                    modelIndexOf(entity).toString(),
                    false,
                )
            }
        }
        return null
    }

    private fun registerBlueprintWithDependencies(
        level: ServerLevel,
        entity: LivingEntity,
        manager: BlueprintManager,
        blueprintName: String,
        blueprint: JsonObject,
        configOverride: JsonObject? = null,
        persistConfig: Boolean = false,
        rebindEntity: Boolean = true,
        graphRole: String = "animation",
        refreshControllers: Boolean = true,
    ): EditResult {
        // Preflight runs before dependencies are registered, so a rejected blueprint leaves no
        // referenced graphs registered on its behalf.
        preflightBlueprintRegistration(level, entity, blueprintName, blueprint, configOverride, rebindEntity, graphRole)
            ?.let { return it }
        // The returned per-dependency results are discarded; only the top-level registration
        // result reaches the caller.
        registerBlueprintDependencies(level, entity, manager, blueprintName, blueprint)
        return registerBlueprint(
            level,
            entity,
            blueprintName,
            blueprint,
            configOverride,
            persistConfig,
            rebindEntity,
            graphRole,
            refreshControllers,
        )
    }

    private fun registerBlueprintDependencies(
        level: ServerLevel,
        entity: LivingEntity,
        manager: BlueprintManager,
        blueprintName: String,
        blueprint: JsonObject,
    ): List<EditResult> {
        val results = ArrayList<EditResult>()
        // The two fresh sets give each call its own state for the reference walk, so nothing is
        // shared between separate registrations. Referenced graphs are loaded from the file store,
        // and an unreadable graph id resolves to null.
        registerReferencedAnimationBlueprints(
            level,
            entity,
            blueprintName,
            blueprint,
            LinkedHashSet(),
            LinkedHashSet(),
            results,
        ) { graphId -> AnimationGraphFileStore.read(graphId)?.let { it.blueprintName to it.blueprint } }
        return results
    }
}
