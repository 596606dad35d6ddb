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
}
