// Stand-in for Minecraft (the host, not served here): LocalPlayer.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
}
