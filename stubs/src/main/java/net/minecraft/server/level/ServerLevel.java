// Stand-in for Minecraft (the host, not served here): ServerLevel.
package net.minecraft.server.level;

public abstract class ServerLevel extends net.minecraft.world.level.Level {
}
