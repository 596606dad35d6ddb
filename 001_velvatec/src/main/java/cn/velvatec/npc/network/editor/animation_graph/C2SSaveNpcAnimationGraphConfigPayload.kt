/*
 * Receives a client's request to save an NPC animation graph config on the server, along with
 * optional blueprint JSON, draft-graph JSON and a target pack id. The codec writes the entity id
 * as a VarInt and then five strings in a fixed order, and decode reads them back in that same
 * order. The handler queues its work rather than running it inline, and saves within the requested
 * pack's scope. It then replies to the sender with an edit-result payload flagged as a save
 * result.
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
 * Defaults only matter when building the object, because encode always writes every field, so the
 * wire format has no optional parts.
 */
data class C2SSaveNpcAnimationGraphConfigPayload(
    val entityId: Int,
    val blueprintName: String,
    val configJson: String,
    val blueprintJson: String = "",
    val draftGraphsJson: String = "",
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SSaveNpcAnimationGraphConfigPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/save_animation_graph_config")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSaveNpcAnimationGraphConfigPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SSaveNpcAnimationGraphConfigPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SSaveNpcAnimationGraphConfigPayload) {
                    // A VarInt keeps small ids short; for example, 300 takes two bytes instead of
                    // four.
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    buf.writeText(value.blueprintName)
                    buf.writeText(value.configJson)
                    buf.writeText(value.blueprintJson)
                    buf.writeText(value.draftGraphsJson)
                    buf.writeText(value.packId)
                }

                // Reads must match encode's order exactly, since a mismatch would shift every
                // later string into the wrong field.
                override fun decode(buf: RegistryFriendlyByteBuf): C2SSaveNpcAnimationGraphConfigPayload =
                    C2SSaveNpcAnimationGraphConfigPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        blueprintName = buf.readText(),
                        configJson = buf.readText(),
                        blueprintJson = buf.readText(),
                        draftGraphsJson = buf.readText(),
                        packId = buf.readText(),
                    )
            }

        fun handle(payload: C2SSaveNpcAnimationGraphConfigPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the request is dropped and no reply is
                // sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val packId = payload.packId
                // The save runs against the requested pack; the reply is sent once it is done.
                val result = AnimationGraphFileStore.withPack(packId) {
                    NpcAnimationGraphAuthoringService.saveConfig(player, payload)
                        .copy(saveResult = true, packId = packId)
                }
                PacketDistributor.sendToPlayer(
                    player,
                    S2CNpcAnimationGraphEditResultPayload.from(result),
                )
            }
        }
    }
}
