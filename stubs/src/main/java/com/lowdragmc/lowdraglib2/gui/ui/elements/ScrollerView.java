// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a scrolling view: a view port holding the view container (where scrolled children go) and two scroll bars. The mouse wheel moves the vertical bar.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.style.ScrollerStyle;
import java.util.function.Consumer;

public class ScrollerView extends UIElement {
    public final UIElement viewPort = new UIElement();
    public final UIElement viewContainer = new UIElement();
    public final Scroller.Vertical verticalScroller = new Scroller.Vertical();
    public final Scroller.Horizontal horizontalScroller = new Scroller.Horizontal();
    private final ScrollerStyle scrollerStyle = new ScrollerStyle();

    public ScrollerView() {
        viewPort.addChild(viewContainer);
        super.addChild(viewPort);
        super.addChild(verticalScroller);
        super.addChild(horizontalScroller);
        addEventListener("mouseWheel", event -> {
            if (event.deltaY == 0f) {
                return;
            }
            if (scrollerStyle.mode() == ScrollerMode.HORIZONTAL) {
                horizontalScroller.setValue(horizontalScroller.getValue() - event.deltaY * scrollerStyle.scrollDelta(), true);
            } else {
                verticalScroller.setValue(verticalScroller.getValue() - event.deltaY * scrollerStyle.scrollDelta(), true);
            }
        });
    }

    /** How far one wheel notch scrolls. */
    public ScrollerView setWheelStep(float step) {
        scrollerStyle.scrollDelta(step);
        return this;
    }

    public ScrollerView addScrollViewChild(UIElement child) {
        viewContainer.addChild(child);
        return this;
    }

    public ScrollerView removeScrollViewChild(UIElement child) {
        viewContainer.removeChild(child);
        return this;
    }

    public ScrollerView clearAllScrollViewChildren() {
        viewContainer.clearAllChildren();
        return this;
    }

    /** The height of the scrolled content. */
    public float getContainerHeight() {
        return viewContainer.getSizeHeight();
    }

    public float getContainerWidth() {
        return viewContainer.getSizeWidth();
    }

    public ScrollerStyle getScrollerStyle() {
        return scrollerStyle;
    }

    public ScrollerView scrollerStyle(Consumer<ScrollerStyle> calls) {
        calls.accept(scrollerStyle);
        return this;
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public ScrollerView setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public ScrollerView addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public ScrollerView removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public ScrollerView layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public ScrollerView style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public ScrollerView setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public ScrollerView setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public ScrollerView setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public ScrollerView setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public ScrollerView setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public ScrollerView addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public ScrollerView addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public ScrollerView addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
