// Stand-in for Minecraft (the host, not served here): Screen.
package net.minecraft.client.gui.screens;

public abstract class Screen implements net.minecraft.client.gui.components.events.GuiEventListener {
}
