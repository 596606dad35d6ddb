// Stand-in for Minecraft (the host, not served here): GuiGraphics.
package net.minecraft.client.gui;

public class GuiGraphics {
}
