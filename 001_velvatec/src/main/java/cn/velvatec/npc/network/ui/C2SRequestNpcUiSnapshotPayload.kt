/*
 * Carries a client's request for an NPC UI snapshot: a source kind and id, an entity id, a
 * requestId and a packId. The codec writes these five fields in order, and decode reads them back
 * in the same order. handle forwards the payload to NpcUiEditorService.request inside the work
 * queued by enqueueWork.
 */
package cn.velvatec.npc.network.ui

import cn.velvatec.npc.server.editor.NpcUiEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SRequestNpcUiSnapshotPayload(
    val sourceKind: String,
    val sourceId: String,
    val entityId: Int,
    val requestId: Long,
    val packId: String = "default",
) : CustomPacketPayload {
    companion object {
        /**
         * Each of these three kind strings is shorter than 16, the bound given for sourceKind in
         * both encode and decode.
         */
        const val SOURCE_TEMPLATE = "template"
        const val SOURCE_ENTITY = "entity"
        const val SOURCE_DRAFT = "draft"

        val TYPE: CustomPacketPayload.Type<C2SRequestNpcUiSnapshotPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_ui/request_snapshot"))

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SRequestNpcUiSnapshotPayload> =
            object : StreamCodec<ByteBuf, C2SRequestNpcUiSnapshotPayload> {
                override fun encode(buf: ByteBuf, value: C2SRequestNpcUiSnapshotPayload) {
                    buf.encodeBoundedString(value.sourceKind, 16)
                    buf.encodeBoundedString(value.sourceId, 1024)
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    buf.writeLong(value.requestId)
                    buf.encodeBoundedString(value.packId, 1024)
                }

                // Named arguments evaluate from top to bottom, so the reads happen in the same
                // order that encode writes them.
                override fun decode(buf: ByteBuf): C2SRequestNpcUiSnapshotPayload =
                    C2SRequestNpcUiSnapshotPayload(
                        sourceKind = buf.decodeBoundedString(16),
                        sourceId = buf.decodeBoundedString(1024),
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        requestId = buf.readLong(),
                        packId = buf.decodeBoundedString(1024),
                    )
            }

        fun handle(payload: C2SRequestNpcUiSnapshotPayload, context: IPayloadContext) {
            // A sender that is not a ServerPlayer is ignored, and the service call only happens
            // inside the queued work.
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                NpcUiEditorService.request(player, payload)
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
