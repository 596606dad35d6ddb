// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a UI put on screen: it holds the root, focus, the drag in progress and the widget that turns screen input into UI events.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.event.DragHandler;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ModularUI {
    private final UI ui;
    private final Player player;
    private final ModularUIWidget widget = new ModularUIWidget();
    private final DragHandler dragHandler = new DragHandler();
    private final java.util.Set<Integer> pressedButtons = new java.util.HashSet<>();
    private UIElement focusedElement;
    private UIElement lastHoveredElement;
    private UIElement dragSource;
    private UIElement dragHover;
    private Screen screen;
    private boolean closeOnEsc = true;
    private boolean closeOnKeyInventory = true;

    public ModularUI(UI ui) {
        this(ui, null);
    }

    public ModularUI(UI ui, Player player) {
        this.ui = ui;
        this.player = player;
        ui.getRootElement().attach(this);
    }

    public static ModularUI of(UI ui) {
        return new ModularUI(ui);
    }

    public static ModularUI of(UI ui, Player player) {
        return new ModularUI(ui, player);
    }

    public UI getUi() {
        return ui;
    }

    public Player getPlayer() {
        return player;
    }

    public ModularUIWidget getWidget() {
        return widget;
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreenAndInit(Screen screen) {
        this.screen = screen;
    }

    public ModularUI shouldCloseOnEsc(boolean close) {
        closeOnEsc = close;
        return this;
    }

    public boolean shouldCloseOnEsc() {
        return closeOnEsc;
    }

    public ModularUI shouldCloseOnKeyInventory(boolean close) {
        closeOnKeyInventory = close;
        return this;
    }

    public boolean shouldCloseOnKeyInventory() {
        return closeOnKeyInventory;
    }

    public Stream<UIElement> select(String selector) {
        return ui.select(selector);
    }

    public <T> Stream<T> selectId(String id, Class<T> type) {
        return ui.selectId(id, type);
    }

    /** One game tick: every displayed element gets a "tick" event. */
    public void tick() {
        tick(ui.getRootElement());
    }

    private static void tick(UIElement element) {
        if (!element.isDisplay()) {
            return;
        }
        element.fireEvent(new UIEvent("tick", element));
        for (UIElement child : new ArrayList<>(element.getChildren())) {
            tick(child);
        }
    }

    /** Takes the UI off screen: focus and drag end and every element gets onRemoved. */
    public void onRemoved() {
        clearFocus();
        dragSource = null;
        dragHandler.setDraggingObject(null);
        notifyRemoved(ui.getRootElement());
    }

    private static void notifyRemoved(UIElement element) {
        for (UIElement child : element.getChildren()) {
            notifyRemoved(child);
        }
        element.onRemoved();
    }

    public UIElement getFocusedElement() {
        return focusedElement;
    }

    /** Moves focus, sending "blur"/"focusOut" to the old element and "focus"/"focusIn" to the new one. */
    public void requestFocus(UIElement element) {
        if (focusedElement == element) {
            return;
        }
        UIElement old = focusedElement;
        focusedElement = element;
        if (old != null) {
            UIEvent blur = new UIEvent("blur", old);
            blur.relatedTarget = element;
            old.fireEvent(blur);
            UIEvent out = new UIEvent("focusOut");
            out.relatedTarget = element;
            old.dispatchEvent(out);
        }
        if (element != null) {
            UIEvent focus = new UIEvent("focus", element);
            focus.relatedTarget = old;
            element.fireEvent(focus);
            UIEvent in = new UIEvent("focusIn");
            in.relatedTarget = old;
            element.dispatchEvent(in);
        }
    }

    public void clearFocus() {
        requestFocus(null);
    }

    public UIElement getLastHoveredElement() {
        return lastHoveredElement;
    }

    /** Whether the mouse button was pressed over this UI and not yet released. */
    public boolean isMouseDown(int button) {
        return pressedButtons.contains(button);
    }

    public DragHandler getDragHandler() {
        return dragHandler;
    }

    public UIElement getDragSource() {
        return dragSource;
    }

    com.lowdragmc.lowdraglib2.gui.ui.event.DragHandler startDrag(UIElement source, Object payload, IGuiTexture ghost) {
        dragSource = source;
        dragHandler.setDraggingObject(payload);
        dragHandler.setDragSource(source);
        return dragHandler;
    }

    /** Finds the element under the point again and sends the enter and leave events a mouse move would. */
    public void refreshHoveredElementAtScreen(float x, float y) {
        widget.mouseMoved(x, y);
    }

    /** The deepest displayed element under the point, or the root when none has a size there. */
    public UIElement elementAt(double x, double y) {
        UIElement hit = find(ui.getRootElement(), x, y);
        return hit != null ? hit : ui.getRootElement();
    }

    private static UIElement find(UIElement element, double x, double y) {
        if (!element.isDisplay()) {
            return null;
        }
        List<UIElement> children = new ArrayList<>(element.getChildren());
        for (int i = children.size() - 1; i >= 0; i--) {
            UIElement hit = find(children.get(i), x, y);
            if (hit != null) {
                return hit;
            }
        }
        return element.isMouseOver(x, y) ? element : null;
    }

    private UIEvent mouseEvent(String type, double x, double y, int button) {
        UIEvent event = new UIEvent(type);
        event.x = (float) x;
        event.y = (float) y;
        event.button = button;
        event.dragHandler = dragHandler;
        return event;
    }

    /** The widget the screen adds; it turns screen input into UI events. */
    public class ModularUIWidget extends AbstractWidget {
        public ModularUIWidget() {
            super(0, 0, 0, 0, Component.empty());
        }

        public ModularUI getModularUI() {
            return ModularUI.this;
        }

        /**
         * Drawing does nothing in this stub: both render and renderWidget have empty bodies, so no
         * element of the UI is ever painted, unlike LDLib2, whose widget draws the UI on screen.
         */
        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return true;
        }

        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            UIElement target = elementAt(mouseX, mouseY);
            if (target.isFocusable()) {
                requestFocus(target);
            }
            pressedButtons.add(button);
            target.dispatchEvent(mouseEvent("mouseDown", mouseX, mouseY, button));
            if (button == 0) {
                target.dispatchEvent(mouseEvent(com.lowdragmc.lowdraglib2.gui.ui.event.UIEvents.LEFT_MOUSE_DOWN, mouseX, mouseY, button));
            }
            return true;
        }

        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            pressedButtons.remove(button);
            UIElement target = elementAt(mouseX, mouseY);
            target.dispatchEvent(mouseEvent("mouseUp", mouseX, mouseY, button));
            target.dispatchEvent(mouseEvent("mouseClick", mouseX, mouseY, button));
            if (dragSource != null) {
                dragSource.dispatchEvent(mouseEvent("dragEnd", mouseX, mouseY, button));
                if (dragHandler.getDraggingObject() != null) {
                    target.dispatchEvent(mouseEvent("dragPerform", mouseX, mouseY, button));
                }
                dragSource = null;
                dragHover = null;
                dragHandler.setDraggingObject(null);
            }
            return true;
        }

        public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
            UIEvent event = mouseEvent("mouseMove", mouseX, mouseY, button);
            event.deltaX = (float) dragX;
            event.deltaY = (float) dragY;
            if (dragSource != null) {
                UIEvent update = mouseEvent("dragSourceUpdate", mouseX, mouseY, button);
                update.deltaX = (float) dragX;
                update.deltaY = (float) dragY;
                dragSource.dispatchEvent(update);
                UIElement hover = elementAt(mouseX, mouseY);
                if (hover != dragHover) {
                    if (dragHover != null) {
                        dragHover.dispatchEvent(mouseEvent("dragLeave", mouseX, mouseY, button));
                    }
                    hover.dispatchEvent(mouseEvent("dragEnter", mouseX, mouseY, button));
                    dragHover = hover;
                }
                hover.dispatchEvent(mouseEvent("dragUpdate", mouseX, mouseY, button));
            } else {
                elementAt(mouseX, mouseY).dispatchEvent(event);
            }
            return true;
        }

        public void mouseMoved(double mouseX, double mouseY) {
            UIElement target = elementAt(mouseX, mouseY);
            if (target != lastHoveredElement) {
                if (lastHoveredElement != null) {
                    lastHoveredElement.fireEvent(mouseEvent("mouseLeave", mouseX, mouseY, -1));
                }
                target.fireEvent(mouseEvent("mouseEnter", mouseX, mouseY, -1));
                lastHoveredElement = target;
            }
            target.dispatchEvent(mouseEvent("mouseMove", mouseX, mouseY, -1));
        }

        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            UIEvent event = mouseEvent("mouseWheel", mouseX, mouseY, -1);
            event.deltaX = (float) scrollX;
            event.deltaY = (float) scrollY;
            elementAt(mouseX, mouseY).dispatchEvent(event);
            return true;
        }

        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            return keyEvent("keyDown", keyCode, scanCode, modifiers);
        }

        public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
            return keyEvent("keyUp", keyCode, scanCode, modifiers);
        }

        public boolean charTyped(char codePoint, int modifiers) {
            UIEvent event = new UIEvent("charTyped");
            event.codePoint = codePoint;
            event.modifiers = modifiers;
            (focusedElement != null ? focusedElement : ui.getRootElement()).dispatchEvent(event);
            return focusedElement != null;
        }

        private boolean keyEvent(String type, int keyCode, int scanCode, int modifiers) {
            UIEvent event = new UIEvent(type);
            event.keyCode = keyCode;
            event.scanCode = scanCode;
            event.modifiers = modifiers;
            (focusedElement != null ? focusedElement : ui.getRootElement()).dispatchEvent(event);
            return event.isPropagationStopped();
        }
    }
}
