/*
 * Lays out and draws a toolbar strip at the top of the screen: five action buttons right-aligned
 * in a fixed order, a back button at the left, and status text between them. Button positions come
 * only from ACTIONS, buttonWidth and BUTTON_GAP, so isInButton and any caller of buttonX share one
 * layout.
 */
package cn.velvatec.ui.blueprint.mgmc;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class MgmcBlueprintToolbar
{

    public static final int BUTTON_Y = 3;

    public static final int BUTTON_HEIGHT = 20;

    /**
     * Bottom edge of the bar at 26 px, a 3 px margin under the buttons.
     */
    public static final int BAR_BOTTOM = BUTTON_Y + BUTTON_HEIGHT + 3;

    private static final int BUTTON_GAP = 3;

    /**
     * This order is the left-to-right order of the buttons.
     */
    private static final String[] ACTIONS = {"help", "settings", "auto_layout", "reset_view", "save"};

    private MgmcBlueprintToolbar() {}

    public static boolean hasAction(String action)
    {
        for (String candidate : ACTIONS) {
            if (candidate.equals(action))
                return true;
        }
        return false;
    }

    public static int buttonWidth(String action)
    {
        return switch (action) {
            case "help", "settings" -> 20;
            case "auto_layout" -> 40;
            case "reset_view" -> 70;
            case "save" -> 50;
            // Unknown actions get zero width.
            default -> 0;
        };
    }

    public static int buttonX(int screenWidth, String action)
    {
        // Buttons plus the gaps between them: 200 px of buttons and 4 gaps of 3 px make 212.
        int totalWidth = (ACTIONS.length - 1) * BUTTON_GAP;
        for (String candidate : ACTIONS)
            totalWidth += buttonWidth(candidate);
        // Right-aligns the row with an 8 px margin; on an 800 px screen help starts at 580 and
        // save spans 742 to 792.
        int cursor = screenWidth - 8 - totalWidth;
        for (String candidate : ACTIONS) {
            if (candidate.equals(action))
                return cursor;
            cursor += buttonWidth(candidate) + BUTTON_GAP;
        }
        // An action not in ACTIONS gets the position after the last button; isInButton guards
        // against this with hasAction.
        return cursor;
    }

    public static boolean isInBar(double mouseY)
    {
        return mouseY >= BUTTON_Y && mouseY <= BAR_BOTTOM;
    }

    public static boolean isInBackButton(double mouseX, double mouseY)
    {
        // The back button covers x 5 to 45 at the same height as the action buttons.
        return contains(mouseX, mouseY, 5, 40);
    }

    public static boolean isInButton(int screenWidth, double mouseX, double mouseY, String action)
    {
        return hasAction(action) && contains(mouseX, mouseY, buttonX(screenWidth, action), buttonWidth(action));
    }

    private static boolean contains(double mouseX, double mouseY, int x, int width)
    {
        return mouseX >= x && mouseX <= x + width && mouseY >= BUTTON_Y && mouseY <= BUTTON_Y + BUTTON_HEIGHT;
    }

    public static void renderStatus(GuiGraphics graphics, int rightBound, int y, int height, String status)
    {
        // Skips drawing when the given band lies wholly below or above the bar, or there is no
        // text.
        if (y > BAR_BOTTOM || y + height < 0 || status == null || status.isBlank())
            return;
        // Text starts at x 80 and ends 8 px before rightBound; e.g. rightBound 580 leaves 492 px,
        // and under 13 px nothing is drawn.
        int left = 80;
        int maxWidth = rightBound - left - 8;
        if (maxWidth <= 12)
            return;
        // Drawn at y 9 whatever y is passed.
        graphics.drawString(Minecraft.getInstance().font, fitText(status, maxWidth), left, 9, 0xFFE6E6E6, false);
    }

    public static void renderSaveButton(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            int x,
            int y,
            int width,
            int height,
            Component label
    ) {
        boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        graphics.fill(x, y, x + width, y + height, hovered ? 0xFF3B3B3D : 0x121212);
        // Hover adds a 1 px border on all four sides.
        if (hovered) {
            int border = 0xFF4A4A4A;
            graphics.fill(x, y, x + width, y + 1, border);
            graphics.fill(x, y + height - 1, x + width, y + height, border);
            graphics.fill(x, y, x + 1, y + height, border);
            graphics.fill(x + width - 1, y, x + width, y + height, border);
        }
        net.minecraft.client.gui.Font font = Minecraft.getInstance().font;
        // The label keeps 4 px of padding per side and is centred; the floor of 1 keeps fitText
        // from getting a non-positive limit.
        String text = fitText(label.getString(), Math.max(1, width - 8));
        graphics.drawString(font, text, x + width / 2 - font.width(text) / 2, y + 6, 0xFFE6E6E6, false);
    }

    public static String fitText(String text, int maxWidth)
    {
        net.minecraft.client.gui.Font font = Minecraft.getInstance().font;
        if (font.width(text) <= maxWidth)
            return text;
        String ellipsis = "...";
        // Truncates to leave room for "...", never asking for less than 1 px.
        return font.plainSubstrByWidth(text, Math.max(1, maxWidth - font.width(ellipsis))) + ellipsis;
    }
}
