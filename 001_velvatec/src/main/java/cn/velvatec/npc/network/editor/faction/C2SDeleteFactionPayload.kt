/*
 * Carries a faction-deletion request from client to server. Besides the entity id, the faction id
 * and a request id, it holds a second id, replacementFactionId. STREAM_CODEC turns the fields into
 * bytes and back in a fixed order. handle forwards the payload to
 * NpcFactionEditorService.handleDeleteFaction.
 */
package cn.velvatec.npc.network.editor.faction

import cn.velvatec.npc.server.editor.NpcFactionEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SDeleteFactionPayload(
    val entityId: Int,
    val factionId: String,
    val replacementFactionId: String,
    val requestId: Long
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The delete_faction path keeps this payload apart from the create and rename payloads,
         * which share the same field types.
         */
        val TYPE: CustomPacketPayload.Type<C2SDeleteFactionPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/delete_faction")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SDeleteFactionPayload> = object : StreamCodec<ByteBuf, C2SDeleteFactionPayload> {
            // The field order must match encode exactly. Both ids are plain UTF-8 strings, so
            // swapping factionId and replacementFactionId on one side alone would still decode
            // without error, but the two ids would be reversed.
            override fun decode(buf: ByteBuf): C2SDeleteFactionPayload {
                return C2SDeleteFactionPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    factionId = ByteBufCodecs.STRING_UTF8.decode(buf),
                    replacementFactionId = ByteBufCodecs.STRING_UTF8.decode(buf),
                    requestId = buf.readLong()
                )
            }

            override fun encode(buf: ByteBuf, value: C2SDeleteFactionPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.factionId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.replacementFactionId)
                // The request id is written as a full eight-byte long, not as a var-int, and
                // decode reads it back with readLong.
                buf.writeLong(value.requestId)
            }
        }

        fun handle(payload: C2SDeleteFactionPayload, context: IPayloadContext) {
            // Defers the delete to the main thread through the context's work queue.
            context.enqueueWork {
                NpcFactionEditorService.handleDeleteFaction(payload, context)
            }
        }
    }
}
