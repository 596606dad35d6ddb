/*
 * Carries a client request to change a state tree's display name and applies it on the server.
 * STREAM_CODEC writes and reads the payload. handle then runs on the server work queue: it
 * resolves the sending ServerPlayer and rejects non-editors with a permission-denied result.
 * Otherwise it runs the rename inside the requested pack and answers with one
 * S2CStateTreeOperationResultPayload. Every reply built here echoes requestId, so the client can
 * match the answer to its request.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 请求重命名状态树显示名称。
 */
data class C2SRenameStateTreeDisplayNamePayload(
    val treeId: String,
    val displayName: String,
    val requestId: Long,
    val packId: String = "default",
) : CustomPacketPayload {
    /**
     * Always returns the companion's single TYPE instance, so every instance of this payload
     * reports the same channel id.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SRenameStateTreeDisplayNamePayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/rename_display_name"),
        )

        /**
         * The wire format is the field order. decode reads positionally in the order encode
         * writes, and treeId and displayName are both text. Reordering one side without the other
         * would swap them with no decode error and misread requestId.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRenameStateTreeDisplayNamePayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SRenameStateTreeDisplayNamePayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SRenameStateTreeDisplayNamePayload) {
                    buf.writeText(value.treeId)
                    buf.writeText(value.displayName)
                    buf.writeLong(value.requestId)
                    buf.writeText(value.packId)
                }

                override fun decode(buf: RegistryFriendlyByteBuf) =
                    C2SRenameStateTreeDisplayNamePayload(
                        buf.readText(),
                        buf.readText(),
                        buf.readLong(),
                        buf.readText(),
                    )
            }

        /**
         * 校验编辑权限后重命名状态树显示名称。
         *
         * 权限会在主服务器线程检查，避免非法请求进入编辑流程。
         */
        fun handle(payload: C2SRenameStateTreeDisplayNamePayload, context: IPayloadContext) {
            context.enqueueWork {
                // Only server players are handled; for any other sender the queued work ends
                // silently and no reply is sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork

                if (!DbeEditorPermissions.canEdit(player)) {
                    // The denial reply still carries requestId and packId, so the client can close
                    // the pending request for the right pack.
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "rename_tree",
                            treeId = payload.treeId,
                            packId = payload.packId,
                            requestId = payload.requestId,
                        ),
                    )
                    return@enqueueWork
                }

                // withPack scopes the rename to the pack named by the client. Any error thrown by
                // the rename becomes a failure reply instead of escaping the queued task.
                val result = StateTreeStorageService.withPack(payload.packId) {
                    // On failure the message falls back to the exception's simple class name. For
                    // example, an IllegalStateException thrown without a message is reported as
                    // "IllegalStateException".
                    runCatching {
                        StateTreeAuthoringService.renameDisplayName(
                            treeId = payload.treeId,
                            displayName = payload.displayName,
                        )
                    }.fold(
                        onSuccess = { rename ->
                            S2CStateTreeOperationResultPayload(
                                operation = "rename_tree",
                                ok = true,
                                treeId = rename.treeId.toString(),
                                sourceTreeId = payload.treeId,
                                displayName = rename.displayName,
                                message = rename.message,
                                requestId = payload.requestId,
                            )
                        },
                        onFailure = { exception ->
                            S2CStateTreeOperationResultPayload.failure(
                                operation = "rename_tree",
                                sourceTreeId = payload.treeId,
                                treeId = payload.treeId,
                                message = exception.message ?: exception.javaClass.simpleName,
                                displayName = payload.displayName,
                                requestId = payload.requestId,
                            )
                        },
                    )
                }.copy(packId = payload.packId)

                // The copy stamps the request's packId onto the success or failure result alike,
                // since neither branch passes packId itself.
                sendOperationResult(player, result)
            }
        }
    }
}
