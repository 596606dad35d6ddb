// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): one element found by a test, with its box and text.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

public class ElementHandle {
    private final UIElement element;

    public ElementHandle(UIElement element) {
        this.element = element;
    }

    public UIElement element() {
        return element;
    }

    public <T extends UIElement> T as(Class<T> type) {
        return type.cast(element);
    }

    public ElementBounds bounds() {
        return new ElementBounds(element.getPositionX(), element.getPositionY(), element.getSizeWidth(), element.getSizeHeight());
    }

    /** The text the element shows: a text field's value, a label's or button's text. */
    public String text() {
        if (element instanceof TextField field) {
            return field.getText();
        }
        if (element instanceof TextElement text) {
            return text.getText().getString();
        }
        if (element instanceof Button button) {
            return button.getText().getString();
        }
        return "";
    }

    public boolean isVisible() {
        return element.isVisible();
    }

    public boolean hasClass(String name) {
        return element.hasClass(name);
    }
}
