// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): blocks raw game input while an owner (an open UI) holds the gate.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

public final class RawInputGate {
    private static Object owner;

    private RawInputGate() {
    }

    /** The owner takes the gate; game input is blocked until it lets go. */
    public static synchronized void block(Object newOwner) {
        owner = newOwner;
    }

    /** Lets go of the gate if the owner holds it. */
    public static synchronized void unblock(Object oldOwner) {
        if (owner == oldOwner) {
            owner = null;
        }
    }

    public static synchronized boolean isBlocked() {
        return owner != null;
    }
}
