// Stand-in for Minecraft (the host, not served here): RemotePlayer.
package net.minecraft.client.player;

public class RemotePlayer extends net.minecraft.client.player.AbstractClientPlayer {
}
