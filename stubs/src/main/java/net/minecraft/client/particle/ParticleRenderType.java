// Stand-in for Minecraft (the host, not served here): ParticleRenderType.
package net.minecraft.client.particle;

public interface ParticleRenderType {
}
