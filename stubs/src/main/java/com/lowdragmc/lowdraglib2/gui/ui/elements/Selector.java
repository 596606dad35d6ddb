// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a drop-down choice among candidates. It keeps the candidates, one row per candidate in its list view, and the selected value; clicking a row selects it and tells the change listener.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.SelectorStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

public class Selector<T> extends UIElement {
    private final UIElement display = new UIElement();
    public final ScrollerView scrollerView = new ScrollerView();
    public final UIElement listView = new UIElement();
    public final List<T> candidates = new ArrayList<>();
    private final SelectorStyle selectorStyle = new SelectorStyle();
    private Function<T, UIElement> candidateUIProvider = value -> new Label().setText(Component.literal(String.valueOf(value)));
    private Consumer<T> onValueChanged;
    private T value;
    private boolean open;

    public Selector() {
        super.addChild(display);
        scrollerView.addScrollViewChild(listView);
        scrollerView.setDisplay(false);
        super.addChild(scrollerView);
        display.addEventListener("mouseClick", event -> {
            if (isActive()) {
                setOpen(!open);
            }
        });
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
        scrollerView.setDisplay(open);
    }

    public Selector<T> setCandidates(List<T> candidates) {
        this.candidates.clear();
        this.candidates.addAll(candidates);
        rebuildRows();
        if (value != null && !this.candidates.contains(value)) {
            value = null;
            rebuildDisplay();
        }
        return this;
    }

    public List<T> getCandidates() {
        return candidates;
    }

    public Selector<T> setCandidateUIProvider(Function<T, UIElement> provider) {
        this.candidateUIProvider = provider;
        rebuildRows();
        rebuildDisplay();
        return this;
    }

    private void rebuildRows() {
        listView.clearAllChildren();
        for (T candidate : candidates) {
            UIElement row = candidateUIProvider.apply(candidate);
            row.addEventListener("mouseClick", event -> {
                setSelected(candidate, true);
                if (selectorStyle.closeAfterSelect()) {
                    setOpen(false);
                }
            });
            listView.addChild(row);
        }
    }

    private void rebuildDisplay() {
        display.clearAllChildren();
        if (value != null) {
            display.addChild(candidateUIProvider.apply(value));
        }
    }

    public T getValue() {
        return value;
    }

    public Selector<T> setValue(T value) {
        return setSelected(value, true);
    }

    public Selector<T> setValue(T value, boolean notify) {
        return setSelected(value, notify);
    }

    public Selector<T> setSelected(T value, boolean notify) {
        boolean changed = !Objects.equals(this.value, value);
        this.value = value;
        rebuildDisplay();
        if (notify && changed && onValueChanged != null) {
            onValueChanged.accept(value);
        }
        return this;
    }

    public Selector<T> setOnValueChanged(Consumer<T> listener) {
        this.onValueChanged = listener;
        return this;
    }

    public SelectorStyle getSelectorStyle() {
        return selectorStyle;
    }

    public Selector<T> selectorStyle(Consumer<SelectorStyle> calls) {
        calls.accept(selectorStyle);
        return this;
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public Selector<T> setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public Selector<T> addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public Selector<T> removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public Selector<T> layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public Selector<T> style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public Selector<T> setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public Selector<T> setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public Selector<T> setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public Selector<T> setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public Selector<T> setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public Selector<T> addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public Selector<T> addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public Selector<T> addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
