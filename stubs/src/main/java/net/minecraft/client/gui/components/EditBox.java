// Stand-in for Minecraft (the host, not served here): EditBox.
package net.minecraft.client.gui.components;

public class EditBox extends net.minecraft.client.gui.components.AbstractWidget {
}
