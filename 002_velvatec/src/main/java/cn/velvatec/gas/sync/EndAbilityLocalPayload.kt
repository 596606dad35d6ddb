/*
 * Carries a client-side end of the local player's ability to the server: the payload is only the
 * handle, and the server handler resolves it against the sending player's own component.
 */
package cn.velvatec.gas.sync

import cn.velvatec.gas.ability.AbilityHandle
import cn.velvatec.gas.ability.AbilityHost
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** The client ended one of its player's abilities itself; the server ends its copy too. */
data class EndAbilityLocalPayload(
    val handle: AbilityHandle
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<EndAbilityLocalPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<EndAbilityLocalPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "ability_end_local")
        )

        /**
         * No entity id is sent, since the sender's player is the owner; the wire form is the
         * handle's single var-int.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, EndAbilityLocalPayload> =
            AbilityHandle.STREAM_CODEC.map(::EndAbilityLocalPayload, EndAbilityLocalPayload::handle)

        @JvmStatic
        fun handleInServer(payload: EndAbilityLocalPayload, context: IPayloadContext) {
            context.enqueueWork {
                val host = context.player() as? AbilityHost ?: return@enqueueWork
                // An unknown handle finds no spec and does nothing; a found spec has endAll called
                // on it.
                host.abilitySystemComponent.findSpecFromHandle(payload.handle)?.endAll()
            }
        }
    }
}
