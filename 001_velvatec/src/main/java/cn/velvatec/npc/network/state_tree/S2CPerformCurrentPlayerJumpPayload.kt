/*
 * Lets the server make the local client player jump. The codec sends source as a string,
 * intentHoldTicks as a varint and onlyOnGround as a boolean, in that order. handle runs on the
 * client's work queue and drops the request when there is no local player. Otherwise it first
 * records the commanded jump signal and only then decides whether to jump, so the signal is
 * recorded even when the jump is skipped.
 */
package cn.velvatec.npc.network.state_tree

import cn.velvatec.animation_graph.player.jump.PlayerCommandedJumpSignals
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * source travels on the wire, but handle never reads it.
 */
data class S2CPerformCurrentPlayerJumpPayload(
    val source: String,
    val intentHoldTicks: Int,
    val onlyOnGround: Boolean,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CPerformCurrentPlayerJumpPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree/perform_current_player_jump"),
            )

        val STREAM_CODEC: StreamCodec<ByteBuf, S2CPerformCurrentPlayerJumpPayload> =
            object : StreamCodec<ByteBuf, S2CPerformCurrentPlayerJumpPayload> {
                override fun decode(buf: ByteBuf): S2CPerformCurrentPlayerJumpPayload =
                    S2CPerformCurrentPlayerJumpPayload(
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                    )

                override fun encode(buf: ByteBuf, value: S2CPerformCurrentPlayerJumpPayload) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, value.source)
                    ByteBufCodecs.VAR_INT.encode(buf, value.intentHoldTicks)
                    ByteBufCodecs.BOOL.encode(buf, value.onlyOnGround)
                }
            }

        fun handle(payload: S2CPerformCurrentPlayerJumpPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = Minecraft.getInstance().player ?: return@enqueueWork
                // The mark comes before the ground check on purpose of order, not outcome. For
                // example, with onlyOnGround true and the player in mid-air, the hold ticks are
                // still marked but no jump follows.
                PlayerCommandedJumpSignals.mark(player, payload.intentHoldTicks)
                if (payload.onlyOnGround && !player.onGround()) {
                    return@enqueueWork
                }
                // When onlyOnGround is false, this runs even while the player is airborne.
                player.jumpFromGround()
            }
        }
    }
}
