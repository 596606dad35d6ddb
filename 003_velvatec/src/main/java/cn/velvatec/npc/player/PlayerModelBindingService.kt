/*
 * Connects ServerPlayer instances to the binding store, which always lives in the overworld's data
 * storage and is therefore shared by all dimensions. Reads resolve the stored index against the
 * player's current asset pack and save back any migrated form. restoreSavedModel then checks that
 * index, applies it to the model controller and broadcasts it to clients.
 */
package cn.velvatec.npc.player

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.sync.IntSyncData
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

object PlayerModelBindingService {
    fun savedBinding(player: ServerPlayer): PlayerModelBindingSavedData.Binding =
        data(player).getBinding(player.uuid)

    // Resolves the saved index against the player's current pack and persists any migrated index.
    fun savedModelIndex(player: ServerPlayer): ModelIndex? {
        val savedIndex = ModelIndex.parse(savedBinding(player).modelIndex) ?: return null
        val pack = EntityAssetPack.current(player)
        // Default and animated player models are mapped to that pack's player model. If the result
        // differs, it is saved so that later reads skip the mapping.
        if (ModelDefaultHumanoid.isPlayerDefaultModel(savedIndex) || ModelDefaultHumanoid.isAnimatedPlayer(savedIndex)) {
            val actualIndex = ModelDefaultHumanoid.playerModelForPack(savedIndex, pack)
            if (actualIndex != savedIndex) {
                saveModelIndex(player, actualIndex)
            }
            return actualIndex
        }
        if (ModelDefaultHumanoid.isPlayerVanilla(savedIndex)) return savedIndex

        // Other indexes are re-scoped to the pack's asset id. The scoped form replaces the saved
        // one only if it differs and the pack really contains it.
        val scopedIndex = ModelIndex.parse(
            LocalPackAssetIdentity.assetId(pack, savedIndex.toString()),
        ) ?: return savedIndex
        if (scopedIndex != savedIndex && scopedIndex in LocalResourcePackRuntimeBridge.modelsInPack(pack)) {
            saveModelIndex(player, scopedIndex)
            return scopedIndex
        }
        return savedIndex
    }

    fun currentModelIndex(player: ServerPlayer): ModelIndex {
        savedModelIndex(player)?.let { return it }
        // With no saved index, the fallbacks are the controller's current model, then the
        // animatable's default, then the entity type's index. A plain default player model is
        // reported as the animated player index.
        val modelIndex = (player as? AnimationEntityAnimatable<*>)
            ?.modelController
            ?.model
            ?.index
            ?: (player as? AnimationEntityAnimatable<*>)
                ?.defaultModelIndex
            ?: ModelIndex.of(player.type)
        return if (ModelDefaultHumanoid.isPlayerDefaultModel(modelIndex)) ModelDefaultHumanoid.animatedPlayerIndex else modelIndex
    }

    fun saveModelIndex(player: ServerPlayer, modelIndex: ModelIndex) {
        data(player).setModelIndex(player.uuid, modelIndex.toString())
    }

    fun saveAnimationGraphBinding(player: ServerPlayer, graphId: ResourceLocation?, blueprintName: String?) {
        data(player).setAnimationGraphBinding(player.uuid, graphId, blueprintName)
    }

    fun restoreSavedModel(player: ServerPlayer): ModelIndex? {
        val modelIndex = savedModelIndex(player) ?: return null
        if (!ModelDefaultHumanoid.isPlayerVanilla(modelIndex)) {
            // Any exception from requiring the model in the player's pack aborts the restore with
            // null. Vanilla player indexes skip this check.
            val loaded = runCatching { LocalResourcePackRuntimeBridge.requireModel(EntityAssetPack.current(player), modelIndex) }
            if (loaded.isFailure) return null
        }
        if (!ModelDefaultHumanoid.isDefault(modelIndex) && modelIndex !in ModelOrigin.ORIGINS) return null
        val animatable = player as? AnimationEntityAnimatable<*> ?: return null
        animatable.modelController.setModel(modelIndex)
        // The model is set on the server first. The index is then sent, keyed by entity id, to the
        // player and everyone tracking them.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            ModelIndexSyncPayload(
                DbeSyncerTypeRegistry.ENTITY.get(),
                IntSyncData(player.id),
                modelIndex,
            ),
        )
        return modelIndex
    }

    private fun data(player: ServerPlayer): PlayerModelBindingSavedData =
        player.server.overworld().dataStorage
            .computeIfAbsent(PlayerModelBindingSavedData.FACTORY, PlayerModelBindingSavedData.DATA_NAME)
}
