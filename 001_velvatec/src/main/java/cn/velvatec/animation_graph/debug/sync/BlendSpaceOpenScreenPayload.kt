/*
 * Carries a server-to-client instruction to open the blend space preview screen for a blend space
 * id and an entity id. STREAM_CODEC writes the id as a UTF-8 string and then the entity id as a
 * var-int, and reads them back in the same order into the constructor. handleInClient opens the
 * screen from the received values.
 */
package cn.velvatec.animation_graph.debug.sync

import cn.velvatec.ui.debug.BlendSpacePreviewScreen
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 打开混合空间预览界面请求。
 *
 * - 服务端 -> 客户端：下发打开指令（blendSpaceId + 目标实体 ID，真正打开界面在客户端）。
 */
data class BlendSpaceOpenScreenPayload(
    val blendSpaceId: String,
    val entityId: Int,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<BlendSpaceOpenScreenPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe", "blendspace_preview_open"))

        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, BlendSpaceOpenScreenPayload> =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, BlendSpaceOpenScreenPayload::blendSpaceId,
                ByteBufCodecs.VAR_INT, BlendSpaceOpenScreenPayload::entityId,
                ::BlendSpaceOpenScreenPayload,
            )

        /**
         * 收到服务端下发后仅在客户端执行。
         */
        @JvmStatic
        fun handleInClient(payload: BlendSpaceOpenScreenPayload, context: IPayloadContext) {
            // The screen is opened inside enqueueWork so that it runs on the client's main thread
            // rather than the network thread that delivered the packet.
            context.enqueueWork({
                BlendSpacePreviewScreen.open(payload.blendSpaceId, payload.entityId)
            })
        }
    }
}
