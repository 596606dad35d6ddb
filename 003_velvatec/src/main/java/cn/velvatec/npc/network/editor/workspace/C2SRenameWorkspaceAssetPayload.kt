/*
 * Carries a client request to rename a local pack asset and performs the rename on the server. A
 * hand-written codec writes five strings and then the request id. The handler checks permission
 * and lengths, parses the kind, calls LocalPackAssetRename.rename and replies to the sender with
 * an S2CWorkspaceAssetRenameResultPayload carrying the same request id. Queue wait and rename time
 * are each recorded through LocalSaveTrace.
 */
package cn.velvatec.npc.network.editor.workspace

import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.tools.debug.LocalSaveTrace
import cn.velvatec.tools.storage.pack.LocalPackAssetRename
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/** 重命名本地资产。 */
data class C2SRenameWorkspaceAssetPayload(
    val packId: String,
    val kind: String,
    val sourceId: String,
    val targetId: String,
    val displayName: String,
    val requestId: Long,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SRenameWorkspaceAssetPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "workspace/rename_asset"),
        )
        val STREAM_CODEC: StreamCodec<ByteBuf, C2SRenameWorkspaceAssetPayload> = object :
            StreamCodec<ByteBuf, C2SRenameWorkspaceAssetPayload> {
            override fun encode(buf: ByteBuf, value: C2SRenameWorkspaceAssetPayload) {
                // Strings are written in constructor order: packId, kind, sourceId, targetId,
                // displayName. decode reads them back in that same order, so any reordering here
                // must be mirrored there.
                listOf(value.packId, value.kind, value.sourceId, value.targetId, value.displayName)
                    .forEach { ByteBufCodecs.STRING_UTF8.encode(buf, it) }
                // The request id goes out as a fixed eight-byte long, unlike the variable-length
                // encoding used by the snapshot request.
                buf.writeLong(value.requestId)
            }

            override fun decode(buf: ByteBuf) = C2SRenameWorkspaceAssetPayload(
                ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf),
                ByteBufCodecs.STRING_UTF8.decode(buf),
                buf.readLong(),
            )
        }

        fun handle(payload: C2SRenameWorkspaceAssetPayload, context: IPayloadContext) {
            // idChanged separates a real ID change from a name-only rename, e.g. sourceId "a" and
            // targetId "a" give false.
            val metadata = "request=${payload.requestId} pack=${payload.packId} kind=${payload.kind} idChanged=${payload.sourceId != payload.targetId}"
            val queuedAt = LocalSaveTrace.begin("rename_queue", metadata)
            context.enqueueWork {
                LocalSaveTrace.end("rename_queue", metadata, queuedAt, success = true)
                // If the context has no server player, there is no one to reply to, and the
                // request is dropped without a result packet.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Failed checks, an unknown kind and exceptions from rename all become a failed
                // result here instead of escaping the task.
                val result = runCatching {
                    check(DbeEditorPermissions.canEdit(player)) { "没有资产编辑权限" }
                    // Lengths are counted in UTF-16 chars: at most 80 for the display name and 256
                    // for each ID.
                    check(payload.displayName.length <= 80 && payload.sourceId.length <= 256 && payload.targetId.length <= 256) { "资产名字或 ID 过长" }
                    // valueOf accepts only an exact enum constant name and throws for anything
                    // else, which surfaces as a failed result.
                    val kind = LocalPackAssetRename.Kind.valueOf(payload.kind)
                    LocalSaveTrace.measure("server_rename", metadata) {
                        LocalPackAssetRename.rename(payload.packId, kind, payload.sourceId, payload.targetId, payload.displayName, player.server)
                    }
                }
                // A reply is sent for every request that reached a server player. On success it
                // carries the fixed confirmation text, and on failure it carries the exception's
                // message when there is one.
                PacketDistributor.sendToPlayer(player, S2CWorkspaceAssetRenameResultPayload(
                    ok = result.isSuccess,
                    message = result.exceptionOrNull()?.message ?: "资产已重命名",
                    requestId = payload.requestId,
                ))
            }
        }
    }
}
