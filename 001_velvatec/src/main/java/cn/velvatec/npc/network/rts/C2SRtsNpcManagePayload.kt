/*
 * Carries one RTS management request from the client to the server: an action word, the id of the
 * entity it targets, the camera's origin and ray, a yaw and a request id. STREAM_CODEC writes the
 * fields in a fixed order, and decode reads them back in that same order, so a field added to one
 * side must be added to the other at the same place. handle moves the work onto the game thread
 * and passes the request to RtsNpcPlacementService.manage only when the sender is a server player.
 */
package cn.velvatec.npc.network.rts

import cn.velvatec.npc.integration.rts.server.RtsNpcPlacementService
import cn.velvatec.npc.network.ui.decodeBoundedString
import cn.velvatec.npc.network.ui.encodeBoundedString
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server request to delete, copy, move or save a placed NPC from the RTS camera; copy and
 * move use the camera ray for the new spot. Answered with [S2CRtsNpcManageResultPayload].
 */
data class C2SRtsNpcManagePayload(
    val action: String,
    val entityId: Int,
    val originX: Double,
    val originY: Double,
    val originZ: Double,
    val rayX: Double,
    val rayY: Double,
    val rayZ: Double,
    val yaw: Float,
    val requestId: Long,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The channel id under which this payload is registered; the client and server must agree
         * on it for the packet to be routed here.
         */
        val TYPE = CustomPacketPayload.Type<C2SRtsNpcManagePayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "rts/manage_npc")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SRtsNpcManagePayload> = object : StreamCodec<ByteBuf, C2SRtsNpcManagePayload> {
            override fun encode(buf: ByteBuf, value: C2SRtsNpcManagePayload) {
                // The same 32-byte bound as the result payload's action.
                encodeBoundedString(buf, value.action, 32)
                // The layout after the action is fixed-width: a 4-byte int, six 8-byte doubles, a
                // 4-byte float and an 8-byte long, so 60 bytes follow the string.
                buf.writeInt(value.entityId)
                buf.writeDouble(value.originX)
                buf.writeDouble(value.originY)
                buf.writeDouble(value.originZ)
                buf.writeDouble(value.rayX)
                buf.writeDouble(value.rayY)
                buf.writeDouble(value.rayZ)
                buf.writeFloat(value.yaw)
                buf.writeLong(value.requestId)
            }

            // Reads in exactly the order encode writes; swapping any two reads of the same type
            // would decode without error but put values into the wrong fields.
            override fun decode(buf: ByteBuf): C2SRtsNpcManagePayload = C2SRtsNpcManagePayload(
                action = decodeBoundedString(buf, 32),
                entityId = buf.readInt(),
                originX = buf.readDouble(),
                originY = buf.readDouble(),
                originZ = buf.readDouble(),
                rayX = buf.readDouble(),
                rayY = buf.readDouble(),
                rayZ = buf.readDouble(),
                yaw = buf.readFloat(),
                requestId = buf.readLong(),
            )
        }

        fun handle(payload: C2SRtsNpcManagePayload, context: IPayloadContext) {
            // The handler runs off the game thread, so the entity lookup and changes made by the
            // service are queued onto it.
            context.enqueueWork {
                // A context whose player is not a ServerPlayer drops the request silently, with no
                // result sent back.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                RtsNpcPlacementService.manage(player, payload)
            }
        }
    }
}
