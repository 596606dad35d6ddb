/*
 * Server-side access to PlayerModelBindingSavedData, fetching the shared instance from the
 * overworld's data storage and reading or writing a player's binding by UUID. Saving only changes
 * persisted data. restoreSavedModel applies a saved model to the player entity and broadcasts it.
 */
package cn.velvatec.npc.player

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.sync.IntSyncData
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

object PlayerModelBindingService {
    /** 从持久化数据读取当前玩家的绑定。 */
    fun savedBinding(player: ServerPlayer): PlayerModelBindingSavedData.Binding {
        return data(player).getBinding(player.uuid)
    }

    fun savedModelIndex(player: ServerPlayer): ModelIndex? {
        return ModelIndex.parse(savedBinding(player).modelIndex)
    }

    /** 优先返回持久化的模型索引；其次是玩家当前模型，最后回退到默认模型。 */
    fun currentModelIndex(player: ServerPlayer): ModelIndex {
        savedModelIndex(player)?.let { return it }
        // A player that is not AnimationEntityAnimatable skips both the live model and the default
        // index and falls back to ModelIndex.of(player.type).
        val animatable = player as? AnimationEntityAnimatable<*>
        animatable?.modelController?.model?.index?.let { return it }
        return animatable?.defaultModelIndex ?: ModelIndex.of(player.type)
    }

    fun saveModelIndex(player: ServerPlayer, modelIndex: ModelIndex) {
        data(player).setModelIndex(player.uuid, modelIndex.toString())
    }

    fun saveAnimationGraphBinding(player: ServerPlayer, graphId: ResourceLocation?, blueprintName: String?) {
        data(player).setAnimationGraphBinding(player.uuid, graphId, blueprintName)
    }

    /** 尝试恢复持久化的模型；既非默认人形又未知的索引直接跳过。 */
    fun restoreSavedModel(player: ServerPlayer): ModelIndex? {
        val saved = savedModelIndex(player) ?: return null
        // Only the default humanoid or an index registered in ModelOrigin.ORIGINS is applied; any
        // other saved value stays stored but is ignored.
        if (!ModelDefaultHumanoid.isDefault(saved) && !ModelOrigin.ORIGINS.containsKey(saved)) {
            return null
        }
        val animatable = player as? AnimationEntityAnimatable<*> ?: return null
        animatable.modelController.setModel(saved)
        // Sent after the server-side model is set, so the player and every tracking client receive
        // the same index.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            ModelIndexSyncPayload(
                DbeSyncerTypeRegistry.ENTITY.get(),
                IntSyncData(player.id),
                saved
            )
        )
        return saved
    }

    /**
     * One instance, kept on the overworld and created by the factory on first use, serves players
     * in every dimension.
     */
    private fun data(player: ServerPlayer): PlayerModelBindingSavedData {
        return player.server.overworld().dataStorage.computeIfAbsent(
            PlayerModelBindingSavedData.FACTORY,
            PlayerModelBindingSavedData.DATA_NAME
        )
    }
}
