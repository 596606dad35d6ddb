// Stand-in for Minecraft (the host, not served here): MinecraftServer.
package net.minecraft.server;

public abstract class MinecraftServer {
}
