// Stand-in for Minecraft (the host, not served here): ItemInHandRenderer.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
