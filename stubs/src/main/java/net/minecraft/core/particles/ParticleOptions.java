// Stand-in for Minecraft (the host, not served here): ParticleOptions.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
