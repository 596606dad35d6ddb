// Stand-in for Minecraft (the host, not served here): a particle with its options.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
