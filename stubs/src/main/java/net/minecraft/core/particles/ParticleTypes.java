// Stand-in for Minecraft (the host, not served here): ParticleTypes.
package net.minecraft.core.particles;

public class ParticleTypes {
}
