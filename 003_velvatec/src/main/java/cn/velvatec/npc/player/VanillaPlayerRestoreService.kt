/*
 * Returns a player to the exact vanilla model. When the index is vanilla and the player is
 * animatable, it unbinds the animation graph, clears skill ownership, and applies and persists the
 * model. It then syncs the unbound graph and sends the model index to trackers and the player.
 */
package cn.velvatec.npc.player

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.sync.IntSyncData
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

object VanillaPlayerRestoreService {
    fun isVanilla(player: ServerPlayer): Boolean =
        ModelDefaultHumanoid.isPlayerVanilla(PlayerModelBindingService.currentModelIndex(player))

    fun restore(player: ServerPlayer, modelIndex: ModelIndex): Boolean {
        val exactVanilla = ModelDefaultHumanoid.isPlayerVanilla(modelIndex)
        // A non-vanilla index is rejected before any state changes, so false means nothing was
        // touched.
        if (!exactVanilla) return false
        // A player without an animation controller is also left untouched.
        val animatable = player as? AnimationEntityAnimatable<*> ?: return false
        PlayerAnimationGraphBindingService.unbind(player)
        SkillRuntime.clearOwner(player)
        animatable.modelController.setModel(modelIndex)
        // Persisting here lets enforceSavedVanilla reapply the same index later.
        PlayerModelBindingService.saveModelIndex(player, modelIndex)
        PlayerAnimationGraphBindingService.syncUnbound(player)
        syncModel(player, modelIndex)
        return true
    }

    /**
     * Reapplies the stored model and returns false when it is not vanilla.
     */
    fun enforceSavedVanilla(player: ServerPlayer): Boolean =
        restore(player, PlayerModelBindingService.currentModelIndex(player))

    fun syncGraphUnboundTo(player: ServerPlayer, watcher: ServerPlayer) {
        PlayerAnimationGraphBindingService.syncUnboundTo(player, watcher)
    }

    private fun syncModel(player: ServerPlayer, modelIndex: ModelIndex) {
        val syncer = DbeSyncerTypeRegistry.ENTITY.get()
        val data = IntSyncData(player.id)
        // The payload is keyed by entity id through the ENTITY syncer and goes to every tracking
        // player and to the player itself.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            ModelIndexSyncPayload(syncer, data, modelIndex),
        )
    }
}
