// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the tab strip and content area of a view container.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class TabView extends UIElement {
    public final UIElement tabHeaderContainer = new UIElement();
    public final UIElement tabContentContainer = new UIElement();

    public TabView() {
        super.addChild(tabHeaderContainer);
        super.addChild(tabContentContainer);
    }
}
