// Stand-in for Minecraft (the host, not served here): a server player's game mode holder.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return player.getGameMode();
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        return player.setGameMode(gameType);
    }
}
