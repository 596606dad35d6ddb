// Stand-in for Minecraft (the host, not served here): the text renderer. Text is measured at a fixed
// 6 pixels a character (the stand-in has no glyphs) and drawing does nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * 6; }
    public int width(Component text) { return width(text.getString()); }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / 6);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
