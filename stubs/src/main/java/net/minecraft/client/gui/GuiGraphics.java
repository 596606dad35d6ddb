// Stand-in for Minecraft (the host, not served here): draws on the screen. The stand-in draws
// nothing; the pose stack and scissor stack are kept.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;

    public GuiGraphics(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    /**
     * Fixed at 0 here, for width and height alike; Minecraft returns the window's GUI-scaled size.
     */
    public int guiWidth() { return 0; }
    public int guiHeight() { return 0; }
    public void flush() {}

    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void fill(int x1, int y1, int x2, int y2, int z, int color) {}
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}
    public void hLine(int x1, int x2, int y, int color) {}
    public void vLine(int x, int y1, int y2, int color) {}
    public void renderOutline(int x, int y, int width, int height, int color) {}
    /**
     * Does nothing here; Minecraft pushes a clipping rectangle that limits drawing until
     * disableScissor.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) { return x + font.width(text); }
    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) { return (int) x + font.width(text); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) { return x + font.width(text); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) {}
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {}
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}
    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void renderTooltip(Font font, Component text, int x, int y) {}
}
