// Stand-in for Minecraft (the host, not served here): the loaded models and atlases.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    public TextureAtlas getAtlas(ResourceLocation location) { return new TextureAtlas(location); }
}
