/*
 * Carries a client's request to the server to set the relation between an NPC's source faction and
 * a target, which is either the player or another faction. The stream codec writes the entity id
 * as a VarInt, then the four strings as UTF-8, then the request id as a fixed eight-byte long, and
 * decode reads them back in that same order. On receipt, handle queues the work for the main
 * thread through the payload context and passes the decoded payload and context to
 * NpcFactionEditorService.
 */
package cn.velvatec.npc.network.editor.faction

import cn.velvatec.npc.server.editor.NpcFactionEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SSetFactionRelationPayload(
    val entityId: Int,
    val sourceFactionId: String,
    val targetKind: String,
    val targetFactionId: String,
    val relation: String,
    val requestId: Long
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Expected values of targetKind; the codec accepts any string here, so checking the value
         * is up to the receiver.
         */
        const val TARGET_PLAYER: String = "player"
        const val TARGET_FACTION: String = "faction"

        val TYPE = CustomPacketPayload.Type<C2SSetFactionRelationPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/set_faction_relation")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SSetFactionRelationPayload> = object : StreamCodec<ByteBuf, C2SSetFactionRelationPayload> {
            // The buffer carries no field names, so this order must match encode exactly; swapping
            // two string fields would silently misassign them.
            override fun decode(buf: ByteBuf): C2SSetFactionRelationPayload = C2SSetFactionRelationPayload(
                entityId = ByteBufCodecs.VAR_INT.decode(buf),
                sourceFactionId = ByteBufCodecs.STRING_UTF8.decode(buf),
                targetKind = ByteBufCodecs.STRING_UTF8.decode(buf),
                targetFactionId = ByteBufCodecs.STRING_UTF8.decode(buf),
                relation = ByteBufCodecs.STRING_UTF8.decode(buf),
                requestId = buf.readLong()
            )

            override fun encode(buf: ByteBuf, value: C2SSetFactionRelationPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.sourceFactionId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.targetKind)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.targetFactionId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.relation)
                // Written as a raw long, not a VarInt, so it always takes eight bytes and must be
                // read back with readLong.
                buf.writeLong(value.requestId)
            }
        }

        fun handle(payload: C2SSetFactionRelationPayload, context: IPayloadContext) {
            context.enqueueWork {
                NpcFactionEditorService.handleSetRelation(payload, context)
            }
        }
    }
}
