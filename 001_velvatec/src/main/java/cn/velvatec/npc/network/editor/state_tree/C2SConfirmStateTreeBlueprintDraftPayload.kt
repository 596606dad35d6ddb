/*
 * Carries a client's confirmation of a state tree blueprint draft to the server, encodes and
 * decodes it field by field, and applies the draft on the server thread. The codec writes plain
 * text fields, a variable-length request id and two lists in a fixed order that decode reads back
 * in the same order. The handler checks editor permission. Then, inside the pack named by the
 * request, it collects blueprint writes and renames and hands them to the draft store with the
 * player's id and the request id. It replies to that player with a success or failure payload
 * built from the original request.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.tools.storage.state_tree.StateTreeGeneratedBlueprintDrafts
import cn.velvatec.tools.storage.state_tree.StateTreeGeneratedBlueprintRename
import cn.velvatec.tools.storage.state_tree.StateTreeGeneratedBlueprintWrite
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * packId defaults to "default" only when the class is built in Kotlin code; a decoded payload
 * always takes packId from the buffer.
 */
data class C2SConfirmStateTreeBlueprintDraftPayload(
    val treeId: String,
    val requestId: Long,
    val parentRef: String,
    val parentJson: String,
    val blueprintWrites: List<StateTreeBlueprintWritePayload>,
    val blueprintRenames: List<StateTreeBlueprintRenamePayload>,
    val activeBlueprintRef: String,
    val previousActiveBlueprintRef: String,
    val activeBlueprintJson: String,
    val activeBlueprintDisplayName: String,
    val activeSubGraphId: String,
    val activeOwnerKind: String,
    val activeOwnerId: String,
    val activeParentNodeId: String,
    val message: String,
    val packId: String = "default"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Client and server must register this same id under the dbe_npc namespace for the payload
         * to be routed to this codec and handler.
         */
        val TYPE: CustomPacketPayload.Type<C2SConfirmStateTreeBlueprintDraftPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath(
                    "dbe_npc",
                    "state_tree_editor/confirm_blueprint_draft"
                )
            )

        /**
         * The buffer carries no field names, so encode and decode must list fields in exactly the
         * same order; reordering, adding or removing a field on one side shifts every later read.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SConfirmStateTreeBlueprintDraftPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SConfirmStateTreeBlueprintDraftPayload> {
                override fun encode(
                    buffer: RegistryFriendlyByteBuf,
                    payload: C2SConfirmStateTreeBlueprintDraftPayload
                ) {
                    buffer.writeText(payload.treeId)
                    // VAR_LONG uses as few bytes as the value needs, so small request ids take a
                    // single byte.
                    ByteBufCodecs.VAR_LONG.encode(buffer, payload.requestId)
                    buffer.writeText(payload.parentRef)
                    buffer.writeText(payload.parentJson)
                    buffer.writeBlueprintWrites(payload.blueprintWrites)
                    buffer.writeBlueprintRenames(payload.blueprintRenames)
                    buffer.writeText(payload.activeBlueprintRef)
                    buffer.writeText(payload.previousActiveBlueprintRef)
                    buffer.writeText(payload.activeBlueprintJson)
                    buffer.writeText(payload.activeBlueprintDisplayName)
                    buffer.writeText(payload.activeSubGraphId)
                    buffer.writeText(payload.activeOwnerKind)
                    buffer.writeText(payload.activeOwnerId)
                    buffer.writeText(payload.activeParentNodeId)
                    buffer.writeText(payload.message)
                    buffer.writeText(payload.packId)
                }

                override fun decode(buffer: RegistryFriendlyByteBuf): C2SConfirmStateTreeBlueprintDraftPayload =
                    C2SConfirmStateTreeBlueprintDraftPayload(
                        treeId = buffer.readText(),
                        requestId = ByteBufCodecs.VAR_LONG.decode(buffer),
                        parentRef = buffer.readText(),
                        parentJson = buffer.readText(),
                        blueprintWrites = buffer.readBlueprintWrites(),
                        blueprintRenames = buffer.readBlueprintRenames(),
                        activeBlueprintRef = buffer.readText(),
                        previousActiveBlueprintRef = buffer.readText(),
                        activeBlueprintJson = buffer.readText(),
                        activeBlueprintDisplayName = buffer.readText(),
                        activeSubGraphId = buffer.readText(),
                        activeOwnerKind = buffer.readText(),
                        activeOwnerId = buffer.readText(),
                        activeParentNodeId = buffer.readText(),
                        message = buffer.readText(),
                        packId = buffer.readText()
                    )
            }

        fun handle(payload: C2SConfirmStateTreeBlueprintDraftPayload, context: IPayloadContext) {
            // enqueueWork runs the body on the main server thread, so permission checks, storage
            // access and the reply happen there rather than on the network thread.
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the work ends without sending any reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Players without edit permission get a failure reply, and nothing is written to
                // storage.
                if (!DbeEditorPermissions.canEdit(player)) {
                    PacketDistributor.sendToPlayer(
                        player,
                        S2CConfirmStateTreeBlueprintDraftPayload.failure(
                            payload,
                            "State tree editor requires permission level 2."
                        )
                    )
                } else {
                    // withPack scopes the storage work to the pack named by packId, and the
                    // lambda's result becomes the response.
                    val response = StateTreeStorageService.withPack(payload.packId) {
                        // runCatching turns any exception from normalizing, collecting or applying
                        // into a failure reply instead of letting it escape the queued task.
                        runCatching {
                            val treeId = StateTreeAuthoringService.normalizeTreeId(payload.treeId)
                            val writes = buildList {
                                // The parent write goes first, and only when both the trimmed ref
                                // and the json are non-blank; a parentRef of "  " skips it even if
                                // parentJson has content.
                                payload.parentRef.trim().takeIf(String::isNotBlank)?.let { ref ->
                                    payload.parentJson.takeIf(String::isNotBlank)?.let { json ->
                                        add(StateTreeGeneratedBlueprintWrite(ref, json))
                                    }
                                }
                                // Client-supplied writes follow in the order they were received
                                // and are copied unchanged, duplicates included.
                                payload.blueprintWrites.forEach { write ->
                                    add(StateTreeGeneratedBlueprintWrite(write.ref, write.json))
                                }
                            }
                            // The draft store gets the player's uuid, the normalized tree id, the
                            // collected writes, the renames converted field by field, and the
                            // request id.
                            StateTreeGeneratedBlueprintDrafts.apply(
                                player.uuid,
                                treeId,
                                writes,
                                payload.blueprintRenames.map { rename ->
                                    StateTreeGeneratedBlueprintRename(
                                        rename.oldRef,
                                        rename.newRef,
                                        rename.json
                                    )
                                },
                                payload.requestId
                            )
                            // The reply is built from the request payload itself, so the client
                            // can match it to what it sent.
                            S2CConfirmStateTreeBlueprintDraftPayload.success(payload)
                        }.getOrElse {
                            // The failure text is the exception message, or the exception's simple
                            // class name when the message is null.
                            S2CConfirmStateTreeBlueprintDraftPayload.failure(
                                payload,
                                it.message ?: it.javaClass.simpleName
                            )
                        }
                    }
                    // Each request that passes the permission check gets exactly one reply,
                    // whether it succeeded or failed.
                    PacketDistributor.sendToPlayer(player, response)
                }
            }
        }
    }
}
