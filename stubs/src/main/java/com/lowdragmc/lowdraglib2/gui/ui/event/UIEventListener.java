// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a listener for UI events.
package com.lowdragmc.lowdraglib2.gui.ui.event;

@FunctionalInterface
public interface UIEventListener {
    void onUIEvent(UIEvent event);

    /** Runs the listener on the event. */
    default void handleEvent(UIEvent event) {
        onUIEvent(event);
    }
}
