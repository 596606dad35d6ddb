/*
 * Carries a client request to change an NPC animation graph's display name and answers it on the
 * server. STREAM_CODEC writes and reads the five fields in one fixed order. handle queues work
 * that needs a ServerPlayer sender, then runs NpcAnimationGraphAuthoringService.renameDisplayName
 * inside AnimationGraphFileStore.withPack for the requested pack. It sends the result, stamped
 * with that pack id, back to the sender.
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
 * graphId selects the graph and displayName is the new label. The defaults for graphRole and
 * packId only apply when the payload is built in code, because the codec always transmits both
 * fields.
 */
data class C2SRenameNpcAnimationGraphPayload(
    val entityId: Int,
    val graphId: String,
    val displayName: String,
    val graphRole: String = "animation",
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SRenameNpcAnimationGraphPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/rename_animation_graph")
            )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRenameNpcAnimationGraphPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SRenameNpcAnimationGraphPayload> {
                override fun decode(buf: RegistryFriendlyByteBuf): C2SRenameNpcAnimationGraphPayload {
                    // The four text fields follow the varint entityId in the same order that
                    // encode writes them. graphId and displayName share one text format, so
                    // swapping them on only one side would still decode but rename the wrong
                    // thing.
                    return C2SRenameNpcAnimationGraphPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        graphId = readText(buf),
                        displayName = readText(buf),
                        graphRole = readText(buf),
                        packId = readText(buf),
                    )
                }

                override fun encode(buf: RegistryFriendlyByteBuf, payload: C2SRenameNpcAnimationGraphPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, payload.entityId)
                    writeText(buf, payload.graphId)
                    writeText(buf, payload.displayName)
                    writeText(buf, payload.graphRole)
                    writeText(buf, payload.packId)
                }
            }

        fun handle(payload: C2SRenameNpcAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // A sender that is not a ServerPlayer makes the work return early, so no rename is
                // attempted and no result payload is sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = AnimationGraphFileStore.withPack(payload.packId) {
                    // Overriding packId on the service result keeps the reply tied to the pack
                    // named in the request.
                    NpcAnimationGraphAuthoringService.renameDisplayName(player, payload).copy(packId = payload.packId)
                }
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
            }
        }
    }
}
