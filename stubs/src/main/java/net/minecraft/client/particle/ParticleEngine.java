// Stand-in for Minecraft (the host, not served here): ParticleEngine.
package net.minecraft.client.particle;

public class ParticleEngine {
}
