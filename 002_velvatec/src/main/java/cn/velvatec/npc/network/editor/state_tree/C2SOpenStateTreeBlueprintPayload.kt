/*
 * Carries a client request to create or open a blueprint for one element of a state tree, with the
 * tree document supplied as JSON. The codec sends a long request id followed by five strings, and
 * decode reads them in that same order. handle runs on the main thread and rejects senders without
 * edit permission. Otherwise it calls createOrOpenBlueprint inside the requested pack's storage
 * scope and converts the result, or any thrown exception, into an
 * S2COpenStateTreeBlueprintPayload. Every reply built here echoes requestId, so the client can
 * pair a response with its request. Completed requests are also logged with their elapsed time and
 * response sizes.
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
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * C2S: 请求创建或打开状态树蓝图。
 */
data class C2SOpenStateTreeBlueprintPayload(
    val requestId: Long,
    val treeId: String,
    val elementKind: String,
    val elementId: String,
    val documentJson: String,
    val packId: String = "default",
) : CustomPacketPayload {

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SOpenStateTreeBlueprintPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/open_blueprint")
        )
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeBlueprintPayload> = object :
            StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeBlueprintPayload> {
            // Field order here must mirror decode exactly: requestId first, then treeId,
            // elementKind, elementId, documentJson and packId.
            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SOpenStateTreeBlueprintPayload) {
                // requestId is not interpreted on the server; it is only copied into the reply and
                // the log line.
                buf.writeLong(value.requestId)
                buf.writeText(value.treeId)
                buf.writeText(value.elementKind)
                buf.writeText(value.elementId)
                buf.writeText(value.documentJson)
                buf.writeText(value.packId)
            }

            override fun decode(buf: RegistryFriendlyByteBuf): C2SOpenStateTreeBlueprintPayload {
                return C2SOpenStateTreeBlueprintPayload(
                    requestId = buf.readLong(),
                    treeId = buf.readText(),
                    elementKind = buf.readText(),
                    elementId = buf.readText(),
                    documentJson = buf.readText(),
                    packId = buf.readText(),
                )
            }
        }

        fun handle(payload: C2SOpenStateTreeBlueprintPayload, context: IPayloadContext) {
            context.enqueueWork {
                // The timer starts before the permission check, but elapsed time is logged only
                // for requests that pass it.
                val startedAt = System.nanoTime()
                // A sender that is not a ServerPlayer gets no reply and no log line.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                if (!DbeEditorPermissions.canEdit(player)) {
                    // The denied reply is built positionally: only requestId, treeId and the
                    // message carry data, and every other slot is an empty string, false or an
                    // empty list.
                    PacketDistributor.sendToPlayer(
                        player,
                        S2COpenStateTreeBlueprintPayload(
                            payload.requestId,
                            payload.treeId,
                            "",
                            false,
                            "State tree editor requires permission level 2.",
                            "",
                            "",
                            "",
                            "",
                            false,
                            emptyList(),
                        ),
                    )
                    return@enqueueWork
                }
                // runCatching wraps withPack as well as the authoring call, so a failure in either
                // one becomes a failure reply instead of propagating.
                val response = runCatching {
                    StateTreeStorageService.withPack(payload.packId) {
                        // canUndoInitialState is fixed to false for every request.
                        StateTreeAuthoringService.createOrOpenBlueprint(
                            treeId = payload.treeId,
                            elementKind = payload.elementKind,
                            elementId = payload.elementId,
                            documentJson = payload.documentJson,
                            canUndoInitialState = false,
                        )
                    }
                }.fold(
                    onSuccess = { result -> S2COpenStateTreeBlueprintPayload.from(result, payload.requestId) },
                    onFailure = { throwable ->
                        S2COpenStateTreeBlueprintPayload(
                            payload.requestId,
                            payload.treeId,
                            "",
                            false,
                            throwable.message ?: throwable.javaClass.simpleName,
                            "",
                            "",
                            "",
                            "",
                            false,
                            emptyList(),
                        )
                    }
                )
                // Elapsed nanoseconds are converted by integer division, so 2_499_999 ns logs as 2
                // ms. This line runs for both successful and failed responses.
                DbeNpc.LOGGER.info(
                    "[StateTreeBlueprintOpen] request={} phase=server_complete elapsedMs={} ok={} tree={} blueprint={} jsonChars={} warningCount={}",
                    payload.requestId,
                    (System.nanoTime() - startedAt) / 1_000_000,
                    response.ok,
                    payload.treeId,
                    response.blueprintName,
                    response.blueprintJson.length,
                    response.blueprintWarnings.size,
                )
                // The reply is sent after logging, so the logged time excludes the send.
                PacketDistributor.sendToPlayer(player, response)
            }
        }
    }

    /**
     * Returns the shared TYPE so this payload matches its registered handler.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
