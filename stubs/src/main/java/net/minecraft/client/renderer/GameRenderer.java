// Stand-in for Minecraft (the host, not served here): GameRenderer.
package net.minecraft.client.renderer;

public class GameRenderer {
}
