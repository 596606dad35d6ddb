/*
 * Replays a server activation of one entity's ability on clients: the payload pairs the entity's
 * network id and ability handle with the ActivationContext the server used, and the client handler
 * passes handle and context to the entity's component through onRepTryActivateAbility.
 */
package cn.velvatec.gas.sync

import cn.velvatec.gas.ability.AbilityHandle
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.gas.ability.ActivationContext
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** The server activated the entity's ability with this context; the client activates its copy. */
data class TryActivateAbilityEntityPayload(
    val entityId: Int,
    val handle: AbilityHandle,
    val context: ActivationContext
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<TryActivateAbilityEntityPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<TryActivateAbilityEntityPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "ability_try_activate_entity")
        )

        /**
         * Encoded in constructor order: entity id var-int, handle var-int, then the context in
         * ActivationContext.STREAM_CODEC's format.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, TryActivateAbilityEntityPayload> =
            StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                TryActivateAbilityEntityPayload::entityId,
                AbilityHandle.STREAM_CODEC,
                TryActivateAbilityEntityPayload::handle,
                ActivationContext.STREAM_CODEC,
                TryActivateAbilityEntityPayload::context,
                ::TryActivateAbilityEntityPayload
            )

        @JvmStatic
        fun handleInClient(payload: TryActivateAbilityEntityPayload, context: IPayloadContext) {
            // Runs on the main game thread; the context arrives decoded and is handed over as
            // received.
            context.enqueueWork {
                // If this client has no such entity loaded, or it is not an AbilityHost, the
                // activation is dropped.
                val host = context.player().level().getEntity(payload.entityId) as? AbilityHost ?: return@enqueueWork
                host.abilitySystemComponent.onRepTryActivateAbility(payload.handle, payload.context)
            }
        }
    }
}
