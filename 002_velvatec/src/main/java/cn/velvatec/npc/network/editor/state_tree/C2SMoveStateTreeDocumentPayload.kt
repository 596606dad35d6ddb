/*
 * Carries a client request to move a state tree into another package, along with a conflict choice
 * and the pack id. STREAM_CODEC writes the four fields in a fixed order, and decode reads them
 * back in that same order. handle runs on the server's main thread through enqueueWork and checks
 * edit permission first. It then runs the move inside the requested pack's storage scope and turns
 * the outcome into an S2CStateTreeOperationResultPayload. That reply goes back to the sender in
 * both the denied path and the completed path, and it is skipped only when the sender is not a
 * ServerPlayer.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * C2S: 移动状态树到新的包对象。
 */
data class C2SMoveStateTreeDocumentPayload(
    val sourceTreeId: String,
    val targetPackageId: String,
    val conflictChoice: LocalAssetMoveConflictChoice,
    val packId: String = "default",
) : CustomPacketPayload {

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SMoveStateTreeDocumentPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/move")
        )
        /**
         * Encode and decode must list the fields in identical order, so adding or reordering a
         * field means changing both methods together.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SMoveStateTreeDocumentPayload> = object :
            StreamCodec<RegistryFriendlyByteBuf, C2SMoveStateTreeDocumentPayload> {
            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SMoveStateTreeDocumentPayload) {
                buf.writeText(value.sourceTreeId)
                buf.writeText(value.targetPackageId)
                // writeEnum sends the constant's ordinal, so reordering
                // LocalAssetMoveConflictChoice constants changes what an already-encoded value
                // means on the other side.
                buf.writeEnum(value.conflictChoice)
                // The "default" constructor value never applies on the wire, because packId is
                // always written and read explicitly.
                buf.writeText(value.packId)
            }

            override fun decode(buf: RegistryFriendlyByteBuf): C2SMoveStateTreeDocumentPayload {
                return C2SMoveStateTreeDocumentPayload(
                    sourceTreeId = buf.readText(),
                    targetPackageId = buf.readText(),
                    conflictChoice = buf.readEnum(LocalAssetMoveConflictChoice::class.java),
                    packId = buf.readText(),
                )
            }
        }

        fun handle(payload: C2SMoveStateTreeDocumentPayload, context: IPayloadContext) {
            context.enqueueWork {
                // A sender that is not a ServerPlayer gets no reply at all; the request is
                // dropped.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                if (!DbeEditorPermissions.canEdit(player)) {
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "move",
                            treeId = payload.sourceTreeId,
                            sourceTreeId = payload.sourceTreeId,
                            packId = payload.packId,
                        )
                    )
                    return@enqueueWork
                }
                // withPack scopes storage to payload.packId, and the fold's payload becomes its
                // return value; runCatching covers only the moveToPackage call.
                val result = StateTreeStorageService.withPack(payload.packId) {
                    runCatching {
                        StateTreeAuthoringService.moveToPackage(
                            treeId = payload.sourceTreeId,
                            targetPackageId = payload.targetPackageId,
                            conflictChoice = payload.conflictChoice,
                        )
                    }.fold(
                        onSuccess = { saveResult ->
                            S2CStateTreeOperationResultPayload(
                                operation = "move",
                                ok = true,
                                treeId = saveResult.openResult.treeId.toString(),
                                sourceTreeId = payload.sourceTreeId,
                                displayName = operationDisplayName(saveResult),
                                message = "已移动状态树：${operationDisplayName(saveResult)}"
                            )
                        },
                        onFailure = { throwable ->
                            val message = throwable.message ?: throwable.javaClass.simpleName
                            S2CStateTreeOperationResultPayload.failure(
                                operation = "move",
                                treeId = payload.sourceTreeId,
                                sourceTreeId = payload.sourceTreeId,
                                message = message
                            )
                        }
                    )
                }.copy(packId = payload.packId)
                // The result was copied with the request's packId before this point, so both
                // success and failure replies name the pack the client asked for.
                sendOperationResult(player, result)
            }
        }
    }

    /**
     * Returns the shared TYPE so this payload matches the registration keyed on that id.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
