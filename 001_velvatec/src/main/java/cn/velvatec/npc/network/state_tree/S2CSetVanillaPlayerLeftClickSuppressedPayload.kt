/*
 * Keeps the client's copy of the vanilla left-click attack suppression flag in step with the
 * server. A single boolean is the whole payload, and STREAM_CODEC writes and reads it. handle
 * passes it with the local player to PlayerVanillaLeftClickControl once the client's main thread
 * runs the queued work.
 */
package cn.velvatec.npc.network.state_tree

import cn.velvatec.npc.player.PlayerVanillaLeftClickControl
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 服务端 -> 客户端：镜像原版左键攻击输入的抑制状态。
 */
data class S2CSetVanillaPlayerLeftClickSuppressedPayload(val suppressed: Boolean) : CustomPacketPayload {
    companion object {
        /**
         * Registration and dispatch find this payload by this id. It must differ from the jump and
         * speed payload ids that share the same namespace.
         */
        val TYPE: CustomPacketPayload.Type<S2CSetVanillaPlayerLeftClickSuppressedPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree/vanilla_player_left_click_suppressed")
            )

        val STREAM_CODEC: StreamCodec<ByteBuf, S2CSetVanillaPlayerLeftClickSuppressedPayload> = object : StreamCodec<ByteBuf, S2CSetVanillaPlayerLeftClickSuppressedPayload> {
            override fun encode(buf: ByteBuf, value: S2CSetVanillaPlayerLeftClickSuppressedPayload) {
                ByteBufCodecs.BOOL.encode(buf, value.suppressed)
            }

            override fun decode(buf: ByteBuf): S2CSetVanillaPlayerLeftClickSuppressedPayload {
                return S2CSetVanillaPlayerLeftClickSuppressedPayload(ByteBufCodecs.BOOL.decode(buf))
            }
        }

        /**
         * The player is looked up when the queued task runs rather than when the packet arrives,
         * and it may be null outside a world.
         */
        fun handle(payload: S2CSetVanillaPlayerLeftClickSuppressedPayload, context: IPayloadContext) {
            context.enqueueWork {
                PlayerVanillaLeftClickControl.setLocalSuppressed(
                    Minecraft.getInstance().player,
                    payload.suppressed
                )
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
