// Stand-in for Minecraft (the host, not served here): the server inside a single-player client.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldPath, Commands commands) {
        super(worldPath, commands);
    }

    @Override public boolean isDedicatedServer() { return false; }
    @Override public boolean isSingleplayer() { return true; }
}
