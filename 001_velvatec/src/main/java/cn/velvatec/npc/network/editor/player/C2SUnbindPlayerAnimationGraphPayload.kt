/*
 * Carries a client request to remove the animation graph binding from an entity, identified only
 * by its entity id. The codec writes and reads that id as one VAR_INT. On the game thread the
 * handler ignores senders that are not a ServerPlayer. It calls
 * PlayerAnimationGraphBindingEditorService.unbind with the sender and the id, then wraps the
 * outcome in an S2CPlayerAnimationGraphUnbindResultPayload. How widely that response is sent
 * depends on result.ok.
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
    val entityId: Int,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SUnbindPlayerAnimationGraphPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/unbind_animation_graph"),
        )

        val STREAM_CODEC = object : StreamCodec<ByteBuf, C2SUnbindPlayerAnimationGraphPayload> {
            override fun encode(buf: ByteBuf, value: C2SUnbindPlayerAnimationGraphPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
            }

            override fun decode(buf: ByteBuf): C2SUnbindPlayerAnimationGraphPayload {
                return C2SUnbindPlayerAnimationGraphPayload(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                )
            }
        }

        fun handle(payload: C2SUnbindPlayerAnimationGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // The handler does no check of its own on the client-supplied id; it only relays
                // whatever result unbind returns.
                val result = PlayerAnimationGraphBindingEditorService.unbind(player, payload.entityId)
                val response = S2CPlayerAnimationGraphUnbindResultPayload.from(result)
                // A successful unbind is broadcast to everyone tracking the player; failures only go back to the sender.
                if (result.ok) {
                    // The sending player is the tracked entity here, so the sender gets the
                    // response together with every client tracking that player.
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, response)
                } else {
                    PacketDistributor.sendToPlayer(player, response)
                }
            }
        }
    }
}
