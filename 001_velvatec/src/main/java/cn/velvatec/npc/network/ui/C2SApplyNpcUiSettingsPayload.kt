/*
 * Carries a client's request to apply edited NPC settings on the server. STREAM_CODEC writes the
 * fields in a fixed order. The nested settings go through NpcEditableSettingsPayload's own codec.
 * handle passes the decoded payload to NpcUiEditorService.apply inside the work queued by
 * enqueueWork.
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

data class C2SApplyNpcUiSettingsPayload(
    val sourceKind: String,
    val sourceId: String,
    val entityId: Int,
    val settings: NpcEditableSettingsPayload,
    val requestId: Long,
    val packId: String = "default",
) : CustomPacketPayload {
    companion object {
        val TYPE: CustomPacketPayload.Type<C2SApplyNpcUiSettingsPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_ui/apply_settings"))

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SApplyNpcUiSettingsPayload> =
            object : StreamCodec<ByteBuf, C2SApplyNpcUiSettingsPayload> {
                // The order of these writes is the wire format. decode must read sourceKind,
                // sourceId, entityId, settings, requestId and packId in exactly this order, or
                // every later field is misread.
                override fun encode(buf: ByteBuf, value: C2SApplyNpcUiSettingsPayload) {
                    buf.encodeBoundedString(value.sourceKind, 16)
                    buf.encodeBoundedString(value.sourceId, 1024)
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    NpcEditableSettingsPayload.STREAM_CODEC.encode(buf, value.settings)
                    buf.writeLong(value.requestId)
                    buf.encodeBoundedString(value.packId, 1024)
                }

                override fun decode(buf: ByteBuf): C2SApplyNpcUiSettingsPayload {
                    val sourceKind = buf.decodeBoundedString(16)
                    val sourceId = buf.decodeBoundedString(1024)
                    val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                    val settings = NpcEditableSettingsPayload.STREAM_CODEC.decode(buf)

                    // Kotlin evaluates named arguments in the order they are written, so readLong
                    // runs before the packId string is read, matching encode.
                    return C2SApplyNpcUiSettingsPayload(
                        sourceKind = sourceKind,
                        sourceId = sourceId,
                        entityId = entityId,
                        settings = settings,
                        requestId = buf.readLong(),
                        packId = buf.decodeBoundedString(1024),
                    )
                }
            }

        fun handle(payload: C2SApplyNpcUiSettingsPayload, context: IPayloadContext) {
            // The work is deferred through enqueueWork rather than run directly here. If the
            // sender is not a ServerPlayer, the block returns and nothing is applied.
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                NpcUiEditorService.apply(player, payload)
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
