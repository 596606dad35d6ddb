/*
 * Defines a client-to-server packet whose only field is a request id, asking the server for a
 * player workspace snapshot. The codec writes and reads that id as a single eight-byte long. The
 * handler uses enqueueWork to move the work onto the game thread, then passes both the payload and
 * the context to PlayerWorkspaceEditorService.handleSnapshotRequest. No player check or reply
 * happens here.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.server.editor.PlayerWorkspaceEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SRequestPlayerWorkspaceSnapshotPayload(
    val requestId: Long,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SRequestPlayerWorkspaceSnapshotPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_workspace/request_snapshot"),
        )

        val STREAM_CODEC = object : StreamCodec<ByteBuf, C2SRequestPlayerWorkspaceSnapshotPayload> {
            override fun encode(buf: ByteBuf, value: C2SRequestPlayerWorkspaceSnapshotPayload) {
                // The id is a fixed eight-byte long and is the only field, so decode has to read
                // exactly one long back.
                buf.writeLong(value.requestId)
            }

            override fun decode(buf: ByteBuf): C2SRequestPlayerWorkspaceSnapshotPayload {
                return C2SRequestPlayerWorkspaceSnapshotPayload(
                    requestId = buf.readLong(),
                )
            }
        }

        fun handle(payload: C2SRequestPlayerWorkspaceSnapshotPayload, context: IPayloadContext) {
            context.enqueueWork {
                PlayerWorkspaceEditorService.handleSnapshotRequest(payload, context)
            }
        }
    }
}
