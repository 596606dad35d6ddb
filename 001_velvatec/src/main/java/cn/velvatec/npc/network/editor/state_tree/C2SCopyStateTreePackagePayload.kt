/*
 * Carries a client request to copy a whole state tree package to a new package id within a pack,
 * and runs that copy on the server. The flow matches the single-document copy: the codec moves
 * three text ids, and handle switches to the server thread and checks edit permission. It then
 * calls StateTreeAuthoringService.copyPackage inside StateTreeStorageService.withPack and sends
 * one S2CStateTreeOperationResultPayload. The reply reuses the tree-oriented result fields to
 * describe packages and lists every tree the copy produced.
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
 * packId falls back to "default" only for payloads built in code; decoding always reads an
 * explicit value.
 */
data class C2SCopyStateTreePackagePayload(
    val sourcePackageId: String,
    val targetPackageId: String,
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SCopyStateTreePackagePayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/copy_package"),
        )

        /**
         * The field order of encode and decode must match exactly, since all three values are
         * plain strings with nothing to tell them apart on the wire.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCopyStateTreePackagePayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SCopyStateTreePackagePayload> {
                override fun decode(buf: RegistryFriendlyByteBuf): C2SCopyStateTreePackagePayload {
                    return C2SCopyStateTreePackagePayload(
                        sourcePackageId = buf.readText(),
                        targetPackageId = buf.readText(),
                        packId = buf.readText(),
                    )
                }

                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SCopyStateTreePackagePayload) {
                    buf.writeText(value.sourcePackageId)
                    buf.writeText(value.targetPackageId)
                    buf.writeText(value.packId)
                }
            }

        fun handle(payload: C2SCopyStateTreePackagePayload, context: IPayloadContext) {
            // Work is queued onto the server main thread, and a context whose player is not a
            // ServerPlayer is dropped without a log entry or a reply.
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} sourcePackage={} targetPackage={}",
                    "copy_package",
                    player.name.string,
                    payload.sourcePackageId,
                    payload.targetPackageId,
                )
                // On denial the package ids fill the tree fields, with targetPackageId as treeId
                // and sourcePackageId as sourceTreeId, and storage is never touched.
                if (!DbeEditorPermissions.canEdit(player)) {
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "copy_package",
                            treeId = payload.targetPackageId,
                            sourceTreeId = payload.sourcePackageId,
                            packId = payload.packId,
                        ),
                    )
                    return@enqueueWork
                }
                // runCatching catches any exception from copyPackage inside the pack scope. A
                // failure reply has an empty treeId and puts targetPackageId in sourceTreeId, and
                // copy(packId = ...) afterwards sets the requested pack on either outcome.
                val result = StateTreeStorageService.withPack(payload.packId) {
                    runCatching {
                        // On success, treeId is the copied package's entry tree and sourceTreeId
                        // is the packageId returned by copyPackage. The copied tree ids, the keys
                        // of the display-name map and the default tree ids are all turned into
                        // strings for the client.
                        StateTreeAuthoringService.copyPackage(payload.sourcePackageId, payload.targetPackageId)
                    }.fold(
                        onSuccess = {
                            S2CStateTreeOperationResultPayload(
                                operation = "copy_package",
                                ok = true,
                                treeId = it.entryTreeId.toString(),
                                sourceTreeId = it.packageId,
                                displayName = it.packageDisplayName,
                                message = "已复制状态树包：${it.packageDisplayName}",
                                affectedTreeIds = it.copiedTreeIds.map { id -> id.toString() },
                                affectedTreeDisplayNames = it.copiedTreeDisplayNames.mapKeys { entry -> entry.key.toString() },
                                defaultTreeIds = it.defaultTreeIds.map { id -> id.toString() },
                            )
                        },
                        onFailure = { throwable ->
                            S2CStateTreeOperationResultPayload.failure(
                                operation = "copy_package",
                                treeId = "",
                                sourceTreeId = payload.targetPackageId,
                                message = throwable.message ?: throwable.javaClass.simpleName,
                            )
                        },
                    )
                }.copy(packId = payload.packId)
                // The reply goes only to the requesting player, after the pack-scoped work has
                // finished.
                sendOperationResult(player, result)
            }
        }
    }
}
