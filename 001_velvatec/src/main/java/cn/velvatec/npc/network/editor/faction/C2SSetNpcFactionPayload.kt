/*
 * Sends a client's request to assign a faction to the NPC with the given entity id, tagged with a
 * request id. The codec writes the entity id as a VarInt, the faction id as a UTF-8 string and the
 * request id as an eight-byte long, and decode reads them in that same order. handle queues the
 * work for the main thread and gives the payload and context to NpcFactionEditorService.
 */
package cn.velvatec.npc.network.editor.faction

import cn.velvatec.npc.server.editor.NpcFactionEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SSetNpcFactionPayload(
    val entityId: Int,
    val factionId: String,
    val requestId: Long
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SSetNpcFactionPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/set_faction")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SSetNpcFactionPayload> = object : StreamCodec<ByteBuf, C2SSetNpcFactionPayload> {
            // Reads must follow the write order in encode; a mismatch would shift every later
            // field.
            override fun decode(buf: ByteBuf): C2SSetNpcFactionPayload = C2SSetNpcFactionPayload(
                entityId = ByteBufCodecs.VAR_INT.decode(buf),
                factionId = ByteBufCodecs.STRING_UTF8.decode(buf),
                requestId = buf.readLong()
            )

            override fun encode(buf: ByteBuf, value: C2SSetNpcFactionPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.factionId)
                buf.writeLong(value.requestId)
            }
        }

        fun handle(payload: C2SSetNpcFactionPayload, context: IPayloadContext) {
            context.enqueueWork {
                NpcFactionEditorService.handleSetFaction(payload, context)
            }
        }
    }
}
