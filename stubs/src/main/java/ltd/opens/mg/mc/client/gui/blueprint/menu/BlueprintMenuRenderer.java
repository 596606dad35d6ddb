// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): draws the add-node menu; drawing does nothing here.
package ltd.opens.mg.mc.client.gui.blueprint.menu;

import net.minecraft.client.gui.GuiGraphics;

public class BlueprintMenuRenderer {
    public static void renderBackground(GuiGraphics graphics, int x, int y, int width, int height) {
    }

    public static void renderScrollbar(GuiGraphics graphics, int x, int y, int width, int height, double scrollAmount, int contentHeight) {
    }
}
