package cn.velvatec.registry

import com.mojang.serialization.MapCodec

import net.minecraft.core.component.DataComponentType
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.particles.ParticleType
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.neoforged.neoforge.registries.DeferredRegister

/**
 * Starts a plain builder on this register; N is the concrete entry type the holder keeps.
 */
fun <M, N : M> DeferredRegister<M>.toCommonBuilder(): CommonRegistryBuilder<M, N> = CommonRegistryBuilder(this)

/**
 * Turns a data component builder block into the factory a registry builder takes; each call of the
 * factory builds a fresh component type.
 */
fun <T> dataComponentBuilder(block: DataComponentType.Builder<T>.() -> Unit): () -> DataComponentType<T> = {
    DataComponentType.builder<T>().apply(block).build()
}

/**
 * Builds a particle type whose codecs come from the options class; both factories receive the type
 * being built, as option codecs that name their own type need it. serverside is the vanilla
 * "override limiter" flag.
 */
@Suppress("UNUSED_PARAMETER")
fun <T : ParticleOptions> createWithCodec(
    builder: RegistryBuilder<*, *>,
    serverside: Boolean,
    codec: (ParticleType<T>) -> MapCodec<T>,
    streamCodec: (ParticleType<T>) -> StreamCodec<in RegistryFriendlyByteBuf, T>,
): ParticleType<T> = object : ParticleType<T>(serverside) {
    // The factory receives this very type, so an options codec can refer to it. A new codec is
    // built on every call.
    override fun codec(): MapCodec<T> = codec(this)

    // Likewise, this is built anew from this type on every call.
    override fun streamCodec(): StreamCodec<in RegistryFriendlyByteBuf, T> = streamCodec(this)
}
