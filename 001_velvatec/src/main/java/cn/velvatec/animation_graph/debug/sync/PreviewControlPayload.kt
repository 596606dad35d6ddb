/*
 * Carries a preview command from the client to the server. sendToServer builds the payload and
 * sends it, and STREAM_CODEC writes and reads it as a fixed sequence of fields. handleInServer
 * queues the work on the server, checks that the sender may control the target entity, decodes the
 * blend space JSON and hands the command to ServerPreviewBridge.
 */
package cn.velvatec.animation_graph.debug.sync

import cn.velvatec.DbeCore
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server request to start, update or stop an asset preview on an entity, so the server
 * runs the same preview graph as the debug client. The blend space travels as its JSON text.
 */
data class PreviewControlPayload(
    val command: PreviewCommand,
    val assetType: String,
    val assetId: String,
    val entityId: Int,
    val graphId: ResourceLocation? = null,
    val x: Float? = null,
    val y: Float? = null,
    val blendSpaceJson: String? = null
) : CustomPacketPayload {

    /**
     * Commands travel as ordinals, so reordering or inserting constants changes what existing
     * senders mean. An ordinal with no matching constant makes decoding throw.
     */
    enum class PreviewCommand { START, UPDATE, STOP }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<PreviewControlPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe", "preview_control")
        )

        /**
         * Writer and reader must keep the same field order. Each optional field is a presence
         * flag, followed by its value only when present. For example, graphId null, x = 0.5, and y
         * and the JSON both null write false, true, 0.5f, false, false.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, PreviewControlPayload> =
            StreamCodec.of(
                { buffer, payload ->
                    buffer.writeVarInt(payload.command.ordinal)
                    buffer.writeUtf(payload.assetType)
                    buffer.writeUtf(payload.assetId)
                    buffer.writeVarInt(payload.entityId)
                    buffer.writeBoolean(payload.graphId != null)
                    // The id travels in its string form and is read back with
                    // ResourceLocation.parse, which throws on text that is not a valid id.
                    payload.graphId?.let { buffer.writeUtf(it.toString()) }
                    buffer.writeBoolean(payload.x != null)
                    payload.x?.let { buffer.writeFloat(it) }
                    buffer.writeBoolean(payload.y != null)
                    payload.y?.let { buffer.writeFloat(it) }
                    buffer.writeBoolean(payload.blendSpaceJson != null)
                    payload.blendSpaceJson?.let { buffer.writeUtf(it) }
                },
                { buffer ->
                    val command = PreviewCommand.entries[buffer.readVarInt()]
                    val assetType = buffer.readUtf()
                    val assetId = buffer.readUtf()
                    val entityId = buffer.readVarInt()
                    val graphId = if (buffer.readBoolean()) ResourceLocation.parse(buffer.readUtf()) else null
                    val x = if (buffer.readBoolean()) buffer.readFloat() else null
                    val y = if (buffer.readBoolean()) buffer.readFloat() else null
                    val blendSpaceJson = if (buffer.readBoolean()) buffer.readUtf() else null
                    PreviewControlPayload(command, assetType, assetId, entityId, graphId, x, y, blendSpaceJson)
                }
            )

        @JvmStatic
        fun handleInServer(payload: PreviewControlPayload, context: IPayloadContext) {
            // The work runs on the server's main thread rather than the network thread, so the
            // level is read on the thread that ticks it.
            context.enqueueWork {
                val sender = context.player()
                // The entity is looked up in the sender's own level. An id not found there ends
                // the request without a reply.
                val targetEntity = sender.level().getEntity(payload.entityId) ?: return@enqueueWork
                // Same rule as the IK overrides: the target must be the sender itself, or the
                // sender needs permission level 2 or higher.
                val isOwner = targetEntity == sender || targetEntity.id == sender.id
                // A refused request is logged with the sender's name and the entity id, then
                // dropped.
                if (!isOwner && !sender.hasPermissions(2)) {
                    DbeCore.LOGGER.warn(
                        "玩家 {} 试图控制实体 {} 的预览，但无权限",
                        sender.name.string,
                        payload.entityId
                    )
                    return@enqueueWork
                }
                // JSON that parses but does not decode as a BlendSpaceDefinition becomes null, the
                // same as sending no blend space. Malformed JSON throws and reaches the
                // exceptionally handler.
                val blendSpace = payload.blendSpaceJson?.let { json ->
                    BlendSpaceDefinition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result().orElse(null)
                }
                // Only START passes graphId. UPDATE passes the coordinates before the blend space,
                // the reverse of START's order. STOP needs only the entity id.
                when (payload.command) {
                    PreviewCommand.START -> ServerPreviewBridge.startPreview(
                        payload.entityId,
                        payload.assetType,
                        payload.assetId,
                        payload.graphId,
                        blendSpace,
                        payload.x,
                        payload.y
                    )
                    PreviewCommand.UPDATE -> ServerPreviewBridge.updatePreview(
                        payload.entityId,
                        payload.assetType,
                        payload.assetId,
                        payload.x,
                        payload.y,
                        blendSpace
                    )
                    PreviewCommand.STOP -> ServerPreviewBridge.stopPreview(payload.entityId)
                }
            }.exceptionally {
                // Any exception from the queued work is logged here, and returning null completes
                // the future normally.
                DbeCore.LOGGER.error("处理 PreviewControlPayload 失败", it)
                null
            }
        }

        @JvmStatic
        fun sendToServer(
            command: PreviewCommand,
            assetType: String,
            assetId: String,
            entityId: Int,
            graphId: ResourceLocation? = null,
            x: Float? = null,
            y: Float? = null,
            blendSpaceJson: String? = null
        ) {
            // Builds the payload from the arguments and sends it to the server over the client's
            // connection.
            PacketDistributor.sendToServer(
                PreviewControlPayload(command, assetType, assetId, entityId, graphId, x, y, blendSpaceJson)
            )
        }
    }
}
