// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a dialog: a title, content and buttons in an overlay, shown on top of a ModularUI's root and closed again.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Dialog extends UIElement {
    public final UIElement overlay = new UIElement();
    public final Label title = new Label();
    public final UIElement content = new UIElement();
    public final UIElement buttons = new UIElement();
    private boolean darkenBackground;
    private boolean autoClose = true;
    private Runnable onClose;

    public Dialog() {
        addEventListener("mouseDown", event -> {
            if (autoClose && event.target == this) {
                close();
            }
        });
        overlay.addClass("__dialog_overlay__");
        overlay.addChild(title);
        overlay.addChild(content);
        overlay.addChild(buttons);
        super.addChild(overlay);
    }

    /** A dialog with the message and OK/Cancel buttons; the callback gets true for OK. */
    public static Dialog showCheckBox(String title, Component message, Consumer<Boolean> result) {
        Dialog dialog = new Dialog().setTitle(title);
        dialog.addContent(new Label().setText(message));
        dialog.addButton(new Button().setText(Component.translatable("gui.ok")).setOnClick(event -> {
            dialog.close();
            result.accept(true);
        }));
        dialog.addButton(new Button().setText(Component.translatable("gui.cancel")).setOnClick(event -> {
            dialog.close();
            result.accept(false);
        }));
        return dialog;
    }

    /** Sets the title from a translation key (text without a translation shows as it is). */
    public Dialog setTitle(String title) {
        this.title.setText(Component.translatable(title));
        return this;
    }

    public Dialog setTitle(Component title) {
        this.title.setText(title);
        return this;
    }

    public Dialog addContent(UIElement element) {
        content.addChild(element);
        return this;
    }

    public Dialog addButton(Button button) {
        buttons.addChild(button);
        return this;
    }

    public Dialog darkenBackground() {
        darkenBackground = true;
        return this;
    }

    public boolean isDarkenBackground() {
        return darkenBackground;
    }

    /** Adds the dialog on top of the UI's root element. */
    public Dialog show(ModularUI modularUI) {
        modularUI.getUi().getRootElement().addChild(this);
        return this;
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    /** Whether a press outside the overlay closes the dialog. */
    public Dialog setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
        return this;
    }

    public Dialog setOnClose(Runnable onClose) {
        this.onClose = onClose;
        return this;
    }

    public void close() {
        if (removeSelf() && onClose != null) {
            onClose.run();
        }
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public Dialog setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public Dialog addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public Dialog removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public Dialog layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public Dialog style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public Dialog setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public Dialog setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public Dialog setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public Dialog setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public Dialog setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public Dialog addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public Dialog addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public Dialog addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
