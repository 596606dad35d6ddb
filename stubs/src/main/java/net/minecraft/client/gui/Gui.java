// Stand-in for Minecraft (the host, not served here): the in-game overlay (hotbar, chat, ...).
package net.minecraft.client.gui;

public class Gui {
}
