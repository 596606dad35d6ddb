// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a slider over a range. It keeps its value (clamped, snapped to the step) and tells its change listener.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.SliderStyle;
import java.util.function.Consumer;

public abstract class Slider extends UIElement {
    private float min;
    private float max = 1f;
    private float value;
    private Consumer<Float> onValueChanged;
    private final SliderStyle sliderStyle = new SliderStyle();

    public Slider setRange(float min, float max) {
        this.min = min;
        this.max = max;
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

    public Slider setValue(float value) {
        return setValue(value, true);
    }

    public Slider setValue(float value, boolean notify) {
        float next = clamp(value);
        float step = sliderStyle.sliderStep() * (max - min);
        if (step > 0f) {
            next = clamp(min + Math.round((next - min) / step) * step);
        }
        boolean changed = next != this.value;
        this.value = next;
        if (notify && changed && onValueChanged != null) {
            onValueChanged.accept(next);
        }
        return this;
    }

    private float clamp(float value) {
        return Math.max(Math.min(min, max), Math.min(Math.max(min, max), value));
    }

    public Slider setOnValueChanged(Consumer<Float> listener) {
        this.onValueChanged = listener;
        return this;
    }

    public SliderStyle getSliderStyle() {
        return sliderStyle;
    }

    public Slider sliderStyle(Consumer<SliderStyle> calls) {
        calls.accept(sliderStyle);
        return this;
    }

    /** A slider laid out left to right. */
    public static class Horizontal extends Slider {
        // The UIElement calls below return this type, so chained calls keep it.

        @Override
        public Horizontal setId(String id) {
            super.setId(id);
            return this;
        }

        @Override
        public Horizontal addClass(String name) {
            super.addClass(name);
            return this;
        }

        @Override
        public Horizontal removeClass(String name) {
            super.removeClass(name);
            return this;
        }

        @Override
        public Horizontal layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
            super.layout(calls);
            return this;
        }

        @Override
        public Horizontal style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
            super.style(calls);
            return this;
        }

        @Override
        public Horizontal setDisplay(boolean display) {
            super.setDisplay(display);
            return this;
        }

        @Override
        public Horizontal setActive(boolean active) {
            super.setActive(active);
            return this;
        }

        @Override
        public Horizontal setVisible(boolean visible) {
            super.setVisible(visible);
            return this;
        }

        @Override
        public Horizontal setOverflowVisible(boolean overflowVisible) {
            super.setOverflowVisible(overflowVisible);
            return this;
        }

        @Override
        public Horizontal setFocusable(boolean focusable) {
            super.setFocusable(focusable);
            return this;
        }

        @Override
        public Horizontal addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
            super.addEventListener(type, listener);
            return this;
        }

        @Override
        public Horizontal addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
            super.addEventListener(type, listener, capture);
            return this;
        }

        @Override
        public Horizontal addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
            super.addChild(child);
            return this;
        }
    }

    /** A slider laid out top to bottom. */
    public static class Vertical extends Slider {
    }
}
