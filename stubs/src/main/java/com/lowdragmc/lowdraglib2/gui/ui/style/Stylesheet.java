// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a stylesheet, known by its resource location; its rules are not applied here.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import net.minecraft.resources.ResourceLocation;

public class Stylesheet {
    private final ResourceLocation location;

    public Stylesheet(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation getLocation() {
        return location;
    }
}
