// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the options of a selector.
package com.lowdragmc.lowdraglib2.gui.ui.style;

public class SelectorStyle {
    private int maxItemCount = 5;
    private float scrollerViewHeight = 100f;
    private boolean showOverlay = true;
    private boolean closeAfterSelect = true;

    public SelectorStyle maxItemCount(int maxItemCount) {
        this.maxItemCount = maxItemCount;
        return this;
    }

    public int maxItemCount() {
        return maxItemCount;
    }

    public SelectorStyle scrollerViewHeight(float height) {
        this.scrollerViewHeight = height;
        return this;
    }

    public float scrollerViewHeight() {
        return scrollerViewHeight;
    }

    public SelectorStyle showOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
        return this;
    }

    public boolean showOverlay() {
        return showOverlay;
    }

    public SelectorStyle closeAfterSelect(boolean closeAfterSelect) {
        this.closeAfterSelect = closeAfterSelect;
        return this;
    }

    public boolean closeAfterSelect() {
        return closeAfterSelect;
    }
}
