// Stand-in for Minecraft (the host, not served here): Font.
package net.minecraft.client.gui;

public class Font {
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET;
    }
}
