// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a one-line text field. It keeps its text, checks edits with its validator and tells its responder; typed characters and Backspace edit it while it has focus.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.TextFieldStyle;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;

public class TextField extends UIElement {
    private static final int KEY_BACKSPACE = 259;

    private String text = "";
    private int cursorPos;
    private boolean editable = true;
    private Predicate<String> validator = value -> true;
    private Consumer<String> responder;
    private final TextFieldStyle textFieldStyle = new TextFieldStyle();

    public TextField() {
        setFocusable(true);
        addEventListener("charTyped", event -> {
            if (isFocused() && isActive() && editable) {
                edit(text + event.codePoint);
            }
        });
        // Backspace is the only key this stub handles, and it always drops the last character
        // wherever the cursor is; LDLib2's field also moves the cursor and deletes with the other
        // editing keys.
        addEventListener("keyDown", event -> {
            if (isFocused() && isActive() && editable && event.keyCode == KEY_BACKSPACE && !text.isEmpty()) {
                edit(text.substring(0, text.length() - 1));
            }
        });
    }

    private void edit(String value) {
        if (textFieldStyle.onlyNumbers() && !value.isEmpty() && !value.matches("-?[0-9]*\\.?[0-9]*")) {
            return;
        }
        if (validator.test(value)) {
            setText(value, true);
        }
    }

    public String getText() {
        return text;
    }

    /** Sets the text and tells the responder. */
    public TextField setText(String text) {
        return setText(text, true);
    }

    public TextField setText(String text, boolean notify) {
        String value = text == null ? "" : text;
        boolean changed = !value.equals(this.text);
        this.text = value;
        cursorPos = value.length();
        if (notify && changed && responder != null) {
            responder.accept(value);
        }
        return this;
    }

    /** Typing always goes to the end of the text here, so the cursor follows it. */
    public int getCursorPos() {
        return cursorPos;
    }

    public TextField setCursorPos(int cursorPos) {
        this.cursorPos = Math.max(0, Math.min(text.length(), cursorPos));
        return this;
    }

    public int getCursor() {
        return cursorPos;
    }

    public void setCursor(int cursorPos) {
        setCursorPos(cursorPos);
    }

    public boolean isEditable() {
        return editable;
    }

    public TextField setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public String getValue() {
        return text;
    }

    public TextField setValue(String value, boolean notify) {
        return setText(value, notify);
    }

    public TextField setTextValidator(Predicate<String> validator) {
        this.validator = validator == null ? value -> true : validator;
        return this;
    }

    public TextField setTextResponder(Consumer<String> responder) {
        this.responder = responder;
        return this;
    }

    public TextField setPlaceholder(Component placeholder) {
        textFieldStyle.placeholder(placeholder);
        return this;
    }

    public TextFieldStyle getTextFieldStyle() {
        return textFieldStyle;
    }

    public TextField textFieldStyle(Consumer<TextFieldStyle> calls) {
        calls.accept(textFieldStyle);
        return this;
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public TextField setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public TextField addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public TextField removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public TextField layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public TextField style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public TextField setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public TextField setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public TextField setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public TextField setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public TextField setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public TextField addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public TextField addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public TextField addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
