// Stand-in for Minecraft (the host, not served here): GuiEventListener.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
