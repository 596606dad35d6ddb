// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a text label.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import java.util.function.Consumer;
import com.lowdragmc.lowdraglib2.gui.ui.style.TextStyle;
import net.minecraft.network.chat.Component;

public class Label extends TextElement {
    @Override
    public Label setText(Component text) {
        super.setText(text);
        return this;
    }

    @Override
    public Label setText(String text) {
        super.setText(text);
        return this;
    }

    @Override
    public Label setText(String text, boolean translate) {
        super.setText(text, translate);
        return this;
    }

    @Override
    public Label textStyle(Consumer<TextStyle> calls) {
        super.textStyle(calls);
        return this;
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public Label setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public Label addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public Label removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public Label layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public Label style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public Label setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public Label setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public Label setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public Label setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public Label setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public Label addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public Label addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public Label addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
