/*
 * Mirrors onto the client whether vanilla jump input is suppressed for the player. The server
 * state travels as a single boolean through STREAM_CODEC. handle forwards it to
 * PlayerVanillaJumpControl on the client's main thread for the local player.
 */
package cn.velvatec.npc.network.state_tree

import cn.velvatec.npc.player.PlayerVanillaJumpControl
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 服务端 -> 客户端：镜像原版玩家跳跃输入的抑制状态。
 */
data class S2CSetVanillaPlayerJumpSuppressedPayload(val suppressed: Boolean) : CustomPacketPayload {
    companion object {
        val TYPE: CustomPacketPayload.Type<S2CSetVanillaPlayerJumpSuppressedPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree/vanilla_player_jump_suppressed")
            )

        /**
         * The wire form is one boolean, so encode and decode are symmetric and do no validation;
         * either value is accepted as is.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CSetVanillaPlayerJumpSuppressedPayload> = object : StreamCodec<ByteBuf, S2CSetVanillaPlayerJumpSuppressedPayload> {
            override fun encode(buf: ByteBuf, value: S2CSetVanillaPlayerJumpSuppressedPayload) {
                ByteBufCodecs.BOOL.encode(buf, value.suppressed)
            }

            override fun decode(buf: ByteBuf): S2CSetVanillaPlayerJumpSuppressedPayload {
                return S2CSetVanillaPlayerJumpSuppressedPayload(ByteBufCodecs.BOOL.decode(buf))
            }
        }

        /**
         * enqueueWork moves the call off the network thread. Minecraft.getInstance().player is
         * read when the task runs, so it may be null if no world is loaded.
         */
        fun handle(payload: S2CSetVanillaPlayerJumpSuppressedPayload, context: IPayloadContext) {
            context.enqueueWork {
                PlayerVanillaJumpControl.setLocalSuppressed(
                    Minecraft.getInstance().player,
                    payload.suppressed
                )
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
