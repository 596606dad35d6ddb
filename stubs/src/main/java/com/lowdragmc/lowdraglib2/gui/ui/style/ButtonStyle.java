// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the textures a button shows.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

public class ButtonStyle {
    private IGuiTexture defaultTexture;

    public ButtonStyle defaultTexture(IGuiTexture texture) {
        this.defaultTexture = texture;
        return this;
    }

    public IGuiTexture getDefaultTexture() {
        return defaultTexture;
    }
}
