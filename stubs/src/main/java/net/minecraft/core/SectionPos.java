// Stand-in for Minecraft (the host, not served here): SectionPos.
package net.minecraft.core;

public class SectionPos {
}
