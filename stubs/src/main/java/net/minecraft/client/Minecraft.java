// Stand-in for Minecraft (the host, not served here): Minecraft.
package net.minecraft.client;

public class Minecraft {
    public net.minecraft.client.gui.screens.Screen screen;

    public void setScreen(net.minecraft.client.gui.screens.Screen screen) {
        this.screen = screen;
    }
}
