// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a window of an editor: either a leaf with a view container, or split into a first and a second window by a split view.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView;
import java.util.function.Consumer;
import org.appliedenergistics.yoga.YogaEdge;

public class SplittableWindow extends UIElement {
    /** How a window is split, as saved in an editor layout. A null first and second make a leaf. */
    public record LayoutConfig(String anchor, boolean vertical, float percentage, LayoutConfig first, LayoutConfig second) {
        public boolean isLeaf() {
            return first == null || second == null;
        }
    }

    /** The split values used by the next split. */
    public static class SplitStyle {
        private float percentage = 50f;
        private float minPercentage;
        private float maxPercentage = 100f;

        public SplitStyle percentage(float percentage) {
            this.percentage = percentage;
            return this;
        }

        public SplitStyle minPercentage(float minPercentage) {
            this.minPercentage = minPercentage;
            return this;
        }

        public SplitStyle maxPercentage(float maxPercentage) {
            this.maxPercentage = maxPercentage;
            return this;
        }
    }

    private final SplitStyle splitStyle = new SplitStyle();
    private String anchor;
    private SplittableWindow parentWindow;
    private SplittableWindow first;
    private SplittableWindow second;
    private SplitView splitView;
    private ViewContainer viewContainer = new ViewContainer();

    public SplittableWindow() {
        super.addChild(viewContainer);
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public SplittableWindow getParentWindow() {
        return parentWindow;
    }

    public SplittableWindow getFirst() {
        return first;
    }

    public SplittableWindow getSecond() {
        return second;
    }

    public SplitView getSplitView() {
        return splitView;
    }

    public ViewContainer getViewContainer() {
        return viewContainer;
    }

    public void setViewContainer(ViewContainer container) {
        if (viewContainer != null) {
            removeChild(viewContainer);
        }
        viewContainer = container;
        if (container != null && splitView == null) {
            addChild(container);
        }
    }

    /** The view container of the top-left leaf under this window. */
    public ViewContainer getLeftTop() {
        SplittableWindow window = this;
        while (window.first != null) {
            window = window.first;
        }
        return window.viewContainer;
    }

    public SplittableWindow splitStyle(Consumer<SplitStyle> calls) {
        calls.accept(splitStyle);
        return this;
    }

    public boolean isSplit() {
        return splitView != null;
    }

    /**
     * Splits this leaf in two. The new window goes on the given edge and this window's views move to the other one;
     * returns this window, whose first and second are the two halves.
     */
    public SplittableWindow splitNew(YogaEdge edge) {
        boolean vertical = edge == YogaEdge.TOP || edge == YogaEdge.BOTTOM;
        boolean newFirst = edge == YogaEdge.LEFT || edge == YogaEdge.TOP || edge == YogaEdge.START;
        SplittableWindow fresh = new SplittableWindow();
        SplittableWindow kept = new SplittableWindow();
        ViewContainer old = viewContainer;
        kept.setViewContainer(old == null ? new ViewContainer() : old);
        viewContainer = null;
        split(vertical, splitStyle.percentage, newFirst ? fresh : kept, newFirst ? kept : fresh);
        splitView.setMinPercentage(splitStyle.minPercentage);
        splitView.setMaxPercentage(splitStyle.maxPercentage);
        return this;
    }

    void split(boolean vertical, float percentage, SplittableWindow first, SplittableWindow second) {
        clearAllChildren();
        viewContainer = null;
        this.first = first;
        this.second = second;
        first.parentWindow = this;
        second.parentWindow = this;
        splitView = vertical ? new SplitView.Vertical() : new SplitView.Horizontal();
        splitView.setPercentage(percentage);
        splitView.first.addChild(first);
        splitView.second.addChild(second);
        addChild(splitView);
    }

    /** The layout of this window and those under it. */
    public LayoutConfig captureConfig() {
        if (splitView == null) {
            return new LayoutConfig(anchor, false, 50f, null, null);
        }
        return new LayoutConfig(anchor, splitView instanceof SplitView.Vertical, splitView.getPercentage(),
                first.captureConfig(), second.captureConfig());
    }
}
