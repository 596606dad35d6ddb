// Stand-in for Minecraft (the host, not served here): TextureAtlasSprite.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
