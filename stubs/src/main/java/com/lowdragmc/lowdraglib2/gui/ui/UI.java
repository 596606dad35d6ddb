// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a root element with the stylesheets it uses.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds a root element and the stylesheets fetched in of; the select calls only search the root's
 * subtree, and nothing here lays out or draws.
 */
public class UI {
    private final UIElement rootElement;
    private final List<Stylesheet> stylesheets = new ArrayList<>();

    protected UI(UIElement rootElement) {
        this.rootElement = rootElement;
    }

    public static UI of(UIElement rootElement, ResourceLocation... stylesheets) {
        UI ui = new UI(rootElement);
        for (ResourceLocation location : stylesheets) {
            ui.stylesheets.add(StylesheetManager.INSTANCE.getStylesheetSafe(location));
        }
        return ui;
    }

    public UIElement getRootElement() {
        return rootElement;
    }

    public List<Stylesheet> getStylesheets() {
        return stylesheets;
    }

    public Stream<UIElement> select(String selector) {
        return rootElement.select(selector);
    }

    public Stream<UIElement> selectId(String id) {
        return rootElement.selectId(id);
    }

    public <T> Stream<T> selectId(String id, Class<T> type) {
        return rootElement.selectId(id, type);
    }
}
