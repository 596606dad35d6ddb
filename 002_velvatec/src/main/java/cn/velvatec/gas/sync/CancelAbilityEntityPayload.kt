/*
 * Relays a server cancel of one entity's ability to clients: the entity travels as its network id,
 * the ability as its handle, and the client handler finds that entity in its own level and passes
 * the handle to the entity's ability system component.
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

/** The server cancelled the entity's ability with this handle. */
data class CancelAbilityEntityPayload(
    val entityId: Int,
    val handle: AbilityHandle
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<CancelAbilityEntityPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<CancelAbilityEntityPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "ability_cancel_entity")
        )

        /**
         * Entity id first, then handle, both var-ints: entity 7 with handle 3 takes two bytes.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, CancelAbilityEntityPayload> =
            StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                CancelAbilityEntityPayload::entityId,
                AbilityHandle.STREAM_CODEC,
                CancelAbilityEntityPayload::handle,
                ::CancelAbilityEntityPayload
            )

        @JvmStatic
        fun handleInClient(payload: CancelAbilityEntityPayload, context: IPayloadContext) {
            context.enqueueWork {
                // An entity not loaded in this client's level, or one that holds no abilities,
                // makes the message a silent no-op.
                val host = context.player().level().getEntity(payload.entityId) as? AbilityHost ?: return@enqueueWork
                host.abilitySystemComponent.onRepCancelAbility(payload.handle)
            }
        }
    }
}
