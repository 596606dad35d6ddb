// Stand-in for Minecraft (the host, not served here): the players on a server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean actionBar) {
        System.out.println(message.getString());
        for (ServerPlayer player : players) player.sendSystemMessage(message, actionBar);
    }

    /** Adds a player that joined: into the list and into its level, then posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /**
     * Operator status here is only this set of ids, unlike the game, where op also saves the
     * operator list and updates the player's permission level.
     */
    private final java.util.Set<UUID> ops = new java.util.HashSet<>();

    public boolean isOp(com.mojang.authlib.GameProfile profile) { return profile != null && ops.contains(profile.getId()); }
    /** Makes the profile an operator. */
    public void op(com.mojang.authlib.GameProfile profile) { if (profile != null) ops.add(profile.getId()); }
    public void deop(com.mojang.authlib.GameProfile profile) { if (profile != null) ops.remove(profile.getId()); }
}
