// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): when a scroll bar shows.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum ScrollDisplay {
    AUTO, ALWAYS, NEVER
}
