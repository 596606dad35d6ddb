// Stand-in for Minecraft (the host, not served here): ByIdMap.
package net.minecraft.util;

public class ByIdMap {
    public enum OutOfBoundsStrategy {
        ZERO, WRAP, CLAMP;
    }
}
