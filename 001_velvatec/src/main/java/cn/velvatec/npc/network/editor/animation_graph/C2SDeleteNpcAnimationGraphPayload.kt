/*
 * Carries a client request to delete an animation graph, using the same wire layout as the create
 * request: a VAR_INT entity id, then blueprint name, graph id, role and pack as text. The handler
 * runs on the queued work path, calls NpcAnimationGraphAuthoringService.delete within
 * AnimationGraphFileStore.withPack and overwrites the result's pack id with the requested one. The
 * player always receives the edit result, and a fresh animation graph list follows only when the
 * deletion succeeded.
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

/** Deletes an animation graph asset requested by an NPC editor. */
data class C2SDeleteNpcAnimationGraphPayload(
    val entityId: Int,
    val blueprintName: String,
    val graphId: String,
    val graphRole: String = "animation",
    val packId: String = "default"
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SDeleteNpcAnimationGraphPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/delete_animation_graph"))

        /**
         * Encode and decode order must match field for field. Role and pack are always sent, so
         * their constructor defaults matter only when the payload is built in code.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SDeleteNpcAnimationGraphPayload> =
            StreamCodec.of(
                { buf, payload ->
                    ByteBufCodecs.VAR_INT.encode(buf, payload.entityId)
                    writeText(buf, payload.blueprintName)
                    writeText(buf, payload.graphId)
                    writeText(buf, payload.graphRole)
                    writeText(buf, payload.packId)
                },
                { buf ->
                    C2SDeleteNpcAnimationGraphPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        blueprintName = readText(buf),
                        graphId = readText(buf),
                        graphRole = readText(buf),
                        packId = readText(buf)
                    )
                }
            )

        fun handle(payload: C2SDeleteNpcAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Senders that are not a ServerPlayer are ignored silently.
                val serverPlayer = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = AnimationGraphFileStore.withPack(payload.packId) {
                    NpcAnimationGraphAuthoringService.delete(serverPlayer, payload).copy(packId = payload.packId)
                }
                // The result is sent before the list, so the client sees the outcome first even
                // when the list is not refreshed.
                PacketDistributor.sendToPlayer(serverPlayer, S2CNpcAnimationGraphEditResultPayload.from(result))
                if (result.ok) {
                    sendAnimationGraphList(serverPlayer, payload.entityId, result.graphRole, packId = payload.packId)
                }
            }
        }
    }
}
