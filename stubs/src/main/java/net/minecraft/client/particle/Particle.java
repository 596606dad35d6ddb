// Stand-in for Minecraft (the host, not served here): Particle.
package net.minecraft.client.particle;

public abstract class Particle {
}
