/*
 * Activation contexts are polymorphic values, each exposing its own map codec and stream codec.
 * The companion codecs write the registry name of the instance's codec, then decode by looking
 * that codec up and using it directly.
 */
package cn.velvatec.gas.ability

import cn.velvatec.registry.DbeRegistries

import com.mojang.serialization.Codec
import com.mojang.serialization.MapCodec

import java.util.function.Function

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

/**
 * 激活上下文，为能力激活提供上下文信息。
 */
interface ActivationContext {
    val codec: MapCodec<out ActivationContext>
    val streamCodec: StreamCodec<RegistryFriendlyByteBuf, out ActivationContext>

    /**
     * Empty carries no data, so its unit codecs write nothing and always decode to this same
     * object.
     */
    object Empty : ActivationContext {
        override val codec: MapCodec<out ActivationContext> = MapCodec.unit(this)
        override val streamCodec: StreamCodec<RegistryFriendlyByteBuf, out ActivationContext> = StreamCodec.unit(this)
    }

    companion object {
        val CODEC: Codec<ActivationContext> = DbeRegistries.ACTIVATION_CONTEXT_CODEC.byNameCodec().dispatch(ActivationContext::codec, Function.identity())
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ActivationContext> = ByteBufCodecs.registry(DbeRegistries.ACTIVATION_CONTEXT_STREAM_CODEC.key()).dispatch(ActivationContext::streamCodec, Function.identity())
    }
}
