/*
 * Tells clients that the server ended all abilities of one entity; only the entity's network id is
 * sent, and the client handler calls onRepEndAllAbilities on that entity's component.
 */
package cn.velvatec.gas.sync

import cn.velvatec.gas.ability.AbilityHost
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** The server ended every ability of the entity. */
data class EndAllAbilitiesEntityPayload(
    val entityId: Int
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<EndAllAbilitiesEntityPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<EndAllAbilitiesEntityPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "ability_end_all_entity")
        )

        /**
         * The var-int codec works on any ByteBuf, and cast() lets it stand where a
         * RegistryFriendlyByteBuf codec is expected; the wire form is just the entity id.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, EndAllAbilitiesEntityPayload> =
            ByteBufCodecs.VAR_INT.map(::EndAllAbilitiesEntityPayload, EndAllAbilitiesEntityPayload::entityId).cast()

        @JvmStatic
        fun handleInClient(payload: EndAllAbilitiesEntityPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Skipped when the entity is missing from this level or holds no abilities.
                val host = context.player().level().getEntity(payload.entityId) as? AbilityHost ?: return@enqueueWork
                host.abilitySystemComponent.onRepEndAllAbilities()
            }
        }
    }
}
