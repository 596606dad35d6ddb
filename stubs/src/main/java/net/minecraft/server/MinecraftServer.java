// Stand-in for Minecraft (the host, not served here): the game server: its levels, players and
// task queue. The stand-in has one level, the overworld, and no network.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Path worldPath;
    private final Commands commands;
    private Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer(Path worldPath, Commands commands) {
        this.worldPath = worldPath;
        this.commands = commands;
    }

    /** Creates the server's levels as the world loads, each posting LevelEvent.Load (the stand-in has the overworld only). */
    public void loadLevel() {
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
        levels.put(Level.OVERWORLD, overworld);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Load(overworld));
    }

    /** Stops the server: the players leave, then each level unloads, posting LevelEvent.Unload. */
    public void stopServer() {
        for (net.minecraft.server.level.ServerPlayer player : new ArrayList<>(playerList.getPlayers())) playerList.remove(player);
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(level));
        }
        levels.clear();
    }

    private final net.minecraft.world.level.storage.WorldData worldData = new net.minecraft.world.level.storage.WorldData();

    /**
     * The forced flag is ignored and the difficulty is always set, unlike the game, which leaves a
     * locked difficulty unchanged unless the change is forced.
     */
    public void setDifficulty(net.minecraft.world.Difficulty difficulty, boolean forced) { worldData.setDifficulty(difficulty); }
    public net.minecraft.world.Difficulty getDifficulty() { return worldData.getDifficulty(); }
    public net.minecraft.world.level.storage.WorldData getWorldData() { return worldData; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public int getTickCount() { return tickCount; }
    public Commands getCommands() { return commands; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public RegistryAccess.Frozen registries() { return RegistryAccess.Frozen.BUILTIN; }
    public boolean isDedicatedServer() { return true; }
    public boolean isSingleplayer() { return false; }
    public boolean isPublished() { return false; }
    /**
     * Fixed at true even after stopServer, unlike the game, where it turns false once the server
     * stops.
     */
    public boolean isRunning() { return true; }
    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }
    public Path getServerDirectory() { return Path.of("."); }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /**
     * The task's tick number is never read here: every queued task runs at the next tickServer,
     * whereas the game uses that number to decide when a queued task may run.
     */
    public void tell(TickTask task) { tasks.add(task); }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        tasks.add(() -> {
            task.run();
            future.complete(null);
        });
        return future;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        tasks.add(() -> future.complete(task.get()));
        return future;
    }

    /** Runs one server tick: the payloads the clients had sent, queued tasks, then each level, between ServerTickEvent.Pre and Post. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        tickCount++;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Pre(() -> true, this));
        net.neoforged.neoforge.network.registration.NetworkRegistry.handleReceived(true);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(() -> true, this));
    }
}
