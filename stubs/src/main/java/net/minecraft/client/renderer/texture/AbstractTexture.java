// Stand-in for Minecraft (the host, not served here): a texture the texture manager holds; nothing is uploaded.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
