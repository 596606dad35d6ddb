// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the names of the UI event types.
package com.lowdragmc.lowdraglib2.gui.ui.event;

public final class UIEvents {
    /** A press of the left button; the modular UI sends it after the "mouseDown" of button 0. */
    public static final String LEFT_MOUSE_DOWN = "leftMouseDown";

    private UIEvents() {
    }
}
