/*
 * Carries a client request to save an animation-editor document and returns the outcome to that
 * client. Encoding writes a long request id, the pack id, the model index through ModelIndex's own
 * codec, the animation name and a JSON string, and decoding reads them in the same order. The
 * handler runs as queued work, skips any sender that is not a ServerPlayer, and passes the player
 * and the whole payload to AnimationEditorAuthoringService.save. It then sends the result back,
 * wrapped with the original request id.
 */
package cn.velvatec.npc.network.editor.animation

import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.backend.animation_editor.AnimationEditorAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SSaveAnimationEditorDocumentPayload(
    val requestId: Long,
    val packId: String,
    val modelIndex: ModelIndex,
    val animationName: String,
    val notificationJson: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSaveAnimationEditorDocumentPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_editor/save"))
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSaveAnimationEditorDocumentPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SSaveAnimationEditorDocumentPayload> {
                override fun decode(buf: RegistryFriendlyByteBuf): C2SSaveAnimationEditorDocumentPayload =
                    C2SSaveAnimationEditorDocumentPayload(
                        requestId = buf.readLong(),
                        packId = buf.readUtf(),
                        modelIndex = ModelIndex.STREAM_CODEC.decode(buf),
                        animationName = buf.readUtf(),
                        notificationJson = buf.readUtf(),
                    )

                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SSaveAnimationEditorDocumentPayload) {
                    buf.writeLong(value.requestId)
                    buf.writeUtf(value.packId)
                    ModelIndex.STREAM_CODEC.encode(buf, value.modelIndex)
                    buf.writeUtf(value.animationName)
                    buf.writeUtf(value.notificationJson)
                }
            }

        fun handle(payload: C2SSaveAnimationEditorDocumentPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = AnimationEditorAuthoringService.save(player, payload)
                // The reply goes only to the sending player, and only after save has returned its
                // result.
                PacketDistributor.sendToPlayer(
                    player,
                    S2CAnimationEditorSaveResultPayload.from(result, payload.requestId),
                )
            }
        }
    }
}
