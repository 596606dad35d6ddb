/*
 * Carries a server-built list of animation graph entries for one entity and graph role to the
 * client, along with an optional chat message, a request ID and a pack ID. A separate codec class
 * handles wire conversion. The handler runs on the client main thread and gives the payload to
 * whichever supported editor screen is open. It then echoes any non-blank message to the local
 * player.
 */
package cn.velvatec.npc.network.editor.animation_graph

import cn.velvatec.ui.npc.NpcBasicEditorScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CNpcAnimationGraphListPayload(
    val entityId: Int,
    val graphRole: String,
    val entries: List<NpcAnimationGraphListEntry>,
    val message: String = "",
    val requestId: Long = 0L,
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<S2CNpcAnimationGraphListPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/animation_graph_list")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CNpcAnimationGraphListPayload> =
            S2CNpcAnimationGraphListPayloadStreamCodec()

        fun handle(payload: S2CNpcAnimationGraphListPayload, context: IPayloadContext) {
            // Deferred to the main thread because the current screen and the player are read and
            // changed here, not on the network thread.
            context.enqueueWork {
                // There is no else branch, so when another screen or no screen is open the list is
                // dropped, but the message below still appears.
                when (val currentScreen = Minecraft.getInstance().screen) {
                    is NpcBasicEditorScreen -> currentScreen.applyAnimationGraphList(payload)
                    is DbeWorkspaceTypedShellScreen -> currentScreen.acceptPlayerAnimationGraphList(payload)
                }
                // The default message and whitespace-only text both skip the chat line.
                if (payload.message.isNotBlank()) {
                    Minecraft.getInstance().player?.sendSystemMessage(animationGraphChatComponent(payload.message))
                }
            }
        }
    }
}
