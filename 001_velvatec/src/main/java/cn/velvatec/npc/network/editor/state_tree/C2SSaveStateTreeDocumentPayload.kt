/*
 * Carries a client's request to save an authored state tree document, serializes it field by
 * field, and performs the save on the server thread. The handler first checks editor permission.
 * It then works inside the requested pack, saving in place when the normalized source and target
 * ids match and renaming and saving when they differ. After a successful save it commits generated
 * blueprint drafts for the affected tree ids, logging any cleanup failures instead of failing the
 * save. Each path past the server-player check sends exactly one S2CStateTreeSaveResultPayload
 * back, tagged with the request id so the client can match the reply.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.state_tree.authoring.StateTreeTargetAlreadyExistsException
import cn.velvatec.tools.storage.state_tree.StateTreeGeneratedBlueprintDrafts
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
 * Client-to-server request carrying the whole authored state tree document.
 */
data class C2SSaveStateTreeDocumentPayload(
    val requestId: Long,
    val sourceTreeId: String,
    val treeId: String,
    val documentJson: String,
    val reloadRunning: Boolean = true,
    val blueprintWrites: List<StateTreeBlueprintWritePayload> = emptyList(),
    val deletedBlueprintRefs: List<String> = emptyList(),
    val overwriteExisting: Boolean = false,
    val packId: String = "default"
) : CustomPacketPayload {
    companion object {
        /**
         * This namespace and path identify the payload channel, so the registration and the client
         * must use the same Type.
         */
        val TYPE: CustomPacketPayload.Type<C2SSaveStateTreeDocumentPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/save")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSaveStateTreeDocumentPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SSaveStateTreeDocumentPayload> {
                // Fields are written in a fixed order that decode reads back in the same order, so
                // a new field must go in the same position in both methods.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SSaveStateTreeDocumentPayload) {
                    // VAR_LONG writes the request id in variable length, so small ids take fewer
                    // bytes.
                    ByteBufCodecs.VAR_LONG.encode(buf, value.requestId)
                    writeText(buf, value.sourceTreeId)
                    writeText(buf, value.treeId)
                    writeText(buf, value.documentJson)
                    buf.writeBoolean(value.reloadRunning)
                    buf.writeBlueprintWrites(value.blueprintWrites)
                    buf.writeStringList(value.deletedBlueprintRefs)
                    buf.writeBoolean(value.overwriteExisting)
                    writeText(buf, value.packId)
                }

                // Every field is always read from the wire, so the constructor defaults never
                // apply to decoded packets.
                override fun decode(buf: RegistryFriendlyByteBuf): C2SSaveStateTreeDocumentPayload =
                    C2SSaveStateTreeDocumentPayload(
                        requestId = ByteBufCodecs.VAR_LONG.decode(buf),
                        sourceTreeId = readText(buf),
                        treeId = readText(buf),
                        documentJson = readText(buf),
                        reloadRunning = buf.readBoolean(),
                        blueprintWrites = buf.readBlueprintWrites(),
                        deletedBlueprintRefs = buf.readStringList(),
                        overwriteExisting = buf.readBoolean(),
                        packId = readText(buf)
                    )
            }

        fun handle(payload: C2SSaveStateTreeDocumentPayload, context: IPayloadContext) {
            // The work is queued onto the main thread because the packet arrives on the network
            // thread and the storage and player state are touched here.
            context.enqueueWork {
                // A sender that is not a ServerPlayer is dropped silently, with no reply sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                if (!DbeEditorPermissions.canEdit(player)) {
                    // The denial reply echoes the submitted document back unchanged, together with
                    // a fixed message and its translation key.
                    PacketDistributor.sendToPlayer(
                        player,
                        S2CStateTreeSaveResultPayload(
                            payload.requestId,
                            payload.treeId,
                            false,
                            "State tree editor requires permission level 2.",
                            "screen.dbe_npc.state_tree_editor.message.permission_required",
                            emptyList(),
                            payload.documentJson,
                            "",
                            emptyList()
                        )
                    )
                    return@enqueueWork
                }
                // withPack scopes every storage call in the block to payload.packId, and the
                // block's value becomes the reply that is sent below.
                val result = StateTreeStorageService.withPack(payload.packId) {
                    // runCatching turns any exception from normalization, the existence check or
                    // either save into the onFailure reply, so nothing escapes the queued work.
                    runCatching {
                        val blueprintWrites = payload.blueprintWrites.map { StateTreeGeneratedBlueprintWrite(it.ref, it.json) }
                        // The normalized ids are only compared here; both save calls still receive
                        // the raw payload ids.
                        val sourceTreeId = StateTreeAuthoringService.normalizeTreeId(payload.sourceTreeId)
                        val targetTreeId = StateTreeAuthoringService.normalizeTreeId(payload.treeId)
                        // For example, if source and target both normalize to "a" but "a" is no
                        // longer stored, this throws, so saving in place cannot silently recreate
                        // a deleted tree.
                        if (sourceTreeId == targetTreeId && !StateTreeStorageService.exists(targetTreeId)) {
                            error("状态树已删除，请重新选择")
                        }
                        if (sourceTreeId == targetTreeId) {
                            StateTreeAuthoringService.save(
                                payload.treeId,
                                payload.documentJson,
                                payload.reloadRunning,
                                blueprintWrites = blueprintWrites,
                                deletedBlueprintRefs = payload.deletedBlueprintRefs
                            )
                        } else {
                            // overwriteExisting is passed only on rename; a
                            // StateTreeTargetAlreadyExistsException sets the last flag of the
                            // failure reply so the client can tell this conflict apart from other
                            // errors.
                            StateTreeAuthoringService.renameAndSave(
                                sourceTreeId = payload.sourceTreeId,
                                targetTreeId = payload.treeId,
                                documentJson = payload.documentJson,
                                reloadRunning = payload.reloadRunning,
                                blueprintWrites = blueprintWrites,
                                deletedBlueprintRefs = payload.deletedBlueprintRefs,
                                overwriteExisting = payload.overwriteExisting
                            )
                        }
                    }.fold(
                        onSuccess = { saved ->
                            if (saved.ok) {
                                // Drafts are committed for the saved tree id and the normalized
                                // source id. distinct collapses the two into one commit when they
                                // are equal, and filterNotNull drops the source id if normalizing
                                // it fails. Renaming "a" to "b" commits both "b" and "a".
                                listOf(
                                    saved.openResult.treeId,
                                    runCatching { StateTreeAuthoringService.normalizeTreeId(payload.sourceTreeId) }.getOrNull()
                                ).filterNotNull().distinct().forEach { draftTreeId ->
                                    runCatching {
                                        // Each commit has its own runCatching, so one failure
                                        // neither skips the other id nor changes the already
                                        // successful save result.
                                        StateTreeGeneratedBlueprintDrafts.commit(player.uuid, draftTreeId)
                                    }.onFailure { error ->
                                        DbeNpc.LOGGER.warn(
                                            "state_tree.subgraph_draft commit_cleanup_failed player={} tree={}",
                                            player.gameProfile.name,
                                            draftTreeId,
                                            error
                                        )
                                    }
                                }
                            }
                            S2CStateTreeSaveResultPayload.from(saved, payload.requestId)
                        },
                        onFailure = { error ->
                            S2CStateTreeSaveResultPayload(
                                payload.requestId,
                                payload.treeId,
                                false,
                                error.message ?: error::class.java.simpleName,
                                "",
                                emptyList(),
                                payload.documentJson,
                                "",
                                emptyList(),
                                error is StateTreeTargetAlreadyExistsException
                            )
                        }
                    )
                }
                // The reply is sent only after withPack has returned, so it reflects the finished
                // save or its failure.
                PacketDistributor.sendToPlayer(player, result)
            }
        }
    }

    /**
     * Returning TYPE ties each instance to the channel declared in the companion.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
