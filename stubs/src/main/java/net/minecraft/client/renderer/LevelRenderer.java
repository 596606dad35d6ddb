// Stand-in for Minecraft (the host, not served here): LevelRenderer.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
