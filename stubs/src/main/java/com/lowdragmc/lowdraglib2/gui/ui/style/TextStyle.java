// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the text style values of a text element.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import net.minecraft.resources.ResourceLocation;

public class TextStyle {
    private TextWrap textWrap = TextWrap.NONE;
    private boolean adaptiveWidth = true;
    private boolean adaptiveHeight;
    private Horizontal textAlignHorizontal = Horizontal.LEFT;
    private Vertical textAlignVertical = Vertical.CENTER;
    private float lineSpacing = 1f;
    private ResourceLocation font;
    private boolean textShadow = true;
    private float fontSize = 9f;
    private int textColor = 0xFFFFFFFF;

    public TextStyle textWrap(TextWrap textWrap) {
        this.textWrap = textWrap;
        return this;
    }

    public TextWrap textWrap() {
        return textWrap;
    }

    public TextStyle adaptiveWidth(boolean adaptiveWidth) {
        this.adaptiveWidth = adaptiveWidth;
        return this;
    }

    public boolean adaptiveWidth() {
        return adaptiveWidth;
    }

    public TextStyle adaptiveHeight(boolean adaptiveHeight) {
        this.adaptiveHeight = adaptiveHeight;
        return this;
    }

    public boolean adaptiveHeight() {
        return adaptiveHeight;
    }

    public TextStyle textAlignHorizontal(Horizontal align) {
        this.textAlignHorizontal = align;
        return this;
    }

    public Horizontal textAlignHorizontal() {
        return textAlignHorizontal;
    }

    public TextStyle textAlignVertical(Vertical align) {
        this.textAlignVertical = align;
        return this;
    }

    public Vertical textAlignVertical() {
        return textAlignVertical;
    }

    public TextStyle lineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
        return this;
    }

    public float lineSpacing() {
        return lineSpacing;
    }

    public TextStyle font(ResourceLocation font) {
        this.font = font;
        return this;
    }

    public ResourceLocation font() {
        return font;
    }

    public TextStyle textShadow(boolean textShadow) {
        this.textShadow = textShadow;
        return this;
    }

    public boolean textShadow() {
        return textShadow;
    }

    public TextStyle fontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public float fontSize() {
        return fontSize;
    }

    public TextStyle textColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public int textColor() {
        return textColor;
    }
}
