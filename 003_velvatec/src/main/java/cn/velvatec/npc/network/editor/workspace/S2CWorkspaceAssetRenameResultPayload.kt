/*
 * Carries the server's answer to a workspace asset rename request back to the client. The answer
 * is an ok flag, a message and the requestId. STREAM_CODEC writes the fields in a fixed order:
 * boolean, UTF-8 string, then a raw 8-byte long. decode reads them back in that same order. handle
 * then passes the decoded payload to the workspace screen, if it is the one open.
 */
package cn.velvatec.npc.network.editor.workspace

import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * S2C: 服务端回复客户端 workspace 资产重命名请求。
 */
data class S2CWorkspaceAssetRenameResultPayload(
    val ok: Boolean,
    val message: String,
    val requestId: Long,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CWorkspaceAssetRenameResultPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "workspace/rename_asset_result")
        )

        /**
         * encode and decode must list the fields in the same order, or every field after the first
         * mismatch is misread; requestId uses writeLong/readLong, not a variable-length codec.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CWorkspaceAssetRenameResultPayload> = object : StreamCodec<ByteBuf, S2CWorkspaceAssetRenameResultPayload> {
            override fun decode(buf: ByteBuf): S2CWorkspaceAssetRenameResultPayload = S2CWorkspaceAssetRenameResultPayload(
                ByteBufCodecs.BOOL.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf),
                buf.readLong(),
            )

            override fun encode(buf: ByteBuf, value: S2CWorkspaceAssetRenameResultPayload) {
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.message)
                buf.writeLong(value.requestId)
            }
        }

        fun handle(payload: S2CWorkspaceAssetRenameResultPayload, context: IPayloadContext) {
            // The lookup is deferred to the client main thread with enqueueWork; if the open
            // screen is not a DbeWorkspaceTypedShellScreen (or none is open), the result is
            // dropped silently.
            context.enqueueWork {
                (Minecraft.getInstance().screen as? DbeWorkspaceTypedShellScreen)?.acceptWorkspaceAssetRenameResult(payload)
            }
        }
    }
}
