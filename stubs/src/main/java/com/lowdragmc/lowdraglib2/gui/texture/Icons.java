// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the library's named icon sprites.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.resources.ResourceLocation;

public final class Icons {
    private Icons() {
    }

    /** The icon sprite with this name, from the library's icon textures. */
    public static IGuiTexture icon(String name) {
        return SpriteTexture.of(ResourceLocation.fromNamespaceAndPath("ldlib2", "textures/gui/icon/" + name + ".png"));
    }
}
