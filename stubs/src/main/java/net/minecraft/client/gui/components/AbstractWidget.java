// Stand-in for Minecraft (the host, not served here): AbstractWidget.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget implements net.minecraft.client.gui.components.events.GuiEventListener {
}
