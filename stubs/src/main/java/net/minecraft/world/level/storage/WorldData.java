// Stand-in for Minecraft (the host, not served here): the saved settings of a world.
package net.minecraft.world.level.storage;

public class WorldData {
    private String levelName = "world";
    private boolean allowCommands = true;
    private net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;

    public String getLevelName() { return levelName; }
    public boolean isAllowCommands() { return allowCommands; }
    /**
     * Always false in this stub; Minecraft reads the world's hardcore setting.
     */
    public boolean isHardcore() { return false; }
    public net.minecraft.world.Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(net.minecraft.world.Difficulty difficulty) { this.difficulty = difficulty; }
}
