/*
 * A client-to-server request to save an animation editor document, with a reply sent back to the
 * same player. The codec writes a request id, pack id, model index, animation name and
 * notification JSON in a fixed order. The handler defers to enqueueWork, passes the whole payload
 * to the authoring service's save, and wraps the result in a save-result payload tagged with the
 * request id.
 */
package cn.velvatec.npc.network.editor.animation

import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.backend.animation_editor.AnimationEditorAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Every text field goes through the shared length-capped helpers, so each string is limited to
 * 1024 * 1024 characters on the wire.
 */
data class C2SSaveAnimationEditorDocumentPayload(
    val requestId: Long,
    val packId: String,
    val modelIndex: ModelIndex,
    val animationName: String,
    val notificationJson: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSaveAnimationEditorDocumentPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_editor/save")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSaveAnimationEditorDocumentPayload> = object :
            StreamCodec<RegistryFriendlyByteBuf, C2SSaveAnimationEditorDocumentPayload> {
            // The field order here must match decode exactly, because the buffer carries no field
            // tags.
            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SSaveAnimationEditorDocumentPayload) {
                // VAR_LONG uses fewer bytes for small ids, for example one byte for ids up to 127.
                ByteBufCodecs.VAR_LONG.encode(buf, value.requestId)
                writeText(buf, value.packId)
                ModelIndex.STREAM_CODEC.encode(buf, value.modelIndex)
                writeText(buf, value.animationName)
                writeText(buf, value.notificationJson)
            }

            override fun decode(buf: RegistryFriendlyByteBuf): C2SSaveAnimationEditorDocumentPayload =
                C2SSaveAnimationEditorDocumentPayload(
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    readText(buf),
                    ModelIndex.STREAM_CODEC.decode(buf),
                    readText(buf),
                    readText(buf)
                )
        }

        /**
         * A reply goes out only when the sender resolves to a ServerPlayer; otherwise nothing is
         * saved or sent.
         */
        fun handle(payload: C2SSaveAnimationEditorDocumentPayload, context: IPayloadContext) {
            context.enqueueWork {
                val serverPlayer = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = AnimationEditorAuthoringService.save(serverPlayer, payload)
                // The original requestId is echoed back so the client can match this result to the
                // save it sent.
                PacketDistributor.sendToPlayer(
                    serverPlayer,
                    S2CAnimationEditorSaveResultPayload.from(result, payload.requestId)
                )
            }
        }
    }
}
