package cn.velvatec.pack.sync

import cn.velvatec.pack.PackLoader
import io.netty.buffer.ByteBuf
import java.util.function.Consumer
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.network.ConfigurationTask
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Configuration task run for each joining client: sends the server's packs and waits for the
 * client's [Return] before the client enters play.
 */
class PackSendingTask : ICustomConfigurationTask {
    override fun run(sender: Consumer<CustomPacketPayload>) {
        // The packs are taken from the server's graph as it is when this client's task runs.
        sender.accept(PackSyncPayload(PackLoader.collectRemote()))
    }

    override fun type(): ConfigurationTask.Type = TYPE

    /**
     * Client to server: the client has read the packs; the server finishes the task.
     */
    class Return private constructor() : CustomPacketPayload {
        override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

        companion object {
            @JvmField
            val INSTANCE = Return()

            @JvmField
            val TYPE = CustomPacketPayload.Type<Return>(ResourceLocation.fromNamespaceAndPath("dbe", "package_sync_return"))

            /**
             * Return carries no bytes; decoding always yields INSTANCE.
             */
            @JvmField
            val STREAM_CODEC: StreamCodec<ByteBuf, Return> = StreamCodec.unit(INSTANCE)

            @JvmStatic
            fun onAct(payload: Return, context: IPayloadContext) {
                // Until this arrives, the client stays in configuration. Finishing the task lets
                // it go on to play.
                context.finishCurrentTask(PackSendingTask.TYPE)
            }
        }
    }

    companion object {
        @JvmField
        val TYPE = ConfigurationTask.Type("dbe:package_sending")
    }
}
