/*
 * Carries a client request to create or open an animation graph, encoded as a VAR_INT entity id
 * followed by four text fields. On the server, handle queues work that resolves the sender as a
 * ServerPlayer and runs NpcAnimationGraphAuthoringService.createOrOpen inside
 * AnimationGraphFileStore.withPack for the requested pack. It then stamps the result with that
 * pack id. The result always goes back to the player as S2CNpcAnimationGraphEditResultPayload, and
 * only a successful result also triggers sendAnimationGraphList for the entity.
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

/** Creates and opens an animation graph asset for an NPC editor. */
data class C2SCreateNpcAnimationGraphPayload(
    val entityId: Int,
    val blueprintName: String,
    val graphId: String,
    val graphRole: String = "animation",
    val packId: String = "default"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SCreateNpcAnimationGraphPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/create_animation_graph"))

        /**
         * The writer and reader must keep the same field order: entity id, blueprint name, graph
         * id, role, pack. The constructor defaults for role and pack never apply here, because the
         * reader always takes all four strings from the buffer.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCreateNpcAnimationGraphPayload> =
            StreamCodec.of(
                { buf, payload ->
                    ByteBufCodecs.VAR_INT.encode(buf, payload.entityId)
                    writeText(buf, payload.blueprintName)
                    writeText(buf, payload.graphId)
                    writeText(buf, payload.graphRole)
                    writeText(buf, payload.packId)
                },
                { buf ->
                    C2SCreateNpcAnimationGraphPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        blueprintName = readText(buf),
                        graphId = readText(buf),
                        graphRole = readText(buf),
                        packId = readText(buf)
                    )
                }
            )

        fun handle(payload: C2SCreateNpcAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Work from a sender that is not a ServerPlayer is dropped without any reply.
                val serverPlayer = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = AnimationGraphFileStore.withPack(payload.packId) {
                    NpcAnimationGraphAuthoringService.createOrOpen(serverPlayer, payload).copy(packId = payload.packId)
                }
                PacketDistributor.sendToPlayer(serverPlayer, S2CNpcAnimationGraphEditResultPayload.from(result))
                if (result.ok) {
                    // The list is refreshed for the role carried by the result rather than the one
                    // the payload requested.
                    sendAnimationGraphList(serverPlayer, payload.entityId, result.graphRole, packId = payload.packId)
                }
            }
        }
    }
}
