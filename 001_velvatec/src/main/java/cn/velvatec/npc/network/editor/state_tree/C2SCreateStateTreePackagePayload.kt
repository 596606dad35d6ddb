/*
 * Carries a client request to create a state tree package with a given id and display name,
 * encodes it for the network and handles it on the server. The handler follows the single-tree
 * create flow: it queues work on the server thread, logs, rejects players without edit permission,
 * runs package creation inside the requested pack and replies with one
 * S2CStateTreeOperationResultPayload. On success the reply points the client at the package's
 * entry tree.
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
 * 客户端 → 服务端：创建状态树包资产。
 */
data class C2SCreateStateTreePackagePayload(
    val packageId: String,
    val displayName: String,
    val packId: String = "default",
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Identifies this payload on the wire as dbe_npc:state_tree_editor/create_package.
         */
        val TYPE: CustomPacketPayload.Type<C2SCreateStateTreePackagePayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/create_package"),
            )

        /**
         * The wire order is packageId, displayName, packId, and decode must read the fields in
         * exactly that order. The "default" packId only matters for payloads built in code.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCreateStateTreePackagePayload> = object : StreamCodec<RegistryFriendlyByteBuf, C2SCreateStateTreePackagePayload> {
            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SCreateStateTreePackagePayload) {
                writeText(buf, value.packageId)
                writeText(buf, value.displayName)
                writeText(buf, value.packId)
            }

            override fun decode(buf: RegistryFriendlyByteBuf): C2SCreateStateTreePackagePayload =
                C2SCreateStateTreePackagePayload(readText(buf), readText(buf), readText(buf))
        }

        fun handle(payload: C2SCreateStateTreePackagePayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the context player is not a ServerPlayer, the request is dropped without
                // logging or replying.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} package={} displayName={}",
                    "create_package",
                    player.name.string,
                    payload.packageId,
                    payload.displayName,
                )
                // The denial reports packageId in the treeId field along with the requested pack
                // id.
                if (!DbeEditorPermissions.canEdit(player)) {
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "create_package",
                            treeId = payload.packageId,
                            packId = payload.packId,
                        ),
                    )
                    return@enqueueWork
                }

                // The block runs for the requested pack, and its return value becomes result.
                // runCatching turns any exception from createPackage into a failure reply instead
                // of letting it escape the queued task.
                val result = StateTreeStorageService.withPack(payload.packId) {
                    runCatching {
                        // On success, treeId is the package's entry tree, sourceTreeId is the
                        // package id the outcome returns, and displayName comes from the outcome.
                        // On failure the fields differ: treeId holds the requested packageId,
                        // sourceTreeId is empty and the requested displayName is echoed.
                        StateTreeAuthoringService.createPackage(
                            packageId = payload.packageId,
                            displayName = payload.displayName,
                        )
                    }.fold(
                        onSuccess = { outcome ->
                            S2CStateTreeOperationResultPayload(
                                operation = "create_package",
                                ok = true,
                                treeId = outcome.entryTreeId.toString(),
                                sourceTreeId = outcome.packageId,
                                displayName = outcome.packageDisplayName,
                                message = "已创建状态树包：${outcome.packageDisplayName}",
                            )
                        },
                        onFailure = { error ->
                            S2CStateTreeOperationResultPayload.failure(
                                operation = "create_package",
                                sourceTreeId = "",
                                treeId = payload.packageId,
                                displayName = payload.displayName,
                                message = error.message ?: error.javaClass.simpleName,
                            )
                        },
                    )
                }
                // As in single-tree creation, neither branch sets a pack id, so the request's
                // packId is copied onto the reply before it is sent.
                sendOperationResult(player, result.copy(packId = payload.packId))
            }
        }
    }
}
