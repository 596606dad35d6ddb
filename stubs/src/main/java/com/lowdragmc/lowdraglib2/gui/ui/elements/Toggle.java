// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): an on/off toggle: a toggle button and a text. Clicking the button flips it and tells the change listener.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Toggle extends UIElement {
    public final Button toggleButton = new Button();
    public final TextElement text = new TextElement();
    private boolean on;
    private Consumer<Boolean> onToggleChanged;

    public Toggle() {
        toggleButton.noText();
        toggleButton.setOnClick(event -> setOn(!on, true));
        super.addChild(toggleButton);
        super.addChild(text);
    }

    public boolean isOn() {
        return on;
    }

    public Toggle setOn(boolean on) {
        return setOn(on, true);
    }

    public Toggle setOn(boolean on, boolean notify) {
        boolean changed = this.on != on;
        this.on = on;
        if (on) {
            toggleButton.addClass("__toggle_on__");
        } else {
            toggleButton.removeClass("__toggle_on__");
        }
        if (notify && changed && onToggleChanged != null) {
            onToggleChanged.accept(on);
        }
        return this;
    }

    public Toggle setOnToggleChanged(Consumer<Boolean> listener) {
        this.onToggleChanged = listener;
        return this;
    }

    public Toggle setText(Component text) {
        this.text.setText(text);
        this.text.setDisplay(true);
        return this;
    }

    public Toggle noText() {
        text.setDisplay(false);
        return this;
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public Toggle setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public Toggle addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public Toggle removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public Toggle layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public Toggle style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public Toggle setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public Toggle setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public Toggle setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public Toggle setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public Toggle setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public Toggle addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public Toggle addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public Toggle addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
