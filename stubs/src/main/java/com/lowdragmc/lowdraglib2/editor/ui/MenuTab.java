// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a named menu of an editor, shown as a tab in the menu bar.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import net.minecraft.network.chat.Component;

public class MenuTab {
    private final String name;

    public MenuTab(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UIElement createMenuTab() {
        Button button = new Button().setText(Component.translatable(name));
        button.addClass("__menu_tab__");
        return button;
    }
}
