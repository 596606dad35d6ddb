// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): an element of the UI tree. It keeps its children, parent, id, classes, style and layout values, visibility, focus and event listeners for real; events posted to it run the capture listeners from the root down, then the bubble listeners from it up. Drawing does nothing.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import com.lowdragmc.lowdraglib2.gui.ui.layout.Layout;
import com.lowdragmc.lowdraglib2.gui.ui.layout.LayoutProperties;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleBag;
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleOrigin;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.appliedenergistics.yoga.YogaDisplay;

/**
 * In this stub the tree, ids, classes, flags, listeners and geometry are kept in plain fields, and
 * the host must call setPosition and setSize because no layout pass runs here. Children attach to
 * the ModularUI of their parent, and removal clears focus if the focused element was inside the
 * removed subtree. Selectors, style values and events are handled only by the small routines in
 * this class.
 */
public class UIElement {
    private String id = "";
    private final Set<String> classes = new LinkedHashSet<>();
    private final List<UIElement> children = new ArrayList<>();
    private UIElement parent;
    private ModularUI modularUI;
    private final StyleBag styleBag = new StyleBag();
    private final Style style = new Style();
    private final List<Stylesheet> localStylesheets = new ArrayList<>();
    private final Map<String, List<UIEventListener>> bubbleListeners = new LinkedHashMap<>();
    private final Map<String, List<UIEventListener>> captureListeners = new LinkedHashMap<>();
    private boolean display = true;
    private boolean visible = true;
    private boolean active = true;
    private boolean focusable;
    private boolean overflowVisible = true;
    private float positionX;
    private float positionY;
    private float sizeWidth;
    private float sizeHeight;

    public UIElement() {
    }

    // ---- identity and classes ----

    public String getId() {
        return id;
    }

    public UIElement setId(String id) {
        this.id = id == null ? "" : id;
        return this;
    }

    public boolean hasId(String id) {
        return this.id.equals(id);
    }

    public UIElement addClass(String name) {
        classes.add(name);
        return this;
    }

    public UIElement removeClass(String name) {
        classes.remove(name);
        return this;
    }

    public boolean hasClass(String name) {
        return classes.contains(name);
    }

    public Set<String> getClasses() {
        return Collections.unmodifiableSet(classes);
    }

    // ---- tree ----

    public UIElement addChild(UIElement child) {
        return addChildAt(child, children.size());
    }

    public UIElement addChildAt(UIElement child, int index) {
        if (child == null) {
            return this;
        }
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.add(Math.max(0, Math.min(index, children.size())), child);
        child.parent = this;
        child.attach(getModularUI());
        return this;
    }

    public UIElement addChildren(UIElement... elements) {
        for (UIElement element : elements) {
            addChild(element);
        }
        return this;
    }

    public boolean removeChild(UIElement child) {
        if (child == null || !children.remove(child)) {
            return false;
        }
        child.parent = null;
        child.detachFromUI();
        return true;
    }

    public UIElement clearAllChildren() {
        for (UIElement child : new ArrayList<>(children)) {
            removeChild(child);
        }
        return this;
    }

    public boolean removeSelf() {
        return parent != null && parent.removeChild(this);
    }

    public List<UIElement> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** A copy of the children in drawing order, safe to walk while the tree changes. */
    public List<UIElement> getSafeSortedChildren() {
        // This stub does no sorting: the copy keeps insertion order, and the z index in Style is
        // never read.
        return new ArrayList<>(children);
    }

    public UIElement getParent() {
        return parent;
    }

    public boolean isAncestorOf(UIElement element) {
        for (UIElement p = element == null ? null : element.parent; p != null; p = p.parent) {
            if (p == this) {
                return true;
            }
        }
        return false;
    }

    public ModularUI getModularUI() {
        if (modularUI != null) {
            return modularUI;
        }
        return parent != null ? parent.getModularUI() : null;
    }

    void attach(ModularUI ui) {
        modularUI = ui;
        for (UIElement child : children) {
            child.attach(ui);
        }
    }

    private void detachFromUI() {
        ModularUI ui = getModularUI();
        if (ui != null && ui.getFocusedElement() != null && (ui.getFocusedElement() == this || isAncestorOf(ui.getFocusedElement()))) {
            ui.clearFocus();
        }
        modularUI = null;
        onRemoved();
    }

    /** Called when this element leaves the tree. */
    public void onRemoved() {
    }

    // ---- queries ----

    /** Elements in this subtree (this one included) that match a selector such as "#id", ".class" or "#a .b". */
    public Stream<UIElement> select(String selector) {
        // This stub understands only compounds of an optional type name, "#id" and ".class" parts,
        // or "*", joined by whitespace as descendant steps; matchesPath walks the parent chain for
        // each earlier step.
        String[] parts = selector.trim().split("\\s+");
        List<UIElement> result = new ArrayList<>();
        collect(this, result);
        return result.stream().filter(element -> element.matchesPath(parts, parts.length - 1));
    }

    public Stream<UIElement> selectId(String id) {
        List<UIElement> result = new ArrayList<>();
        collect(this, result);
        return result.stream().filter(element -> element.id.equals(id));
    }

    public <T> Stream<T> selectId(String id, Class<T> type) {
        return selectId(id).filter(type::isInstance).map(type::cast);
    }

    private static void collect(UIElement element, List<UIElement> into) {
        into.add(element);
        for (UIElement child : element.children) {
            collect(child, into);
        }
    }

    private boolean matchesPath(String[] parts, int index) {
        if (!matchesSimple(parts[index])) {
            return false;
        }
        if (index == 0) {
            return true;
        }
        for (UIElement p = parent; p != null; p = p.parent) {
            if (p.matchesPath(parts, index - 1)) {
                return true;
            }
        }
        return false;
    }

    /** Matches one compound selector: an optional type name, then "#id" and ".class" parts. */
    public boolean matchesSimple(String selector) {
        if (selector.equals("*")) {
            return true;
        }
        int i = 0;
        int n = selector.length();
        StringBuilder type = new StringBuilder();
        while (i < n && selector.charAt(i) != '#' && selector.charAt(i) != '.') {
            type.append(selector.charAt(i++));
        }
        if (type.length() > 0 && !getClass().getSimpleName().equalsIgnoreCase(type.toString())) {
            return false;
        }
        while (i < n) {
            char kind = selector.charAt(i++);
            StringBuilder name = new StringBuilder();
            while (i < n && selector.charAt(i) != '#' && selector.charAt(i) != '.') {
                name.append(selector.charAt(i++));
            }
            if (kind == '#' && !id.equals(name.toString())) {
                return false;
            }
            if (kind == '.' && !classes.contains(name.toString())) {
                return false;
            }
        }
        return true;
    }

    // ---- style and layout ----

    public StyleBag getStyleBag() {
        return styleBag;
    }

    public Style getStyle() {
        return style;
    }

    public UIElement layout(Consumer<Layout> calls) {
        calls.accept(new Layout(styleBag, StyleOrigin.INLINE));
        return this;
    }

    public UIElement style(Consumer<Style> calls) {
        calls.accept(style);
        return this;
    }

    public UIElement addLocalStylesheet(Stylesheet stylesheet) {
        localStylesheets.add(stylesheet);
        return this;
    }

    /** A stylesheet given as LSS text. */
    public UIElement addLocalStylesheet(String lss) {
        return addLocalStylesheet(new Stylesheet(lss));
    }

    /** Called after this element's layout has changed; does nothing by default. */
    public void onLayoutChanged() {
    }

    public List<Stylesheet> getLocalStylesheets() {
        return localStylesheets;
    }

    public UIElement setOverflowVisible(boolean overflowVisible) {
        this.overflowVisible = overflowVisible;
        return this;
    }

    public boolean isOverflowVisible() {
        return overflowVisible;
    }

    public boolean getOverflowVisible() {
        return overflowVisible;
    }

    // ---- display, visibility, activity, focus ----

    public UIElement setDisplay(boolean display) {
        this.display = display;
        return this;
    }

    public UIElement setDisplay(YogaDisplay display) {
        return setDisplay(display != YogaDisplay.NONE);
    }

    public boolean getDisplay() {
        return display;
    }

    public boolean isDisplay() {
        return display;
    }

    /** Shown: this element and all its ancestors are displayed. */
    public boolean isDisplayed() {
        for (UIElement e = this; e != null; e = e.parent) {
            if (!e.display) {
                return false;
            }
        }
        return true;
    }

    public UIElement setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible && isDisplayed();
    }

    public boolean getVisible() {
        return visible;
    }

    public UIElement setActive(boolean active) {
        this.active = active;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public boolean getActive() {
        return active;
    }

    public UIElement setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public boolean isFocused() {
        ModularUI ui = getModularUI();
        return ui != null && ui.getFocusedElement() == this;
    }

    public void focus() {
        ModularUI ui = getModularUI();
        if (ui != null) {
            ui.requestFocus(this);
        }
    }

    public void blur() {
        ModularUI ui = getModularUI();
        if (ui != null && ui.getFocusedElement() == this) {
            ui.clearFocus();
        }
    }

    /** Runs the callback when focus leaves this element for one outside it. */
    public UIElement setEnforceFocus(Runnable onFocusLost) {
        return addEventListener("focusOut", event -> {
            if (event.relatedTarget != this && !isAncestorOf(event.relatedTarget)) {
                onFocusLost.run();
            }
        });
    }

    // ---- geometry (set by the layout pass of the host; zero until then) ----

    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
    }

    public void setSize(float width, float height) {
        sizeWidth = width;
        sizeHeight = height;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public float getSizeWidth() {
        return sizeWidth;
    }

    public float getSizeHeight() {
        return sizeHeight;
    }

    /**
     * A padding value that is missing or not a Number counts as 0, so the content box equals the
     * element's box until numeric padding is set.
     */
    private float number(String property) {
        Object value = styleBag.get(property);
        return value instanceof Number number ? number.floatValue() : 0f;
    }

    public float getContentX() {
        return positionX + number(LayoutProperties.PADDING_LEFT);
    }

    public float getContentY() {
        return positionY + number(LayoutProperties.PADDING_TOP);
    }

    public float getContentWidth() {
        return Math.max(0f, sizeWidth - number(LayoutProperties.PADDING_LEFT) - number(LayoutProperties.PADDING_RIGHT));
    }

    public float getContentHeight() {
        return Math.max(0f, sizeHeight - number(LayoutProperties.PADDING_TOP) - number(LayoutProperties.PADDING_BOTTOM));
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return isMouseOver(positionX, positionY, sizeWidth, sizeHeight, mouseX, mouseY);
    }

    /** Whether the mouse is inside the content box (inside the padding). */
    public boolean isMouseOverContent(float mouseX, float mouseY) {
        return isMouseOver(getContentX(), getContentY(), getContentWidth(), getContentHeight(), mouseX, mouseY);
    }

    public boolean isMouseOverContent(double mouseX, double mouseY) {
        return isMouseOver(getContentX(), getContentY(), getContentWidth(), getContentHeight(), mouseX, mouseY);
    }

    /** Whether the mouse is inside the given box. */
    public boolean isMouseOver(float x, float y, float width, float height, double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean isMouseOver(float x, float y, float width, float height, float mouseX, float mouseY) {
        return isMouseOver(x, y, width, height, (double) mouseX, (double) mouseY);
    }

    // ---- events ----

    public UIElement addEventListener(String type, UIEventListener listener) {
        return addEventListener(type, listener, false);
    }

    public UIElement addEventListener(String type, UIEventListener listener, boolean capture) {
        (capture ? captureListeners : bubbleListeners).computeIfAbsent(type, key -> new ArrayList<>()).add(listener);
        return this;
    }

    /** The bubble-phase listeners of this element for the event type, in the order they were added. */
    public List<UIEventListener> getBubbleListeners(String type) {
        return java.util.Collections.unmodifiableList(bubbleListeners.getOrDefault(type, new ArrayList<>()));
    }

    /** Whether the mouse button is held down in the modular UI showing this element. */
    public boolean isMouseDown(int button) {
        ModularUI ui = getModularUI();
        return ui != null && ui.isMouseDown(button);
    }

    public UIElement removeEventListener(String type, UIEventListener listener) {
        bubbleListeners.getOrDefault(type, new ArrayList<>()).remove(listener);
        captureListeners.getOrDefault(type, new ArrayList<>()).remove(listener);
        return this;
    }

    /** Sends the event with this element as its target: capture listeners root first, then bubble listeners from here up. */
    public UIEvent dispatchEvent(UIEvent event) {
        event.target = this;
        List<UIElement> path = new ArrayList<>();
        for (UIElement e = this; e != null; e = e.parent) {
            path.add(0, e);
        }
        for (UIElement e : path) {
            if (event.isPropagationStopped()) {
                return event;
            }
            e.fire(e.captureListeners, event);
        }
        for (int i = path.size() - 1; i >= 0; i--) {
            if (event.isPropagationStopped()) {
                return event;
            }
            path.get(i).fire(path.get(i).bubbleListeners, event);
        }
        return event;
    }

    /** Runs this element's own listeners for the event, without propagation. */
    public void fireEvent(UIEvent event) {
        fire(captureListeners, event);
        fire(bubbleListeners, event);
    }

    private void fire(Map<String, List<UIEventListener>> listeners, UIEvent event) {
        List<UIEventListener> list = listeners.get(event.type);
        if (list == null) {
            return;
        }
        event.currentTarget = this;
        for (UIEventListener listener : new ArrayList<>(list)) {
            listener.onUIEvent(event);
        }
    }

    // ---- drag and drop ----

    /** Starts dragging the payload from this element; the host's drag handler carries it. */
    public com.lowdragmc.lowdraglib2.gui.ui.event.DragHandler startDrag(Object payload, IGuiTexture ghost) {
        ModularUI ui = getModularUI();
        if (ui != null) {
            return ui.startDrag(this, payload, ghost);
        }
        return new com.lowdragmc.lowdraglib2.gui.ui.event.DragHandler();
    }

    // ---- drawing (does nothing) ----

    public void drawBackgroundAdditional(GUIContext guiContext) {
    }

    /**
     * The task is dropped and never run in this stub.
     */
    public void postRendering(Consumer<GUIContext> task) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (id.isEmpty() ? "" : "#" + id) + classes;
    }
}
