// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): an image from a resource.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteTexture implements IGuiTexture {
    private final ResourceLocation location;

    protected SpriteTexture(ResourceLocation location) {
        this.location = location;
    }

    public static SpriteTexture of(ResourceLocation location) {
        return new SpriteTexture(location);
    }

    public ResourceLocation getLocation() {
        return location;
    }
}
