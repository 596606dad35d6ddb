/*
 * Carries a client request to rename a state tree package to a target package id and display name,
 * and applies it on the server. STREAM_CODEC moves the four text fields. handle runs on the server
 * work queue: it logs a trace line, rejects players without edit permission, and otherwise renames
 * the package inside the requested pack. It then replies with one
 * S2CStateTreeOperationResultPayload. A successful reply lists the renamed tree ids and their
 * display names so the client can update them. Unlike the display-name rename, no request id
 * travels with this payload or its replies.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.DbeNpc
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
 * 请求重命名状态树包。
 */
data class C2SRenameStateTreePackagePayload(
    val packageId: String,
    val targetPackageId: String,
    val displayName: String,
    val packId: String = "default",
) : CustomPacketPayload {
    /**
     * Always returns the companion's single TYPE instance, so every instance of this payload
     * reports the same channel id.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SRenameStateTreePackagePayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/rename_package"),
        )

        /**
         * All four fields are text, so encode and decode must keep the same order. Swapping lines
         * on one side would silently exchange values, for example packageId and targetPackageId.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRenameStateTreePackagePayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SRenameStateTreePackagePayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SRenameStateTreePackagePayload) {
                    buf.writeText(value.packageId)
                    buf.writeText(value.targetPackageId)
                    buf.writeText(value.displayName)
                    buf.writeText(value.packId)
                }

                override fun decode(buf: RegistryFriendlyByteBuf) =
                    C2SRenameStateTreePackagePayload(
                        buf.readText(),
                        buf.readText(),
                        buf.readText(),
                        buf.readText(),
                    )
            }

        /**
         * 处理状态树包重命名请求。
         */
        fun handle(payload: C2SRenameStateTreePackagePayload, context: IPayloadContext) {
            context.enqueueWork {
                // A sender that is not a ServerPlayer ends the work before logging, so no trace
                // line and no reply are produced.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // The trace is written before the permission check, so denied requests also leave
                // a line with the player name and the requested ids.
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} package={} targetPackage={} displayName={}",
                    "rename_package",
                    player.name.string,
                    payload.packageId,
                    payload.targetPackageId,
                    payload.displayName,
                )

                if (!DbeEditorPermissions.canEdit(player)) {
                    // The denial reply reports packageId in the treeId slot and carries the pack,
                    // with no request id to echo.
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "rename_package",
                            treeId = payload.packageId,
                            packId = payload.packId,
                        ),
                    )
                    return@enqueueWork
                }

                // withPack scopes the rename to the pack named by the client. Any error thrown
                // inside becomes a failure reply instead of escaping the queued task.
                val result = StateTreeStorageService.withPack(payload.packId) {
                    // A failure message falls back to the exception's simple class name when the
                    // exception has no message.
                    runCatching {
                        // On success the new package id goes into treeId and the old one into
                        // sourceTreeId. The message, meaning "renamed state tree package: <name>",
                        // uses the new package display name. Renamed tree ids and the keys of the
                        // display-name map are converted to strings for the reply.
                        StateTreeAuthoringService.renamePackage(
                            packageId = payload.packageId,
                            targetPackageId = payload.targetPackageId,
                            displayName = payload.displayName,
                        )
                    }.fold(
                        onSuccess = { rename ->
                            S2CStateTreeOperationResultPayload(
                                operation = "rename_package",
                                ok = true,
                                treeId = rename.packageId,
                                sourceTreeId = rename.oldPackageId,
                                displayName = rename.packageDisplayName,
                                message = "已改名状态树包：${rename.packageDisplayName}",
                                affectedTreeIds = rename.renamedTreeIds.map { it.toString() },
                                affectedTreeDisplayNames = rename.renamedTreeDisplayNames.mapKeys { it.key.toString() },
                            )
                        },
                        onFailure = { exception ->
                            S2CStateTreeOperationResultPayload.failure(
                                "rename_package",
                                "",
                                payload.packageId,
                                message = exception.message ?: exception.javaClass.simpleName,
                                displayName = payload.displayName,
                            )
                        },
                    )
                }.copy(packId = payload.packId)

                // The copy stamps the request's packId onto either result before it is sent to the
                // requesting player.
                sendOperationResult(player, result)
            }
        }
    }
}
