// Stand-in for Minecraft (the host, not served here): an entity in a level, with its position,
// rotation, motion, box and the state callers read; moves without collision.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder implements cn.velvatec.gas.ability.AbilityHost,
        cn.velvatec.entity.EntityLastPositionPatch {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot;
    private float xRot;
    private boolean onGround;
    private RemovalReason removalReason;
    private boolean noGravity;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean invisible;
    private boolean invulnerable;
    private boolean silent;
    private Component customName;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();
    private final CompoundTag persistentData = new CompoundTag();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private int remainingFireTicks;
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();

    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public float yRotO, xRotO;
    public int tickCount;
    public boolean noPhysics;
    public float fallDistance;
    public int invulnerableTime;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hasImpulse;
    public boolean hurtMarked;

    /**
     * Unlike NeoForge's constructor, this one posts no EntityEvent.EntityConstructing, and the
     * size comes from the type until refreshDimensions first runs.
     */
    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public SynchedEntityData getEntityData() { return entityData; }

    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> accessor) {}

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public RandomSource getRandom() { return random; }

    public void tick() { baseTick(); }

    /**
     * The old position and the tick count are updated here; in the game the level updates them
     * before calling tick, and baseTick also handles fire, fluids and portals, which this one
     * skips.
     */
    public void baseTick() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        float w = getBbWidth() / 2.0F;
        bb = new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    /**
     * Unlike the game's setPosRaw, which sets only the position, this one also rebuilds the
     * bounding box.
     */
    public void setPosRaw(double x, double y, double z) { setPos(x, y, z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(Vec3 pos, float yRot, float xRot) { moveTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }
    /**
     * Moves on either side and leaves passengers where they are; the game's version moves only in
     * a server level and takes passengers along.
     */
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    /** Moves by the given amount; the stand-in has no block collision. */
    public void move(MoverType type, Vec3 movement) {
        setPos(position.add(movement));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 motion) { setDeltaMovement(deltaMovement.add(motion)); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); hasImpulse = true; }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Mth.clamp(xRot % 360.0F, -90.0F, 90.0F); }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) {}
    public float getVisualRotationYInDegrees() { return yRot; }
    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot); }
    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot); }
    public float getPreciseBodyRotation(float partialTick) { return Mth.lerp(partialTick, yRotO, yRot); }

    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }
    public Vec3 getForward() { return Vec3.directionFromRotation(xRot, yRot); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = -yRot * Mth.DEG_TO_RAD;
        float cy = Mth.cos(yaw), sy = Mth.sin(yaw), cp = Mth.cos(pitch), sp = Mth.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, getX());
        double y = Mth.lerp(partialTick, yo, getY()) + getEyeHeight();
        double z = Mth.lerp(partialTick, zo, getZ());
        return new Vec3(x, y, z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    /**
     * A null type falls back to 0.6 by 1.8 here; the game reads the type with no fallback.
     */
    public EntityDimensions getDimensions(Pose pose) { return type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions(); }
    /** The size read at the last refreshDimensions, after NeoForge's EntityEvent.Size (null before the first refresh). */
    private EntityDimensions dimensions;
    private EntityDimensions currentDimensions() { return dimensions != null ? dimensions : getDimensions(pose); }
    public float getBbWidth() { return currentDimensions().width(); }
    public float getBbHeight() { return currentDimensions().height(); }
    /** How high a block the entity walks up without jumping. */
    public float maxUpStep() { return 0.6F; }
    /** Entities without a body yaw ignore it; living entities keep it. */
    public void setYBodyRot(float yBodyRot) {}
    public float getEyeHeight() { return currentDimensions().eyeHeight(); }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    /** Re-reads the size as the host does: posts EntityEvent.Size, keeps its new size and rebuilds the box. */
    public void refreshDimensions() {
        net.neoforged.neoforge.event.entity.EntityEvent.Size event =
            new net.neoforged.neoforge.event.entity.EntityEvent.Size(this, pose, currentDimensions(), getDimensions(pose));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        dimensions = event.getNewSize();
        // The game's refreshDimensions can also move a grown entity on the server to find free
        // space; this one only rebuilds the box in place.
        setPos(position);
    }
    public Pose getPose() { return pose; }
    /**
     * Pose is a plain field here rather than synced data, and the size is refreshed directly; in
     * the game setPose writes the synced pose and onSyncedDataUpdated refreshes the size.
     */
    public void setPose(Pose pose) { this.pose = pose; if (dimensions != null) refreshDimensions(); }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public boolean closerThan(Entity other, double distance) { return distanceToSqr(other) < distance * distance; }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    /** Marks the entity removed; it leaves its level as NeoForge reports it (EntityLeaveLevelEvent). */
    public void setRemoved(RemovalReason reason) {
        // A second call returns at once, and riders and vehicle stay linked; the game's version
        // dismounts its passengers and leaves its own vehicle when destroyed.
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) {
            onRemovedFromLevel();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(this, level));
        }
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void onRemovedFromLevel() {}

    /** The client's copy takes the server entity's id, UUID, position, rotation and motion from the packet that adds it. */
    public void recreateFromPacket(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        setId(packet.getId());
        setUUID(packet.getUUID());
        moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        setYHeadRot(packet.getYHeadRot());
        setDeltaMovement(packet.getXa(), packet.getYa(), packet.getZa());
    }
    public void onAddedToLevel() {}

    /**
     * Leaves hurtMarked unset; the game's base hurt marks the entity hurt unless it is
     * invulnerable to the source, though it too returns false.
     */
    public boolean hurt(DamageSource source, float amount) { return false; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Ignores the source: the game lets some damage types and creative players bypass
     * invulnerability and also checks fire immunity.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable; }
    public boolean isAttackable() { return true; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }

    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isSpectator() { return false; }
    /**
     * Fluid checks always return false here, as no fluid contact is tracked.
     */
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isUnderWater() { return false; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean isCurrentlyGlowing() { return glowingTag; }
    private boolean glowingTag;
    public boolean hasGlowingTag() { return glowingTag; }
    public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }

    public Component getName() { return customName != null ? customName : getTypeName(); }
    public Component getTypeName() { return type == null ? Component.literal("entity") : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomNameVisible(boolean visible) {}
    public void sendSystemMessage(Component message) {}
    public String getScoreboardName() { return getStringUUID(); }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() { return persistentData; }

    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public Entity getVehicle() { return vehicle; }
    public List<Entity> getPassengers() { return passengers; }
    public Entity getControllingPassenger() { return null; }
    /**
     * Fails when already riding; the game's startRiding dismounts first and also refuses riding
     * loops and vehicles that reject the rider.
     */
    public boolean startRiding(Entity entity) {
        if (entity == this || vehicle != null) return false;
        vehicle = entity;
        entity.passengers.add(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    /**
     * Writes no id key and never fails; the game's version adds the type id and returns false for
     * types without one and for removals that should not be saved.
     */
    public boolean saveAsPassenger(CompoundTag tag) { saveWithoutId(tag); return true; }
    /** Saves an entity that rides nothing; a passenger is saved with its vehicle instead. */
    public boolean save(CompoundTag tag) { return !isPassenger() && saveAsPassenger(tag); }
    /** The horizontal direction the entity faces. */
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(getYRot()); }
    /** Casts the view ray from the eyes for the given distance through the level's blocks. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean includeFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
            includeFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    /**
     * Saves position as flat X, Y, Z, Yaw and Pitch keys; the game writes Pos and Rotation lists
     * plus motion, fire, tags and passengers, so a position it saved is not read by load here.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", new com.google.gson.JsonPrimitive(customName.getString()).toString());
        if (!persistentData.isEmpty()) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag attachments = serializeAttachments(level == null ? net.minecraft.core.RegistryAccess.BUILTIN : level.registryAccess());
        if (attachments != null) tag.put("neoforge:attachments", attachments);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.contains("X")) setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        setYRot(tag.getFloat("Yaw"));
        setXRot(tag.getFloat("Pitch"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = readCustomName(tag.getString("CustomName"));
        if (tag.contains("NeoForgeData")) {
            new ArrayList<>(persistentData.getAllKeys()).forEach(persistentData::remove);
            persistentData.merge(tag.getCompound("NeoForgeData"));
        }
        if (tag.contains("neoforge:attachments")) deserializeAttachments(level == null ? net.minecraft.core.RegistryAccess.BUILTIN : level.registryAccess(), tag.getCompound("neoforge:attachments"));
        readAdditionalSaveData(tag);
    }

    /** The saved name is a JSON text component; the stand-in reads its plain text. */
    private static Component readCustomName(String json) {
        try {
            com.google.gson.JsonElement element = com.google.gson.JsonParser.parseString(json);
            if (element.isJsonPrimitive()) return Component.literal(element.getAsString());
            if (element.isJsonObject() && element.getAsJsonObject().has("text")) return Component.literal(element.getAsJsonObject().get("text").getAsString());
        } catch (RuntimeException ignored) {
        }
        return Component.literal(json);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}

    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) (-(Mth.atan2(dy, horizontal) * Mth.RAD_TO_DEG))));
        setYRot(Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    /**
     * Plays nothing; the game's version plays the sound at the entity unless it is silent.
     */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + ", " + position + "]";
    }

    public net.minecraft.world.damagesource.DamageSources damageSources() { return level.damageSources(); }
    public boolean isCustomNameVisible() { return false; }
    /**
     * Spectators and teammates who can see invisible friends are not exempted, unlike in the
     * game's check.
     */
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) { return isInvisible(); }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20.0F)); }
    public boolean isSwimming() { return false; }
    public boolean isInWaterOrRain() { return false; }
    public float getStepHeight() { return 0.6F; }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    // The interfaces the real build injects at compile time (AbilityHost, EntityLastPositionPatch):
    // named here so the mod compiles as it does against the game. Their members are the mod's
    // mixins' (EntityAbilityHostMixin, EntityLastPositionMixin), which the stand-in loader merges
    // over these placeholders when the class loads; without the mixin they fail, as in the game.
    @Override public Vec3 getLastPosO() { throw new AbstractMethodError(); }
    @Override public void setLastPosO(Vec3 pos) { throw new AbstractMethodError(); }
    @Override public cn.velvatec.gas.ability.AbilitySystemComponent getAbilitySystemComponent() { throw new AbstractMethodError(); }
    @Override public void setAbilitySystemComponent(cn.velvatec.gas.ability.AbilitySystemComponent component) { throw new AbstractMethodError(); }
    @Override public void syncGiveAbility(cn.velvatec.gas.ability.AbilitySpec<?> spec) { throw new AbstractMethodError(); }
    @Override public void syncClearAbility(cn.velvatec.gas.ability.AbilityHandle handle) { throw new AbstractMethodError(); }
    @Override public void syncTryActivateAbility(cn.velvatec.gas.ability.AbilityHandle handle,
            cn.velvatec.gas.ability.ActivationContext context) { throw new AbstractMethodError(); }
    @Override public void syncCancelAbility(cn.velvatec.gas.ability.AbilityHandle handle) { throw new AbstractMethodError(); }
    @Override public void syncEndAbility(cn.velvatec.gas.ability.AbilityHandle handle) { throw new AbstractMethodError(); }
    @Override public void syncEndAllAbilities() { throw new AbstractMethodError(); }
}
