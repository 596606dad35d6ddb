// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): an event sent through the element tree: first down the capture path, then back up from the target.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class UIEvent {
    public final String type;
    public UIElement target;
    public UIElement currentTarget;
    public UIElement relatedTarget;
    public float x;
    public float y;
    public float deltaX;
    public float deltaY;
    public int button;
    public int keyCode;
    public int scanCode;
    public int modifiers;
    public char codePoint;
    public DragHandler dragHandler = new DragHandler();
    public Object customData;
    private boolean propagationStopped;

    public UIEvent(String type) {
        this.type = type;
    }

    public UIEvent(String type, UIElement target) {
        this.type = type;
        this.target = target;
    }

    public String getType() {
        return type;
    }

    public void stopPropagation() {
        propagationStopped = true;
    }

    public boolean isPropagationStopped() {
        return propagationStopped;
    }
}
