// Stand-in for Minecraft (the host, not served here): 16-block section coordinates.
package net.minecraft.core;

public class SectionPos {
    public static int blockToSectionCoord(int coord) { return coord >> 4; }
    public static int blockToSectionCoord(double coord) { return (int) Math.floor(coord) >> 4; }
    public static int sectionToBlockCoord(int coord) { return coord << 4; }
    public static int sectionRelative(int coord) { return coord & 15; }

    /** Packs section coordinates into one long: x and z 22 bits each, y 20 bits. */
    public static long asLong(int x, int y, int z) {
        return ((x & 0x3FFFFFL) << 42) | (y & 0xFFFFFL) | ((z & 0x3FFFFFL) << 20);
    }
    public static int x(long packed) { return (int) (packed << 0 >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }
}
