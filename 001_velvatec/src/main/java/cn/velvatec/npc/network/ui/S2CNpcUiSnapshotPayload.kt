/*
 * Sends the client a snapshot of an NPC's editable settings, together with the source they came
 * from and the id of the request they answer, and gives it to the open workspace screen. Source
 * kind, source id and pack id are written as plain UTF-8 strings. The settings are nested in the
 * middle using S2COpenNpcBasicEditorPayload's own codec.
 */
package cn.velvatec.npc.network.ui

import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * The packId default applies only to code that builds the payload directly. The codec always
 * writes and reads packId explicitly.
 */
data class S2CNpcUiSnapshotPayload(
    val sourceKind: String,
    val sourceId: String,
    val settings: S2COpenNpcBasicEditorPayload,
    val requestId: Long,
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CNpcUiSnapshotPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_ui/snapshot"))

        val STREAM_CODEC: StreamCodec<ByteBuf, S2CNpcUiSnapshotPayload> = object : StreamCodec<ByteBuf, S2CNpcUiSnapshotPayload> {
            // Values are decoded positionally in the same order encode writes them, with requestId
            // as a raw 8-byte long between the settings and packId. Changing only one side breaks
            // the format.
            override fun decode(buf: ByteBuf): S2CNpcUiSnapshotPayload =
                S2CNpcUiSnapshotPayload(
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    S2COpenNpcBasicEditorPayload.STREAM_CODEC.decode(buf),
                    buf.readLong(),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                )

            override fun encode(buf: ByteBuf, value: S2CNpcUiSnapshotPayload) {
                ByteBufCodecs.STRING_UTF8.encode(buf, value.sourceKind)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.sourceId)
                S2COpenNpcBasicEditorPayload.STREAM_CODEC.encode(buf, value.settings)
                buf.writeLong(value.requestId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.packId)
            }
        }

        fun handle(payload: S2CNpcUiSnapshotPayload, context: IPayloadContext) {
            // As with failures, the snapshot is dropped unless a DbeWorkspaceTypedShellScreen is
            // the current screen when the queued task runs.
            context.enqueueWork {
                val screen = Minecraft.getInstance().screen as? DbeWorkspaceTypedShellScreen ?: return@enqueueWork
                screen.acceptNpcUiSnapshot(payload)
            }
        }
    }
}
