// Stand-in for Minecraft (the host, not served here): a texture atlas of sprites.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");

    private final ResourceLocation location;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() { return location; }
    /**
     * Every name yields a sprite; Minecraft falls back to its missing sprite.
     */
    public TextureAtlasSprite getSprite(ResourceLocation name) { return new TextureAtlasSprite(location, name); }
}
