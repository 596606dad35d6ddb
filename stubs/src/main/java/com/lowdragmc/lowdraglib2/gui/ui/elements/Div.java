// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a plain container element.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class Div extends UIElement {
}
