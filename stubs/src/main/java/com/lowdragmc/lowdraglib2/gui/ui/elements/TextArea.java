// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a text field of several lines. It keeps its lines and tells its responder when they change.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;

/**
 * Holds lines only: this stub registers no key or character listeners, so its lines change only
 * through setValue and the editable flag is never read, whereas LDLib2's TextArea edits its lines
 * from keyboard input while it has focus.
 */
public class TextArea extends UIElement {
    private String[] lines = new String[] {""};
    private Consumer<String[]> linesResponder;
    private boolean editable = true;

    public boolean isEditable() {
        return editable;
    }

    public TextArea setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public TextArea() {
        setFocusable(true);
    }

    public String[] getValue() {
        return lines.clone();
    }

    public TextArea setValue(String[] lines, boolean notify) {
        this.lines = lines == null || lines.length == 0 ? new String[] {""} : lines.clone();
        if (notify && linesResponder != null) {
            linesResponder.accept(this.lines.clone());
        }
        return this;
    }

    public TextArea setLinesResponder(Consumer<String[]> responder) {
        this.linesResponder = responder;
        return this;
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public TextArea setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public TextArea addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public TextArea removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public TextArea layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public TextArea style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public TextArea setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public TextArea setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public TextArea setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public TextArea setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public TextArea setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public TextArea addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public TextArea addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public TextArea addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
