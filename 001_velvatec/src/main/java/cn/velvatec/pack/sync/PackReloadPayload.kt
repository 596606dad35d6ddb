package cn.velvatec.pack.sync

import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.graph.PackDefinition
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server to client during play: the server's packs after a reload, as [PackLoader.collectRemote]
 * gives them. The client reads them in place of its own entries of those modules.
 */
data class PackReloadPayload(val packs: List<PackDefinition>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmField
        val TYPE = CustomPacketPayload.Type<PackReloadPayload>(ResourceLocation.fromNamespaceAndPath("dbe", "package_reload"))

        @JvmField
        val STREAM_CODEC: StreamCodec<ByteBuf, PackReloadPayload> =
            PackDefinition.LIST_STREAM_CODEC.map(::PackReloadPayload, PackReloadPayload::packs)

        @JvmStatic
        fun handleInClient(payload: PackReloadPayload, context: IPayloadContext) {
            // Applying registers textures and replaces models, so it runs on the client main
            // thread.
            context.enqueueWork {
                PackLoader.applyRemote(payload.packs)
            }
        }
    }
}
