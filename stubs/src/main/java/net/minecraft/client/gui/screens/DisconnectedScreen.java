// Stand-in for Minecraft (the host, not served here): DisconnectedScreen.
package net.minecraft.client.gui.screens;

public class DisconnectedScreen extends net.minecraft.client.gui.screens.Screen {
}
