// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): vertical alignment.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum Vertical {
    TOP, CENTER, BOTTOM
}
