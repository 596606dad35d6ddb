package cn.velvatec.pack.sync

import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.graph.PackDefinition
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server to client during configuration, sent by [PackSendingTask]: the server's packs as a joining
 * client first receives them. The client reads them and answers with [PackSendingTask.Return], which
 * lets the configuration go on.
 */
data class PackSyncPayload(val packs: List<PackDefinition>) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmField
        val TYPE = CustomPacketPayload.Type<PackSyncPayload>(ResourceLocation.fromNamespaceAndPath("dbe", "package_sync"))

        @JvmField
        val STREAM_CODEC: StreamCodec<ByteBuf, PackSyncPayload> =
            PackDefinition.LIST_STREAM_CODEC.map(::PackSyncPayload, PackSyncPayload::packs)

        @JvmStatic
        fun handleInClient(payload: PackSyncPayload, context: IPayloadContext) {
            // The packs are applied on the client's main thread, and the reply is chained after
            // that work. Configuration therefore goes on only once the packs are in place. If
            // applyRemote throws, the future completes exceptionally and no reply is sent.
            context.enqueueWork {
                PackLoader.applyRemote(payload.packs)
            }.thenRun {
                context.reply(PackSendingTask.Return.INSTANCE)
            }
        }
    }
}
