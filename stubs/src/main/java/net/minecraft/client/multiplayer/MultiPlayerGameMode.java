// Stand-in for Minecraft (the host, not served here): the client's side of the game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType playerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() { return playerMode; }
    public void setLocalMode(GameType mode) { playerMode = mode; }
    public boolean hasInfiniteItems() { return playerMode == GameType.CREATIVE; }
    /** The client asks the server to attack; the stand-in has no connection and sends nothing. */
    public void attack(net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.Entity target) {}
    public boolean canHurtPlayer() { return playerMode == GameType.SURVIVAL || playerMode == GameType.ADVENTURE; }
}
