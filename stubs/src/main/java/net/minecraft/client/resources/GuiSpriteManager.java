// Stand-in for Minecraft (the host, not served here): the GUI sprite atlas; every sprite covers the whole atlas.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class GuiSpriteManager {
    public static final ResourceLocation GUI_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/gui.png");

    public TextureAtlasSprite getSprite(ResourceLocation location) { return new TextureAtlasSprite(GUI_ATLAS, location); }
}
