// Stand-in for Minecraft (the host, not served here): packs block and sky light.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
    public static final int FULL_SKY = 15728640;
    public static final int FULL_BLOCK = 240;

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    /** Binds the light map for lit drawing; the stand-in draws nothing. */
    public void turnOnLightLayer() { }
    public void turnOffLightLayer() { }
    public static int block(int packed) { return (packed & 0xFFFF) >> 4; }
    public static int sky(int packed) { return packed >> 20 & 0xFFFF; }
}
