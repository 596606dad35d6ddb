/*
 * Handles a client request to delete one stored state tree and always answers an accepted request
 * with an operation result. Once decoded, the handler runs on the main server thread. It ignores
 * non-server players, logs the request and checks edit permission. It then runs the delete inside
 * the requested pack and turns each outcome (deleted, missing or thrown) into a result payload.
 * That payload is sent back with the request's pack id.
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

/** Client-to-server request that deletes one persisted state tree. */
data class C2SDeleteStateTreeDocumentPayload(
    val treeId: String,
    val packId: String = "default"
) : CustomPacketPayload {
    companion object {
        /** Payload type used by NeoForge packet registration. */
        val TYPE: CustomPacketPayload.Type<C2SDeleteStateTreeDocumentPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath(
                    "dbe_npc",
                    "state_tree_editor/delete"
                )
            )

        /** Stream codec that writes the tree id and pack id. */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SDeleteStateTreeDocumentPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SDeleteStateTreeDocumentPayload> {
                // The tree id is written before the pack id, and decode must read them in this
                // same order.
                override fun encode(buffer: RegistryFriendlyByteBuf, payload: C2SDeleteStateTreeDocumentPayload) {
                    buffer.writeText(payload.treeId)
                    buffer.writeText(payload.packId)
                }

                // Both strings are always read from the buffer, so the constructor's "default"
                // pack id never applies to packets received over the network.
                override fun decode(buffer: RegistryFriendlyByteBuf): C2SDeleteStateTreeDocumentPayload =
                    C2SDeleteStateTreeDocumentPayload(buffer.readText(), buffer.readText())
            }

        /**
         * Deletes the requested state tree after permission checks and sends back an operation result.
         *
         * @param payload delete request received from the client.
         * @param context NeoForge network handling context.
         */
        fun handle(payload: C2SDeleteStateTreeDocumentPayload, context: IPayloadContext) {
            // enqueueWork moves the work from the network thread onto the main server thread,
            // where the permission and storage calls below run.
            context.enqueueWork {
                // A sender that is not a ServerPlayer gets no reply at all; the request is simply
                // dropped.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} tree={}",
                    "delete",
                    player.name.string,
                    payload.treeId
                )
                // A player without edit rights gets a permission-denied result echoing the tree
                // and pack ids, and the method returns before any storage call.
                if (!DbeEditorPermissions.canEdit(player)) {
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "delete",
                            treeId = payload.treeId,
                            packId = payload.packId
                        )
                    )
                    return@enqueueWork
                }
                // The block runs through withPack with the requested pack id. Its payload is then
                // copied with that same pack id, so every reply from this path names the pack the
                // client asked for.
                val result =
                    StateTreeStorageService
                        .withPack(payload.packId) {
                            // The label is resolved before the delete, so both the success and the
                            // not-found messages can still name the tree.
                            val treeLabel = StateTreeAuthoringService.displayNameForMessage(payload.treeId)
                            // runCatching turns any exception from delete into the onFailure
                            // branch, so the client receives a failure result instead of no
                            // answer.
                            runCatching { StateTreeAuthoringService.delete(payload.treeId) }
                                .fold(
                                    onSuccess = { deleted ->
                                        if (deleted) {
                                            // A successful reply reports the normalized tree id
                                            // instead of the raw id the client sent, while the
                                            // failure replies echo the raw id.
                                            val canonicalTreeId =
                                                StateTreeAuthoringService
                                                    .normalizeTreeId(payload.treeId)
                                                    .toString()
                                            S2CStateTreeOperationResultPayload(
                                                "delete",
                                                true,
                                                canonicalTreeId,
                                                "",
                                                treeLabel,
                                                "已删除状态树：$treeLabel"
                                            )
                                        } else {
                                            // delete returned false, so nothing was removed; the
                                            // reply is a failure whose message names the tree
                                            // label.
                                            S2CStateTreeOperationResultPayload.failure(
                                                "delete",
                                                payload.treeId,
                                                "",
                                                "状态树不存在：$treeLabel",
                                                treeLabel
                                            )
                                        }
                                    },
                                    onFailure = { error ->
                                        S2CStateTreeOperationResultPayload.failure(
                                            "delete",
                                            payload.treeId,
                                            "",
                                            error.message ?: error.javaClass.simpleName,
                                            treeLabel
                                        )
                                    }
                                )
                        }.copy(packId = payload.packId)
                // This reply is sent once for every request that got past the permission check.
                sendOperationResult(player, result)
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
