/*
 * Carries a faction-creation request, made of an entity id, a faction id, a display name and a
 * request id, from client to server. STREAM_CODEC turns the four fields into bytes and back in one
 * fixed order. handle passes the decoded payload and its context to
 * NpcFactionEditorService.handleCreateFaction.
 */
package cn.velvatec.npc.network.editor.faction

import cn.velvatec.npc.server.editor.NpcFactionEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SCreateFactionPayload(
    val entityId: Int,
    val factionId: String,
    val displayName: String,
    val requestId: Long
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Sender and receiver must register this same dbe_npc id, and no other payload type may
         * use it.
         */
        val TYPE: CustomPacketPayload.Type<C2SCreateFactionPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/create_faction")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SCreateFactionPayload> = object : StreamCodec<ByteBuf, C2SCreateFactionPayload> {
            // Reads in exactly the order encode writes: a var-int, two length-prefixed UTF-8
            // strings, then a raw eight-byte long. Reordering one side without the other misreads
            // every field after the change.
            override fun decode(buf: ByteBuf): C2SCreateFactionPayload {
                return C2SCreateFactionPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    factionId = ByteBufCodecs.STRING_UTF8.decode(buf),
                    displayName = ByteBufCodecs.STRING_UTF8.decode(buf),
                    requestId = buf.readLong()
                )
            }

            override fun encode(buf: ByteBuf, value: C2SCreateFactionPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.factionId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.displayName)
                buf.writeLong(value.requestId)
            }
        }

        fun handle(payload: C2SCreateFactionPayload, context: IPayloadContext) {
            // enqueueWork runs the service call on the main thread rather than on the network
            // thread that decoded the packet.
            context.enqueueWork {
                NpcFactionEditorService.handleCreateFaction(payload, context)
            }
        }
    }
}
