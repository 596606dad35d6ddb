// Stand-in for Minecraft (the host, not served here): the in-game overlay (hotbar, chat, ...).
package net.minecraft.client.gui;

public class Gui {
    /** NeoForge: how far up the left and right status bars reach above the hotbar. */
    public int leftHeight = 39;
    public int rightHeight = 39;
}
