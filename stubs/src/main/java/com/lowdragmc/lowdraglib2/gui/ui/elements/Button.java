// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a button: a text child and a click listener, run when the left button is released over it (a "mouseClick" event) while it is active.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import com.lowdragmc.lowdraglib2.gui.ui.style.TextStyle;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

/**
 * A left-button mouseClick listener added in the constructor calls click, which runs onClick only
 * while the button is active. The text child is shown or hidden through its display flag, and the
 * overrides only narrow the return type for chaining.
 */
public class Button extends UIElement {
    private final TextElement text = new TextElement();
    private UIEventListener onClick;
    private final com.lowdragmc.lowdraglib2.gui.ui.style.ButtonStyle buttonStyle = new com.lowdragmc.lowdraglib2.gui.ui.style.ButtonStyle();

    public Button() {
        text.addClass("__button_text__");
        super.addChild(text);
        addEventListener("mouseClick", event -> {
            if (event.button == 0) {
                click(event);
            }
        });
    }

    /** Runs the click listener as a left click on this button would. */
    public void click(UIEvent event) {
        if (onClick != null && isActive()) {
            onClick.onUIEvent(event);
        }
    }

    public Button setOnClick(UIEventListener onClick) {
        this.onClick = onClick;
        return this;
    }

    public UIEventListener getOnClick() {
        return onClick;
    }

    public Button setText(Component text) {
        this.text.setText(text);
        this.text.setDisplay(true);
        return this;
    }

    public Button setText(String text) {
        return setText(Component.literal(text == null ? "" : text));
    }

    public Component getText() {
        return text.getText();
    }

    public TextElement getTextElement() {
        return text;
    }

    /** Hides the text child, for icon-only buttons. */
    public Button noText() {
        text.setDisplay(false);
        return this;
    }

    public Button setButtonStyle(Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.ButtonStyle> calls) {
        calls.accept(buttonStyle);
        return this;
    }

    public com.lowdragmc.lowdraglib2.gui.ui.style.ButtonStyle getButtonStyle() {
        return buttonStyle;
    }

    public Button textStyle(Consumer<TextStyle> calls) {
        text.textStyle(calls);
        return this;
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public Button setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public Button addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public Button removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public Button layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public Button style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public Button setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public Button setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public Button setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public Button setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public Button setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public Button addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public Button addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public Button addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
