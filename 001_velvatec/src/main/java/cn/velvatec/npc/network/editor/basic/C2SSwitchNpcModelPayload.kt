/*
 * Carries a request to switch an NPC's model and returns the outcome to the sender. The payload
 * holds an entity id and a model string, encoded in that order. On the server, the handler moves
 * to the main thread, gets a result from NpcBasicEditorService.switchNpcModel and sends it
 * straight back as an S2CNpcModelSwitchResultPayload.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.server.editor.NpcBasicEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SSwitchNpcModelPayload(
    val entityId: Int,
    val modelIndex: String
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSwitchNpcModelPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/switch_npc_model")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SSwitchNpcModelPayload> =
            object : StreamCodec<ByteBuf, C2SSwitchNpcModelPayload> {
                override fun encode(buf: ByteBuf, value: C2SSwitchNpcModelPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    // The string follows the id, so decode must read them in this same order or
                    // the bytes would be misread.
                    ByteBufCodecs.STRING_UTF8.encode(buf, value.modelIndex)
                }

                override fun decode(buf: ByteBuf): C2SSwitchNpcModelPayload {
                    val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                    // Reads a VarInt length prefix and then that many UTF-8 bytes; a string over
                    // the codec's 32767-character limit makes decoding throw.
                    val modelIndex = ByteBufCodecs.STRING_UTF8.decode(buf)
                    return C2SSwitchNpcModelPayload(entityId, modelIndex)
                }
            }

        fun handle(payload: C2SSwitchNpcModelPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = NpcBasicEditorService.switchNpcModel(player, payload)
                // The reply goes only to the requesting player; no other client is told of the
                // switch here.
                PacketDistributor.sendToPlayer(player, S2CNpcModelSwitchResultPayload.from(result))
            }
        }
    }
}
