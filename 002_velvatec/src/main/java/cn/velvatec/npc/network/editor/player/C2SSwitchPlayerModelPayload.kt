/*
 * Carries a client request to switch an entity's player model, given as a model index string plus
 * an optional pack id, to the server. The stream codec writes and reads the three fields in one
 * fixed order. On receipt, handle passes the decoded request to PlayerBasicEditorService and sends
 * the result back only to the player who asked.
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
    val packId: String = ""
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SSwitchPlayerModelPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/switch_model")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SSwitchPlayerModelPayload> = object : StreamCodec<ByteBuf, C2SSwitchPlayerModelPayload> {
            override fun encode(buf: ByteBuf, value: C2SSwitchPlayerModelPayload) {
                // Field order here must match decode exactly: a VarInt entity id, then the model
                // index, then the pack id; swapping any two would misread the bytes.
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.modelIndex)
                // packId is always written, even when it still holds its empty default, so decode
                // can read all three fields without a presence flag.
                ByteBufCodecs.STRING_UTF8.encode(buf, value.packId)
            }

            override fun decode(buf: ByteBuf): C2SSwitchPlayerModelPayload {
                return C2SSwitchPlayerModelPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    modelIndex = ByteBufCodecs.STRING_UTF8.decode(buf),
                    packId = ByteBufCodecs.STRING_UTF8.decode(buf)
                )
            }
        }

        fun handle(payload: C2SSwitchPlayerModelPayload, context: IPayloadContext) {
            // The work is queued onto the game thread instead of running on the network thread
            // that received the packet.
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the queued task ends early and no result is
                // sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = PlayerBasicEditorService.switchPlayerModel(player, payload)
                PacketDistributor.sendToPlayer(player, S2CPlayerModelSwitchResultPayload.from(result))
            }
        }
    }
}
