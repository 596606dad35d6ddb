// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): what is being dragged.
package com.lowdragmc.lowdraglib2.gui.ui.event;

public class DragHandler {
    private Object draggingObject;
    private com.lowdragmc.lowdraglib2.gui.ui.UIElement dragSource;

    /** The element the current drag started from, or null when nothing is dragged. */
    public com.lowdragmc.lowdraglib2.gui.ui.UIElement getDragSource() {
        return dragSource;
    }

    public void setDragSource(com.lowdragmc.lowdraglib2.gui.ui.UIElement dragSource) {
        this.dragSource = dragSource;
    }

    public Object getDraggingObject() {
        return draggingObject;
    }

    public void setDraggingObject(Object draggingObject) {
        this.draggingObject = draggingObject;
        if (draggingObject == null) {
            dragSource = null;
        }
    }

    /** Where the dragged ghost is drawn relative to the pointer, and its size; nothing is drawn here. */
    public DragHandler setDragTexture(float x, float y, float width, float height) {
        return this;
    }
}
