// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): where a style value came from; later origins win.
package com.lowdragmc.lowdraglib2.gui.ui.style;

public enum StyleOrigin {
    DEFAULT, STYLESHEET, INLINE, IMPORTANT
}
