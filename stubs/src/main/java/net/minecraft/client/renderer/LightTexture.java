// Stand-in for Minecraft (the host, not served here): LightTexture.
package net.minecraft.client.renderer;

public class LightTexture {
}
