/*
 * Carries a request to change a faction's display name, from client to server. It has the same
 * four-field layout as the create payload: entity id, faction id, display name and request id.
 * Only its TYPE id and its handler differ. handle forwards the decoded payload to
 * NpcFactionEditorService.handleRenameFaction.
 */
package cn.velvatec.npc.network.editor.faction

import cn.velvatec.npc.server.editor.NpcFactionEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SRenameFactionPayload(
    val entityId: Int,
    val factionId: String,
    val displayName: String,
    val requestId: Long
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The rename_faction path is what tells this payload apart from the create payload, whose
         * fields are laid out in the same way.
         */
        val TYPE: CustomPacketPayload.Type<C2SRenameFactionPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/rename_faction")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SRenameFactionPayload> = object : StreamCodec<ByteBuf, C2SRenameFactionPayload> {
            // Reads a var-int entity id, two UTF-8 strings and an eight-byte long, in the order
            // encode writes them. Any change to one method must also be made in the other.
            override fun decode(buf: ByteBuf): C2SRenameFactionPayload {
                return C2SRenameFactionPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    factionId = ByteBufCodecs.STRING_UTF8.decode(buf),
                    displayName = ByteBufCodecs.STRING_UTF8.decode(buf),
                    requestId = buf.readLong()
                )
            }

            override fun encode(buf: ByteBuf, value: C2SRenameFactionPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.factionId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.displayName)
                buf.writeLong(value.requestId)
            }
        }

        fun handle(payload: C2SRenameFactionPayload, context: IPayloadContext) {
            // The service runs as queued main-thread work, not directly on the network thread.
            context.enqueueWork {
                NpcFactionEditorService.handleRenameFaction(payload, context)
            }
        }
    }
}
