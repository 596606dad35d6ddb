/*
 * Handles a client request to create or open a sub-graph belonging to a state tree owner. The
 * codec sends a variable-length request id followed by five text fields in a fixed order. On the
 * server every path ends in exactly one S2COpenStateTreeBlueprintPayload that echoes the request
 * id. This includes a denied permission, a thrown exception and a success, so the client can match
 * each reply to its request. Authoring work runs inside the requested pack's storage scope.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SOpenStateTreeSubGraphPayload(
    val requestId: Long,
    val treeId: String,
    val ownerKind: String,
    val ownerId: String,
    val subGraphId: String,
    val packId: String = "default"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SOpenStateTreeSubGraphPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/open_subgraph")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeSubGraphPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeSubGraphPayload> {
                // The request id goes first as a VAR_LONG, then treeId, ownerKind, ownerId,
                // subGraphId and packId as text. decode reads them back in this same order, so the
                // two methods must change together.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SOpenStateTreeSubGraphPayload) {
                    ByteBufCodecs.VAR_LONG.encode(buf, value.requestId)
                    writeText(buf, value.treeId)
                    writeText(buf, value.ownerKind)
                    writeText(buf, value.ownerId)
                    writeText(buf, value.subGraphId)
                    writeText(buf, value.packId)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SOpenStateTreeSubGraphPayload =
                    C2SOpenStateTreeSubGraphPayload(
                        requestId = ByteBufCodecs.VAR_LONG.decode(buf),
                        treeId = readText(buf),
                        ownerKind = readText(buf),
                        ownerId = readText(buf),
                        subGraphId = readText(buf),
                        packId = readText(buf)
                    )
            }

        fun handle(payload: C2SOpenStateTreeSubGraphPayload, context: IPayloadContext) {
            // enqueueWork moves the body onto the server thread before it touches storage or
            // authoring state.
            context.enqueueWork {
                // A sender that is not a ServerPlayer is ignored, and no reply is sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // A denied permission still gets a packet rather than a chat message, so a client
                // tracking requestId receives a failed reply with blank blueprint fields.
                if (!DbeEditorPermissions.canEdit(player)) {
                    PacketDistributor.sendToPlayer(
                        player,
                        S2COpenStateTreeBlueprintPayload(
                            requestId = payload.requestId,
                            treeId = payload.treeId,
                            blueprintRef = "",
                            ok = false,
                            message = "State tree editor requires permission level 2.",
                            blueprintName = "",
                            blueprintDisplayName = "",
                            blueprintJson = "",
                            documentJson = "",
                            documentChanged = false,
                            blueprintWarnings = emptyList()
                        )
                    )
                    return@enqueueWork
                }

                // runCatching sits inside withPack, so any exception from createOrOpenSubGraph
                // becomes a failed Result. The pack scope then exits normally, and the Result is
                // turned into a payload after the scope closes.
                val result = StateTreeStorageService.withPack(payload.packId) {
                    runCatching {
                        // The owner kind, owner id and requested sub-graph id are passed on
                        // exactly as the client sent them.
                        StateTreeAuthoringService.createOrOpenSubGraph(
                            treeId = payload.treeId,
                            ownerKind = payload.ownerKind,
                            ownerId = payload.ownerId,
                            requestedSubGraphId = payload.subGraphId
                        )
                    }
                }
                // On failure the reply keeps the request and tree ids but blanks the blueprint
                // fields and carries no warnings. The error text falls back to the exception's
                // simple class name when it has no message, so the message field is never null.
                val response = result.fold(
                    onSuccess = { S2COpenStateTreeBlueprintPayload.from(it, payload.requestId) },
                    onFailure = { error ->
                        S2COpenStateTreeBlueprintPayload(
                            requestId = payload.requestId,
                            treeId = payload.treeId,
                            blueprintRef = "",
                            ok = false,
                            message = error.message ?: error.javaClass.simpleName,
                            blueprintName = "",
                            blueprintDisplayName = "",
                            blueprintJson = "",
                            documentJson = "",
                            documentChanged = false,
                            blueprintWarnings = emptyList()
                        )
                    }
                )
                // One response goes to the player whether the call succeeded or failed, carrying
                // the original requestId.
                PacketDistributor.sendToPlayer(player, response)
            }
        }
    }
}
