/*
 * Handles a client request to delete an NPC template from a named pack and replies with the
 * outcome. The codec writes the template id, the request id and the pack id in that order, with
 * each string capped at 1024, and decode reads them back in the same order. The handler runs on
 * the server's main thread through enqueueWork and calls NpcLocalFileService.deleteTemplate. It
 * then always reports success or failure back to the same player through sendOperationResult.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.npc.network.ui.encodeBoundedString
import cn.velvatec.npc.network.ui.decodeBoundedString
import cn.velvatec.npc.server.preset.NpcLocalFileService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SDeleteNpcTemplatePayload(
    val templateId: String,
    val requestId: Long = 0L,
    val packId: String = "default"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SDeleteNpcTemplatePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "preset/delete"))
        val STREAM_CODEC: StreamCodec<ByteBuf, C2SDeleteNpcTemplatePayload> = object : StreamCodec<ByteBuf, C2SDeleteNpcTemplatePayload> {
            override fun encode(buf: ByteBuf, value: C2SDeleteNpcTemplatePayload) {
                // The field order here must match decode; changing one side alone would misread
                // every later field in the stream.
                encodeBoundedString(buf, value.templateId, 1024)
                buf.writeLong(value.requestId)
                encodeBoundedString(buf, value.packId, 1024)
            }

            override fun decode(buf: ByteBuf): C2SDeleteNpcTemplatePayload =
                C2SDeleteNpcTemplatePayload(
                    decodeBoundedString(buf, 1024),
                    buf.readLong(),
                    decodeBoundedString(buf, 1024)
                )
        }

        fun handle(payload: C2SDeleteNpcTemplatePayload, context: IPayloadContext) {
            context.enqueueWork {
                // A context without a server player ends the work silently, so no reply is sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // runCatching catches any exception from the deletion, so the client still gets a
                // failure reply instead of none; the reply text is the exception message, or the
                // exception's simple class name when the message is null.
                val result = runCatching {
                    NpcLocalFileService.deleteTemplate(player, payload.templateId, payload.packId)
                }
                sendOperationResult(
                    player,
                    result.fold(
                        onSuccess = { deleted -> "已删除 NPC 模板：${deleted.id}" },
                        onFailure = { error -> error.message ?: error.javaClass.simpleName }
                    ),
                    ok = result.isSuccess,
                    requestId = payload.requestId
                )
            }
        }
    }
}
