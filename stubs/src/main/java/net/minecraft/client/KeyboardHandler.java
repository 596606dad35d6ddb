// Stand-in for Minecraft (the host, not served here): the keyboard and clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * Kept in a field here; Minecraft reads the system clipboard.
     */
    private String clipboard = "";

    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text; }

    /** GLFW's key callback: an open screen gets the key; otherwise the key mappings bound to it are pressed or released. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().screen;
        if (screen != null) {
            if (action == 0) screen.keyReleased(key, scanCode, modifiers);
            else screen.keyPressed(key, scanCode, modifiers);
            return;
        }
        com.mojang.blaze3d.platform.InputConstants.Key mapped = com.mojang.blaze3d.platform.InputConstants.getKey(key, scanCode);
        KeyMapping.set(mapped, action != 0);
        if (action == 1) KeyMapping.click(mapped);
    }
}
