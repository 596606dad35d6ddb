/*
 * Handles a client request to throw away a player's generated blueprint drafts for one state tree.
 * The client sends a tree id and a pack id, written and read in that order. On the server, the
 * handler checks that the sender is a server player allowed to edit. It then calls the draft
 * rollback for that player's UUID and the normalized tree id, inside the storage scope of the
 * requested pack. It sends no reply in any case, so a denied request or a failed rollback shows up
 * only in the server log.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.tools.storage.state_tree.StateTreeGeneratedBlueprintDrafts
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SDiscardStateTreeBlueprintDraftsPayload(
    val treeId: String,
    val packId: String = "default"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SDiscardStateTreeBlueprintDraftsPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/discard_blueprint_drafts"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SDiscardStateTreeBlueprintDraftsPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SDiscardStateTreeBlueprintDraftsPayload> {
                // Both strings go on the wire on every send, so the default pack id applies only
                // when the payload is built in code, never when it is decoded.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SDiscardStateTreeBlueprintDraftsPayload) {
                    buf.writeText(value.treeId)
                    buf.writeText(value.packId)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SDiscardStateTreeBlueprintDraftsPayload {
                    return C2SDiscardStateTreeBlueprintDraftsPayload(
                        treeId = buf.readText(),
                        packId = buf.readText()
                    )
                }
            }

        fun handle(payload: C2SDiscardStateTreeBlueprintDraftsPayload, context: IPayloadContext) {
            // The work is queued through the payload context rather than run inline. A sender that
            // is not a ServerPlayer, or that fails the edit check, is dropped with no message and
            // no log line.
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                if (!DbeEditorPermissions.canEdit(player)) return@enqueueWork
                StateTreeStorageService.withPack(payload.packId) {
                    runCatching {
                        // Drafts are keyed by player UUID, so one player cannot roll back
                        // another's drafts. Any exception is caught and logged with the raw tree
                        // id and the stack trace, so it never escapes the queued task.
                        StateTreeGeneratedBlueprintDrafts.rollback(player.uuid, StateTreeAuthoringService.normalizeTreeId(payload.treeId))
                    }.onFailure {
                        DbeNpc.LOGGER.warn(
                            "state_tree.subgraph_draft rollback_failed player={} tree={}",
                            player.gameProfile.name,
                            payload.treeId,
                            it
                        )
                    }
                }
            }
        }
    }
}
