// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a view of an editor: an element with a name that a view container shows as a tab.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class View extends UIElement {
    private String name = "";
    private boolean canRemove = true;
    private boolean floatable = true;
    private ViewContainer viewContainer;

    public String getName() {
        return name;
    }

    public View setName(String name) {
        this.name = name;
        return this;
    }

    public boolean canRemove() {
        return canRemove;
    }

    public boolean getCanRemove() {
        return canRemove;
    }

    public View setCanRemove(boolean canRemove) {
        this.canRemove = canRemove;
        return this;
    }

    public boolean isFloatable() {
        return floatable;
    }

    public boolean getFloatable() {
        return floatable;
    }

    public View setFloatable(boolean floatable) {
        this.floatable = floatable;
        return this;
    }

    /** The split window whose container shows this view, or null. */
    public SplittableWindow getWindow() {
        for (UIElement e = viewContainer; e != null; e = e.getParent()) {
            if (e instanceof SplittableWindow window) {
                return window;
            }
        }
        return null;
    }

    /** The container showing this view, or null. */
    public ViewContainer getViewContainer() {
        return viewContainer;
    }

    void setViewContainer(ViewContainer viewContainer) {
        this.viewContainer = viewContainer;
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public View setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public View addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public View removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public View layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public View style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public View setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public View setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public View setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public View setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public View setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public View addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public View addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public View addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
