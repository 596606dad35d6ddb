/*
 * Signals the server to commit the sending player's pending animation-editor metadata. The payload
 * is a singleton with no fields, so its body on the wire is empty. The handler queues its work,
 * ignores any sender that is not a ServerPlayer, and passes the player to
 * AnimationEditorAuthoringService.commitPending.
 */
package cn.velvatec.npc.network.editor.animation

import cn.velvatec.npc.backend.animation_editor.AnimationEditorAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data object C2SCommitAnimationEditorMetadataPayload : CustomPacketPayload {
    val TYPE: CustomPacketPayload.Type<C2SCommitAnimationEditorMetadataPayload> =
        CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath(
                "dbe_npc",
                "animation_editor/commit_metadata",
            ),
        )

    val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCommitAnimationEditorMetadataPayload> =
        object : StreamCodec<RegistryFriendlyByteBuf, C2SCommitAnimationEditorMetadataPayload> {
            // There is nothing to write because the object has no fields; decode matches this by
            // reading nothing and returning the same instance.
            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SCommitAnimationEditorMetadataPayload) = Unit

            override fun decode(buf: RegistryFriendlyByteBuf): C2SCommitAnimationEditorMetadataPayload =
                C2SCommitAnimationEditorMetadataPayload
        }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    fun handle(payload: C2SCommitAnimationEditorMetadataPayload, context: IPayloadContext) {
        context.enqueueWork {
            val player = context.player() as? ServerPlayer ?: return@enqueueWork
            // The handler sends no reply, so the sender gets no result from this packet.
            AnimationEditorAuthoringService.commitPending(player)
        }
    }
}
