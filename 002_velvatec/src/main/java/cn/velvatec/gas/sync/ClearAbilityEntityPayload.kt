/*
 * Mirrors a server removal of one entity's ability onto clients: the payload pairs the entity's
 * network id with the handle of the removed spec, and on arrival the client resolves the entity
 * and calls onRepClearAbility on its component with that handle.
 */
package cn.velvatec.gas.sync

import cn.velvatec.gas.ability.AbilityHandle
import cn.velvatec.gas.ability.AbilityHost
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** The server removed the entity's ability with this handle. */
data class ClearAbilityEntityPayload(
    val entityId: Int,
    val handle: AbilityHandle
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<ClearAbilityEntityPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<ClearAbilityEntityPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "ability_clear_entity")
        )

        /**
         * Read order must match write order: the entity id var-int, then the handle's id var-int.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ClearAbilityEntityPayload> =
            StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                ClearAbilityEntityPayload::entityId,
                AbilityHandle.STREAM_CODEC,
                ClearAbilityEntityPayload::handle,
                ::ClearAbilityEntityPayload
            )

        @JvmStatic
        fun handleInClient(payload: ClearAbilityEntityPayload, context: IPayloadContext) {
            // Deferred so the level lookup and the component call run on the main game thread, not
            // the network thread.
            context.enqueueWork {
                // A missing entity, or one that is not an AbilityHost, drops the message.
                val host = context.player().level().getEntity(payload.entityId) as? AbilityHost ?: return@enqueueWork
                host.abilitySystemComponent.onRepClearAbility(payload.handle)
            }
        }
    }
}
