// Stand-in for Minecraft (the host, not served here): how a particle is drawn.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType TERRAIN_SHEET = new Named("TERRAIN_SHEET");
    ParticleRenderType PARTICLE_SHEET_OPAQUE = new Named("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new Named("PARTICLE_SHEET_TRANSLUCENT");
    ParticleRenderType PARTICLE_SHEET_LIT = new Named("PARTICLE_SHEET_LIT");
    ParticleRenderType CUSTOM = new Named("CUSTOM");
    ParticleRenderType NO_RENDER = new Named("NO_RENDER");

    /** Starts the buffer this type draws into, or null when it draws nothing; the stand-in draws nothing. */
    default com.mojang.blaze3d.vertex.BufferBuilder begin(com.mojang.blaze3d.vertex.Tesselator tesselator, net.minecraft.client.renderer.texture.TextureManager textureManager) {
        return null;
    }

    record Named(String name) implements ParticleRenderType {
        @Override public String toString() { return name; }
    }
}
