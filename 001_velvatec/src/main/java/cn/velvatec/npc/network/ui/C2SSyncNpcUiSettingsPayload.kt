/*
 * Carries an NPC's edited settings from client to server, keyed by entity id, and passes them to
 * the editor service for a live sync. STREAM_CODEC writes the id and then the nested settings
 * block, and handle queues the work before handing over the sending player.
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

data class C2SSyncNpcUiSettingsPayload(
    val entityId: Int,
    val settings: NpcEditableSettingsPayload,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSyncNpcUiSettingsPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_ui/sync_settings"))

        /**
         * The wire order is the entity id as a VarInt, then the settings block. decode must read
         * in that same order, or the settings bytes would be misread.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, C2SSyncNpcUiSettingsPayload> = object : StreamCodec<ByteBuf, C2SSyncNpcUiSettingsPayload> {
            override fun decode(buf: ByteBuf): C2SSyncNpcUiSettingsPayload =
                C2SSyncNpcUiSettingsPayload(ByteBufCodecs.VAR_INT.decode(buf), NpcEditableSettingsPayload.STREAM_CODEC.decode(buf))

            override fun encode(buf: ByteBuf, value: C2SSyncNpcUiSettingsPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                NpcEditableSettingsPayload.STREAM_CODEC.encode(buf, value.settings)
            }
        }

        fun handle(payload: C2SSyncNpcUiSettingsPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Only a ServerPlayer sender is passed on. For any other context player, the
                // queued task returns without doing anything.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                NpcUiEditorService.syncLive(player, payload)
            }
        }
    }
}
