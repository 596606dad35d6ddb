// Stand-in for Minecraft (the host, not served here): TextureAtlas.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
