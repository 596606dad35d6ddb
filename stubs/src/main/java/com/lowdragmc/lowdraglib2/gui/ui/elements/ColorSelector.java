// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a colour picker: it keeps an ARGB colour and tells its listener when it changes.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.IntConsumer;

/**
 * Only the alpha channel has a control here. The slider callback rebuilds the colour with the new
 * alpha over the old RGB bits, so alpha 128 on 0xFFFF0000 gives 0x80FF0000. setColor passes false
 * to the slider's setValue and calls the listener only when notify is set and the value changed.
 */
public class ColorSelector extends UIElement {
    public final Slider.Horizontal alphaSlider = new Slider.Horizontal();
    private int color = 0xFFFFFFFF;
    private IntConsumer onColorChangeListener;

    public ColorSelector() {
        alphaSlider.setRange(0f, 255f);
        alphaSlider.setValue(255f, false);
        alphaSlider.setOnValueChanged(alpha -> setColor((Math.round(alpha) << 24) | (color & 0xFFFFFF), true));
        super.addChild(alphaSlider);
    }

    public int getColor() {
        return color;
    }

    public ColorSelector setColor(int argb, boolean notify) {
        boolean changed = argb != color;
        color = argb;
        alphaSlider.setValue((argb >>> 24) & 0xFF, false);
        if (notify && changed && onColorChangeListener != null) {
            onColorChangeListener.accept(argb);
        }
        return this;
    }

    public ColorSelector setOnColorChangeListener(IntConsumer listener) {
        this.onColorChangeListener = listener;
        return this;
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public ColorSelector setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public ColorSelector addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public ColorSelector removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public ColorSelector layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public ColorSelector style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public ColorSelector setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public ColorSelector setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public ColorSelector setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public ColorSelector setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public ColorSelector setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public ColorSelector addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public ColorSelector addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public ColorSelector addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
