/*
 * Carries a client request to create or open a blueprint for one element of a state tree, and
 * sends the result back. The request holds a request id, the tree, the element's kind and id, the
 * client's current document JSON and a pack id. The server handler checks edit permission and then
 * runs the authoring service inside the storage scope of the requested pack. It turns either the
 * result or the exception into an S2COpenStateTreeBlueprintPayload that echoes the request id.
 * Every request from a server player gets exactly one reply, whether it was denied, failed or
 * succeeded.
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
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SOpenStateTreeBlueprintPayload(
    val requestId: Long,
    val treeId: String,
    val elementKind: String,
    val elementId: String,
    val documentJson: String,
    val packId: String = "default"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SOpenStateTreeBlueprintPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/open_blueprint"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeBlueprintPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeBlueprintPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SOpenStateTreeBlueprintPayload) {
                    // The request id is written as a variable-length long, so small ids take few
                    // bytes. The five strings follow in a fixed order that decode must mirror.
                    ByteBufCodecs.VAR_LONG.encode(buf, value.requestId)
                    buf.writeText(value.treeId)
                    buf.writeText(value.elementKind)
                    buf.writeText(value.elementId)
                    buf.writeText(value.documentJson)
                    buf.writeText(value.packId)
                }

                // The request id is read into a local first because it comes before the strings on
                // the wire. Kotlin evaluates the named arguments below in the order written, so
                // they must stay in the same order as in encode.
                override fun decode(buf: RegistryFriendlyByteBuf): C2SOpenStateTreeBlueprintPayload {
                    val requestId = ByteBufCodecs.VAR_LONG.decode(buf)
                    return C2SOpenStateTreeBlueprintPayload(
                        requestId = requestId,
                        treeId = buf.readText(),
                        elementKind = buf.readText(),
                        elementId = buf.readText(),
                        documentJson = buf.readText(),
                        packId = buf.readText()
                    )
                }
            }

        fun handle(payload: C2SOpenStateTreeBlueprintPayload, context: IPayloadContext) {
            context.enqueueWork {
                // The timer starts before the player and permission checks, so the logged time
                // covers the whole queued task on the success and failure paths.
                val startedAtNanos = System.nanoTime()
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // A denied request still gets a reply, with the request id, the tree id, blank
                // strings, false flags, an empty list and a fixed permission message. It returns
                // before the log line, so denials are not logged.
                if (!DbeEditorPermissions.canEdit(player)) {
                    PacketDistributor.sendToPlayer(
                        player,
                        S2COpenStateTreeBlueprintPayload(
                            payload.requestId, payload.treeId, "", false,
                            "State tree editor requires permission level 2.",
                            "", "", "", "", false, emptyList()
                        )
                    )
                    return@enqueueWork
                }
                // Any exception from the storage scope or the authoring call becomes an error
                // reply instead of escaping the task. Its message is used, or the exception's
                // simple class name when the message is null.
                val response = runCatching {
                    StateTreeStorageService.withPack(payload.packId) {
                        StateTreeAuthoringService.createOrOpenBlueprint(
                            payload.treeId,
                            payload.elementKind,
                            payload.elementId,
                            payload.documentJson,
                            false
                        )
                    }
                }.fold(
                    onSuccess = { S2COpenStateTreeBlueprintPayload.from(it, payload.requestId) },
                    onFailure = {
                        S2COpenStateTreeBlueprintPayload(
                            payload.requestId, payload.treeId, "", false,
                            it.message ?: it.javaClass.simpleName,
                            "", "", "", "", false, emptyList()
                        )
                    }
                )
                // The elapsed time uses integer division from nanoseconds, so 2,700,000 ns is
                // logged as 2 ms. The size of the JSON and the number of warnings are read from
                // the reply that is about to be sent.
                DbeNpc.LOGGER.info(
                    "[StateTreeBlueprintOpen] request={} phase=server_complete elapsedMs={} ok={} tree={} blueprint={} jsonChars={} warningCount={}",
                    payload.requestId,
                    (System.nanoTime() - startedAtNanos) / 1_000_000,
                    response.ok,
                    payload.treeId,
                    response.blueprintName,
                    response.blueprintJson.length,
                    response.blueprintWarnings.size
                )
                // The reply goes only to the player who sent the request.
                PacketDistributor.sendToPlayer(player, response)
            }
        }
    }
}
