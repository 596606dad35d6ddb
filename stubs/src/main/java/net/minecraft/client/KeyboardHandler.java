// Stand-in for Minecraft (the host, not served here): the keyboard and clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text; }
}
