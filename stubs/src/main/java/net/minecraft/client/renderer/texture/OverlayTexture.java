// Stand-in for Minecraft (the host, not served here): OverlayTexture.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
