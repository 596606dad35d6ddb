// Stand-in for Minecraft (the host, not served here): a level on the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private BlockPos sharedSpawnPos = BlockPos.ZERO;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }
    /**
     * The angle is dropped here; the host keeps it as the spawn angle.
     */
    public void setDefaultSpawnPos(BlockPos pos, float angle) { sharedSpawnPos = pos; }
    public Iterable<Entity> getAllEntities() { return entities(); }
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }
    public void addDuringTeleport(Entity entity) { addFreshEntity(entity); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Player player : super.players()) if (player instanceof ServerPlayer serverPlayer) players.add(serverPlayer);
        return players;
    }

    /**
     * Sends nothing and returns 0, unlike the host, which sends the particles to the level's
     * players and returns how many it reached.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    /** Advances the level one tick, between LevelTickEvent.Pre and Post: the players' tracking of entities, then
     * time, then every entity (between EntityTickEvent.Pre and Post, as NeoForge does). */
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Pre(() -> true, this));
        updateTracking();
        tickEntities();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(() -> true, this));
    }

    /** The entities each player here has been told of, as the game's chunk map tracks them (every entity of the level is in range). */
    private final java.util.Map<ServerPlayer, java.util.Set<Entity>> seenBy = new java.util.HashMap<>();

    /** Sends each player's connection the entities that came into the level since the last tick, and those that left it. */
    private void updateTracking() {
        java.util.Set<Entity> present = new java.util.LinkedHashSet<>(entities());
        List<ServerPlayer> players = players();
        seenBy.keySet().retainAll(players);
        for (ServerPlayer player : players) {
            java.util.Set<Entity> seen = seenBy.computeIfAbsent(player, p -> new java.util.HashSet<>());
            for (Entity entity : present) {
                if (entity != player && seen.add(entity)) player.connection.send(new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(entity));
            }
            List<Integer> gone = new ArrayList<>();
            seen.removeIf(entity -> !present.contains(entity) && gone.add(entity.getId()));
            if (!gone.isEmpty()) player.connection.send(new net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket(gone));
        }
    }

    private void tickEntities() {
        gameTime++;
        dayTime++;
        for (Entity entity : entities()) {
            if (entity.isRemoved()) continue;
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
        }
    }
}
