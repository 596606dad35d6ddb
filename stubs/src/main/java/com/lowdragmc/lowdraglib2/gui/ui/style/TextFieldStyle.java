// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the options of a text field.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import net.minecraft.network.chat.Component;

public class TextFieldStyle {
    private Component placeholder = Component.empty();
    private boolean supportShortcuts;
    private boolean supportCopyPaste = true;
    private boolean onlyNumbers;

    public TextFieldStyle placeholder(Component placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public Component placeholder() {
        return placeholder;
    }

    public TextFieldStyle supportShortcuts(boolean supportShortcuts) {
        this.supportShortcuts = supportShortcuts;
        return this;
    }

    public boolean supportShortcuts() {
        return supportShortcuts;
    }

    public TextFieldStyle supportCopyPaste(boolean supportCopyPaste) {
        this.supportCopyPaste = supportCopyPaste;
        return this;
    }

    public boolean supportCopyPaste() {
        return supportCopyPaste;
    }

    public TextFieldStyle onlyNumbers(boolean onlyNumbers) {
        this.onlyNumbers = onlyNumbers;
        return this;
    }

    public boolean onlyNumbers() {
        return onlyNumbers;
    }
}
