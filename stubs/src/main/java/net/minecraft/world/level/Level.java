// Stand-in for Minecraft (the host, not served here): a level (dimension) with its entities and
// the blocks set in it (every other block is air).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

// PhysicsLevelPatch: the interface the real build injects at compile time, named so the mod compiles;
// the mod's LevelPhysicsMixin gives it to the class when it loads.
public abstract class Level extends AttachmentHolder implements BlockGetter, cn.velvatec.physics.PhysicsLevelPatch {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    /**
     * Only non-air blocks are kept; any position missing from the map reads as air.
     */
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /**
     * Counts distinct chunk columns that hold set blocks, with x >> 4 packed high and z >> 4 low,
     * so blocks at x 0 and 17 give two.
     */
    private final net.minecraft.world.level.chunk.ChunkSource chunkSource = new net.minecraft.world.level.chunk.ChunkSource(
        () -> (int) blocks.keySet().stream().map(p -> (((long) (p.getX() >> 4)) << 32) | ((p.getZ() >> 4) & 0xFFFFFFFFL)).distinct().count());

    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() { return chunkSource; }
    private final DamageSources damageSources = new DamageSources();
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return isClientSide; }
    public abstract MinecraftServer getServer();
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public DamageSources damageSources() { return damageSources; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }
    /**
     * Fixed overworld values in every dimension; Minecraft's nether spans y 0 to 256 with sea
     * level 32.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public int getSeaLevel() { return 63; }

    /** Adds an entity, as NeoForge does: EntityJoinLevelEvent may cancel it. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        synchronized (entities) {
            entities.put(entity.getId(), entity);
        }
        entity.onAddedToLevel();
        return true;
    }

    /** The entities in this level that are not removed. */
    public List<Entity> entities() {
        synchronized (entities) {
            entities.values().removeIf(Entity::isRemoved);
            return new ArrayList<>(entities.values());
        }
    }

    public Entity getEntity(int id) {
        synchronized (entities) {
            Entity entity = entities.get(id);
            return entity == null || entity.isRemoved() ? null : entity;
        }
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities()) if (entity instanceof Player player) players.add(player);
        return Collections.unmodifiableList(players);
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player player : players()) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public Player getNearestPlayer(Entity entity, double distance) { return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, true); }

    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeCounts) {
        Player nearest = null;
        double best = distance < 0.0 ? Double.MAX_VALUE : distance * distance;
        for (Player player : players()) {
            double d = player.distanceToSqr(x, y, z);
            // Unlike Minecraft, spectators are never skipped.
            if (d < best && (creativeCounts || !player.isCreative())) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    /**
     * Flags are ignored: there are no neighbour updates or syncing, and true comes back even
     * outside the build height, where Minecraft returns false.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) blocks.remove(pos.immutable());
        else blocks.put(pos.immutable(), state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    public boolean isLoaded(BlockPos pos) { return true; }
    public int getMaxLocalRawBrightness(BlockPos pos) { return 15; }

    /**
     * The heightmap type is ignored: any non-air block counts, so stone at y 70 gives 71 and an
     * empty column gives -64.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        }
        return getMinBuildHeight();
    }

    /** Casts the ray through the set blocks, cell by cell; a miss ends at the ray's end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        if (!blocks.isEmpty()) {
            Vec3 delta = to.subtract(from);
            // Samples every quarter block (a 2.5-block ray checks 11 points) and ignores the ray's
            // modes; the hit face points back along the ray's main axis, not the struck face as in
            // Minecraft.
            int steps = (int) Math.ceil(delta.length() * 4.0);
            for (int i = 0; i <= steps; i++) {
                Vec3 point = steps == 0 ? from : from.add(delta.scale((double) i / steps));
                BlockPos pos = BlockPos.containing(point);
                if (!getBlockState(pos).isAir()) {
                    return new AABB(pos).clip(from, to)
                        .map(hit -> new BlockHitResult(hit, Direction.getNearest(from.subtract(to)), pos, false))
                        .orElse(new BlockHitResult(point, Direction.getNearest(from.subtract(to)), pos, false));
                }
            }
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }

    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    /** True when no block stands above the position up to the build height. */
    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int chunkX, int chunkZ) { return new net.minecraft.world.level.chunk.ChunkAccess(this, chunkX, chunkZ); }
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean isRaining() { return false; }
    public boolean isRainingAt(BlockPos pos) { return false; }
    public float getRainLevel(float partialTick) { return 0.0F; }
    /**
     * Day is the first 12000 ticks of each 24000-tick cycle, so 13000 is night; Minecraft uses sky
     * darkness instead.
     */
    public boolean isDay() { return dayTime % 24000L < 12000L; }
    public void setDayTime(long time) { dayTime = time; }
    public void setGameTime(long time) { gameTime = time; }

    /** The shapes of the set blocks touching the box. */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<net.minecraft.world.phys.shapes.VoxelShape> shapes = new ArrayList<>();
        // Each set block counts as a full cube, whatever its state or the entity.
        for (Map.Entry<BlockPos, BlockState> block : blocks.entrySet()) {
            AABB cell = new AABB(block.getKey());
            if (cell.intersects(box)) shapes.add(net.minecraft.world.phys.shapes.Shapes.create(cell));
        }
        return shapes;
    }

    public boolean noCollision(AABB box) { return noCollision(null, box); }
    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
    public boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return worldBorder; }

    /**
     * Sounds and particles do nothing here.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
}
