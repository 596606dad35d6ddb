/*
 * Restores an NPC's persisted model and animation-graph bindings and runs its state trees across
 * the entity's lifecycle. When an NPC joins a level, the client only reapplies the model and graph
 * locally. The server also applies them and sends sync payloads to tracking players, then starts
 * each bound state tree. A player who starts tracking the NPC later is sent the same model and
 * graph payloads. Leaving the level stops the trees and drops the entity's manager, and every
 * server tick advances each registered manager.
 */
package cn.velvatec.npc.integration.state_tree

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.GraphValidationException
import cn.velvatec.animation_graph.serialization.GraphValidator
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.npcModelConfig
import cn.velvatec.npc.entity.data.npcStateTreeBinding
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.state_tree.pack.StateTreeDefinitionLoader
import cn.velvatec.state_tree.pack.StateTreePackModule
import cn.velvatec.sync.IntSyncData
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent
import net.neoforged.neoforge.network.PacketDistributor

object NpcStateTreeLifecycle {

    /**
     * HIGHEST priority runs this restore before lower-priority join handlers, so they see the NPC
     * with its model and graphs already applied.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onEntityJoin(event: EntityJoinLevelEvent) {
        val npc = event.entity as? BlankNpcEntity ?: return
        // Client side only reapplies the bindings locally; it sends no packets and starts no state
        // trees.
        if (event.level.isClientSide) {
            restoreClientModelBinding(npc)
            restoreAnimationGraphBinding(npc)
            return
        }
        restoreServerModelBinding(npc) { payload ->
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(npc, payload)
        }
        (event.level as? ServerLevel)?.let { restoreServerAnimationGraphBinding(it, npc) }
        // Bound ids are resolved before logging and starting, so trees whose definitions fail to
        // load or are missing are skipped.
        val bound = boundStateTreeIds(npc)
        DbeNpc.LOGGER.debug("NpcStateTreeLifecycle: join entity={} bound={}", npc.uuid, bound.map { it.toString() })
        bound.forEach { stateTreeId ->
            StateTreeBridgeService.start(npc, stateTreeId)
        }
        // This runs after the explicitly bound trees have been started.
        StateTreePackModule.tryStartFor(npc)
    }

    @SubscribeEvent
    fun onPlayerStartTracking(event: PlayerEvent.StartTracking) {
        val npc = event.target as? BlankNpcEntity ?: return
        val player = event.entity as? ServerPlayer ?: return
        val level = npc.level() as? ServerLevel ?: return
        // This path serves a player who starts tracking after the NPC joined, so payloads go to
        // that player alone rather than to every tracker.
        restoreServerModelBinding(npc) { payload -> PacketDistributor.sendToPlayer(player, payload) }
        syncRestoredAnimationGraphs(
            NpcAnimationGraphAuthoringService.restorePersistedAnimationBinding(level, npc)
        ) { payload ->
            PacketDistributor.sendToPlayer(player, payload)
        }
    }

    @SubscribeEvent
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        if (event.level.isClientSide) return
        val npc = event.entity as? BlankNpcEntity ?: return
        // Trees are stopped before the manager is removed from the registry by UUID.
        boundStateTreeIds(npc).forEach { stateTreeId ->
            StateTreeBridgeService.stop(npc, stateTreeId)
        }
        StateTreeManagerRegistry.remove(npc.uuid, false)
    }

    @SubscribeEvent
    fun onServerTick(event: ServerTickEvent.Post) {
        // Post fires after the server tick, so each manager registered at that point is advanced
        // once per tick.
        StateTreeManagerRegistry.forEach { _, manager ->
            manager.progressManagedEntity()
        }
    }

    /**
     * Resolves each raw id from the binding. If resolution throws, the message (or the class name
     * when there is no message) is logged and the entry yields null; a null result logs the
     * missing-definition warning. `.let { null }` turns the logger's Unit into null, so mapNotNull
     * drops the entry. distinct keeps the first of any duplicates, in binding order.
     */
    private fun boundStateTreeIds(entity: BlankNpcEntity): List<ResourceLocation> =
        entity.npcStateTreeBinding.stateTrees.mapNotNull { rawId ->
            runCatching { StateTreeDefinitionLoader.resolveExistingTree(rawId) }
                .onFailure { error ->
                    DbeNpc.LOGGER.warn(
                        "NpcStateTreeLifecycle: binding load failed entity={} value={} reason={}",
                        entity.uuid,
                        rawId,
                        error.message ?: error::class.java.simpleName
                    )
                }
                .getOrNull()
                ?: DbeNpc.LOGGER.warn(
                    "NpcStateTreeLifecycle: binding missing definition entity={} tree={}",
                    entity.uuid,
                    rawId
                ).let { null }
        }.distinct()

    private fun restoreClientModelBinding(entity: BlankNpcEntity): ModelIndex? =
        restoreModelBinding(entity, side = "CLIENT")

    private fun restoreServerModelBinding(
        entity: BlankNpcEntity,
        send: (ModelIndexSyncPayload) -> Unit
    ): ModelIndex? {
        // When the restore fails, nothing is sent and null is returned, so callers send no model
        // payload for an unrestorable NPC.
        val modelIndex = restoreModelBinding(entity, side = "SERVER") ?: return null
        val type = DbeSyncerTypeRegistry.ENTITY.get()
        send(ModelIndexSyncPayload(type, IntSyncData(entity.id), modelIndex))
        return modelIndex
    }

    /**
     * Each rejection returns null: a blank or whitespace-only index does so silently, and an
     * unparsable index, one whose type is not "entity", or one absent from ModelOrigin.ORIGINS
     * also logs a warning with the side tag.
     */
    private fun restoreModelBinding(entity: BlankNpcEntity, side: String): ModelIndex? {
        val modelConfig = entity.npcModelConfig
        val raw = modelConfig.modelIndex.trim()
        if (raw.isBlank()) return null
        val modelIndex = ModelIndex.parse(raw)
        if (modelIndex == null || modelIndex.type != "entity") {
            DbeNpc.LOGGER.warn(
                "[NpcModelRestore] invalid persisted model entity={} side={} raw={}",
                entity.uuid,
                side,
                raw
            )
            return null
        }
        if (!ModelOrigin.ORIGINS.containsKey(modelIndex)) {
            DbeNpc.LOGGER.warn(
                "[NpcModelRestore] missing model entity={} side={} model={}",
                entity.uuid,
                side,
                modelIndex
            )
            return null
        }
        // A missing animatable interface or model controller returns null without logging, and the
        // model is set only after every earlier check has passed.
        val animatable = entity as? AnimationEntityAnimatable<*> ?: return null
        val modelController = animatable.modelController ?: return null
        modelController.setModel(modelIndex)
        DbeNpc.LOGGER.debug(
            "[NpcModelRestore] restored entity={} side={} model={} graph={}",
            entity.uuid,
            side,
            modelIndex,
            modelConfig.animationGraphId
        )
        return modelIndex
    }

    /**
     * Needs both a resolvable graph id and a registered definition; otherwise it returns with the
     * bindings left unchanged.
     */
    private fun restoreAnimationGraphBinding(entity: BlankNpcEntity) {
        val modelConfig = entity.npcModelConfig
        val graphId = modelConfig.resolveAnimationGraphId() ?: return
        val definition = GraphRegistry.get(graphId) ?: return
        val modelIndex = modelConfig.resolveModelIndex()
        // The error summary keeps at most the first three validation errors; for example, five
        // errors become "type: message; type: message; type: message". Any other exception falls
        // back to its message or class name.
        val validationError = runCatching {
            GraphValidator.validateWithModel(definition, ModelOrigin.getOrEmpty(modelIndex))
        }.exceptionOrNull()?.let { error ->
            (error as? GraphValidationException)
                ?.errors
                ?.take(3)
                ?.joinToString("; ") { "${it.type}: ${it.message}" }
                ?: error.message
                ?: error::class.java.simpleName
        }
        // A graph that fails validation is unbound from the model and the parallel graph is
        // disabled, instead of binding a graph that does not match the model.
        if (validationError != null) {
            GraphRegistry.unbindModel(modelIndex)
            (entity as? AnimationEntityAnimatable<*>)?.animController?.disableParallelGraph()
            return
        }
        // The model is set again after binding, which leaves the controller holding the index that
        // was just bound.
        GraphRegistry.bindModel(modelIndex, graphId)
        (entity as? AnimationEntityAnimatable<*>)?.modelController?.setModel(modelIndex)
    }

    private fun restoreServerAnimationGraphBinding(level: ServerLevel, entity: BlankNpcEntity) {
        syncRestoredAnimationGraphs(
            NpcAnimationGraphAuthoringService.restorePersistedAnimationBinding(level, entity)
        ) { payload ->
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload)
        }
    }

    private fun syncRestoredAnimationGraphs(
        results: List<NpcAnimationGraphAuthoringService.EditResult>,
        send: (S2CNpcAnimationGraphEditResultPayload) -> Unit
    ) {
        // Failed results and results with a blank blueprint are dropped, so an empty or all-failed
        // list sends nothing.
        results.asSequence()
            .filter { it.ok && it.blueprintJson.isNotBlank() }
            // Blank out the blueprint JSON and clear the eleventh field before sending.
            .map {
                // Every component is passed to copy by position, so this call depends on the
                // primary-constructor order of EditResult; reordering its fields would shift the
                // values without any error.
                it.copy(
                    it.component1(), it.component2(), it.component3(), "", it.component5(),
                    it.component6(), it.component7(), it.component8(), it.component9(),
                    it.component10(), false
                )
            }
            .forEach { send(S2CNpcAnimationGraphEditResultPayload.from(it)) }
    }
}
