/*
 * Carries a client's predicted activation of its own player's ability to the server with the
 * handle, context and prediction id; the server handler activates the spec under that id and
 * answers with a RejectAbilityLocalPayload only on failure.
 */
package cn.velvatec.gas.sync

import cn.velvatec.gas.ability.AbilityHandle
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.gas.ability.ActivationContext
import cn.velvatec.gas.event.AbilityActivationId
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * The client activated one of its player's abilities ahead of the server, under a prediction id;
 * the server activates it under the same id, or tells the client to roll the prediction back.
 */
data class TryActivateAbilityLocalPayload(
    val handle: AbilityHandle,
    val context: ActivationContext,
    val predictionId: Long
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<TryActivateAbilityLocalPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<TryActivateAbilityLocalPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "ability_try_activate_local")
        )

        /**
         * Wire order: handle var-int, context, predictionId var-long; the sender's own player is
         * the target, so no entity id travels.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, TryActivateAbilityLocalPayload> =
            StreamCodec.composite(
                AbilityHandle.STREAM_CODEC,
                TryActivateAbilityLocalPayload::handle,
                ActivationContext.STREAM_CODEC,
                TryActivateAbilityLocalPayload::context,
                ByteBufCodecs.VAR_LONG,
                TryActivateAbilityLocalPayload::predictionId,
                ::TryActivateAbilityLocalPayload
            )

        @JvmStatic
        fun handleInServer(payload: TryActivateAbilityLocalPayload, context: IPayloadContext) {
            context.enqueueWork {
                // A non-ServerPlayer sender cannot get a sendToPlayer reply, so the request ends
                // silently.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val spec = (player as? AbilityHost)?.abilitySystemComponent?.findSpecFromHandle(payload.handle)
                // The == true comparison turns both a missing spec (null) and a refused
                // tryActivate into false, so either case sends a rejection.
                val accepted = spec?.tryActivate(payload.context, AbilityActivationId(payload.predictionId)) == true
                if (!accepted) {
                    // The reply echoes handle and prediction id, e.g. handle 5 with prediction 42
                    // comes back as (5, 42), letting the client match the rollback to its own
                    // guess.
                    PacketDistributor.sendToPlayer(player, RejectAbilityLocalPayload(payload.handle, payload.predictionId))
                }
            }
        }
    }
}
