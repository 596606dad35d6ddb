/*
 * Drawing helpers for the blueprint node menu: a mouse-anchored hover suppressor, row separators,
 * the scrolled submenu panel and its width rule. Rows are placed with the same 3 px top inset and
 * per-row step as the menu's click handling, so drawn rows line up with hit tests. renderSubmenu
 * clamps the scroll offset it is given and returns the clamped value for the caller to keep.
 */
package cn.velvatec.ui.blueprint.mgmc;

import cn.velvatec.tools.blueprint.mgmc.menu.layout.MgmcBlueprintSubmenuLayout;

import java.util.List;

import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenuRenderer;

import net.minecraft.client.gui.GuiGraphics;

public final class MgmcBlueprintMenuPresentation
{

    private MgmcBlueprintMenuPresentation() {}

    /**
     * Keeps hover highlighting off after suppress() until the mouse moves more than 1 px from
     * where it was at the first check after suppression; the anchor is taken at that check because
     * suppress() receives no position.
     */
    public static final class HoverSuppression
    {

        private boolean suppressed;

        private boolean anchored;

        private int anchorX;

        private int anchorY;

        public void suppress()
        {
            suppressed = true;
            // Clearing anchored makes the next isSuppressed call take a new anchor.
            anchored = false;
        }

        public boolean isSuppressed(int mouseX, int mouseY)
        {
            if (!this.suppressed)
                return false;
            if (!this.anchored) {
                this.anchorX = mouseX;
                this.anchorY = mouseY;
                this.anchored = true;
                return true;
            }
            // Movement of up to 1 px on each axis still counts as not moved.
            if (Math.abs(mouseX - this.anchorX) <= 1 && Math.abs(mouseY - this.anchorY) <= 1)
                return true;
            this.suppressed = false;
            this.anchored = false;
            return false;
        }
    }

    public static void renderSeparators(GuiGraphics graphics, int menuX, int menuWidth, int itemCount, int itemHeight, int contentY, int menuHeight, double scrollAmount) {
        for (int index = 0; index < itemCount; index++) {
            // The separator sits on the last pixel of each row; separators scrolled outside the
            // content area are skipped.
            int separatorY = contentY + 3 + index * itemHeight - (int) scrollAmount + itemHeight - 1;
            if (separatorY >= contentY && separatorY <= contentY + menuHeight)
                drawSeparator(graphics, menuX, menuWidth, separatorY);
        }
    }

    public static double renderSubmenu(GuiGraphics graphics, net.minecraft.client.gui.Font font, int mouseX, int mouseY, MgmcBlueprintSubmenuLayout layout, int itemHeight, double subScrollAmount, List<String> labels, boolean categories) {
        int items = labels.size();
        BlueprintMenuRenderer.renderBackground(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        // Clips rows to the panel minus its 3 px top and bottom padding.
        graphics.enableScissor(layout.x(), layout.y() + 3, layout.x() + layout.width(), layout.y() + layout.height() - 3);
        int totalHeight = items * itemHeight;
        // Scroll is held between 0 and the hidden height: 10 rows of 18 px with 8 visible allow at
        // most 36.
        subScrollAmount = net.minecraft.util.Mth.clamp(subScrollAmount, 0.0, Math.max(0, totalHeight - layout.visibleItems() * itemHeight));
        for (int item = 0; item < items; item++) {
            int y = layout.y() + 3 + item * itemHeight - (int) subScrollAmount;
            // Rows wholly outside the panel are skipped; partly visible ones are drawn and clipped
            // by the scissor.
            if (y + itemHeight >= layout.y() && y <= layout.y() + layout.height()) {
                boolean hovered = mouseX >= layout.x() && mouseX <= layout.x() + layout.width() && mouseY >= y && mouseY <= y + itemHeight;
                if (hovered)
                    graphics.fill(layout.x() + 1, y, layout.x() + layout.width() - 1, y + itemHeight, 0x44FFFFFF);
                graphics.drawString(font, net.minecraft.network.chat.Component.translatable(labels.get(item)), layout.x() + 8, y + 4, 0xFFFFFFFF, false);
                // Category rows get a ">" marker because they open a further level.
                if (categories)
                    graphics.drawString(font, ">", layout.x() + layout.width() - 14, y + 4, 0xFFAAAAAA, false);
                drawSeparator(graphics, layout.x(), layout.width(), y + itemHeight - 1);
            }
        }
        graphics.disableScissor();
        BlueprintMenuRenderer.renderScrollbar(graphics, layout.x() + layout.width() - 4, layout.y() + 3, 2, layout.height() - 6, subScrollAmount, totalHeight);
        return subScrollAmount;
    }

    public static int submenuWidth(net.minecraft.client.gui.Font font, List<String> labels)
    {
        // Width is the widest translated label plus 40 px, at least 150 and at most 240.
        int width = 150;
        for (String label : labels)
            width = Math.max(width, font.width(net.minecraft.network.chat.Component.translatable(label).getString()) + 40);
        return Math.min(width, 240);
    }

    private static void drawSeparator(GuiGraphics graphics, int x, int width, int y)
    {
        graphics.fill(x + 4, y, x + width - 4, y + 1, 0xFF333333);
    }
}
