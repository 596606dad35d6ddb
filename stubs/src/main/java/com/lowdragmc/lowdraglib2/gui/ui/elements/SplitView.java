// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): two panes side by side (Horizontal) or one above the other (Vertical), with the first pane's share in percent.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public abstract class SplitView extends UIElement {
    public final UIElement first = new UIElement();
    public final UIElement second = new UIElement();
    private float percentage = 50f;
    private float minPercentage;
    private float maxPercentage = 100f;
    private float borderSize = 2f;

    protected SplitView() {
        super.addChild(first);
        super.addChild(second);
    }

    public float getPercentage() {
        return percentage;
    }

    public SplitView setPercentage(float percentage) {
        this.percentage = Math.max(minPercentage, Math.min(maxPercentage, percentage));
        return this;
    }

    public float getMinPercentage() {
        return minPercentage;
    }

    public void setMinPercentage(float minPercentage) {
        this.minPercentage = minPercentage;
    }

    public float getMaxPercentage() {
        return maxPercentage;
    }

    public void setMaxPercentage(float maxPercentage) {
        this.maxPercentage = maxPercentage;
    }

    public float getBorderSize() {
        return borderSize;
    }

    public void setBorderSize(float borderSize) {
        this.borderSize = borderSize;
    }

    /** Panes side by side. */
    public static class Horizontal extends SplitView {
    }

    /** Panes one above the other. */
    public static class Vertical extends SplitView {
    }
}
