// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): an element that shows one text.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.TextStyle;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class TextElement extends UIElement {
    private Component text = Component.empty();
    private final TextStyle textStyle = new TextStyle();

    public TextElement setText(Component text) {
        this.text = text == null ? Component.empty() : text;
        return this;
    }

    public TextElement setText(String text) {
        return setText(Component.literal(text == null ? "" : text));
    }

    /** With translate set, the text is a translation key; otherwise it is shown as it is. */
    public TextElement setText(String text, boolean translate) {
        return translate ? setText(Component.translatable(text == null ? "" : text)) : setText(text);
    }

    public Component getText() {
        return text;
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    public TextElement textStyle(Consumer<TextStyle> calls) {
        calls.accept(textStyle);
        return this;
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public TextElement setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public TextElement addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public TextElement removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public TextElement layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public TextElement style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public TextElement setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public TextElement setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public TextElement setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public TextElement setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public TextElement setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public TextElement addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public TextElement addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public TextElement addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
