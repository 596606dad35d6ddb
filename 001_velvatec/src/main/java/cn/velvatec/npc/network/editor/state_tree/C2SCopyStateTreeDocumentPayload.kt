/*
 * Carries a client request to duplicate one state tree document under a new tree id inside a named
 * pack, and performs that copy on the server. STREAM_CODEC moves the three ids as text. On
 * receipt, handle moves to the server thread, checks edit permission, then runs
 * StateTreeAuthoringService.copy inside StateTreeStorageService.withPack. It answers with one
 * S2CStateTreeOperationResultPayload whether the request was denied, succeeded or failed; only a
 * context without a ServerPlayer ends with no reply.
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
 * Ids are not validated here; the "default" packId applies only when the payload is built in code,
 * since decode always reads a pack id from the buffer.
 */
data class C2SCopyStateTreeDocumentPayload(
    val sourceTreeId: String,
    val targetTreeId: String,
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SCopyStateTreeDocumentPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/copy"),
        )

        /**
         * Encode and decode must keep the same order (source, target, pack); changing only one
         * side would swap values, so a copy of A to B would arrive as B to A.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCopyStateTreeDocumentPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SCopyStateTreeDocumentPayload> {
                override fun decode(buf: RegistryFriendlyByteBuf): C2SCopyStateTreeDocumentPayload {
                    return C2SCopyStateTreeDocumentPayload(
                        sourceTreeId = buf.readText(),
                        targetTreeId = buf.readText(),
                        packId = buf.readText(),
                    )
                }

                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SCopyStateTreeDocumentPayload) {
                    buf.writeText(value.sourceTreeId)
                    buf.writeText(value.targetTreeId)
                    buf.writeText(value.packId)
                }
            }

        fun handle(payload: C2SCopyStateTreeDocumentPayload, context: IPayloadContext) {
            // enqueueWork runs the body on the server main thread rather than the network thread,
            // so storage and player access happen there.
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} source={} target={}",
                    "copy",
                    player.name.string,
                    payload.sourceTreeId,
                    payload.targetTreeId,
                )
                // A denied request never reaches storage and reports the target as treeId.
                if (!DbeEditorPermissions.canEdit(player)) {
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "copy",
                            treeId = payload.targetTreeId,
                            sourceTreeId = payload.sourceTreeId,
                            packId = payload.packId,
                        ),
                    )
                    return@enqueueWork
                }
                // Inside the pack scope, runCatching turns any exception from copy into a failure
                // whose message falls back to the exception's simple class name when null. The
                // trailing copy(packId = ...) stamps the requested pack on both outcomes, since
                // the failure builder takes no packId. On success treeId comes from the copy's
                // openResult, not the requested target string.
                val result = StateTreeStorageService.withPack(payload.packId) {
                    runCatching {
                        StateTreeAuthoringService.copy(payload.sourceTreeId, payload.targetTreeId)
                    }.fold(
                        onSuccess = {
                            S2CStateTreeOperationResultPayload(
                                operation = "copy",
                                ok = true,
                                treeId = it.openResult.treeId.toString(),
                                sourceTreeId = payload.sourceTreeId,
                                displayName = operationDisplayName(it),
                                message = "已复制状态树：${operationDisplayName(it)}",
                            )
                        },
                        onFailure = { throwable ->
                            S2CStateTreeOperationResultPayload.failure(
                                operation = "copy",
                                treeId = payload.targetTreeId,
                                sourceTreeId = payload.sourceTreeId,
                                message = throwable.message ?: throwable.javaClass.simpleName,
                            )
                        },
                    )
                }.copy(packId = payload.packId)
                sendOperationResult(player, result)
            }
        }
    }
}
