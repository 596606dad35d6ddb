// Stand-in for Minecraft (the host, not served here): DefaultRandomPos.
package net.minecraft.world.entity.ai.util;

public class DefaultRandomPos {
}
