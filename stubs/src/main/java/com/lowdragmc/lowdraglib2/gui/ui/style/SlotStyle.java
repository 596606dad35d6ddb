// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the options of an item slot.
package com.lowdragmc.lowdraglib2.gui.ui.style;

public class SlotStyle {
    private boolean playerSlot;
    private boolean acceptQuickMove = true;
    private int quickMovePriority;

    public SlotStyle isPlayerSlot(boolean playerSlot) {
        this.playerSlot = playerSlot;
        return this;
    }

    public boolean isPlayerSlot() {
        return playerSlot;
    }

    public SlotStyle acceptQuickMove(boolean accept) {
        this.acceptQuickMove = accept;
        return this;
    }

    public boolean acceptQuickMove() {
        return acceptQuickMove;
    }

    public SlotStyle quickMovePriority(int priority) {
        this.quickMovePriority = priority;
        return this;
    }

    public int quickMovePriority() {
        return quickMovePriority;
    }
}
