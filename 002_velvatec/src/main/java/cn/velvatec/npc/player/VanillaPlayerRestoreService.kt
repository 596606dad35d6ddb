/*
 * Switches a player back to the vanilla humanoid model and clears the custom player state.
 * `restore` does nothing unless the requested index is vanilla. It first rebinds the saved asset
 * pack when none is current. It then unbinds the animation graph, clears skill ownership, sets and
 * persists the model, and broadcasts both changes. `isVanilla` and `enforceSavedVanilla` both read
 * the persisted model index.
 */
package cn.velvatec.npc.player

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.sync.IntSyncData
import cn.velvatec.tools.storage.pack.LocalPackIndex
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Swaps a live player entity to the vanilla driver model and unloads DBE player state.
 */
object VanillaPlayerRestoreService {

    fun isVanilla(player: ServerPlayer): Boolean {
        return ModelDefaultHumanoid.isPlayerVanilla(PlayerModelBindingService.currentModelIndex(player))
    }

    /**
     * Returns false without changing anything when the index is not vanilla or the player is not
     * an AnimationEntityAnimatable. Otherwise it returns true after running every step.
     */
    fun restore(player: ServerPlayer, modelIndex: ModelIndex): Boolean {
        val vanillaRequested = ModelDefaultHumanoid.isPlayerVanilla(modelIndex)
        if (!vanillaRequested) {
            return false
        }
        val animatable = player as? AnimationEntityAnimatable<*> ?: return false
        // Rebinding happens only when no pack is current, the saved id is non-blank and
        // LocalPackIndex can still read that pack. A successful rebind also starts the state-tree
        // runtime.
        if (EntityAssetPack.current(player).isBlank()) {
            val bound = PlayerStateTreeBindingService.savedPackId(player)
            if (bound.isNotBlank() && LocalPackIndex.readPack(bound) != null) {
                EntityAssetPack.bind(player, bound)
                PlayerStateTreeBindingService.startRuntime(player)
            }
        }
        PlayerAnimationGraphBindingService.unbind(player)
        SkillRuntime.clearOwner(player)
        animatable.modelController.setModel(modelIndex)
        // The model is set on the controller before the index is persisted, so the live entity and
        // the saved state end up with the same index.
        PlayerModelBindingService.saveModelIndex(player, modelIndex)
        PlayerAnimationGraphBindingService.syncUnbound(player)
        // Clients get the unbound graph before the new model index.
        syncModel(player, modelIndex)
        return true
    }

    /** Re-applies vanilla from persisted player state. */
    fun enforceSavedVanilla(player: ServerPlayer): Boolean {
        val saved = PlayerModelBindingService.currentModelIndex(player)
        // If the saved index is not vanilla, restore returns false and leaves the player
        // untouched.
        return restore(player, saved)
    }

    fun syncGraphUnboundTo(player: ServerPlayer, watcher: ServerPlayer) {
        PlayerAnimationGraphBindingService.syncUnboundTo(player, watcher)
    }

    private fun syncModel(player: ServerPlayer, modelIndex: ModelIndex) {
        // The payload is keyed by the ENTITY syncer type and the player's entity id, and it goes
        // to every tracker of the player and to the player.
        val type = DbeSyncerTypeRegistry.ENTITY.get()
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            ModelIndexSyncPayload(type, IntSyncData(player.id), modelIndex)
        )
    }
}
