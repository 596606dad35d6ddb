/*
 * Carries a named movement-speed multiplier transition from the server and applies it to the
 * client's local player. STREAM_CODEC writes and reads the fields in a fixed order: a UTF-8 id,
 * two doubles, then an int. handle passes the decoded values to
 * PlayerMovementSpeedTransitionControl on the client's main thread.
 */
package cn.velvatec.npc.network.state_tree

import cn.velvatec.npc.player.PlayerMovementSpeedTransitionControl
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 服务端 → 客户端：设置玩家移动速度平滑过渡状态。
 */
data class S2CSetPlayerMovementSpeedTransitionPayload(
    val id: String,
    val startMultiplier: Double,
    val endMultiplier: Double,
    val durationTicks: Int
) : CustomPacketPayload {
    companion object {
        /**
         * This is the most id characters that encode writes. Longer ids are cut, so two ids that
         * differ only after the 96th character arrive identical.
         */
        private const val MAX_ID_LENGTH = 96

        val TYPE: CustomPacketPayload.Type<S2CSetPlayerMovementSpeedTransitionPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree/player_movement_speed_transition")
            )

        val STREAM_CODEC: StreamCodec<ByteBuf, S2CSetPlayerMovementSpeedTransitionPayload> = object : StreamCodec<ByteBuf, S2CSetPlayerMovementSpeedTransitionPayload> {
            override fun encode(buf: ByteBuf, value: S2CSetPlayerMovementSpeedTransitionPayload) {
                ByteBufCodecs.STRING_UTF8.encode(buf, value.id.take(MAX_ID_LENGTH))
                ByteBufCodecs.DOUBLE.encode(buf, value.startMultiplier)
                ByteBufCodecs.DOUBLE.encode(buf, value.endMultiplier)
                ByteBufCodecs.INT.encode(buf, value.durationTicks)
            }

            // Reading must mirror encode exactly: id, start, end, then duration. Reordering either
            // side misaligns every following field.
            override fun decode(buf: ByteBuf): S2CSetPlayerMovementSpeedTransitionPayload {
                val id = ByteBufCodecs.STRING_UTF8.decode(buf)
                val startMultiplier = ByteBufCodecs.DOUBLE.decode(buf).toDouble()
                val endMultiplier = ByteBufCodecs.DOUBLE.decode(buf).toDouble()
                val durationTicks = ByteBufCodecs.INT.decode(buf).toInt()
                return S2CSetPlayerMovementSpeedTransitionPayload(id, startMultiplier, endMultiplier, durationTicks)
            }
        }

        /**
         * Decoding happens off the main thread, so the update is deferred through enqueueWork. The
         * local player passed along may be null when no world is loaded.
         */
        fun handle(payload: S2CSetPlayerMovementSpeedTransitionPayload, context: IPayloadContext) {
            context.enqueueWork {
                PlayerMovementSpeedTransitionControl.setLocalTransition(
                    Minecraft.getInstance().player,
                    payload.id,
                    payload.startMultiplier,
                    payload.endMultiplier,
                    payload.durationTicks
                )
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
