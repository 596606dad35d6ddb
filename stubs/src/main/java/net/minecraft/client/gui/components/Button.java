// Stand-in for Minecraft (the host, not served here): Button.
package net.minecraft.client.gui.components;

public class Button extends net.minecraft.client.gui.components.AbstractWidget {
}
