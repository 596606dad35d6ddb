// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a query for elements of the open UI.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.List;
import java.util.stream.Collectors;

public class ElementQuery {
    private final List<UIElement> elements;

    public ElementQuery(List<UIElement> elements) {
        this.elements = elements;
    }

    public ElementQuery withId(String id) {
        return new ElementQuery(elements.stream().filter(element -> element.hasId(id)).collect(Collectors.toList()));
    }

    public ElementQuery withClass(String name) {
        return new ElementQuery(elements.stream().filter(element -> element.hasClass(name)).collect(Collectors.toList()));
    }

    /** The elements that match a selector such as ".row" or "#list .row", in the same order. */
    public ElementQuery select(String selector) {
        return new ElementQuery(elements.stream()
                .filter(element -> element.select(selector).anyMatch(match -> match == element))
                .collect(Collectors.toList()));
    }

    /** The element at [index] alone; an empty query when there is none. */
    public ElementQuery nth(int index) {
        return new ElementQuery(index >= 0 && index < elements.size() ? List.of(elements.get(index)) : List.of());
    }

    public int count() {
        return elements.size();
    }

    /** The only match; fails when there is none or more than one. */
    public ElementHandle one() {
        if (elements.size() != 1) {
            throw new IllegalStateException("Expected one element, found " + elements.size());
        }
        return new ElementHandle(elements.get(0));
    }

    public List<UIElement> all() {
        return elements;
    }
}
