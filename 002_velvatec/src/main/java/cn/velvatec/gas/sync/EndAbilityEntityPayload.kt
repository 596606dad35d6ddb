/*
 * Tells clients that the server ended one entity's ability: after decoding the entity id and
 * handle, the client handler looks the entity up on the main thread and calls onRepEndAbility with
 * the handle.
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

/** The server ended the entity's ability with this handle. */
data class EndAbilityEntityPayload(
    val entityId: Int,
    val handle: AbilityHandle
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<EndAbilityEntityPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<EndAbilityEntityPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "ability_end_entity")
        )

        /**
         * Same layout as the cancel and clear payloads, entity id var-int followed by the handle
         * var-int, so only the payload TYPE tells an end apart from a cancel.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, EndAbilityEntityPayload> =
            StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                EndAbilityEntityPayload::entityId,
                AbilityHandle.STREAM_CODEC,
                EndAbilityEntityPayload::handle,
                ::EndAbilityEntityPayload
            )

        @JvmStatic
        fun handleInClient(payload: EndAbilityEntityPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Returns without effect when the entity is absent from this client's level or is
                // not an AbilityHost.
                val host = context.player().level().getEntity(payload.entityId) as? AbilityHost ?: return@enqueueWork
                host.abilitySystemComponent.onRepEndAbility(payload.handle)
            }
        }
    }
}
