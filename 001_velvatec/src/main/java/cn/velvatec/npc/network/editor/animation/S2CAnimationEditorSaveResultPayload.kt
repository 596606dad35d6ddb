/*
 * Carries the outcome of an animation editor save from server to client. The server side builds it
 * with from, pairing a SaveResult with a caller-supplied requestId. STREAM_CODEC then writes the
 * fields one by one, and the client decodes them in the same order. On arrival, handle passes the
 * payload to AnimationEditorClientDriver.applySaveResult. Encode and decode must keep an identical
 * field order, because the fields carry no tags and any mismatch shifts every later read.
 */
package cn.velvatec.npc.network.editor.animation

import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.backend.animation_editor.AnimationEditorAuthoringService
import cn.velvatec.ui.animation_editor.AnimationEditorClientDriver
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CAnimationEditorSaveResultPayload(
    val requestId: Long,
    val modelIndex: ModelIndex,
    val animationName: String,
    val ok: Boolean,
    val messageKey: String,
    val messageArgs: List<String>,
    val savedPath: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CAnimationEditorSaveResultPayload>(ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_editor/save_result"))
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CAnimationEditorSaveResultPayload> = object : StreamCodec<RegistryFriendlyByteBuf, S2CAnimationEditorSaveResultPayload> {
            override fun encode(buf: RegistryFriendlyByteBuf, value: S2CAnimationEditorSaveResultPayload) {
                // Field order here is the wire format: requestId, modelIndex, animationName, ok,
                // messageKey, the argument count, the arguments, then savedPath.
                ByteBufCodecs.VAR_LONG.encode(buf, value.requestId)
                ModelIndex.STREAM_CODEC.encode(buf, value.modelIndex)
                writeText(buf, value.animationName)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                writeText(buf, value.messageKey)
                // The argument list has no terminator, so its size goes first as a varint, letting
                // decode know how many strings to read before savedPath.
                buf.writeVarInt(value.messageArgs.size)
                value.messageArgs.forEach { writeText(buf, it) }
                writeText(buf, value.savedPath)
            }

            override fun decode(buf: RegistryFriendlyByteBuf): S2CAnimationEditorSaveResultPayload {
                val requestId = ByteBufCodecs.VAR_LONG.decode(buf)
                val modelIndex = ModelIndex.STREAM_CODEC.decode(buf)
                val animationName = readText(buf)
                val ok = ByteBufCodecs.BOOL.decode(buf)
                val messageKey = readText(buf)
                // At most 16 message arguments are read
                val count = buf.readVarInt().coerceIn(0, 16)
                return S2CAnimationEditorSaveResultPayload(
                    requestId = requestId,
                    modelIndex = modelIndex,
                    animationName = animationName,
                    ok = ok,
                    messageKey = messageKey,
                    messageArgs = List(count) { readText(buf) },
                    savedPath = readText(buf),
                )
            }
        }

        /**
         * Copies every SaveResult field unchanged and adds the requestId given by the caller.
         */
        fun from(result: AnimationEditorAuthoringService.SaveResult, requestId: Long): S2CAnimationEditorSaveResultPayload {
            return S2CAnimationEditorSaveResultPayload(
                requestId = requestId,
                modelIndex = result.modelIndex,
                animationName = result.animationName,
                ok = result.ok,
                messageKey = result.messageKey,
                messageArgs = result.messageArgs,
                savedPath = result.savedPath,
            )
        }

        fun handle(payload: S2CAnimationEditorSaveResultPayload, context: IPayloadContext) {
            // enqueueWork defers the driver call from the network thread to the client's main
            // thread.
            context.enqueueWork {
                AnimationEditorClientDriver.applySaveResult(payload)
            }
        }
    }
}
