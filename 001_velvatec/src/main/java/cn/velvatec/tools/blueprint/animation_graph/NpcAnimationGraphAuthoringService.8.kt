package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.GraphValidationException
import cn.velvatec.animation_graph.serialization.GraphValidator
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.animation_graph.serialization.SparkGraphAssetCodec
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonObject
import java.nio.charset.StandardCharsets
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob

object NpcAnimationGraphAuthoringService {
    private val LOGGER = DbeNpc.logger("AnimationGraphAuthoring")

    private fun registerBlueprint(
        level: ServerLevel,
        entity: LivingEntity,
        blueprintName: String,
        blueprint: JsonObject,
        configOverride: JsonObject? = null,
        persistConfig: Boolean = false,
        rebindEntity: Boolean = true,
        graphRole: String = "animation",
        refreshControllers: Boolean = true,
    ): EditResult {
        return runCatching {
            val graphId = graphIdForBlueprint(blueprintName, blueprint)
            val isInternalGraph = graphId != null && AnimationGraphFileStore.isInternalGraphId(graphId)
            // Internal graphs never rebind the entity, even when the caller asks for it, so
            // registering one cannot replace the entity's main model binding.
            val effectiveRebindEntity = rebindEntity && !isInternalGraph
            val metadataDefaults = animationGraphMetadataDefaults(entity, graphRole, graphId)
            val config = configOverride ?: readRequiredSourceConfig(blueprintName, entity, graphRole)
            val prepared = prepareBlueprintForRegistration(level, blueprintName, blueprint, config, metadataDefaults)
            val authoringBlueprint = prepared.blueprint
            val registrationConfig = graphId?.let { markGraphScope(prepared.config, it) } ?: prepared.config

            check(ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(authoringBlueprint)) {
                "Animation graph source must be an authoring blueprint: $blueprintName"
            }
            val definition = ForMcAnimationGraphAuthoringCodec.decode(null, authoringBlueprint, registrationConfig)
            LOGGER.debug(
                "[AnimGraphRegister] decoded blueprint={} graphId={} role={} scope={} skeleton={} blendSpaces={} rebind={} effectiveRebind={} refresh={} persistConfig={}",
                blueprintName,
                definition.id,
                graphRole,
                if (isInternalGraph) "internal" else "main",
                definition.skeletonId,
                countBlendSpaces(registrationConfig),
                rebindEntity,
                effectiveRebindEntity,
                refreshControllers,
                persistConfig,
            )
            val bindingModelIndex = if (graphRole == "animation" && effectiveRebindEntity) modelIndexOf(entity) else null
            val message = bindingModelIndex?.let { graphModelValidationMessage(definition, it) }
            if (message != null) {
                // Validation against the bound model happens before the registry is touched, so an
                // incompatible graph leaves any existing registration and binding in place; the
                // failed result still carries the encoded graph and normalized config.
                return EditResult(
                    entity.id, blueprintName, false, message, false,
                    blueprintJson = SparkGraphAssetCodec.encode(definition).toString(),
                    animGraphConfigJson = SparkAnimationGraphSidecarConfig.normalize(registrationConfig).toString(),
                    graphRole = graphRole,
                    modelIndex = bindingModelIndex.toString(),
                    graphRegistered = false,
                )
            }
            // Replace when the id is already registered and register otherwise, so reloading the
            // same blueprint updates it in place.
            val replacing = GraphRegistry.contains(definition.id)
            if (replacing) {
                GraphRegistry.replace(definition.id, definition)
            } else {
                GraphRegistry.register(definition)
            }
            LOGGER.debug(
                "[AnimGraphRegister] registry graphId={} action={} modelBinding={}",
                definition.id,
                if (replacing) "replace" else "register",
                bindingModelIndex,
            )

            // This only logs when normalization changed the config; the source config is never
            // rewritten here, whatever persistConfig says.
            if (persistConfig && registrationConfig.toString() != SparkAnimationGraphSidecarConfig.normalize(config).toString()) {
                LOGGER.debug("[AnimGraphStorage] registration normalized config for blueprint={} without rewriting source config", blueprintName)
            }
            if (graphRole == "animation" && effectiveRebindEntity) {
                val modelIndex = bindingModelIndex ?: modelIndexOf(entity)
                // Players are bound at runtime through the player binding service rather than the
                // shared model binding, so a player's graph never becomes the default for every
                // entity using the same model index.
                if (entity !is ServerPlayer) {
                    GraphRegistry.bindModel(modelIndex, definition.id)
                }
                if (entity is Mob) {
                    getNpcModelConfig(entity).apply {
                        this.modelIndex = modelIndex
                        setAnimationGraphBinding(definition.id, blueprintName)
                    }
                } else if (entity is ServerPlayer) {
                    // A failed player runtime bind throws here, so the error path reports it and
                    // the player binding is never saved.
                    check(PlayerAnimationGraphBindingService.bindRuntime(entity, definition.id)) {
                        "Failed to bind selected player animation graph: ${definition.id}"
                    }
                    PlayerModelBindingService.saveAnimationGraphBinding(entity, definition.id, blueprintName)
                    PlayerModelBindingService.saveModelIndex(entity, modelIndex)
                }
            }
            // 构建运行时 asset
            val runtimeJson = SparkGraphAssetCodec.encode(definition)
            mirrorRuntimeAsset(level, definition.id, runtimeJson)
            val bytes = runtimeJson.toString().toByteArray(StandardCharsets.UTF_8)
            LOGGER.debug(
                "[AnimGraphRegister] runtime graphId={} runtimeKeys={} runtimeBytes={} rebindEntity={} refresh={}",
                definition.id,
                runtimeJson.entrySet().size,
                bytes.size,
                effectiveRebindEntity,
                refreshControllers,
            )
            // Players were already bound above, so only non-player entities are rebound here.
            if (effectiveRebindEntity && entity !is ServerPlayer) {
                rebindEntity(entity)
            }
            // Dependency registrations pass false so that controllers are refreshed and init is
            // broadcast once, after the parent graph is registered.
            if (refreshControllers) {
                GraphRuntimeReloader.refreshControllersAffectedByGraph(
                    graphId = definition.id,
                    reason = "npc_editor_animgraph_reload",
                    side = GraphRuntimeReloader.RuntimeSide.SERVER,
                )
                broadcastAnimationGraphInit(entity, "npc_editor_animgraph_reload")
            }
            EditResult(
                entity.id,
                blueprintName,
                true,
                "Loaded animation blueprint '$blueprintName' as ${definition.id}.",
                false,
                blueprintJson = runtimeJson.toString(),
                animGraphConfigJson = SparkAnimationGraphSidecarConfig.normalize(registrationConfig).toString(),
                graphRole = graphRole,
                modelIndex = modelIndexOf(entity).toString(),
                graphRegistered = effectiveRebindEntity,
            )
        }.getOrElse { error ->
            EditResult(
                entity.id,
                blueprintName,
                false,
                "Animation blueprint validation failed: ${error.message ?: error.javaClass.simpleName}",
                false,
                blueprintJson = blueprint.toString(),
                animGraphConfigJson = configOverride?.toString() ?: readConfigOrNull(blueprintName)?.toString() ?: "",
                graphRole = graphRole,
                modelIndex = modelIndexOf(entity).toString(),
                graphRegistered = false,
            )
        }
    }

    private fun blueprintFromPersistedBinding(
        level: ServerLevel,
        manager: BlueprintManager,
        graphId: ResourceLocation,
        blueprintName: String?,
    ): Pair<String, JsonObject>? {
        if (blueprintName == null) return null
        val blueprint = loadBlueprint(level, manager, blueprintName)
        if (blueprint == null) {
            LOGGER.warn("[AnimGraphRestore] persisted blueprint missing graphId={} blueprint={}", graphId, blueprintName)
            return null
        }
        val blueprintGraphId = graphIdForBlueprint(blueprintName, blueprint)
        // A saved binding is restored only when the blueprint still resolves to the saved graph
        // id; a renamed or edited graph is skipped rather than bound under the wrong id.
        if (blueprintGraphId != graphId) {
            LOGGER.warn(
                "[AnimGraphRestore] persisted blueprint graph mismatch savedGraphId={} blueprint={} blueprintGraphId={}",
                graphId, blueprintName, blueprintGraphId,
            )
            return null
        }
        return blueprintName to blueprint
    }

    private fun registerReferencedAnimationBlueprints(
        level: ServerLevel,
        entity: LivingEntity,
        blueprintName: String,
        blueprint: JsonObject,
        visitedGraphIds: MutableSet<ResourceLocation>,
        registeredDependencyGraphIds: MutableSet<ResourceLocation>,
        results: MutableList<EditResult>,
        findBlueprintByGraphId: (ResourceLocation) -> Pair<String, JsonObject>?,
    ) {
        val graphId = graphIdForBlueprint(blueprintName, blueprint) ?: return
        // visitedGraphIds stops cycles and repeated walks in the reference graph. A graph that
        // references itself, or that is reached twice, is expanded only once.
        if (!visitedGraphIds.add(graphId)) return

        for (referencedGraphId in extractReferencedGraphIds(blueprint, graphId)) {
            val referencedBlueprint = findBlueprintByGraphId(referencedGraphId)
            if (referencedBlueprint == null) {
                LOGGER.warn(
                    "[AnimGraphRestore] referenced graph blueprint missing parent={} parentGraphId={} referencedGraphId={}",
                    blueprintName, graphId, referencedGraphId,
                )
                // A missing dependency is logged and skipped, so the parent can still register
                // without it.
                continue
            }
            val (childBlueprintName, childBlueprint) = referencedBlueprint
            // 先递归注册子动画图的依赖（深度优先）
            registerReferencedAnimationBlueprints(
                level, entity, childBlueprintName, childBlueprint,
                visitedGraphIds, registeredDependencyGraphIds, results, findBlueprintByGraphId,
            )
            // The child's own declared id is preferred, with the referenced id as the fallback, so
            // dedup matches what registerBlueprint will actually register.
            val childGraphId = graphIdForBlueprint(childBlueprintName, childBlueprint) ?: referencedGraphId
            // registeredDependencyGraphIds is kept apart from visitedGraphIds, so a graph reached
            // through several parents is registered once. Children are registered after their own
            // dependencies, depth first.
            if (registeredDependencyGraphIds.add(childGraphId)) {
                val childGraphRole = extractGraphRole(childBlueprintName)
                val childResult = registerBlueprint(
                    level, entity, childBlueprintName, childBlueprint,
                    persistConfig = false, rebindEntity = false,
                    graphRole = childGraphRole, refreshControllers = false,
                )
                // Failed dependencies are only logged and are not added to results, so callers see
                // successes only.
                if (childResult.ok) {
                    results.add(childResult)
                } else {
                    LOGGER.warn(
                        "[AnimGraphRestore] failed dependency graph={} blueprint={}: {}",
                        childGraphId, childBlueprintName, childResult.message,
                    )
                }
            }
        }
    }

    private fun registeredGraphRestoreResult(
        entity: LivingEntity,
        graphId: ResourceLocation,
        blueprintName: String?,
    ): EditResult? {
        // This only reuses a graph that is already in the registry; it returns null when the
        // registry does not have it or the model is incompatible.
        val definition = restoreRegisteredGraphBinding(entity, graphId) ?: return null
        return EditResult(
            entity.id,
            blueprintName ?: "",
            true,
            "",
            false,
            blueprintJson = SparkGraphAssetCodec.encode(definition).toString(),
            graphRole = "animation",
            modelIndex = modelIndexOf(entity).toString(),
            graphRegistered = true,
        )
    }

    private fun restoreRegisteredGraphBinding(
        entity: LivingEntity,
        graphId: ResourceLocation,
    ): ParallelGraphDefinition? {
        val definition = GraphRegistry.get(graphId) ?: return null
        val modelIndex = modelIndexOf(entity)
        val message = graphModelValidationMessage(definition, modelIndex)
        if (message != null) {
            // An incompatible registered graph disables the entity's graph instead of leaving a
            // binding the model cannot play.
            disableEntityGraph(entity)
            LOGGER.warn(
                "[AnimGraphRestore] skip incompatible graph binding entity={} model={} graphId={}: {}",
                entity.id, modelIndex, graphId, message,
            )
            return null
        }
        if (entity is ServerPlayer) {
            // For players the result depends on the runtime bind, and no shared model binding is
            // written.
            return if (PlayerAnimationGraphBindingService.bindRuntime(entity, graphId)) definition else null
        }
        GraphRegistry.bindModel(modelIndex, graphId)
        rebindEntity(entity)
        return definition
    }

    private fun graphModelValidationMessage(definition: ParallelGraphDefinition, modelIndex: ModelIndex): String? {
        val model = ModelOrigin.getOrEmpty(modelIndex)
        // Validation failures surface as exceptions; success means the graph is compatible, and
        // null is returned.
        val result = runCatching { GraphValidator.validateWithModel(definition, model) }
        val error = result.exceptionOrNull() ?: return null
        return if (error is GraphValidationException) {
            // Only the first three errors are kept, so the message stays short enough to show in
            // the editor.
            val details = error.errors.take(3).joinToString("；") { detail -> detail.toString() }
            "动画图 ${definition.id} 与模型 $modelIndex 不兼容：$details"
        } else {
            "动画图 ${definition.id} 与模型 $modelIndex 不兼容：${error.message ?: error.javaClass.simpleName}"
        }
    }

}
