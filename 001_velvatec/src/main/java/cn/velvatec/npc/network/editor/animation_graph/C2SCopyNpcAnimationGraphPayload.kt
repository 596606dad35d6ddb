/*
 * Sends a client request to copy an existing NPC animation graph, and handles it on the server.
 * The request names an entity, a source graph, a graph role and a pack. The handler ignores any
 * sender that is not a ServerPlayer, then runs NpcAnimationGraphAuthoringService.copy inside
 * AnimationGraphFileStore.withPack for the requested pack. It always replies with an edit result,
 * and after a successful copy it also resends the graph list.
 */
package cn.velvatec.npc.network.editor.animation_graph

import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * The defaults for graphRole and packId apply only when the payload is built in code, because
 * decode always reads all four strings from the buffer.
 */
data class C2SCopyNpcAnimationGraphPayload(
    val entityId: Int,
    val sourceGraphId: String,
    val graphRole: String = "animation",
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SCopyNpcAnimationGraphPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/copy_animation_graph"),
        )
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCopyNpcAnimationGraphPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SCopyNpcAnimationGraphPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SCopyNpcAnimationGraphPayload) {
                    // Written in the same order that decode reads them: entityId as a varint, then
                    // sourceGraphId, graphRole and packId as text.
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    writeText(buf, value.sourceGraphId)
                    writeText(buf, value.graphRole)
                    writeText(buf, value.packId)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SCopyNpcAnimationGraphPayload =
                    C2SCopyNpcAnimationGraphPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        sourceGraphId = readText(buf),
                        graphRole = readText(buf),
                        packId = readText(buf),
                    )
            }

        fun handle(payload: C2SCopyNpcAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // A payload with no ServerPlayer behind it is dropped, and nothing is sent back.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = AnimationGraphFileStore.withPack(payload.packId) {
                    // The copy result is copied again with packId set to the request's pack, so
                    // the reply names the pack that was asked for.
                    NpcAnimationGraphAuthoringService.copy(player, payload).copy(packId = payload.packId)
                }
                // The edit result is sent whether the copy succeeded or failed, so the client
                // always learns the outcome.
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
                if (result.ok) {
                    // The list is refreshed only after a successful copy, and it uses the result's
                    // graphRole rather than the role from the request.
                    sendAnimationGraphList(player, payload.entityId, result.graphRole, packId = payload.packId)
                }
            }
        }
    }
}
