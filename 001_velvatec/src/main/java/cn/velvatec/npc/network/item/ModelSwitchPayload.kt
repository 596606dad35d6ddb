/*
 * Carries a model index in a request to change the sending player's model. The handler acts only
 * on a server player and defers its work to the game thread. It rejects indexes that are neither a
 * default model nor a known origin. For a vanilla-player index, it first tries restoring the
 * vanilla player. Otherwise it sets the model and syncs the new index to clients tracking the
 * player, and to the player.
 */
package cn.velvatec.npc.network.item

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.player.VanillaPlayerRestoreService
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.sync.IntSyncData
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class ModelSwitchPayload(
    val modelIndex: ModelIndex,
) : CustomPacketPayload{
    override fun type(): CustomPacketPayload.Type<ModelSwitchPayload> = TYPE

    companion object{
        val TYPE: CustomPacketPayload.Type<ModelSwitchPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "model_switch"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ModelSwitchPayload> =
            StreamCodec.composite(
                ModelIndex.STREAM_CODEC,
                ModelSwitchPayload::modelIndex,
                ::ModelSwitchPayload,
            )

        fun handle(payload: ModelSwitchPayload, context: IPayloadContext){
            // Contexts without a server player are ignored, so this handler does nothing on a
            // client.
            val player = context.player() as? ServerPlayer ?: return
            // The work runs on the main thread, so model state and packet sends happen off the
            // network thread.
            context.enqueueWork {
                val animatable = player as? AnimationAnimatable<*> ?: return@enqueueWork
                // The index is accepted if it is a default model or has an ORIGINS entry; anything
                // else is logged and leaves the model unchanged.
                val modelExists = ModelDefaultHumanoid.isDefault(payload.modelIndex) ||
                    ModelOrigin.ORIGINS.containsKey(payload.modelIndex)
                if (!modelExists) {
                    DbeNpc.LOGGER.warn("玩家 {} 尝试切换到不存在的模型 {}", player.name.string, payload.modelIndex)
                    return@enqueueWork
                }
                // If restore returns true, the handler stops without setModel or a sync; if it
                // returns false, control falls through to the normal model switch.
                if (ModelDefaultHumanoid.isPlayerVanilla(payload.modelIndex) &&
                    VanillaPlayerRestoreService.restore(player, payload.modelIndex)
                ) {
                    DbeNpc.LOGGER.debug("玩家 {} 已还原原版模型", player.name.string)
                    return@enqueueWork
                }
                animatable.modelController.setModel(payload.modelIndex)
                
                // The sync packet names the entity syncer type and the player's entity id, so
                // receiving clients can find which entity's model index to update.
                val syncerType = DbeSyncerTypeRegistry.ENTITY.get()
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    player,
                    ModelIndexSyncPayload(syncerType, IntSyncData(player.id), payload.modelIndex),
                )
                DbeNpc.LOGGER.debug("玩家 {} 切换模型到 {}", player.name.string, payload.modelIndex)
            }
        }
    }
}
