// Stand-in for Minecraft (the host, not served here): the game window. The stand-in has no window: sizes are fixed.
package com.mojang.blaze3d.platform;

public class Window {
    public long getWindow() { return 0L; }
    public int getWidth() { return 854; }
    public int getHeight() { return 480; }
    public int getScreenWidth() { return 854; }
    public int getScreenHeight() { return 480; }
    public int getGuiScaledWidth() { return 427; }
    public int getGuiScaledHeight() { return 240; }
    public double getGuiScale() { return 2.0; }
    public boolean isFullscreen() { return false; }
    public int calculateScale(int guiScale, boolean forceUnicode) { return guiScale == 0 ? 2 : guiScale; }
    /**
     * Ignored here; Minecraft's window stores the scale.
     */
    public void setGuiScale(double scale) {}
}
