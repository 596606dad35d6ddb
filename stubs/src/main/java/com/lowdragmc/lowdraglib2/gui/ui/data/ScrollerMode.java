// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): which ways a scroller view scrolls.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum ScrollerMode {
    VERTICAL, HORIZONTAL, BOTH
}
