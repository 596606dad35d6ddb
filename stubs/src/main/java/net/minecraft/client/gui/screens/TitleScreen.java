// Stand-in for Minecraft (the host, not served here): TitleScreen.
package net.minecraft.client.gui.screens;

public class TitleScreen extends net.minecraft.client.gui.screens.Screen {
}
