// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): how text that does not fit is shown.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum TextWrap {
    NONE, WRAP, HIDE, HOVER_ROLL, ROLL
}
