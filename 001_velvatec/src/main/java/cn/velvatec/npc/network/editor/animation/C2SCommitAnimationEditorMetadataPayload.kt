/*
 * A field-less client-to-server signal that tells the server to commit the sending player's
 * pending animation editor metadata. It carries no data: the codec writes no bytes and decoding
 * returns the singleton. Handling is deferred with enqueueWork, and it acts only when the sender
 * is a ServerPlayer.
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
    val TYPE: CustomPacketPayload.Type<C2SCommitAnimationEditorMetadataPayload> = CustomPacketPayload.Type(
        ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_editor/commit_metadata")
    )

    val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCommitAnimationEditorMetadataPayload> = object : StreamCodec<RegistryFriendlyByteBuf, C2SCommitAnimationEditorMetadataPayload> {
        // No fields are encoded, so the packet body is empty and receiving its type alone triggers
        // the commit.
        override fun encode(buf: RegistryFriendlyByteBuf, value: C2SCommitAnimationEditorMetadataPayload) = Unit
        override fun decode(buf: RegistryFriendlyByteBuf): C2SCommitAnimationEditorMetadataPayload =
            C2SCommitAnimationEditorMetadataPayload
    }

    fun handle(payload: C2SCommitAnimationEditorMetadataPayload, context: IPayloadContext) {
        context.enqueueWork {
            // If the context's player is not a ServerPlayer, the work ends silently without
            // committing anything.
            val serverPlayer = context.player() as? ServerPlayer ?: return@enqueueWork
            // The service picks what to commit from the player alone, since the payload names
            // nothing.
            AnimationEditorAuthoringService.commitPending(serverPlayer)
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
