// Stand-in for Minecraft (the host, not served here): 16-block section coordinates.
package net.minecraft.core;

public class SectionPos {
    public static int blockToSectionCoord(int coord) { return coord >> 4; }
    public static int blockToSectionCoord(double coord) { return (int) Math.floor(coord) >> 4; }
    public static int sectionToBlockCoord(int coord) { return coord << 4; }
    public static int sectionRelative(int coord) { return coord & 15; }
}
