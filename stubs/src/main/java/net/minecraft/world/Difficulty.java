// Stand-in for Minecraft (the host, not served here): Difficulty.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;
}
