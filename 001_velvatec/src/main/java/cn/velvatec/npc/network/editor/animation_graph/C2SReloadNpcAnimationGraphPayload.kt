/*
 * Carries a client request to reload an NPC animation graph blueprint and answers it on the
 * server. STREAM_CODEC writes and reads the five fields in one fixed order. handle queues work
 * that needs a ServerPlayer sender, then runs NpcAnimationGraphAuthoringService.reload inside
 * AnimationGraphFileStore.withPack for the requested pack. It stamps that pack id onto the result
 * and sends it back to the same player as an S2CNpcAnimationGraphEditResultPayload.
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
 * The constructor defaults only help code that builds the payload directly; the codec always
 * writes every field, so a decoded payload never falls back to them.
 */
data class C2SReloadNpcAnimationGraphPayload(
    val entityId: Int,
    val blueprintName: String,
    val rebindEntity: Boolean = true,
    val graphRole: String = "animation",
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SReloadNpcAnimationGraphPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/reload_animation_graph")
            )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SReloadNpcAnimationGraphPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SReloadNpcAnimationGraphPayload> {
                override fun decode(buf: RegistryFriendlyByteBuf): C2SReloadNpcAnimationGraphPayload {
                    // The reads follow encode's exact order: varint entityId, blueprintName,
                    // boolean rebindEntity, graphRole, packId. Reordering only one side shifts
                    // every later field and misreads them.
                    return C2SReloadNpcAnimationGraphPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        blueprintName = readText(buf),
                        rebindEntity = ByteBufCodecs.BOOL.decode(buf),
                        graphRole = readText(buf),
                        packId = readText(buf),
                    )
                }

                override fun encode(buf: RegistryFriendlyByteBuf, payload: C2SReloadNpcAnimationGraphPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, payload.entityId)
                    writeText(buf, payload.blueprintName)
                    ByteBufCodecs.BOOL.encode(buf, payload.rebindEntity)
                    writeText(buf, payload.graphRole)
                    writeText(buf, payload.packId)
                }
            }

        fun handle(payload: C2SReloadNpcAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the queued work ends without calling the
                // service or sending any reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = AnimationGraphFileStore.withPack(payload.packId) {
                    // The copy makes the reply carry the packId from the request, whatever packId
                    // reload put on its own result.
                    NpcAnimationGraphAuthoringService.reload(player, payload).copy(packId = payload.packId)
                }
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
            }
        }
    }
}
