/*
 * Draws fixed decorations over a blueprint canvas with the caller's GuiGraphics: a large, faint
 * watermark centred on a fixed anchor, a node and connection count label in the top-right corner,
 * a graph id label in the bottom-right corner, and a 120 by 22 create button. renderCreateMenu
 * draws the button and containsCreateMenu hit-tests it, so both must use the same size. Long
 * labels are shortened with MgmcBlueprintToolbar.fitText before they are measured, so the backing
 * fills match the text that is actually drawn.
 */
package cn.velvatec.ui.blueprint.mgmc;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class MgmcBlueprintCanvasOverlay {

    private MgmcBlueprintCanvasOverlay() {
    }

    public static void renderWatermark(GuiGraphics guiGraphics, String displayName) {
        Minecraft minecraft = Minecraft.getInstance();
        float[] anchor = {300.0F, 180.0F};
        float scale = 5.5F;
        int textWidth = minecraft.font.width(displayName);

        // The pose is pushed and popped so the translate and the 5.5x scale apply only to this
        // string and do not affect later drawing.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(anchor[0], anchor[1], 0.0F);
        guiGraphics.pose().scale(scale, scale, 1.0F);
        // Shifting left by half the unscaled width centres the text on the anchor, because the
        // scale also multiplies this offset; alpha 0x22 keeps the watermark faint.
        guiGraphics.drawString(minecraft.font, displayName, -textWidth / 2, 0, 0x22FFFFFF, false);
        guiGraphics.pose().popPose();
    }

    public static void renderCornerLabels(
            GuiGraphics guiGraphics,
            int screenWidth,
            int screenHeight,
            int nodeCount,
            int connectionCount,
            String graphId
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        String stats = Component.translatable(
                "screen.dbe_npc.animation_graph.canvas.stats",
                nodeCount,
                connectionCount
        ).getString();
        int statsMaxWidth = Math.max(24, screenWidth - 16);
        String fittedStats = MgmcBlueprintToolbar.fitText(stats, statsMaxWidth);
        int statsWidth = minecraft.font.width(fittedStats);
        // Right-aligns the stats 8 pixels from the edge; the fill behind them reaches 4 pixels
        // left of the text and stops 4 pixels short of the right edge.
        int statsX = screenWidth - statsWidth - 8;
        int statsY = 32;
        guiGraphics.fill(statsX - 4, statsY - 3, screenWidth - 4, statsY + 11, 0x88000000);
        guiGraphics.drawString(minecraft.font, fittedStats, statsX, statsY, 0xFFAAAAAA, false);

        String title = Component.translatable("screen.dbe_npc.animation_graph.canvas.graph_id", graphId).getString();
        int titleLeft = Math.max(4, screenWidth / 2);
        int titleMaxWidth = Math.max(24, screenWidth - titleLeft - 6);
        String fittedTitle = MgmcBlueprintToolbar.fitText(title, titleMaxWidth);
        int titleWidth = minecraft.font.width(fittedTitle);
        // The title never starts left of the screen's middle; for example, width 400 gives
        // titleLeft 200 and a maximum width of 194, so a 50-pixel title lands at x 348.
        int titleX = Math.max(titleLeft, screenWidth - titleWidth - 2);
        int titleY = screenHeight - 11;
        guiGraphics.fill(Math.max(0, titleX - 4), titleY - 3, screenWidth, screenHeight, 0x88000000);
        guiGraphics.drawString(minecraft.font, fittedTitle, titleX, titleY, 0xFFFFFFFF, false);
    }

    public static void renderCreateMenu(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        int width = 120;
        int height = 22;
        boolean hovered = containsCreateMenu(x, y, mouseX, mouseY);

        guiGraphics.fill(x, y, x + width, y + height, 0xEE181A20);
        guiGraphics.fill(x, y, x + width, y + 1, 0xFF4A90E2);
        if (hovered) {
            guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x334A90E2);
        }
        guiGraphics.drawString(minecraft.font, "创建子图", x + 10, y + 7, 0xFFFFFFFF, false);
    }

    public static boolean containsCreateMenu(int x, int y, double mouseX, double mouseY) {
        // All four edges are inclusive and match the 120 by 22 box that renderCreateMenu draws.
        return mouseX >= x && mouseX <= x + 120 && mouseY >= y && mouseY <= y + 22;
    }
}
