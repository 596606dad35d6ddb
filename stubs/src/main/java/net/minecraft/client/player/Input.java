// Stand-in for Minecraft (the host, not served here): Input.
package net.minecraft.client.player;

public class Input {
}
