/*
 * Carries a client-to-server request to delete one NPC, identified only by its entity id. The id
 * travels as a single VarInt. On arrival, the handler passes the decoded payload and its context
 * to NpcBasicEditorService.handleDelete, without extracting or checking the sender itself.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.server.editor.NpcBasicEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SDeleteNpcPayload(
    val entityId: Int
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SDeleteNpcPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/delete")
        )

        /**
         * Works on a plain ByteBuf, so it needs no registry access; decode must read exactly what
         * encode wrote.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, C2SDeleteNpcPayload> = object : StreamCodec<ByteBuf, C2SDeleteNpcPayload> {
            override fun encode(buf: ByteBuf, value: C2SDeleteNpcPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
            }

            override fun decode(buf: ByteBuf): C2SDeleteNpcPayload {
                return C2SDeleteNpcPayload(
                    ByteBufCodecs.VAR_INT.decode(buf)
                )
            }
        }

        fun handle(payload: C2SDeleteNpcPayload, context: IPayloadContext) {
            // Runs the deletion on the main server thread rather than on the network thread that
            // received the packet.
            context.enqueueWork {
                NpcBasicEditorService.handleDelete(payload, context)
            }
        }
    }
}
