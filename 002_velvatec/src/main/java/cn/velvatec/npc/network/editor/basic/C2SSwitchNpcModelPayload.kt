/*
 * Asks the server to switch an entity's model, chosen by a model index string and an optional pack
 * ID. An inline codec writes the three fields in a fixed order. The server handler performs the
 * switch and returns the outcome to the requesting player.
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
    val modelIndex: String,
    val packId: String = "",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SSwitchNpcModelPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/switch_npc_model")
        )

        /**
         * Decode must read fields in the order encode writes them: VAR_INT entity ID, then model
         * index, then pack ID. The constructor takes its positional arguments in that same order,
         * and reordering either side misreads every packet.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, C2SSwitchNpcModelPayload> = object : StreamCodec<ByteBuf, C2SSwitchNpcModelPayload> {
            override fun decode(buf: ByteBuf): C2SSwitchNpcModelPayload {
                return C2SSwitchNpcModelPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                )
            }

            override fun encode(buf: ByteBuf, value: C2SSwitchNpcModelPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.modelIndex)
                // The pack ID is always written, even when it holds the default, so decode can
                // read exactly three fields without any flag.
                ByteBufCodecs.STRING_UTF8.encode(buf, value.packId)
            }
        }

        fun handle(payload: C2SSwitchNpcModelPayload, context: IPayloadContext) {
            context.enqueueWork {
                // A sender that is not a ServerPlayer gets neither a switch nor a reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = NpcBasicEditorService.switchNpcModel(player, payload)
                // The result goes only to the requesting player, after switchNpcModel returns; no
                // other client is told from here.
                PacketDistributor.sendToPlayer(player, S2CNpcModelSwitchResultPayload.from(result))
            }
        }
    }
}
