/*
 * Tells the client that one NPC UI request failed, identified by its request id, and hands the
 * message to the open workspace screen.
 */
package cn.velvatec.npc.network.ui

import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CNpcUiRequestFailurePayload(val requestId: Long, val message: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CNpcUiRequestFailurePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_ui/request_failure"))

        /**
         * The message is capped at 1024 UTF-8 bytes in both directions. Encoding a longer message
         * throws rather than truncating.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CNpcUiRequestFailurePayload> = object : StreamCodec<ByteBuf, S2CNpcUiRequestFailurePayload> {
            override fun decode(buf: ByteBuf): S2CNpcUiRequestFailurePayload =
                S2CNpcUiRequestFailurePayload(buf.readLong(), decodeBoundedString(buf, 1024))

            override fun encode(buf: ByteBuf, value: S2CNpcUiRequestFailurePayload) {
                buf.writeLong(value.requestId)
                encodeBoundedString(buf, value.message, 1024)
            }
        }

        fun handle(payload: S2CNpcUiRequestFailurePayload, context: IPayloadContext) {
            // The task runs as queued work. If the current screen is not a
            // DbeWorkspaceTypedShellScreen, for example because it was closed, the failure is
            // dropped.
            context.enqueueWork {
                val screen = Minecraft.getInstance().screen as? DbeWorkspaceTypedShellScreen ?: return@enqueueWork
                screen.acceptNpcUiFailure(payload)
            }
        }
    }
}
