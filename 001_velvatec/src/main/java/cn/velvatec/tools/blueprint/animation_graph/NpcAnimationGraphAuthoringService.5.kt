package cn.velvatec.tools.blueprint.animation_graph

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.npc.player.VanillaPlayerRestoreService
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import com.google.gson.JsonObject
import java.util.LinkedHashSet
import ltd.opens.mg.mc.MaingraphforMC
import ltd.opens.mg.mc.core.blueprint.BlueprintManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import org.slf4j.Logger

object NpcAnimationGraphAuthoringService {
    private val LOGGER: Logger = DbeNpc.logger("AnimationGraphAuthoring")

    /**
     * rebindClientEntity and updateCachedModelIndex tell the caller what to do on the client side;
     * a result with ok false carries a translated message.
     */
    data class EditResult(
        val ok: Boolean,
        val message: String,
        val graphId: ResourceLocation? = null,
        val blueprintName: String? = null,
        val bindingChanged: Boolean = false,
        val rebindClientEntity: Boolean = false,
        val updateCachedModelIndex: Boolean = false,
        val modelIndex: ModelIndex? = null
    )

    /**
     * Returns an empty list when the entity has no persisted graph or nothing could be restored;
     * otherwise one result per referenced graph handled plus the root result last.
     */
    fun restorePersistedAnimationBinding(level: ServerLevel, entity: Mob): List<EditResult> {
        val modelConfig = entity.getNpcModelConfig()
        val graphId = modelConfig.resolveAnimationGraphId()
        if (graphId == null) {
            LOGGER.debug(
                "[AnimGraphRestore] no persisted graph entity={} uuid={} model={} rawGraphId={} blueprint={}",
                entity.id,
                entity.uuid,
                modelConfig.modelIndex,
                modelConfig.animationGraphId,
                modelConfig.animationGraphBlueprintName
            )
            return emptyList()
        }
        // Runs before the restore so that the model index logged next and the binding use a model
        // taken from the graph when none was stored.
        restoreMissingModelIndexFromGraph(entity, graphId)
        LOGGER.debug(
            "[AnimGraphRestore] restoring entity={} uuid={} model={} graphId={} blueprint={}",
            entity.id,
            entity.uuid,
            modelConfig.resolveModelIndex(),
            graphId,
            modelConfig.animationGraphBlueprintName
        )
        return restorePersistedAnimationBinding(
            level,
            entity,
            graphId,
            modelConfig.resolveAnimationGraphBlueprintName()
        )
    }

    fun restorePersistedPlayerAnimationBinding(level: ServerLevel, player: ServerPlayer): List<EditResult> {
        val binding = PlayerModelBindingService.savedBinding(player)
        // A player restored to the vanilla model drops any graph binding even when a graph id is
        // saved.
        if (VanillaPlayerRestoreService.isVanilla(player)) {
            PlayerAnimationGraphBindingService.unbind(player)
            return emptyList()
        }
        val graphId = binding.resolveAnimationGraphId() ?: return emptyList()
        // Marked bound before the restore runs, whatever its outcome.
        PlayerAnimationGraphBindingService.markBound(player)
        return restorePersistedAnimationBinding(level, player, graphId, binding.resolveAnimationGraphBlueprintName())
    }

    fun restoreAutomaticPlayerAnimationBinding(
        level: ServerLevel,
        player: ServerPlayer
    ): List<EditResult> {
        val currentModelIndex = PlayerModelBindingService.currentModelIndex(player)
        val selected = chooseAutomaticPlayerGraphSource(
            currentModelIndex,
            AnimationGraphFileStore.listSources()
        ) ?: return emptyList()
        val results = restorePersistedAnimationBinding(level, player, selected.graphId, selected.blueprintName)
        // The choice is persisted only if at least one result succeeded and asked for a client
        // rebind, so a failed automatic restore leaves the saved binding untouched.
        if (results.any { it.ok && it.rebindClientEntity }) {
            PlayerModelBindingService.saveAnimationGraphBinding(player, selected.graphId, selected.blueprintName)
            // Reads the model index again after restoring rather than reusing the earlier value,
            // since the restore may have changed it.
            PlayerModelBindingService.saveModelIndex(player, PlayerModelBindingService.currentModelIndex(player))
        }
        return results
    }

    internal fun chooseAutomaticPlayerGraphSource(
        modelIndex: ModelIndex,
        sources: List<AnimationGraphFileStore.AnimationGraphSource>
    ): AnimationGraphFileStore.AnimationGraphSource? {
        // Player default models are folded onto the single default humanoid index on both sides,
        // so any player default model matches a source stored under another player default index.
        val player = ModelDefaultHumanoid.isPlayerDefaultModel(modelIndex)
        val target = if (player) ModelDefaultHumanoid.index else modelIndex
        // Returns a source only when exactly one animation graph, not internal, matches the model;
        // none or several matches yield null, so ambiguity never picks a graph.
        return sources.asSequence()
            .filter { it.graphRole == "animation" && !AnimationGraphFileStore.isInternalGraphId(it.graphId) }
            .filter {
                // A source whose model index does not parse maps to null and never equals the
                // target, so it is dropped.
                val parsed = ModelIndex.parse(it.modelIndex)
                parsed?.let { index -> if (ModelDefaultHumanoid.isPlayerDefaultModel(index)) ModelDefaultHumanoid.index else index } == target
            }
            .singleOrNull()
    }

    private fun restorePersistedAnimationBinding(
        level: ServerLevel,
        entity: LivingEntity,
        graphId: ResourceLocation,
        blueprintName: String?
    ): List<EditResult> {
        val manager = MaingraphforMC.getServerManager()
        // Without a server blueprint manager nothing can be loaded; the only possible result is
        // keeping a graph that is already registered for the entity.
        if (manager == null) {
            return registeredGraphRestoreResult(entity, graphId, blueprintName)?.let { listOf(it) } ?: emptyList()
        }

        // Stays null until the first scan lookup, so a restore resolved from the persisted binding
        // never lists all sources.
        var scanIndex: Map<ResourceLocation, AnimationGraphFileStore.AnimationGraphSource>? = null
        // The graph id index over all sources is built on first use and reused afterwards.
        fun findScannedBlueprintByGraphId(targetGraphId: ResourceLocation): Pair<String, JsonObject>? {
            val index = scanIndex ?: AnimationGraphFileStore.listSources()
                .associateBy { it.graphId }
                .also { scanIndex = it }
            val source = index[targetGraphId] ?: return null
            if (source.bundledResource) {
                AnimationGraphFileStore.reloadIfBundled(source, level)
            }
            val blueprint = manager.getBlueprint(source.blueprintName) ?: return null
            return source.blueprintName to blueprint
        }

        val directStarted = System.nanoTime()
        val directBlueprint = blueprintFromPersistedBinding(level, manager, graphId, blueprintName)
        elapsedMillisSince(directStarted)
        var scanLookupMs = 0L

        // The persisted blueprint name is tried first; only when that fails is the full source
        // scan built. When neither finds a blueprint, an already registered graph is kept as the
        // result, and only if none is registered does the restore return empty with a warning.
        val found = directBlueprint ?: run {
            val lookupStarted = System.nanoTime()
            findScannedBlueprintByGraphId(graphId).also { scanLookupMs = elapsedMillisSince(lookupStarted) }
        }
            ?: return registeredGraphRestoreResult(entity, graphId, blueprintName)?.let { listOf(it) }
                ?: emptyList<EditResult>().also {
                    LOGGER.warn(
                        "[AnimGraphRestore] missing persisted graph entity={} graphId={} blueprint={}",
                        entity.id,
                        graphId,
                        blueprintName.orEmpty()
                    )
                }

        val (resolvedBlueprintName, blueprint) = found
        val preflight = preflightBlueprintRegistration(
            level = level,
            entity = entity,
            blueprintName = resolvedBlueprintName,
            graph = blueprint,
            authoritative = true,
            debugLabel = "animation"
        )
        // A failed preflight of the root disables the entity's animation graph and returns only
        // that failure; no referenced graph is registered in that case.
        if (preflight != null) {
            LOGGER.warn(
                "[AnimGraphRestore] preflight failed entity={} graphId={}: {}",
                entity.id,
                graphId,
                preflight.message
            )
            disableEntityGraph(entity)
            return listOf(preflight)
        }
        val results = mutableListOf<EditResult>()
        val referencedVisiting = LinkedHashSet<ResourceLocation>()
        val referencedLoaded = LinkedHashSet<ResourceLocation>()
        val referencedStarted = System.nanoTime()
        registerReferencedAnimationBlueprints(
            level = level,
            entity = entity,
            graphId = resolvedBlueprintName,
            graph = blueprint,
            visiting = referencedVisiting,
            loaded = referencedLoaded,
            results = results,
            scannedBlueprintLookup = { findScannedBlueprintByGraphId(it) }
        )
        elapsedMillisSince(referencedStarted)

        val rootStarted = System.nanoTime()
        val rootResult = registerBlueprint(
            level = level,
            entity = entity,
            blueprintName = resolvedBlueprintName,
            graph = blueprint,
            authoritative = true,
            debugLabel = "animation",
            notifyClient = false
        )
        if (!rootResult.ok) {
            LOGGER.warn(
                "[AnimGraphRestore] failed entity={} graphId={} blueprint={}: {}",
                entity.id,
                graphId,
                resolvedBlueprintName,
                rootResult.message
            )
        }
        elapsedMillisSince(rootStarted)
        results += rootResult
        return results
    }

    private fun blueprintFromPersistedBinding(
        level: ServerLevel,
        manager: BlueprintManager,
        graphId: ResourceLocation,
        blueprintName: String?
    ): Pair<String, JsonObject>? {
        // A null or blank stored name cannot identify a blueprint, so resolution goes straight to
        // the scan.
        if (blueprintName.isNullOrBlank()) return null
        val source = AnimationGraphFileStore.findSource(level, graphId, blueprintName) ?: return null
        // For a non-bundled source the stored name must match exactly, otherwise the binding
        // counts as stale and the caller falls back to the scan; bundled sources are accepted
        // under whatever name the store reports.
        if (!source.bundledResource && source.blueprintName != blueprintName) return null
        return source.blueprintName to (manager.getBlueprint(source.blueprintName) ?: return null)
    }

    private fun registeredGraphRestoreResult(
        entity: LivingEntity,
        graphId: ResourceLocation,
        blueprintName: String?
    ): EditResult? {
        if (SceneGraphRegistry.registeredGraph(entity, MainGraphCoreController.SCENE_ANIMATION_GRAPH, graphId) == null) {
            return null
        }
        LOGGER.debug(
            "[AnimGraphRestore] preserve active graph without blueprint entity={} graphId={} blueprint={}",
            entity.id,
            graphId,
            blueprintName.orEmpty()
        )
        // ok with an empty message and no binding change or client rebind, since the registered
        // graph is left as it is.
        return EditResult(true, "", graphId, blueprintName, false, false)
    }

    private fun disableEntityGraph(entity: LivingEntity) {
        SceneGraphRegistry.disableEntityGraph(entity, MainGraphCoreController.SCENE_ANIMATION_GRAPH)
        if (entity is PlayerModelTarget) {
            AnimationStateMachineRuntime.clear(entity)
            // The chat notice goes only to a player with a live connection, and is sent without
            // writing model state back.
            if (entity is ServerPlayer && entity.connection != null) {
                PlayerModelTarget.runWithoutWriteback(entity) {
                    entity.sendSystemMessage(DbeNpc.translation("message.npc_dbe.animation_graph.disabled_missing"))
                }
            }
        }
    }

    private fun registerReferencedAnimationBlueprints(
        level: ServerLevel,
        entity: LivingEntity,
        graphId: String,
        graph: JsonObject?,
        visiting: MutableSet<ResourceLocation>,
        loaded: MutableSet<ResourceLocation>,
        results: MutableList<EditResult>,
        scannedBlueprintLookup: (ResourceLocation) -> Pair<String, JsonObject>?
    ) {
        val manager = MaingraphforMC.getServerManager() ?: return
        manager.extractReferencedAnimationGraphIds(graph ?: manager.getBlueprint(graphId)).forEach { referencedId ->
            val graphResourceId = referencedId.resourceLocation()
            // A referenced id already in visiting is skipped, so a graph that references itself or
            // an ancestor is never recursed into again; because ids are only added, each
            // referenced id is handled at most once per restore.
            if (!visiting.add(graphResourceId)) {
                return@forEach
            }
            if (graphResourceId in loaded) {
                return@forEach
            }
            // An empty blueprint name makes the lookup go by graph id alone.
            val source = AnimationGraphFileStore.findSource(level, graphResourceId, "")
            if (source == null) {
                results += EditResult(
                    false,
                    DbeNpc.translationText(
                        "message.npc_dbe.animation_graph.referenced_missing",
                        referencedId,
                        graphId
                    )
                )
                return@forEach
            }
            if (source.bundledResource) {
                AnimationGraphFileStore.reloadIfBundled(source, level)
            }
            val blueprintName = source.blueprintName
            val referencedGraph = manager.getBlueprint(blueprintName)
            // A blank name or a blueprint absent from the manager is reported as a missing
            // reference, the same as a missing source.
            if (blueprintName.isBlank() || referencedGraph == null) {
                results += EditResult(
                    false,
                    DbeNpc.translationText(
                        "message.npc_dbe.animation_graph.referenced_missing",
                        referencedId,
                        graphId
                    )
                )
                return@forEach
            }
            val preflight = preflightBlueprintRegistration(
                level = level,
                entity = entity,
                blueprintName = blueprintName,
                graph = referencedGraph,
                authoritative = true,
                debugLabel = referencedId
            )
            if (preflight != null) {
                results += preflight
                return@forEach
            }
            val nested = blueprintAndEventGraphIds(
                manager.extractReferencedAnimationGraphIds(referencedGraph),
                wholeGraphReferences = true
            )
            // Referenced graphs are registered depth first: everything a graph references is
            // registered before the graph itself, and the root is registered by the caller last of
            // all.
            if (nested.isNotEmpty()) {
                registerReferencedAnimationBlueprints(
                    level = level,
                    entity = entity,
                    graphId = blueprintName,
                    graph = referencedGraph,
                    visiting = visiting,
                    loaded = loaded,
                    results = results,
                    scannedBlueprintLookup = scannedBlueprintLookup
                )
            }
            results += registerBlueprint(
                level = level,
                entity = entity,
                blueprintName = blueprintName,
                graph = referencedGraph,
                updateBinding = false,
                authoritative = true,
                debugLabel = referencedId,
                notifyClient = false
            )
            // The id is marked loaded only after registration, so a graph whose preflight failed
            // or whose source was missing stays out of loaded while remaining in visiting.
            loaded += graphResourceId
        }
    }

}
