/*
 * Carries a pack id from server to client: EntityAssetPack.sync builds it, the codec encodes it as
 * one UTF-8 string, and handle stores it in the receiving player's persistent data.
 */
package cn.velvatec.pack

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class EntityAssetPackSyncPayload(val pack: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<EntityAssetPackSyncPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<EntityAssetPackSyncPayload> =
            CustomPacketPayload.Type(ResourceLocation.parse("dbe_npc:asset_pack"))
        val STREAM_CODEC: StreamCodec<ByteBuf, EntityAssetPackSyncPayload> =
            StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8,
                EntityAssetPackSyncPayload::pack,
                ::EntityAssetPackSyncPayload,
            )

        fun handle(payload: EntityAssetPackSyncPayload, context: IPayloadContext) {
            // enqueueWork moves the write off the network thread. Once the key is written,
            // EntityAssetPack.current stops reporting "" for this player on the client.
            context.enqueueWork { EntityAssetPack.write(context.player().persistentData, payload.pack) }
        }
    }
}
