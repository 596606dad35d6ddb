// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): something that can be drawn in an element; drawing does nothing here.
package com.lowdragmc.lowdraglib2.gui.texture;

public interface IGuiTexture {
    IGuiTexture EMPTY = new IGuiTexture() {
    };
}
