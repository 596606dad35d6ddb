// Stand-in for Minecraft (the host, not served here): BlockParticleOption.
package net.minecraft.core.particles;

public class BlockParticleOption implements net.minecraft.core.particles.ParticleOptions {
}
