// Stand-in for Minecraft (the host, not served here): tells clients about players joining the list.
package net.minecraft.network.protocol.game;

import java.util.EnumSet;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps the player objects themselves; the game's packet snapshots each player's data into entries
 * at construction and is a Packet, which this stub is not.
 */
public class ClientboundPlayerInfoUpdatePacket {
    private final EnumSet<Action> actions;
    private final List<ServerPlayer> players;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, java.util.Collection<ServerPlayer> players) {
        this.actions = actions;
        this.players = List.copyOf(players);
    }

    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
        this(EnumSet.of(action), List.of(player));
    }

    public EnumSet<Action> actions() { return actions; }
    public List<ServerPlayer> players() { return players; }

    public enum Action { ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME }
}
