/*
 * Decodes a client request for a full player workspace snapshot and, on the server, passes it to
 * PlayerWorkspaceEditorService on the context's work queue. The handler wraps this in two
 * LocalSaveTrace spans: one from receipt until the queued task starts, and one around building the
 * snapshot.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.server.editor.PlayerWorkspaceEditorService
import cn.velvatec.tools.debug.LocalSaveTrace
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** 客户端请求完整玩家工作区快照。 */
data class C2SRequestPlayerWorkspaceSnapshotPayload(
    val requestId: Long,
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SRequestPlayerWorkspaceSnapshotPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_workspace/request_snapshot"),
        )
        /**
         * The wire layout is requestId as a variable-length long, then packId as a UTF-8 string.
         * The "default" pack id applies only when the constructor is called in code, because
         * decoding always reads a string.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, C2SRequestPlayerWorkspaceSnapshotPayload> = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, C2SRequestPlayerWorkspaceSnapshotPayload::requestId,
            ByteBufCodecs.STRING_UTF8, C2SRequestPlayerWorkspaceSnapshotPayload::packId,
            ::C2SRequestPlayerWorkspaceSnapshotPayload,
        )

        fun handle(payload: C2SRequestPlayerWorkspaceSnapshotPayload, context: IPayloadContext) {
            val metadata = "request=${payload.requestId} pack=${payload.packId}"
            // The value returned by begin is handed to end inside the queued task, so this span
            // covers the wait between receipt and execution.
            val queuedAt = LocalSaveTrace.begin("snapshot_queue", metadata)
            context.enqueueWork {
                LocalSaveTrace.end("snapshot_queue", metadata, queuedAt, success = true)
                // The snapshot is built only after the queue span has closed, so the two
                // measurements do not overlap.
                LocalSaveTrace.measure("snapshot_build", metadata) {
                    PlayerWorkspaceEditorService.handleSnapshotRequest(payload, context)
                }
            }
        }
    }
}
