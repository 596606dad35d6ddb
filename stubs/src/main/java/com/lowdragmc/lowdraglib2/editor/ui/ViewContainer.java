// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a container of views shown as tabs, one selected at a time; it can be collapsed.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewContainer extends UIElement {
    public final TabView tabView = new TabView();
    public final Button collapseButton = new Button();
    private final List<View> views = new ArrayList<>();
    private View selectedView;
    private boolean collapsed;

    public ViewContainer() {
        collapseButton.setOnClick(event -> {
            if (collapsed) {
                expand();
            } else {
                collapse();
            }
        });
        super.addChild(collapseButton);
        super.addChild(tabView);
    }

    public ViewContainer addView(View view) {
        if (!views.contains(view)) {
            if (view.getViewContainer() != null) {
                view.getViewContainer().removeView(view);
            }
            views.add(view);
            view.setViewContainer(this);
            tabView.tabContentContainer.addChild(view);
        }
        selectView(view);
        return this;
    }

    public ViewContainer removeView(View view) {
        if (views.remove(view)) {
            view.setViewContainer(null);
            tabView.tabContentContainer.removeChild(view);
            if (selectedView == view) {
                selectedView = null;
                if (!views.isEmpty()) {
                    selectView(views.get(views.size() - 1));
                }
            }
        }
        return this;
    }

    /** Shows the view and hides the others. */
    public void selectView(View view) {
        if (!views.contains(view)) {
            return;
        }
        selectedView = view;
        for (View v : views) {
            v.setDisplay(v == view);
        }
    }

    public boolean isViewSelected(View view) {
        return view != null && selectedView == view;
    }

    public View getSelectedView() {
        return selectedView;
    }

    public List<View> getViews() {
        return Collections.unmodifiableList(views);
    }

    public void expand() {
        collapsed = false;
        tabView.setDisplay(true);
    }

    public void collapse() {
        collapsed = true;
        tabView.setDisplay(false);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public ViewContainer setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public ViewContainer addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public ViewContainer removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public ViewContainer layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public ViewContainer style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public ViewContainer setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public ViewContainer setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public ViewContainer setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public ViewContainer setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public ViewContainer setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public ViewContainer addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public ViewContainer addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public ViewContainer addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
