// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a scroll bar over a range. It keeps its value and its share of the range shown, and tells its change listener.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.ScrollerStyle;
import java.util.function.Consumer;

public abstract class Scroller extends UIElement {
    private float min;
    private float max = 1f;
    private float value;
    private float scrollBarSize = 100f;
    private Consumer<Float> onValueChanged;
    private final ScrollerStyle scrollerStyle = new ScrollerStyle();
    public final Button headButton = new Button();
    public final UIElement scrollContainer = new UIElement();
    public final UIElement scrollBar = new UIElement();
    public final Button tailButton = new Button();

    protected Scroller() {
        headButton.noText().setOnClick(event -> setValue(value - scrollerStyle.scrollDelta(), true));
        tailButton.noText().setOnClick(event -> setValue(value + scrollerStyle.scrollDelta(), true));
        scrollContainer.addChild(scrollBar);
        super.addChild(headButton);
        super.addChild(scrollContainer);
        super.addChild(tailButton);
    }

    public ScrollerStyle getScrollerStyle() {
        return scrollerStyle;
    }

    public Scroller scrollerStyle(Consumer<ScrollerStyle> calls) {
        calls.accept(scrollerStyle);
        return this;
    }

    public Scroller setRange(float min, float max) {
        this.min = min;
        this.max = Math.max(min, max);
        value = clamp(value);
        return this;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public float getValue() {
        return value;
    }

    public Scroller setValue(float value) {
        return setValue(value, true);
    }

    public Scroller setValue(float value, boolean notify) {
        float next = clamp(value);
        boolean changed = next != this.value;
        this.value = next;
        if (notify && changed && onValueChanged != null) {
            onValueChanged.accept(next);
        }
        return this;
    }

    /** The value as a share of the range, from 0 to 1. */
    public float getNormalizedValue() {
        return max > min ? (value - min) / (max - min) : 0f;
    }

    public void setNormalizedValue(float normalized) {
        setValue(min + Math.max(0f, Math.min(1f, normalized)) * (max - min), true);
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    /** The size of the bar, as a percentage of the track. */
    public Scroller setScrollBarSize(float percent) {
        scrollBarSize = percent;
        return this;
    }

    public float getScrollBarSize() {
        return scrollBarSize;
    }

    public Scroller setOnValueChanged(Consumer<Float> listener) {
        this.onValueChanged = listener;
        return this;
    }

    /** A vertical scroll bar. */
    public static class Vertical extends Scroller {
    }

    /** A horizontal scroll bar. */
    public static class Horizontal extends Scroller {
    }
}
