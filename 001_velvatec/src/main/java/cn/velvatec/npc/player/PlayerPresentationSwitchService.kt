/*
 * Switches a server player's visible model and animation graph, or puts them back to the vanilla
 * player look, and reports success or a short failure code. The inputs are checked first: the
 * player, the model, whether the model is loaded, the graph id, whether the player is animatable
 * and the server level. Only then is any state changed. The new model and graph binding are saved,
 * and the graph is rebuilt from that saved binding. If any rebuild result fails or the graph is
 * not registered, the previous binding is restored. On success, the graph results and the model
 * index are sent to the player and every player tracking them.
 */
package cn.velvatec.npc.player

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.sync.IntSyncData
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService

import kotlin.jvm.JvmStatic

import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity

import net.neoforged.neoforge.network.PacketDistributor

object PlayerPresentationSwitchService {
    /**
     * failureReason is empty on success. Otherwise it holds a fixed code such as "invalid_model"
     * or the message of a failed graph edit result.
     */
    data class Result(val success: Boolean, val failureReason: String = "")

    @JvmStatic
    fun switchPresentation(
        entity: Entity?,
        modelId: String?,
        animationGraphId: String?,
        animationGraphBlueprint: String?,
        restoreVanilla: Boolean,
    ): Result {
        val player = entity as? ServerPlayer ?: return Result(false, "missing_server_player")
        /**
         * When restoreVanilla is set, the model, graph and blueprint arguments are ignored
         * entirely.
         */
        if (restoreVanilla) {
            val ok = VanillaPlayerRestoreService.restore(player, ModelDefaultHumanoid.playerVanillaIndex)
            return Result(ok, if (ok) "" else "vanilla_restore_failed")
        }
        val modelIndex = parseModelIndex(modelId) ?: return Result(false, "invalid_model")
        /**
         * Default humanoid models are accepted without a loaded origin. Any other index must
         * already have an entry in ModelOrigin.ORIGINS.
         */
        if (!ModelDefaultHumanoid.isDefault(modelIndex) && !ModelOrigin.ORIGINS.containsKey(modelIndex)) {
            return Result(false, "model_not_loaded")
        }
        /**
         * A null id is treated as empty and the id is trimmed before parsing. A parse failure
         * returns "invalid_animation_graph" before anything is mutated.
         */
        val graphId = ResourceLocation.tryParse(animationGraphId.orEmpty().trim()) ?: return Result(false, "invalid_animation_graph")
        val animatable = player as? AnimationEntityAnimatable<*> ?: return Result(false, "player_not_animatable")
        val level = player.level() as? ServerLevel ?: return Result(false, "missing_server_level")

        /**
         * The previous binding is captured before any mutation so rollback can reinstate the old
         * model and graph.
         */
        val previous = PlayerModelBindingService.savedBinding(player)
        animatable.modelController.setModel(modelIndex)
        PlayerModelBindingService.saveModelIndex(player, modelIndex)
        /**
         * A null or blank blueprint name is stored as null.
         */
        PlayerModelBindingService.saveAnimationGraphBinding(player, graphId, animationGraphBlueprint?.trim()?.takeIf(String::isNotBlank))
        PlayerAnimationGraphBindingService.markBound(player)
        /**
         * The restore reads the binding saved just above, so the save and markBound steps must run
         * before it.
         */
        val results = NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(level, player)
        val graphLoaded = results.all { it.ok } && GraphRegistry.contains(graphId)
        if (!graphLoaded) {
            rollback(level, player, previous)
            val failed = results.firstOrNull { !it.ok }
            // The failure reason is the message of the first failed result if that message is
            // non-blank. For example, if every result is ok but GraphRegistry lacks graphId, the
            // reason is "animation_graph_not_loaded".
            return Result(false, failed?.message?.takeIf { it.isNotBlank() } ?: "animation_graph_not_loaded")
        }
        /**
         * Clients receive the new graph and model only on this success path. The rollback path
         * sends its own syncs.
         */
        syncGraphResults(player, results)
        syncModel(player, modelIndex)
        return Result(true)
    }

    private fun syncGraphResults(player: ServerPlayer, results: List<NpcAnimationGraphAuthoringService.EditResult>) {
        // Only successful results that carry non-blank blueprint JSON are sent. Each is sent with
        // its message cleared and openEditor false, so clients update without an editor prompt.
        results.asSequence()
            .filter { it.ok && it.blueprintJson.isNotBlank() }
            .map { it.copy(message = "", openEditor = false) }
            .forEach { PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, S2CNpcAnimationGraphEditResultPayload.from(it)) }
    }

    /**
     * If the previous model was the vanilla player, only the vanilla restore runs and the graph
     * binding is left as is. If the previous model is missing or unparseable, the player falls
     * back to vanilla and the graph binding is still restored afterwards.
     */
    private fun rollback(level: ServerLevel, player: ServerPlayer, previous: PlayerModelBindingSavedData.Binding) {
        val previousModel = ModelIndex.parse(previous.modelIndex)
        if (previousModel != null && ModelDefaultHumanoid.isPlayerVanilla(previousModel)) {
            VanillaPlayerRestoreService.restore(player, previousModel)
            return
        }
        if (previousModel != null) {
            PlayerModelBindingService.saveModelIndex(player, previousModel)
            PlayerModelBindingService.restoreSavedModel(player)
        } else {
            VanillaPlayerRestoreService.restore(player, ModelDefaultHumanoid.playerVanillaIndex)
        }
        val previousGraph = previous.resolveAnimationGraphId()
        PlayerModelBindingService.saveAnimationGraphBinding(player, previousGraph, previous.resolveAnimationGraphBlueprintName())
        // With no previous graph the player is unbound and clients are told. Otherwise the binding
        // is re-marked and rebuilt from the restored saved data.
        if (previousGraph == null) {
            PlayerAnimationGraphBindingService.unbind(player)
            PlayerAnimationGraphBindingService.syncUnbound(player)
        } else {
            PlayerAnimationGraphBindingService.markBound(player)
            syncGraphResults(player, NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(level, player))
        }
    }

    private fun syncModel(player: ServerPlayer, modelIndex: ModelIndex) {
        val syncer = DbeSyncerTypeRegistry.ENTITY.get()
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, ModelIndexSyncPayload(syncer, IntSyncData(player.id), modelIndex))
    }

    /**
     * A string that parses as a ModelIndex is accepted only if its type is "entity". A parsed
     * index of another type returns null rather than falling through. Strings that do not parse as
     * a ModelIndex but are valid ResourceLocations are wrapped as entity indexes.
     */
    internal fun parseModelIndex(raw: String?): ModelIndex? {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return null
        ModelIndex.parse(value)?.let { return it.takeIf { index -> index.type == "entity" } }
        return ResourceLocation.tryParse(value)?.let { ModelIndex("entity", it) }
    }
}
