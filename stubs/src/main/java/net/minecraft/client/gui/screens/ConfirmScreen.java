// Stand-in for Minecraft (the host, not served here): ConfirmScreen.
package net.minecraft.client.gui.screens;

public class ConfirmScreen extends net.minecraft.client.gui.screens.Screen {
}
