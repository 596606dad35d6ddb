/*
 * Defines the client-to-server request for a new state tree, its wire format and its server-side
 * handler. The client sends a tree id and a pack id. On the server thread, the handler logs the
 * request and checks editor permission. It then runs tree creation inside the chosen pack and
 * sends one S2CStateTreeOperationResultPayload back to the server player who asked. A denied
 * request gets a permission-denied reply and never reaches creation.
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
 * 客户端 → 服务端：创建一颗新状态树资产。
 */
data class C2SCreateStateTreeDocumentPayload(
    val treeId: String,
    val packId: String = "default",
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Identifies this payload on the wire as dbe_npc:state_tree_editor/create.
         */
        val TYPE: CustomPacketPayload.Type<C2SCreateStateTreeDocumentPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/create"),
            )

        /**
         * The fields are written and read in the same order, treeId then packId, so changing one
         * side alone would misread them. Decoding always supplies packId, so the "default" value
         * applies only when the payload is built in code.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCreateStateTreeDocumentPayload> = object : StreamCodec<RegistryFriendlyByteBuf, C2SCreateStateTreeDocumentPayload> {
            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SCreateStateTreeDocumentPayload) {
                writeText(buf, value.treeId)
                writeText(buf, value.packId)
            }

            override fun decode(buf: RegistryFriendlyByteBuf): C2SCreateStateTreeDocumentPayload =
                C2SCreateStateTreeDocumentPayload(readText(buf), readText(buf))
        }

        fun handle(payload: C2SCreateStateTreeDocumentPayload, context: IPayloadContext) {
            // The whole handler, including the storage and authoring calls, is queued onto the
            // server's main thread through enqueueWork.
            context.enqueueWork {
                // If the context player is not a ServerPlayer, the work ends without logging or
                // replying.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // The trace is logged before the permission check, so denied attempts are recorded
                // too.
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} tree={}",
                    "create",
                    player.name.string,
                    payload.treeId,
                )
                // A denied sender gets a reply that echoes the requested tree id and pack id, and
                // nothing is created.
                if (!DbeEditorPermissions.canEdit(player)) {
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "create",
                            treeId = payload.treeId,
                            packId = payload.packId,
                        ),
                    )
                    return@enqueueWork
                }

                // runCatching turns any exception from create into a failure result, so a
                // permitted sender always gets exactly one reply. sourceTreeId stays empty because
                // this creates a single tree, not a package.
                val result = StateTreeStorageService.withPack(payload.packId) {
                    // On success the reply uses the tree id reported by the creation outcome, and
                    // the display name is derived from that outcome. On failure the requested id
                    // goes into sourceTreeId and treeId stays empty. The message is the
                    // exception's message, or its class name when the message is null.
                    runCatching { StateTreeAuthoringService.create(payload.treeId) }
                        .fold(
                            onSuccess = { outcome ->
                                S2CStateTreeOperationResultPayload(
                                    operation = "create",
                                    ok = true,
                                    treeId = outcome.openResult.treeId.toString(),
                                    sourceTreeId = "",
                                    displayName = operationDisplayName(outcome),
                                    message = "已创建状态树：${operationDisplayName(outcome)}",
                                )
                            },
                            onFailure = { error ->
                                S2CStateTreeOperationResultPayload.failure(
                                    operation = "create",
                                    sourceTreeId = payload.treeId,
                                    treeId = "",
                                    message = error.message ?: error.javaClass.simpleName,
                                )
                            },
                        )
                }
                // Both branches build the result without a pack id, so the requested packId is
                // copied in here before sending.
                sendOperationResult(player, result.copy(packId = payload.packId))
            }
        }
    }
}
