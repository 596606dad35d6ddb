// Stand-in for Minecraft (the host, not served here): KeyboardInput.
package net.minecraft.client.player;

public class KeyboardInput extends net.minecraft.client.player.Input {
}
