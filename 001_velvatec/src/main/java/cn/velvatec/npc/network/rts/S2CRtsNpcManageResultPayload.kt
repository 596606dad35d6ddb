/*
 * Carries the server's reply to a client's NPC management request: the request id it answers, an
 * action string bounded by 32, the target entity id, a success flag and a message bounded by 1024.
 * The stream codec writes and reads these fields in one fixed order, so encode and decode must
 * change together. On receipt, handle defers the payload to the client main thread and passes it
 * to RtsNpcPlacementClient.applyManageResult.
 */
package cn.velvatec.npc.network.rts

import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.ui.decodeBoundedString
import cn.velvatec.npc.network.ui.encodeBoundedString
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CRtsNpcManageResultPayload(
    val requestId: Long,
    val action: String,
    val entityId: Int,
    val ok: Boolean,
    val message: String
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CRtsNpcManageResultPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "rts/manage_npc_result")
        )

        /**
         * Field order here is the wire format: long, bounded string, int, boolean, bounded string.
         * Decode reads in that same order, so reordering one side alone would misread every later
         * field.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CRtsNpcManageResultPayload> = object : StreamCodec<ByteBuf, S2CRtsNpcManageResultPayload> {
            override fun encode(buf: ByteBuf, value: S2CRtsNpcManageResultPayload) {
                buf.writeLong(value.requestId)
                encodeBoundedString(buf, value.action, 32)
                buf.writeInt(value.entityId)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                encodeBoundedString(buf, value.message, 1024)
            }

            override fun decode(buf: ByteBuf): S2CRtsNpcManageResultPayload {
                return S2CRtsNpcManageResultPayload(
                    requestId = buf.readLong(),
                    action = decodeBoundedString(buf, 32),
                    entityId = buf.readInt(),
                    ok = ByteBufCodecs.BOOL.decode(buf),
                    message = decodeBoundedString(buf, 1024)
                )
            }
        }

        fun handle(payload: S2CRtsNpcManageResultPayload, context: IPayloadContext) {
            // enqueueWork moves the update off the network thread onto the client main thread,
            // where client state can be touched.
            context.enqueueWork {
                RtsNpcPlacementClient.applyManageResult(payload)
            }
        }
    }
}
