/*
 * Carries a target-lock switch direction from client to server and applies it there. The codec
 * sends the direction as a single VarInt ordinal, and decoding turns any ordinal outside the
 * enum's range into LEFT instead of failing. `handle` queues the work on the main thread, resolves
 * the sender as a `ServerPlayer` and passes the direction to
 * `PlayerTargetLockControl.switchTarget`.
 */
package cn.velvatec.npc.network.camera

import cn.velvatec.npc.camera.PlayerTargetLockControl
import cn.velvatec.npc.camera.TargetLockSwitchDirection
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2STargetLockSwitchPayload(
    val direction: TargetLockSwitchDirection
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> {
        return TYPE
    }

    companion object {
        val TYPE: CustomPacketPayload.Type<C2STargetLockSwitchPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "camera/target_lock_switch")
            )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2STargetLockSwitchPayload> = object : StreamCodec<ByteBuf, C2STargetLockSwitchPayload> {
            override fun encode(buf: ByteBuf, value: C2STargetLockSwitchPayload) {
                // The wire value is the enum's declaration index, so both sides must declare
                // `TargetLockSwitchDirection` entries in the same order, or a direction will
                // decode as a different entry.
                ByteBufCodecs.VAR_INT.encode(buf, value.direction.ordinal)
            }

            override fun decode(buf: ByteBuf): C2STargetLockSwitchPayload {
                val ordinal = ByteBufCodecs.VAR_INT.decode(buf)
                // `getOrElse` maps a negative ordinal, or one at or past `entries.size`, to LEFT.
                // For example, with two entries, ordinal 5 decodes as LEFT rather than throwing.
                val direction = TargetLockSwitchDirection.entries.getOrElse(ordinal) { TargetLockSwitchDirection.LEFT }
                return C2STargetLockSwitchPayload(direction)
            }
        }

        fun handle(
            payload: C2STargetLockSwitchPayload,
            context: IPayloadContext
        ) {
            context.enqueueWork {
                // If the context's player is not a `ServerPlayer`, the queued task returns without
                // switching anything.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                PlayerTargetLockControl.switchTarget(player, payload.direction)
            }
        }
    }
}
