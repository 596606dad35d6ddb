/*
 * Mirrors an ability grant onto clients: the payload carries the entity's network id and the whole
 * ability spec, encoded by AbilitySpec's own codec, and the client handler attaches the decoded
 * spec to the entity's component before registering it there.
 */
package cn.velvatec.gas.sync

import cn.velvatec.gas.ability.Ability
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.gas.ability.AbilitySpec
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** The server granted an ability spec to the entity; the client mirrors it. */
data class GiveAbilityEntityPayload(
    val entityId: Int,
    val spec: AbilitySpec<out Ability>
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<GiveAbilityEntityPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<GiveAbilityEntityPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "ability_give_entity")
        )

        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, GiveAbilityEntityPayload> =
            StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                GiveAbilityEntityPayload::entityId,
                AbilitySpec.STREAM_CODEC,
                GiveAbilityEntityPayload::spec,
                ::GiveAbilityEntityPayload
            )

        @JvmStatic
        fun handleInClient(payload: GiveAbilityEntityPayload, context: IPayloadContext) {
            context.enqueueWork {
                // No-op if the entity is absent or not an AbilityHost; the decoded spec is then
                // discarded.
                val host = context.player().level().getEntity(payload.entityId) as? AbilityHost ?: return@enqueueWork
                // initialize runs before onRepGiveAbility so the component receives a spec already
                // tied to it and carrying the same handle the server assigned, which the later
                // handle-based payloads refer to.
                payload.spec.initialize(host.abilitySystemComponent, payload.spec.handle)
                host.abilitySystemComponent.onRepGiveAbility(payload.spec)
            }
        }
    }
}
