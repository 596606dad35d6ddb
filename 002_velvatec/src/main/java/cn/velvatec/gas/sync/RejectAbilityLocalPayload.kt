/*
 * Carries the rejection of a locally predicted ability activation to the client. The ability
 * handle and prediction id are serialized through a composite codec. On receipt, the client finds
 * the matching spec on its own player and hands it the prediction id to reject.
 */
package cn.velvatec.gas.sync

import cn.velvatec.gas.ability.AbilityHandle
import cn.velvatec.gas.event.AbilityActivationId
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class RejectAbilityLocalPayload(
    val handle: AbilityHandle,
    val predictionId: Long
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<RejectAbilityLocalPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<RejectAbilityLocalPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "ability_reject_local")
        )

        /**
         * Field order sets the wire layout: the handle first, then predictionId as a
         * variable-length long.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, RejectAbilityLocalPayload> =
            StreamCodec.composite(
                AbilityHandle.STREAM_CODEC,
                RejectAbilityLocalPayload::handle,
                ByteBufCodecs.VAR_LONG,
                RejectAbilityLocalPayload::predictionId,
                ::RejectAbilityLocalPayload
            )

        @JvmStatic
        fun handleInClient(payload: RejectAbilityLocalPayload, context: IPayloadContext) {
            // The work is deferred to the game thread, so the ability system is not touched from
            // the network thread.
            context.enqueueWork {
                val player = context.player()
                val spec = player.abilitySystemComponent.findSpecFromHandle(payload.handle)
                // If no spec matches the handle, the rejection is silently dropped.
                spec?.rejectPrediction(AbilityActivationId(payload.predictionId))
            }
        }
    }
}
