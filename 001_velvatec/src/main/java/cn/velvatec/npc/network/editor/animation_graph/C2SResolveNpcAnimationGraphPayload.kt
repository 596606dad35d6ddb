/*
 * Defines the client-to-server request that asks the server to resolve an NPC animation graph, or
 * create one, with optional copy-source and draft content. The stream codec writes the fields in a
 * fixed order and reads them back in that same order. On receipt, the handler queues work that
 * resolves the graph inside the requested pack's file-store scope. It then sends the outcome back
 * to the same player as an edit-result payload.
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
 * The default values only help code that builds this payload. The codec always writes every field
 * explicitly, so a decoded payload never falls back to these defaults.
 */
data class C2SResolveNpcAnimationGraphPayload @JvmOverloads constructor(
    val entityId: Int,
    val graphId: String,
    val graphRole: String = "animation",
    val createIfMissing: Boolean = true,
    val copySourceGraphId: String = "",
    val copySourceBlueprintJson: String = "",
    val copySourceConfigJson: String = "",
    val draftBlueprintJson: String = "",
    val draftConfigJson: String = "",
    val packId: String = "default"
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * This id is the channel key, so the client and server must register the same type for the
         * payload to be routed.
         */
        val TYPE: CustomPacketPayload.Type<C2SResolveNpcAnimationGraphPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/resolve_animation_graph")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SResolveNpcAnimationGraphPayload> = object : StreamCodec<RegistryFriendlyByteBuf, C2SResolveNpcAnimationGraphPayload> {
            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SResolveNpcAnimationGraphPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                writeText(buf, value.graphId)
                writeText(buf, value.graphRole)
                ByteBufCodecs.BOOL.encode(buf, value.createIfMissing)
                writeText(buf, value.copySourceGraphId)
                writeText(buf, value.copySourceBlueprintJson)
                writeText(buf, value.copySourceConfigJson)
                writeText(buf, value.draftBlueprintJson)
                writeText(buf, value.draftConfigJson)
                writeText(buf, value.packId)
            }

            // The arguments are positional and must follow the encode order exactly: varint, two
            // texts, a boolean, then six texts. Any swap would silently fill the wrong fields.
            override fun decode(buf: RegistryFriendlyByteBuf): C2SResolveNpcAnimationGraphPayload {
                return C2SResolveNpcAnimationGraphPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    readText(buf),
                    readText(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    readText(buf),
                    readText(buf),
                    readText(buf),
                    readText(buf),
                    readText(buf),
                    readText(buf)
                )
            }
        }

        fun handle(payload: C2SResolveNpcAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the context player is not a ServerPlayer, the work returns early and no reply
                // is sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = AnimationGraphFileStore.withPack(payload.packId) {
                    // The copy stamps the request's packId onto the result, so the reply names the
                    // pack the lookup ran under.
                    NpcAnimationGraphAuthoringService.resolveOrCreate(player, payload).copy(packId = payload.packId)
                }
                PacketDistributor.sendToPlayer(player, S2CNpcAnimationGraphEditResultPayload.from(result))
            }
        }
    }
}
