// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a stylesheet, known by its resource location; its rules are not applied here.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import net.minecraft.resources.ResourceLocation;

public class Stylesheet {
    private final ResourceLocation location;

    private String source;

    public Stylesheet(ResourceLocation location) {
        this.location = location;
    }

    /** A stylesheet read from LSS text rather than from a resource. */
    public Stylesheet(String source) {
        this.location = null;
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public ResourceLocation getLocation() {
        return location;
    }
}
