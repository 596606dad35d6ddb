// Stand-in for Minecraft (the host, not served here): the vanilla particles callers name, registered.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType CRIT = simple("crit");
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final ParticleType<BlockParticleOption> BLOCK = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
        ResourceLocation.withDefaultNamespace("block"), new ParticleType<BlockParticleOption>(false) {
            // Both codecs throw here, unlike the game's block particle, whose options can be
            // written and read.
            @Override public MapCodec<BlockParticleOption> codec() { throw new UnsupportedOperationException("block particle codec"); }
            @Override public StreamCodec<? super RegistryFriendlyByteBuf, BlockParticleOption> streamCodec() { throw new UnsupportedOperationException("block particle codec"); }
        });

    private ParticleTypes() {}

    private static SimpleParticleType simple(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), new SimpleParticleType(false));
    }
}
