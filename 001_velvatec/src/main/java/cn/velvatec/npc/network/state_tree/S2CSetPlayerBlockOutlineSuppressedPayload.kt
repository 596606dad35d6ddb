/*
 * Lets the server turn block outline suppression on or off for the local client player. The codec
 * is a single boolean. handle queues a call that forwards that flag, together with the current
 * local player, to the outline control.
 */
package cn.velvatec.npc.network.state_tree

import cn.velvatec.npc.player.PlayerBlockOutlineControl
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CSetPlayerBlockOutlineSuppressedPayload(
    val suppressed: Boolean,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The namespace and path together form the channel id. Sender and receiver must both
         * register this same id, or the payload will not be routed to this handler.
         */
        val TYPE: CustomPacketPayload.Type<S2CSetPlayerBlockOutlineSuppressedPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree/player_block_outline_suppressed"),
            )

        val STREAM_CODEC: StreamCodec<ByteBuf, S2CSetPlayerBlockOutlineSuppressedPayload> =
            object : StreamCodec<ByteBuf, S2CSetPlayerBlockOutlineSuppressedPayload> {
                override fun decode(buf: ByteBuf): S2CSetPlayerBlockOutlineSuppressedPayload =
                    S2CSetPlayerBlockOutlineSuppressedPayload(ByteBufCodecs.BOOL.decode(buf))

                override fun encode(buf: ByteBuf, value: S2CSetPlayerBlockOutlineSuppressedPayload) {
                    ByteBufCodecs.BOOL.encode(buf, value.suppressed)
                }
            }

        fun handle(payload: S2CSetPlayerBlockOutlineSuppressedPayload, context: IPayloadContext) {
            context.enqueueWork {
                // The local player is passed without a null check, unlike in the jump payload.
                // What happens when there is no player is left to setLocalSuppressed.
                PlayerBlockOutlineControl.setLocalSuppressed(Minecraft.getInstance().player, payload.suppressed)
            }
        }
    }
}
