/*
 * Carries a client request to copy an NPC template, with edited settings optionally applied first,
 * and carries it out on the server. The codec writes the template id, then an optional settings
 * block behind a presence flag, then a request id and a pack id. handle runs as queued work and
 * picks one of two copy paths, depending on whether validated settings are present. It sends back
 * either a success message or the error text, together with the same request id.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.npc.network.ui.decodeBoundedString
import cn.velvatec.npc.network.ui.encodeBoundedString
import cn.velvatec.npc.server.editor.NpcUiEditorService
import cn.velvatec.npc.server.preset.NpcLocalFileService

import io.netty.buffer.ByteBuf

import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SCopyNpcTemplatePayload(
    val templateId: String,
    val settingsOverride: NpcEditableSettingsPayload? = null,
    val requestId: Long = 0L,
    val packId: String = "default"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SCopyNpcTemplatePayload>(ResourceLocation.fromNamespaceAndPath("dbe_npc", "preset/copy"))
        val STREAM_CODEC: StreamCodec<ByteBuf, C2SCopyNpcTemplatePayload> = object : StreamCodec<ByteBuf, C2SCopyNpcTemplatePayload> {
            override fun encode(buf: ByteBuf, value: C2SCopyNpcTemplatePayload) {
                // Both strings are capped at 1024 by the shared bounded-string helpers, and decode
                // applies the same cap.
                encodeBoundedString(buf, value.templateId, 1024)
                // Presence flag for the optional settings override
                ByteBufCodecs.BOOL.encode(buf, value.settingsOverride != null)
                // The settings block is written only when the flag is true, and decode reads it
                // only when it reads true, so later fields stay aligned.
                value.settingsOverride?.let { NpcEditableSettingsPayload.STREAM_CODEC.encode(buf, it) }
                // The request id is a fixed 8-byte long, not a varint, and is echoed back
                // unchanged in the reply.
                buf.writeLong(value.requestId)
                encodeBoundedString(buf, value.packId, 1024)
            }

            override fun decode(buf: ByteBuf): C2SCopyNpcTemplatePayload = C2SCopyNpcTemplatePayload(
                decodeBoundedString(buf, 1024),
                if (ByteBufCodecs.BOOL.decode(buf)) NpcEditableSettingsPayload.STREAM_CODEC.decode(buf) else null,
                buf.readLong(),
                decodeBoundedString(buf, 1024)
            )
        }

        fun handle(payload: C2SCopyNpcTemplatePayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the context player is not a ServerPlayer, the request is ignored and no
                // result is sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Any exception from validation, loading, applying settings or copying becomes a
                // failed result instead of escaping the work task.
                val result = runCatching {
                    val settings = payload.settingsOverride?.validated()
                    // Without an override the stored template is copied as is. With one, a
                    // template entity is built, the settings are applied with runtime sync, and
                    // that modified entity is copied.
                    if (settings == null) {
                        NpcLocalFileService.copyTemplate(player, payload.templateId, payload.packId)
                    } else {
                        val loaded = NpcLocalFileService.createTemplateEntity(player, payload.templateId, payload.packId)
                        NpcUiEditorService.applySettings(loaded.npc, settings, syncRuntime = true)
                        NpcLocalFileService.copyTemplateEntity(player, payload.templateId, loaded.npc, payload.packId)
                    }
                }
                val error = result.exceptionOrNull()
                // On success the message is a fixed prefix plus the new template's id. On failure
                // it is the exception message, or its simple class name if the message is null,
                // for example "IllegalStateException".
                val message = if (error == null) "已复制 NPC 模板：${result.getOrThrow().id}" else error.message ?: error.javaClass.simpleName
                sendOperationResult(player, message, result.isSuccess, payload.requestId)
            }
        }
    }
}
