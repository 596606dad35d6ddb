/*
 * Carries a client's list of state-tree names and a pack id for one entity to the server. The
 * codec writes the entity id, then a var-int count, each name as a UTF-8 string, and finally the
 * pack id. Decode mirrors that order and rejects a count that the remaining bytes cannot hold.
 * handle queues the binding service onto the main thread.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.server.editor.PlayerBindingEditorService
import io.netty.buffer.ByteBuf
import io.netty.handler.codec.DecoderException
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SUpdatePlayerStateTreeBindingsPayload(
    val entityId: Int,
    val stateTrees: List<String>,
    val packId: String = "default"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SUpdatePlayerStateTreeBindingsPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/update_state_trees")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SUpdatePlayerStateTreeBindingsPayload> = object :
            StreamCodec<ByteBuf, C2SUpdatePlayerStateTreeBindingsPayload> {
            override fun encode(buf: ByteBuf, value: C2SUpdatePlayerStateTreeBindingsPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                // The count goes before the names so decode knows how many strings to read; an
                // empty list writes 0 and then the pack id directly.
                ByteBufCodecs.VAR_INT.encode(buf, value.stateTrees.size)
                value.stateTrees.forEach { ByteBufCodecs.STRING_UTF8.encode(buf, it) }
                ByteBufCodecs.STRING_UTF8.encode(buf, value.packId)
            }

            override fun decode(buf: ByteBuf): C2SUpdatePlayerStateTreeBindingsPayload {
                val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                // A negative count from the wire is treated as an empty list
                val size = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                // Every encoded string takes at least one byte for its length prefix
                if (size > buf.readableBytes()) {
                    // This fails before List(size) allocates anything: a count of 1000 with 20
                    // readable bytes throws at once instead of reading strings.
                    throw DecoderException("State tree count $size exceeds remaining bytes ${buf.readableBytes()}")
                }
                // List(size) calls the lambda in index order, so the names keep the order they
                // were encoded in.
                val trees = List(size) {
                    ByteBufCodecs.STRING_UTF8.decode(buf)
                }
                // The pack id is read only after all names, matching its last place in encode.
                return C2SUpdatePlayerStateTreeBindingsPayload(entityId, trees, ByteBufCodecs.STRING_UTF8.decode(buf))
            }
        }

        fun handle(payload: C2SUpdatePlayerStateTreeBindingsPayload, context: IPayloadContext) {
            // As with the other editor payloads, the service runs on the main thread rather than
            // the network thread.
            context.enqueueWork {
                PlayerBindingEditorService.handleStateTrees(payload, context)
            }
        }
    }
}
