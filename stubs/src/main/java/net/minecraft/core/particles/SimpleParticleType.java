// Stand-in for Minecraft (the host, not served here): SimpleParticleType.
package net.minecraft.core.particles;

public class SimpleParticleType extends net.minecraft.core.particles.ParticleType<net.minecraft.core.particles.SimpleParticleType> implements net.minecraft.core.particles.ParticleOptions {
}
