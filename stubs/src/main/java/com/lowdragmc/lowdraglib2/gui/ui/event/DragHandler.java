// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): what is being dragged.
package com.lowdragmc.lowdraglib2.gui.ui.event;

public class DragHandler {
    private Object draggingObject;

    public Object getDraggingObject() {
        return draggingObject;
    }

    public void setDraggingObject(Object draggingObject) {
        this.draggingObject = draggingObject;
    }

    /** Where the dragged ghost is drawn relative to the pointer, and its size; nothing is drawn here. */
    public DragHandler setDragTexture(float x, float y, float width, float height) {
        return this;
    }
}
