/*
 * Carries a model change from server to client. STREAM_CODEC writes the syncer type, the sync data
 * that locates the animatable and an optional model index. handleInClient then resolves the
 * animatable on the client and passes the index to its model controller, where null clears the
 * model.
 */
package cn.velvatec.model.sync

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.model.ModelIndex
import cn.velvatec.sync.SyncData
import cn.velvatec.sync.SyncerType
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server to client: the animatable that [syncerType] finds from [syncData] now shows the model
 * [modelIndex]; null clears its model.
 */
data class ModelIndexSyncPayload(
    val syncerType: SyncerType<*>,
    val syncData: SyncData,
    val modelIndex: ModelIndex?,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<ModelIndexSyncPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe", "model_index_sync"))

        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ModelIndexSyncPayload> = StreamCodec.of(
            { buf, payload ->
                SyncerType.STREAM_CODEC.encode(buf, payload.syncerType)
                SyncData.STREAM_CODEC.encode(buf, payload.syncData)
                // The presence flag lets a null index be sent. The decoder reads the same flag and
                // fields in the same order, so both lambdas must change together.
                buf.writeBoolean(payload.modelIndex != null)
                payload.modelIndex?.let { ModelIndex.STREAM_CODEC.encode(buf, it) }
            },
            { buf ->
                val syncerType = SyncerType.STREAM_CODEC.decode(buf)
                val syncData = SyncData.STREAM_CODEC.decode(buf)
                val modelIndex = if (buf.readBoolean()) ModelIndex.STREAM_CODEC.decode(buf) else null
                ModelIndexSyncPayload(syncerType, syncData, modelIndex)
            },
        )

        @JvmStatic
        fun handleInClient(payload: ModelIndexSyncPayload, context: IPayloadContext) {
            // The work is queued onto the client's main thread instead of running where the packet
            // arrives, because it touches the level and the animatable's model.
            context.enqueueWork {
                val level = context.player().level() ?: return@enqueueWork
                // If the syncer cannot be found, or it is not an animatable, the packet is dropped
                // without any effect.
                val holder = payload.syncerType.getSyncer(level, payload.syncData) as? AnimationAnimatable<*>
                    ?: return@enqueueWork
                holder.modelController.setModel(payload.modelIndex)
            }
        }
    }
}
