/*
 * Switches a server player to a model index that ModelDefaultHumanoid counts as vanilla, and tells
 * clients about the switch. restore first unbinds the animation graph, then sets and saves the
 * model index. It then sends the index to the player and every client tracking them, and finally
 * syncs the unbound graph state. enforceSavedVanilla re-applies the saved index through restore,
 * so it returns false whenever the saved model is not vanilla.
 */
package cn.velvatec.npc.player

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.sync.IntSyncData
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

internal object VanillaPlayerRestoreService {

    fun isVanilla(player: ServerPlayer): Boolean {
        return ModelDefaultHumanoid.isPlayerVanilla(PlayerModelBindingService.currentModelIndex(player))
    }

    fun restore(player: ServerPlayer, modelIndex: ModelIndex): Boolean {
        val exactVanilla = ModelDefaultHumanoid.isPlayerVanilla(modelIndex)
        if (!exactVanilla) {
            return false
        }
        // If either this check or the vanilla check fails, the method returns false before
        // anything is unbound, saved or sent.
        val animatable = player as? AnimationEntityAnimatable<*> ?: return false

        PlayerAnimationGraphBindingService.unbind(player)
        animatable.modelController.setModel(modelIndex)
        PlayerModelBindingService.saveModelIndex(player, modelIndex)
        syncModel(player, modelIndex)
        PlayerAnimationGraphBindingService.syncUnbound(player)
        return true
    }

    fun enforceSavedVanilla(player: ServerPlayer): Boolean {
        return restore(player, PlayerModelBindingService.currentModelIndex(player))
    }

    fun syncGraphUnboundTo(player: ServerPlayer, watcher: ServerPlayer) {
        PlayerAnimationGraphBindingService.syncUnboundTo(player, watcher)
    }

    private fun syncModel(player: ServerPlayer, modelIndex: ModelIndex) {
        // The payload names the player by entity id, so every receiving client, including the
        // player's own, updates its copy of that entity's model.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            ModelIndexSyncPayload(DbeSyncerTypeRegistry.ENTITY.get(), IntSyncData(player.id), modelIndex)
        )
    }
}
