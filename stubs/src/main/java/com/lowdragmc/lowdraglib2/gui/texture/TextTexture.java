// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a line of text drawn as a texture.
package com.lowdragmc.lowdraglib2.gui.texture;

public class TextTexture implements IGuiTexture {
    private String text;
    private int backgroundColor;

    public TextTexture(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public TextTexture setText(String text) {
        this.text = text;
        return this;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public TextTexture setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }
}
