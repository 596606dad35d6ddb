/*
 * Handles a client request to delete a whole state tree package and replies with the package's
 * display name and the ids of the trees it removed. Decoding reads the package id, then the pack
 * id. The handler runs on the main server thread, drops non-server senders, logs the request and
 * rejects players who lack edit permission. It then runs deletePackage inside the requested pack.
 * Any exception becomes a failure result, and the reply is stamped with the request's pack id
 * before it is sent.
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

/** Client-to-server request that deletes one state tree package. */
data class C2SDeleteStateTreePackagePayload(
    val packageId: String,
    val packId: String = "default"
) : CustomPacketPayload {
    companion object {
        /** Payload type used by NeoForge packet registration. */
        val TYPE: CustomPacketPayload.Type<C2SDeleteStateTreePackagePayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath(
                    "dbe_npc",
                    "state_tree_editor/delete_package"
                )
            )

        /** Stream codec that writes the package id and pack id. */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SDeleteStateTreePackagePayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SDeleteStateTreePackagePayload> {
                // The package id is written first, and decode reads the fields back in this same
                // order.
                override fun encode(buffer: RegistryFriendlyByteBuf, payload: C2SDeleteStateTreePackagePayload) {
                    buffer.writeText(payload.packageId)
                    buffer.writeText(payload.packId)
                }

                // Both strings come off the wire, so received packets never fall back to the
                // constructor's "default" pack id.
                override fun decode(buffer: RegistryFriendlyByteBuf): C2SDeleteStateTreePackagePayload =
                    C2SDeleteStateTreePackagePayload(buffer.readText(), buffer.readText())
            }

        /**
         * Deletes the requested state tree package after permission checks and sends back an operation result
         * listing the deleted tree ids.
         *
         * @param payload delete request received from the client.
         * @param context NeoForge network handling context.
         */
        fun handle(payload: C2SDeleteStateTreePackagePayload, context: IPayloadContext) {
            // The work is queued onto the main server thread instead of running on the network
            // thread.
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the request is ignored and no result is
                // sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} package={}",
                    "delete_package",
                    player.name.string,
                    payload.packageId
                )
                // On denial, the package id is passed in the treeId slot of the permission-denied
                // result, and the handler stops before touching storage.
                if (!DbeEditorPermissions.canEdit(player)) {
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "delete_package",
                            treeId = payload.packageId,
                            packId = payload.packId
                        )
                    )
                    return@enqueueWork
                }
                // The outcome is built inside withPack for the requested pack, then copied with
                // that pack id, so the reply always reports the pack the client named.
                val result =
                    StateTreeStorageService
                        .withPack(payload.packId) {
                            // Unlike the tree delete, there is no false or not-found branch here:
                            // every return counts as success, and only a thrown exception yields a
                            // failure.
                            runCatching { StateTreeAuthoringService.deletePackage(payload.packageId) }
                                .fold(
                                    onSuccess = { deleted ->
                                        S2CStateTreeOperationResultPayload(
                                            "delete_package",
                                            true,
                                            "",
                                            deleted.packageId,
                                            deleted.packageDisplayName,
                                            "已删除状态树包：${deleted.packageDisplayName}",
                                            deleted.deletedTreeIds.map { treeId -> treeId.toString() }
                                        )
                                    },
                                    onFailure = { error ->
                                        S2CStateTreeOperationResultPayload.failure(
                                            "delete_package",
                                            "",
                                            payload.packageId,
                                            error.message ?: error.javaClass.simpleName
                                        )
                                    }
                                )
                        }.copy(packId = payload.packId)
                // The single result is sent for every request that passed the permission check.
                sendOperationResult(player, result)
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
