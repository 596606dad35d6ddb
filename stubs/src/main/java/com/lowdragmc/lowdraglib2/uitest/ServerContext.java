// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): what a server step of a scenario sees: the server, the test player and its level.
package com.lowdragmc.lowdraglib2.uitest;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class ServerContext {
    private final MinecraftServer server;
    private final Supplier<ServerPlayer> player;
    private final Supplier<ServerLevel> level;

    public ServerContext(MinecraftServer server, Supplier<ServerPlayer> player, Supplier<ServerLevel> level) {
        this.server = server;
        this.player = player;
        this.level = level;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player.get();
    }

    public ServerLevel level() {
        return level.get();
    }
}
