// Stand-in for Minecraft (the host, not served here): the client's texture registry; nothing is loaded or bound.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
