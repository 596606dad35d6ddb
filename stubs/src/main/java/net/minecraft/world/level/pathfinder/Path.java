// Stand-in for Minecraft (the host, not served here): Path.
package net.minecraft.world.level.pathfinder;

public final class Path {
}
