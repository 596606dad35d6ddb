/*
 * Carries one key input event from the client to the server and hands it to the player state tree
 * bridge. The stream codec writes phase, device and key as UTF-8 strings and then repeatCount as a
 * varint, and decode reads them back in that same order. On receipt, handle queues its work
 * through the payload context rather than acting at once. The queued work then passes the whole
 * payload on, with the sending player, to the bridge.
 */
package cn.velvatec.npc.network.state_tree

import cn.velvatec.npc.integration.state_tree.PlayerInputStateTreeBridge
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * repeatCount defaults to 0 only for callers that build the payload themselves. encode always
 * writes the field, so a decoded payload always carries the sender's value.
 */
data class C2SStateTreeInputKeyPayload(
    val phase: String,
    val device: String,
    val key: String,
    val repeatCount: Int = 0,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SStateTreeInputKeyPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree/input_key"))

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SStateTreeInputKeyPayload> =
            object : StreamCodec<ByteBuf, C2SStateTreeInputKeyPayload> {
                // All three strings use the same codec, so the order is the only thing that tells
                // them apart. If it were changed here but not in encode, the device string would
                // land in phase, and so on.
                override fun decode(buf: ByteBuf): C2SStateTreeInputKeyPayload =
                    C2SStateTreeInputKeyPayload(
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                    )

                override fun encode(buf: ByteBuf, value: C2SStateTreeInputKeyPayload) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, value.phase)
                    ByteBufCodecs.STRING_UTF8.encode(buf, value.device)
                    ByteBufCodecs.STRING_UTF8.encode(buf, value.key)
                    // A varint makes small counts short: any value from 0 to 127 takes a single
                    // byte.
                    ByteBufCodecs.VAR_INT.encode(buf, value.repeatCount)
                }
            }

        fun handle(payload: C2SStateTreeInputKeyPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the context's player is not a ServerPlayer, the work ends quietly and the
                // bridge is never called.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                PlayerInputStateTreeBridge.handleInputKey(player, payload)
            }
        }
    }
}
