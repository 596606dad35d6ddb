/*
 * Client-to-server request asking the server to save a target entity as an NPC template under the
 * given template id. The codec writes the entity id as a varint, then the template id as a UTF-8
 * string, then the request id as a raw long, and reads them back in the same order. handle
 * schedules its work through enqueueWork and passes the save to NpcLocalFileService.saveEntity. It
 * turns the result or the exception into a message and replies through sendOperationResult with
 * the caller's requestId.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.npc.server.preset.NpcLocalFileService

import io.netty.buffer.ByteBuf

import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SSaveNpcTemplatePayload(
    val targetEntityId: Int,
    val templateId: String,
    val requestId: Long
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSaveNpcTemplatePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "preset/save"))

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SSaveNpcTemplatePayload> =
            object : StreamCodec<ByteBuf, C2SSaveNpcTemplatePayload> {
                // The field order here must match decode exactly; changing either side alone
                // desyncs every later read from the buffer.
                override fun encode(buf: ByteBuf, value: C2SSaveNpcTemplatePayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.targetEntityId)
                    ByteBufCodecs.STRING_UTF8.encode(buf, value.templateId)
                    buf.writeLong(value.requestId)
                }

                override fun decode(buf: ByteBuf): C2SSaveNpcTemplatePayload =
                    C2SSaveNpcTemplatePayload(
                        targetEntityId = ByteBufCodecs.VAR_INT.decode(buf),
                        templateId = ByteBufCodecs.STRING_UTF8.decode(buf),
                        requestId = buf.readLong()
                    )
            }

        fun handle(payload: C2SSaveNpcTemplatePayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the request is dropped and no reply is
                // sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // runCatching turns any exception thrown by the save into a failure result, so the
                // player still gets a reply instead of the task aborting.
                val result = runCatching {
                    NpcLocalFileService.saveEntity(player, payload.targetEntityId, payload.templateId)
                }
                val message = result.fold(
                    onSuccess = { saved ->
                        val verb = if (saved.overwritten) "已覆盖 NPC 模板" else "已保存 NPC 模板"
                        "$verb：${saved.npcName} -> ${saved.id}"
                    },
                    onFailure = { it.message ?: it.javaClass.simpleName }
                )
                // The requestId is echoed back so the reply can be matched to its request; a value
                // of 0 also produces a chat message.
                sendOperationResult(player, message, result.isSuccess, payload.requestId)
            }
        }
    }
}
