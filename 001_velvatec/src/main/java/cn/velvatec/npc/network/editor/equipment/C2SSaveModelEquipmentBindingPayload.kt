/*
 * Carries an entity id, a ModelIndex and a binding draft as JSON text from the editor to the
 * server. There, ModelEquipmentBindingAuthoringService.save processes it, and the outcome goes
 * back to the same player as S2CModelEquipmentBindingSaveResultPayload. The codec writes a VarInt
 * id, then the ModelIndex with its own codec, then the JSON through writeText, which caps it at
 * MAX_TEXT_CHARS (1,048,576 characters). Decode reads the values back in that order with the same
 * cap, and the JSON stays an unparsed string on the wire.
 */
package cn.velvatec.npc.network.editor.equipment

import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.server.editor.ModelEquipmentBindingAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 保存模型部件到 NPC 装备槽绑定的请求包，编辑器通过 JSON 草稿向服务端提交绑定。
 */
public data class C2SSaveModelEquipmentBindingPayload(
    public val entityId: Int,
    public val modelIndex: ModelIndex,
    public val bindingJson: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    public companion object {
        public val TYPE: CustomPacketPayload.Type<C2SSaveModelEquipmentBindingPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/save_model_equipment_binding"))

        public val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSaveModelEquipmentBindingPayload> = object : StreamCodec<RegistryFriendlyByteBuf, C2SSaveModelEquipmentBindingPayload> {
            // The write order here defines the wire layout and must match decode below.
            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SSaveModelEquipmentBindingPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ModelIndex.STREAM_CODEC.encode(buf, value.modelIndex)
                // writeText applies the shared length cap, so a draft longer than the limit makes
                // encoding throw instead of being sent.
                buf.writeText(value.bindingJson)
            }

            // Named arguments are still evaluated in source order, so the id, model index and text
            // are read in the sequence encode wrote them.
            override fun decode(buf: RegistryFriendlyByteBuf): C2SSaveModelEquipmentBindingPayload =
                C2SSaveModelEquipmentBindingPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    modelIndex = ModelIndex.STREAM_CODEC.decode(buf),
                    bindingJson = buf.readText(),
                )
        }

        public fun handle(payload: C2SSaveModelEquipmentBindingPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the task ends here and no result packet is
                // sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = ModelEquipmentBindingAuthoringService.save(player, payload)
                // The result is sent only to the requesting player, inside the same queued task
                // and after save returns.
                PacketDistributor.sendToPlayer(player, S2CModelEquipmentBindingSaveResultPayload.from(result))
            }
        }
    }
}
