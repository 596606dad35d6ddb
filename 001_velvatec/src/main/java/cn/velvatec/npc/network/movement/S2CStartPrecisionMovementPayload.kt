/*
 * Carries a server order to move one entity by an offset over a set time, and starts that move on
 * the client. The data class holds the offset, the timing, the mode and three flags. STREAM_CODEC
 * writes these fields in a fixed order and reads them back in the same order. handle finds the
 * entity in the client level and passes every field to PrecisionMovement.startClientMovement.
 * Encode and decode must change together: adding, removing or reordering a field in only one of
 * them shifts every later read.
 */
package cn.velvatec.npc.network.movement

import cn.velvatec.npc.control.movement.PrecisionMovement

import io.netty.buffer.ByteBuf

import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

import kotlin.ranges.coerceAtLeast

data class S2CStartPrecisionMovementPayload(
    val entityId: Int,
    val dx: Double,
    val dy: Double,
    val dz: Double,
    val durationMillis: Int,
    val mode: String,
    val preserveY: Boolean,
    val checkCollision: Boolean,
    val applyGravity: Boolean
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Both sides must register this same namespace and path, or packets will not be routed to
         * this payload.
         */
        val TYPE = CustomPacketPayload.Type<S2CStartPrecisionMovementPayload>(ResourceLocation.fromNamespaceAndPath("dbe_npc", "movement/start_precision_movement"))

        val STREAM_CODEC: StreamCodec<ByteBuf, S2CStartPrecisionMovementPayload> = object : StreamCodec<ByteBuf, S2CStartPrecisionMovementPayload> {
            override fun encode(buf: ByteBuf, value: S2CStartPrecisionMovementPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.DOUBLE.encode(buf, value.dx)
                ByteBufCodecs.DOUBLE.encode(buf, value.dy)
                ByteBufCodecs.DOUBLE.encode(buf, value.dz)
                ByteBufCodecs.VAR_INT.encode(buf, value.durationMillis)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.mode)
                ByteBufCodecs.BOOL.encode(buf, value.preserveY)
                ByteBufCodecs.BOOL.encode(buf, value.checkCollision)
                ByteBufCodecs.BOOL.encode(buf, value.applyGravity)
            }

            // Fields are read in exactly the order encode writes them. The duration is clamped
            // only on read, so a sent 0 or -5 arrives as 1.
            override fun decode(buf: ByteBuf): S2CStartPrecisionMovementPayload = S2CStartPrecisionMovementPayload(
                ByteBufCodecs.VAR_INT.decode(buf),
                ByteBufCodecs.DOUBLE.decode(buf),
                ByteBufCodecs.DOUBLE.decode(buf),
                ByteBufCodecs.DOUBLE.decode(buf),
                // Duration is kept at least one millisecond
                ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(1),
                ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                ByteBufCodecs.BOOL.decode(buf)
            )
        }

        fun handle(payload: S2CStartPrecisionMovementPayload, context: IPayloadContext) {
            // The lookup and the movement start run later as queued work on the client's game
            // thread, not on the network thread that decoded the packet.
            context.enqueueWork {
                // The packet is dropped with no reply if no level is loaded or if this client's
                // level has no entity with that id.
                val level = Minecraft.getInstance().level ?: return@enqueueWork
                val entity = level.getEntity(payload.entityId) ?: return@enqueueWork
                PrecisionMovement.startClientMovement(
                    entity,
                    payload.dx,
                    payload.dy,
                    payload.dz,
                    payload.durationMillis,
                    payload.mode,
                    payload.preserveY,
                    payload.checkCollision,
                    payload.applyGravity
                )
            }
        }
    }
}
