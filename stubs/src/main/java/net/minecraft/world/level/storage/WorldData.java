// Stand-in for Minecraft (the host, not served here): the saved settings of a world.
package net.minecraft.world.level.storage;

public class WorldData {
    private String levelName = "world";
    private boolean allowCommands = true;

    public String getLevelName() { return levelName; }
    public boolean isAllowCommands() { return allowCommands; }
    public boolean isHardcore() { return false; }
}
