/*
 * Carries a list of animation graph entries for one entity from server to client, along with an
 * optional message, a request id and a pack id. A hand-written stream codec writes the fields in a
 * fixed order that is not the constructor order, and decode must read them back in exactly the
 * same sequence. On arrival, the handler defers its work to the client thread. There it hands the
 * payload to whichever supported editor screen is open, then shows any non-blank message to the
 * local player.
 */
package cn.velvatec.npc.network.editor.animation_graph

import cn.velvatec.ui.npc.NpcBasicEditorScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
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
            object : StreamCodec<RegistryFriendlyByteBuf, S2CNpcAnimationGraphListPayload> {
                // Wire order is entityId, graphRole, requestId, entry count, entries, message,
                // packId, so requestId comes third even though it is declared fifth; decode
                // mirrors this order.
                override fun encode(buf: RegistryFriendlyByteBuf, value: S2CNpcAnimationGraphListPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    writeText(buf, value.graphRole)
                    buf.writeLong(value.requestId)
                    ByteBufCodecs.VAR_INT.encode(buf, value.entries.size)
                    // Each entry writes four text fields, then a count-prefixed list of parent
                    // graph ids, then displayName, so an entry with two parents occupies seven
                    // text values plus one count.
                    value.entries.forEach { entry ->
                        writeText(buf, entry.blueprintName)
                        writeText(buf, entry.graphId)
                        writeText(buf, entry.modelIndex)
                        writeText(buf, entry.skeletonId)
                        ByteBufCodecs.VAR_INT.encode(buf, entry.parentGraphIds.size)
                        entry.parentGraphIds.forEach { writeText(buf, it) }
                        writeText(buf, entry.displayName)
                    }
                    writeText(buf, value.message)
                    writeText(buf, value.packId)
                }

                // Reads must stay in step with encode, because any added, removed or reordered
                // field shifts every later read.
                override fun decode(buf: RegistryFriendlyByteBuf): S2CNpcAnimationGraphListPayload {
                    val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                    val graphRole = readText(buf)
                    val requestId = buf.readLong()
                    // A negative count yields an empty entry list.
                    val size = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                    val entries = (0 until size).map {
                        val blueprintName = readText(buf)
                        val graphId = readText(buf)
                        val modelIndex = readText(buf)
                        val skeletonId = readText(buf)
                        val parentGraphIds = (0 until ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0))
                            .map { readText(buf) }
                        val displayName = readText(buf)
                        NpcAnimationGraphListEntry(
                            blueprintName = blueprintName,
                            graphId = graphId,
                            modelIndex = modelIndex,
                            skeletonId = skeletonId,
                            parentGraphIds = parentGraphIds,
                            displayName = displayName,
                        )
                    }
                    val message = readText(buf)
                    val packId = readText(buf)
                    // Arguments are positional and follow constructor order (message, requestId,
                    // packId), not wire order.
                    return S2CNpcAnimationGraphListPayload(entityId, graphRole, entries, message, requestId, packId)
                }
            }

        fun handle(payload: S2CNpcAnimationGraphListPayload, context: IPayloadContext) {
            // Deferred to the main client thread, since it reads the current screen and the
            // player.
            context.enqueueWork {
                val activeScreen = net.minecraft.client.Minecraft.getInstance().screen
                // If neither screen type is open, the list is dropped, but the message below is
                // still shown.
                if (activeScreen is NpcBasicEditorScreen) {
                    activeScreen.applyAnimationGraphList(payload)
                } else if (activeScreen is DbeWorkspaceTypedShellScreen) {
                    activeScreen.acceptPlayerAnimationGraphList(payload)
                }
                // Blank messages are skipped, so the default empty message sends nothing to chat.
                if (payload.message.isNotBlank()) {
                    net.minecraft.client.Minecraft.getInstance().player?.sendSystemMessage(animationGraphChatComponent(payload.message))
                }
            }
        }
    }
}
