// Stand-in for Minecraft (the host, not served here): BlockTags.
package net.minecraft.tags;

public class BlockTags {
}
