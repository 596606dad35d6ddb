// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the options of a scroller view.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;

public class ScrollerStyle {
    private ScrollerMode mode = ScrollerMode.BOTH;
    private ScrollDisplay verticalScrollDisplay = ScrollDisplay.AUTO;
    private ScrollDisplay horizontalScrollDisplay = ScrollDisplay.AUTO;
    private float minScrollPixel;
    private float maxScrollPixel = Float.MAX_VALUE;
    private float scrollDelta = 10f;

    public ScrollerStyle mode(ScrollerMode mode) {
        this.mode = mode;
        return this;
    }

    public ScrollerMode mode() {
        return mode;
    }

    public ScrollerStyle verticalScrollDisplay(ScrollDisplay display) {
        verticalScrollDisplay = display;
        return this;
    }

    public ScrollDisplay verticalScrollDisplay() {
        return verticalScrollDisplay;
    }

    public ScrollerStyle horizontalScrollDisplay(ScrollDisplay display) {
        horizontalScrollDisplay = display;
        return this;
    }

    public ScrollDisplay horizontalScrollDisplay() {
        return horizontalScrollDisplay;
    }

    public ScrollerStyle minScrollPixel(float pixels) {
        minScrollPixel = pixels;
        return this;
    }

    public float minScrollPixel() {
        return minScrollPixel;
    }

    public ScrollerStyle maxScrollPixel(float pixels) {
        maxScrollPixel = pixels;
        return this;
    }

    public float maxScrollPixel() {
        return maxScrollPixel;
    }

    public ScrollerStyle scrollDelta(float delta) {
        scrollDelta = delta;
        return this;
    }

    public float scrollDelta() {
        return scrollDelta;
    }
}
