// Stand-in for Minecraft (the host, not served here): LevelResource.
package net.minecraft.world.level.storage;

public class LevelResource {
}
