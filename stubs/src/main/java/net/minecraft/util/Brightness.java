// Stand-in for Minecraft (the host, not served here): Brightness.
package net.minecraft.util;

public record Brightness(int block, int sky) {
}
