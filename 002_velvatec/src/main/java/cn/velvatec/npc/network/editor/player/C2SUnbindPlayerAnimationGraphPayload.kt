/*
 * Carries a client request to remove the animation graph binding from an entity named only by its
 * id. The codec writes and reads that single VarInt. On the game thread, handle asks
 * PlayerAnimationGraphBindingEditorService to unbind it, wraps the result in a response payload,
 * and picks who receives it depending on whether the unbind succeeded.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.server.editor.PlayerAnimationGraphBindingEditorService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SUnbindPlayerAnimationGraphPayload(
    val entityId: Int
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SUnbindPlayerAnimationGraphPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/unbind_animation_graph")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SUnbindPlayerAnimationGraphPayload> =
            object : StreamCodec<ByteBuf, C2SUnbindPlayerAnimationGraphPayload> {
                override fun encode(buf: ByteBuf, value: C2SUnbindPlayerAnimationGraphPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                }

                override fun decode(buf: ByteBuf): C2SUnbindPlayerAnimationGraphPayload {
                    return C2SUnbindPlayerAnimationGraphPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf)
                    )
                }
            }

        fun handle(payload: C2SUnbindPlayerAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Only a ServerPlayer sender is handled; any other context player ends the task
                // without a reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = PlayerAnimationGraphBindingEditorService.unbind(player, payload.entityId)
                val response = S2CPlayerAnimationGraphUnbindResultPayload.from(result)
                if (result.ok) {
                    // On success the response goes to the sender and every client tracking the
                    // sender; the tracked entity here is the sending player, not the entity named
                    // by entityId.
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, response)
                } else {
                    // On failure only the requester receives the response, so other clients never
                    // hear about rejected attempts.
                    PacketDistributor.sendToPlayer(player, response)
                }
            }
        }
    }
}
