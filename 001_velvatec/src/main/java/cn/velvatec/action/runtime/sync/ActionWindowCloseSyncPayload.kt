/*
 * Carries an ActionWindowCloseSync from the server to clients as a custom network payload. On the
 * server, send wraps the close and delivers it to every player tracking the entity, plus the
 * entity itself when it is a player. STREAM_CODEC writes the ten fields in a fixed order and reads
 * them back in that same order. On the client, handleInClient moves the work onto the main thread,
 * then passes the close and a System.nanoTime reading to ActionWindowCloseSyncStore.
 */
package cn.velvatec.action.runtime.sync

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class ActionWindowCloseSyncPayload(
    val close: ActionWindowCloseSync,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<ActionWindowCloseSyncPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe", "action_window_close_sync"),
        )

        /**
         * Encoder and decoder must agree field by field, so adding or reordering a field means
         * changing both sides together.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ActionWindowCloseSyncPayload> = StreamCodec.of(
            { buffer, payload ->
                buffer.writeLong(payload.close.serverSessionId)
                buffer.writeUtf(payload.close.ownerId)
                buffer.writeUtf(payload.close.packId)
                buffer.writeUtf(payload.close.actionId)
                buffer.writeUtf(payload.close.sourceNodeId)
                buffer.writeLong(payload.close.requestSequence)
                buffer.writeUtf(payload.close.requestToken)
                buffer.writeUUID(payload.close.windowId)
                buffer.writeLong(payload.close.cycle)
                buffer.writeDouble(payload.close.animationTime)
            },
            {
                // Kotlin evaluates the named arguments in the order they are written, so this list
                // must keep the writer's sequence.
                ActionWindowCloseSyncPayload(
                    close = ActionWindowCloseSync(
                        serverSessionId = it.readLong(),
                        ownerId = it.readUtf(),
                        packId = it.readUtf(),
                        actionId = it.readUtf(),
                        sourceNodeId = it.readUtf(),
                        requestSequence = it.readLong(),
                        requestToken = it.readUtf(),
                        windowId = it.readUUID(),
                        cycle = it.readLong(),
                        animationTime = it.readDouble(),
                    ),
                )
            },
        )

        @JvmStatic
        fun handleInClient(payload: ActionWindowCloseSyncPayload, context: IPayloadContext) {
            // The handler runs on the network thread, so the store is only touched from the main
            // thread queued here.
            context.enqueueWork {
                // The timestamp is taken when the queued work runs, so it reflects processing time
                // rather than the moment the packet arrived.
                ActionWindowCloseSyncStore.accept(payload.close, System.nanoTime())
            }
        }

        fun send(entity: Entity, close: ActionWindowCloseSync) {
            // A player entity also receives its own close; a non-player entity reaches only the
            // players tracking it.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, ActionWindowCloseSyncPayload(close))
        }
    }
}
