// Stand-in for Minecraft (the host, not served here): a block and sky light pair.
package net.minecraft.util;

public record Brightness(int block, int sky) {
    public static final Brightness FULL_BRIGHT = new Brightness(15, 15);

    public int pack() { return block << 4 | sky << 20; }
}
