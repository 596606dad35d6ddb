/*
 * Handles a client request to mark or unmark a state tree as a default tree within a named pack.
 * The companion codec writes the tree id, the enabled flag and the pack id, and reads them back in
 * that same order. On the server, handle queues the work, logs the request and checks edit
 * permission. It then runs the authoring change inside the pack's storage context and always
 * replies with an operation result payload, whether the change succeeded, failed or was denied.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * The "default" pack id only applies when this class is built in Kotlin code, because the decoder
 * always reads packId from the buffer.
 */
data class C2SSetDefaultStateTreePayload(
    val treeId: String,
    val enabled: Boolean,
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSetDefaultStateTreePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/set_default"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSetDefaultStateTreePayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SSetDefaultStateTreePayload> {
                // This write order must stay in step with decode: a client and server that
                // disagree would read the flag byte as part of a string.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SSetDefaultStateTreePayload) {
                    buf.writeText(value.treeId)
                    ByteBufCodecs.BOOL.encode(buf, value.enabled)
                    buf.writeText(value.packId)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SSetDefaultStateTreePayload =
                    C2SSetDefaultStateTreePayload(
                        treeId = buf.readText(),
                        enabled = ByteBufCodecs.BOOL.decode(buf),
                        packId = buf.readText(),
                    )
            }

        fun handle(payload: C2SSetDefaultStateTreePayload, context: IPayloadContext) {
            context.enqueueWork {
                // A context player that is not a ServerPlayer ends the work silently, with no
                // reply sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // The same operation name goes into the log and the reply, so enabled=false yields
                // "clear_default" in both.
                val operation = if (payload.enabled) "set_default" else "clear_default"
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} tree={} enabled={}",
                    operation,
                    player.name.string,
                    payload.treeId,
                    payload.enabled,
                )
                // A denied request still gets a result reply, and it never touches storage.
                if (!DbeEditorPermissions.canEdit(player)) {
                    sendOperationResult(player, S2CStateTreeOperationResultPayload.permissionDenied(operation, payload.treeId, packId = payload.packId))
                    return@enqueueWork
                }
                // runCatching turns any exception into a failure payload carrying the error
                // message, or the exception's simple class name when the message is null. Both
                // branches are then copied with the request's pack id, so the reply always names
                // the pack that was asked for.
                val result = StateTreeStorageService.withPack(payload.packId) {
                    runCatching {
                        StateTreeAuthoringService.setDefaultStateTree(payload.treeId, payload.enabled)
                    }.fold(
                        onSuccess = { result ->
                            val label = StateTreeAuthoringService.displayNameForMessage(result.treeId.toString())
                            S2CStateTreeOperationResultPayload(
                                operation = operation,
                                ok = true,
                                treeId = result.treeId.toString(),
                                sourceTreeId = result.packageId,
                                displayName = result.packageDisplayName,
                                message = if (payload.enabled) "已设为默认状态树：$label" else "已取消默认状态树：$label",
                                defaultTreeIds = result.defaultTreeIds.map { it.toString() },
                            )
                        },
                        onFailure = { error ->
                            S2CStateTreeOperationResultPayload.failure(operation, payload.treeId, "", error.message ?: error.javaClass.simpleName)
                        },
                    )
                }.copy(packId = payload.packId)
                // Successful replies include the updated default tree ids and a message built from
                // the tree's display label.
                sendOperationResult(player, result)
            }
        }
    }
}
