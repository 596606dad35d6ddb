// Stand-in for Minecraft (the host, not served here): ParticleType.
package net.minecraft.core.particles;

public class ParticleType<T extends net.minecraft.core.particles.ParticleOptions> {
}
