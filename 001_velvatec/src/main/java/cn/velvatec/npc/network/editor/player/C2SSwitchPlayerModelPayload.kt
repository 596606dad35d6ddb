/*
 * Carries a client request to switch an entity's model, naming the entity by id and the model by a
 * string index. The codec writes the VAR_INT id first and the UTF-8 string second, and decode
 * reads them back in that order. On the game thread the handler drops the request if the sender is
 * not a ServerPlayer. Otherwise it asks PlayerBasicEditorService to switch the model and replies
 * only to that sender with an S2CPlayerModelSwitchResultPayload built from the result.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SSwitchPlayerModelPayload(
    val entityId: Int,
    val modelIndex: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SSwitchPlayerModelPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/switch_model"),
        )

        val STREAM_CODEC = object : StreamCodec<ByteBuf, C2SSwitchPlayerModelPayload> {
            override fun encode(buf: ByteBuf, value: C2SSwitchPlayerModelPayload) {
                // The id goes out as a variable-length int, so a small id such as 42 takes one
                // byte. Swapping the id and the string here would break decode, which reads them
                // in this order.
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.modelIndex)
            }

            override fun decode(buf: ByteBuf): C2SSwitchPlayerModelPayload {
                return C2SSwitchPlayerModelPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    modelIndex = ByteBufCodecs.STRING_UTF8.decode(buf),
                )
            }
        }

        fun handle(payload: C2SSwitchPlayerModelPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If there is no server-side player, nothing is switched and the client gets no
                // reply at all.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = PlayerBasicEditorService.switchPlayerModel(player, payload)
                PacketDistributor.sendToPlayer(player, S2CPlayerModelSwitchResultPayload.from(result))
            }
        }
    }
}
