// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the registry of stylesheets by resource location.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class StylesheetManager {
    public static final StylesheetManager INSTANCE = new StylesheetManager();

    private final Map<ResourceLocation, Stylesheet> sheets = new ConcurrentHashMap<>();

    public Stylesheet getStylesheetSafe(ResourceLocation location) {
        return sheets.computeIfAbsent(location, Stylesheet::new);
    }
}
