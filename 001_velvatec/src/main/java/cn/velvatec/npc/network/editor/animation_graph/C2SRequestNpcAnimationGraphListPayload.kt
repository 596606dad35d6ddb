/*
 * Receives a client's request for the animation graphs of one NPC and answers it on the server.
 * The codec writes the entity id, the graph role, the request id and the pack id, and reads them
 * back in that same order. `handle` queues the work, looks up the graphs within the requested
 * pack, and sends a list payload back to the same player.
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
 * Client request to list the animation graphs available for the target NPC.
 */
public data class C2SRequestNpcAnimationGraphListPayload(
    val entityId: Int,
    val graphRole: String = "animation",
    val requestId: Long = 0L,
    val packId: String = "default",
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    public companion object {
        public val TYPE: CustomPacketPayload.Type<C2SRequestNpcAnimationGraphListPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/request_animation_graph_list"))

        public val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRequestNpcAnimationGraphListPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SRequestNpcAnimationGraphListPayload> {
                // The write order must mirror `decode` exactly, since fields carry no tags and any
                // reordering would misread every later field.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SRequestNpcAnimationGraphListPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    writeText(buf, value.graphRole)
                    // The request id is written as a fixed eight-byte long, unlike the
                    // variable-length entity id.
                    buf.writeLong(value.requestId)
                    writeText(buf, value.packId)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SRequestNpcAnimationGraphListPayload {
                    return C2SRequestNpcAnimationGraphListPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        graphRole = readText(buf),
                        requestId = buf.readLong(),
                        packId = readText(buf),
                    )
                }
            }

        public fun handle(payload: C2SRequestNpcAnimationGraphListPayload, context: IPayloadContext) {
            // The lookup and reply run inside the queued work rather than directly in the handler.
            context.enqueueWork {
                // If the sender is not a `ServerPlayer`, the request is dropped without any reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // The listing runs inside `withPack` for the requested pack id, and its returned
                // value becomes `result`.
                val result = AnimationGraphFileStore.withPack(payload.packId) {
                    NpcAnimationGraphAuthoringService.listGraphs(player, payload)
                }
                // Entity id and role come from the service result, while the request id and pack
                // id are echoed from the incoming payload.
                PacketDistributor.sendToPlayer(
                    player,
                    S2CNpcAnimationGraphListPayload(
                        entityId = result.entityId,
                        graphRole = result.graphRole,
                        entries = result.entries.map {
                            // Each service entry is copied field by field into the network entry
                            // type.
                            NpcAnimationGraphListEntry(
                                blueprintName = it.blueprintName,
                                graphId = it.graphId,
                                modelIndex = it.modelIndex,
                                skeletonId = it.skeletonId,
                                parentGraphIds = it.parentGraphIds,
                                displayName = it.displayName,
                            )
                        },
                        message = result.message,
                        requestId = payload.requestId,
                        packId = payload.packId,
                    )
                )
            }
        }
    }
}
