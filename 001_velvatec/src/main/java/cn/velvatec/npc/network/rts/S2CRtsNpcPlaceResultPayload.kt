/*
 * Carries the server's reply to a client's NPC placement request: the request id it answers,
 * whether it succeeded, and a message bounded by 1024. Encoding writes long, boolean, then string,
 * and decoding reads them back in that same order. handle schedules the payload onto the client
 * main thread and hands it to RtsNpcPlacementClient.applyPlacementResult.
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

data class S2CRtsNpcPlaceResultPayload(
    val requestId: Long,
    val ok: Boolean,
    val message: String
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CRtsNpcPlaceResultPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "rts/place_npc_result")
        )

        /**
         * Unlike the manage result, no action or entity id is sent, so requestId is the only field
         * that ties this reply to its request.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CRtsNpcPlaceResultPayload> = object : StreamCodec<ByteBuf, S2CRtsNpcPlaceResultPayload> {
            override fun encode(buf: ByteBuf, value: S2CRtsNpcPlaceResultPayload) {
                buf.writeLong(value.requestId)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                encodeBoundedString(buf, value.message, 1024)
            }

            override fun decode(buf: ByteBuf): S2CRtsNpcPlaceResultPayload {
                return S2CRtsNpcPlaceResultPayload(
                    requestId = buf.readLong(),
                    ok = ByteBufCodecs.BOOL.decode(buf),
                    message = decodeBoundedString(buf, 1024)
                )
            }
        }

        fun handle(payload: S2CRtsNpcPlaceResultPayload, context: IPayloadContext) {
            context.enqueueWork {
                RtsNpcPlacementClient.applyPlacementResult(payload)
            }
        }
    }
}
