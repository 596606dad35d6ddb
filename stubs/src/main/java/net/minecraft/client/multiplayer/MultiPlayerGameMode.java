// Stand-in for Minecraft (the host, not served here): the client's side of the game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType playerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() { return playerMode; }
    public void setLocalMode(GameType mode) { playerMode = mode; }
    public boolean hasInfiniteItems() { return playerMode == GameType.CREATIVE; }
    public boolean canHurtPlayer() { return playerMode == GameType.SURVIVAL || playerMode == GameType.ADVENTURE; }
}
