// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the builder handed to UIElement.style { }: tooltips, background and z order.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.layout.Layout;
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleOrigin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

/**
 * In this stub the builder only stores values: each tooltips setter replaces the whole list, and
 * the background, z index and transform are plain fields that nothing here draws.
 */
public class Style {
    private final List<Component> tooltips = new ArrayList<>();
    private IGuiTexture backgroundTexture;
    private int zIndex;
    private final com.lowdragmc.lowdraglib2.gui.ui.data.Transform2D transform2D = new com.lowdragmc.lowdraglib2.gui.ui.data.Transform2D();

    /** The element's 2D transform; identity until set. */
    public com.lowdragmc.lowdraglib2.gui.ui.data.Transform2D transform2D() {
        return transform2D;
    }

    /** Runs the layout calls with the strongest origin, so they win over stylesheet and inline values. */
    public static void importantPipeline(Layout layout, Consumer<Layout> calls) {
        StyleOrigin previous = layout.getOrigin();
        layout.setOrigin(StyleOrigin.IMPORTANT);
        try {
            calls.accept(layout);
        } finally {
            layout.setOrigin(previous);
        }
    }

    public Style tooltips(Component tooltip) {
        tooltips.clear();
        if (tooltip != null) {
            tooltips.add(tooltip);
        }
        return this;
    }

    public Style tooltips(Component[] tooltips) {
        this.tooltips.clear();
        this.tooltips.addAll(Arrays.asList(tooltips));
        return this;
    }

    public Style tooltips(String tooltip) {
        return tooltips(tooltip == null ? null : Component.literal(tooltip));
    }

    public List<Component> getTooltips() {
        return tooltips;
    }

    public Style backgroundTexture(IGuiTexture texture) {
        backgroundTexture = texture;
        return this;
    }

    public IGuiTexture getBackgroundTexture() {
        return backgroundTexture;
    }

    public Style zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public int getZIndex() {
        return zIndex;
    }
}
