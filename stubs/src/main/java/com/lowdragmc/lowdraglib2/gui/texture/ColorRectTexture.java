// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a plain colour rectangle.
package com.lowdragmc.lowdraglib2.gui.texture;

public class ColorRectTexture implements IGuiTexture {
    private int color;

    public ColorRectTexture(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public ColorRectTexture setColor(int color) {
        this.color = color;
        return this;
    }
}
