/*
 * Handles a client request to open a state tree in the editor. The codec writes the tree id and
 * then the pack id as text, and decodes them in the same order. On the server the handler checks
 * the player's edit permission, then resolves and opens the tree inside the requested pack. It
 * replies with an S2COpenStateTreeEditorPayload built from the open result. A denied or unresolved
 * request gets a chat message instead of a reply packet.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SOpenStateTreeEditorPayload(
    val treeId: String,
    val packId: String = "default"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SOpenStateTreeEditorPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/open")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeEditorPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeEditorPayload> {
                // The field order here has to match decode exactly, because the buffer carries no
                // field names.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SOpenStateTreeEditorPayload) {
                    writeText(buf, value.treeId)
                    writeText(buf, value.packId)
                }

                // Kotlin evaluates constructor arguments left to right, so the first readText
                // fills treeId and the second fills packId, matching encode.
                override fun decode(buf: RegistryFriendlyByteBuf): C2SOpenStateTreeEditorPayload =
                    C2SOpenStateTreeEditorPayload(readText(buf), readText(buf))
            }

        fun handle(payload: C2SOpenStateTreeEditorPayload, context: IPayloadContext) {
            // enqueueWork defers the body to the server thread, so the storage and authoring calls
            // below run there rather than on the network thread.
            context.enqueueWork {
                // A sender that is not a ServerPlayer drops the request silently, since there is
                // nobody to message.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                if (!DbeEditorPermissions.canEdit(player)) {
                    player.sendSystemMessage(Component.literal("State tree editor requires permission level 2."))
                    return@enqueueWork
                }
                // Resolving and opening happen in two separate withPack scopes, so each call sees
                // packId as the active pack.
                val treeId = StateTreeStorageService.withPack(payload.packId) {
                    StateTreeAuthoringService.resolveExistingTree(payload.treeId)
                }
                // A tree that cannot be resolved stops here with a translatable message, and no
                // editor packet is sent.
                if (treeId == null) {
                    player.sendSystemMessage(Component.translatable("screen.dbe_npc.state_tree.error.missing_reselect"))
                    return@enqueueWork
                }
                val result = StateTreeStorageService.withPack(payload.packId) {
                    // The resolved id is sent back through toString, so open receives the form
                    // resolveExistingTree produced, not the raw client string.
                    StateTreeAuthoringService.open(treeId.toString())
                }
                PacketDistributor.sendToPlayer(
                    player,
                    S2COpenStateTreeEditorPayload.from(result, payload.packId)
                )
            }
        }
    }
}
