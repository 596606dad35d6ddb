/*
 * NPC mob whose rotation display and collision size are carried as synced entity data. Vanilla
 * look control and client body-turn control are replaced with no-op versions, and head turning is
 * skipped when NpcRotationCenter asks. Each tick then hands facing to
 * ActionWindowGameplayFacingApplier and then to NpcRotationCenter. Collision size is clamped,
 * synced and kept in persistent data, then restored when the entity joins a server level. Removal
 * on death can be held back or hastened by DeathActionRemovalRuntime, and goals can be toggled by
 * string id.
 */
package cn.velvatec.npc.entity;

import cn.velvatec.action.trigger.event.DeathActionCleanupDecision;
import cn.velvatec.action.trigger.event.DeathActionRemovalRuntime;
import cn.velvatec.npc.ai.goal.combat.AttackPrepareEventGoal;
import cn.velvatec.npc.ai.goal.rotation.ContinuousLookGoal;
import cn.velvatec.npc.ai.goal.target.ClearTargetGoal;
import cn.velvatec.npc.ai.goal.target.HurtByTargetGoal;
import cn.velvatec.npc.ai.goal.target.NearestAttackableTargetGoal;
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter;
import cn.velvatec.npc.control.action.ActionWindowGameplayFacingApplier;
import cn.velvatec.npc.entity.data.NpcData;
import cn.velvatec.npc.entity.data.NpcDataAccessKt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BlankNpcEntity extends PathfinderMob {
  /**
   * Server-written rotation snapshot: a version counter plus current and previous yaw, body yaw
   * and head yaw.
   */
  private static final EntityDataAccessor<Integer> ROTATION_SYNC_VERSION =
      SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Float> ROTATION_SYNC_YAW =
      SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);
  private static final EntityDataAccessor<Float> ROTATION_SYNC_BODY_YAW =
      SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);

  private static final EntityDataAccessor<Float> ROTATION_SYNC_HEAD_YAW =
      SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);

  private static final EntityDataAccessor<Float> ROTATION_SYNC_PREVIOUS_YAW =
      SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);

  private static final EntityDataAccessor<Float> ROTATION_SYNC_PREVIOUS_BODY_YAW =
      SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);

  private static final EntityDataAccessor<Float> ROTATION_SYNC_PREVIOUS_HEAD_YAW =
      SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);

  private static final EntityDataAccessor<Float> COLLISION_WIDTH =
      SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);
  private static final EntityDataAccessor<Float> COLLISION_HEIGHT =
      SynchedEntityData.defineId(BlankNpcEntity.class, EntityDataSerializers.FLOAT);
  public static final float DEFAULT_COLLISION_WIDTH = 0.6f;
  public static final float DEFAULT_COLLISION_HEIGHT = 1.95f;
  /**
   * Clamp range for both collision dimensions. Values outside it are pulled to the nearest bound,
   * and non-finite values are replaced by the defaults.
   */
  public static final float MIN_COLLISION_SIZE = 0.1f;
  public static final float MAX_COLLISION_SIZE = 32.0f;
  /**
   * Persistent-data keys that survive saving, so a custom size comes back after reload.
   */
  private static final String COLLISION_WIDTH_TAG = "DbeNpcCollisionWidth";
  private static final String COLLISION_HEIGHT_TAG = "DbeNpcCollisionHeight";

  /**
   * Concurrent map of goal switches. An id that was never set counts as enabled.
   */
  private final Map<String, Boolean> goalEnabledMap = new ConcurrentHashMap<>();
  private float collisionWidth = DEFAULT_COLLISION_WIDTH;
  private float collisionHeight = DEFAULT_COLLISION_HEIGHT;

  public BlankNpcEntity(EntityType<? extends PathfinderMob> type, Level level) {
    super(type, level);
    refreshDimensions();
    // Look requests from any goal are swallowed by this control.
    lookControl = new BlankNpcLookControl(this);
    setNoAi(false);
    // Marks the NPC so it is not despawned for distance.
    setPersistenceRequired();
  }

  @Override
  public void onAddedToLevel() {
    super.onAddedToLevel();
    // Server only. A size is restored from persistent data, with each missing tag falling back to
    // its default, and goes through the same clamping as any other set.
    if (!level().isClientSide) {
      setCollisionSize(
          getPersistentData().contains(COLLISION_WIDTH_TAG)
              ? getPersistentData().getFloat(COLLISION_WIDTH_TAG)
              : DEFAULT_COLLISION_WIDTH,
          getPersistentData().contains(COLLISION_HEIGHT_TAG)
              ? getPersistentData().getFloat(COLLISION_HEIGHT_TAG)
              : DEFAULT_COLLISION_HEIGHT);
      // Moves 0.01 blocks down through normal collision movement right after the size is applied.
      move(MoverType.SELF, new Vec3(0.0, -0.01, 0.0));
    }
  }


  @Override
  public void tick() {
    super.tick();
    // Runs after the vanilla tick, applying action facing first and then the rotation center.
    ActionWindowGameplayFacingApplier.applyNpcFacing(this);
    NpcRotationCenter.tick(this);
  }

  @Override
  protected void tickDeath() {
    // The client keeps advancing the death animation only while deathTime is below 19. For
    // example, 18 advances to 19, and later ticks stop there.
    if (level().isClientSide()) {
      if (deathTime < 19) {
        super.tickDeath();
      }
      return;
    }

    DeathActionCleanupDecision decision = DeathActionRemovalRuntime.nextDecision(this);
    // HOLD freezes the server at deathTime 19 in the same way, so the entity stays in its death
    // pose without going past 19.
    if (decision == DeathActionCleanupDecision.HOLD) {
      if (deathTime < 19) {
        super.tickDeath();
      }
      return;
    }

    // REMOVE_NOW jumps to 19 so that the vanilla step below reaches 20 this tick. Any other
    // decision advances normally by one.
    if (decision == DeathActionCleanupDecision.REMOVE_NOW) {
      deathTime = 19;
    }
    super.tickDeath();
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    super.defineSynchedData(builder);
    builder.define(ROTATION_SYNC_VERSION, 0);
    builder.define(ROTATION_SYNC_YAW, 0.0f);
    builder.define(ROTATION_SYNC_BODY_YAW, 0.0f);
    builder.define(ROTATION_SYNC_HEAD_YAW, 0.0f);
    builder.define(ROTATION_SYNC_PREVIOUS_YAW, 0.0f);
    builder.define(ROTATION_SYNC_PREVIOUS_BODY_YAW, 0.0f);
    builder.define(ROTATION_SYNC_PREVIOUS_HEAD_YAW, 0.0f);
    builder.define(COLLISION_WIDTH, DEFAULT_COLLISION_WIDTH);
    builder.define(COLLISION_HEIGHT, DEFAULT_COLLISION_HEIGHT);
  }

  @Override
  public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    super.onSyncedDataUpdated(key);
    // Either key re-reads both dimensions, validated again on the receiving side, and then
    // refreshes dimensions.
    if (COLLISION_WIDTH.equals(key) || COLLISION_HEIGHT.equals(key)) {
      collisionWidth = validCollisionSize(entityData.get(COLLISION_WIDTH), DEFAULT_COLLISION_WIDTH);
      collisionHeight = validCollisionSize(entityData.get(COLLISION_HEIGHT), DEFAULT_COLLISION_HEIGHT);
      refreshDimensions();
    }
  }

  @Override
  protected BodyRotationControl createBodyControl() {
    return new BlankNpcBodyRotationControl(this);
  }

  @Override
  protected float tickHeadTurn(float yRot, float animStep) {
    // Returning animStep unchanged skips vanilla head and body turning for this tick.
    if (NpcRotationCenter.shouldSkipVanillaHeadTurn(this)) return animStep;
    return super.tickHeadTurn(yRot, animStep);
  }

  @Override
  public void onRemovedFromLevel() {
    // Rotation state is cleared before the vanilla removal runs.
    NpcRotationCenter.clear(this);
    super.onRemovedFromLevel();
  }

  @Override
  protected void registerGoals() {
    // Lower numbers have higher priority, so ClearTargetGoal at 0 is checked before the hurt-by
    // and nearest-target goals.
    goalSelector.addGoal(2, new AttackPrepareEventGoal(this));
    goalSelector.addGoal(3, new ContinuousLookGoal(this));
    targetSelector.addGoal(1, new HurtByTargetGoal(this));
    targetSelector.addGoal(2, new NearestAttackableTargetGoal(this));
    targetSelector.addGoal(0, new ClearTargetGoal(this));
  }

  public static AttributeSupplier.Builder createAttributes() {
    return Mob.createMobAttributes()
        .add(Attributes.MAX_HEALTH, 20.0)
        .add(Attributes.MOVEMENT_SPEED, 0.35)
        .add(Attributes.ATTACK_DAMAGE, 2.0);
  }

  public boolean isGoalEnabled(String goalId) {
    Boolean enabled = goalEnabledMap.get(goalId);
    // A missing entry or true means enabled; only an explicit false disables.
    return enabled == null || enabled;
  }

  public void setGoalEnabled(String goalId, boolean enabled) {
    goalEnabledMap.put(goalId, enabled);
  }

  public void setGoalsEnabled(Map<String, Boolean> goalStates) {
    // Merges into the existing map, leaving other ids as they were. ConcurrentHashMap throws
    // NullPointerException on a null key or value.
    goalEnabledMap.putAll(goalStates);
  }

  public NpcData getNpcData() {
    return NpcDataAccessKt.getNpcData(this);
  }

  public float getCollisionWidth() {
    return collisionWidth;
  }

  public float getCollisionHeight() {
    return collisionHeight;
  }

  /**
   * Updates fields, synced data and, on the server, persistent tags with the same validated
   * values. Width 40 becomes 32, 0.05 becomes 0.1, and NaN becomes 0.6.
   */
  public void setCollisionSize(float width, float height) {
    float safeWidth = validCollisionSize(width, DEFAULT_COLLISION_WIDTH);
    float safeHeight = validCollisionSize(height, DEFAULT_COLLISION_HEIGHT);
    collisionWidth = safeWidth;
    collisionHeight = safeHeight;
    entityData.set(COLLISION_WIDTH, safeWidth);
    entityData.set(COLLISION_HEIGHT, safeHeight);
    if (!level().isClientSide) {
      getPersistentData().putFloat(COLLISION_WIDTH_TAG, safeWidth);
      getPersistentData().putFloat(COLLISION_HEIGHT_TAG, safeHeight);
    }
    refreshDimensions();
  }

  private static float validCollisionSize(float value, float fallback) {
    return Float.isFinite(value) ? Mth.clamp(value, MIN_COLLISION_SIZE, MAX_COLLISION_SIZE) : fallback;
  }

  /**
   * Ignored on the client. The six angles are written first and the version last, all as synced
   * entity data.
   */
  public void syncRotationDisplay(
      int version,
      float previousYaw,
      float yaw,
      float previousBodyYaw,
      float bodyYaw,
      float previousHeadYaw,
      float headYaw) {
    if (level().isClientSide) return;
    entityData.set(ROTATION_SYNC_PREVIOUS_YAW, previousYaw);
    entityData.set(ROTATION_SYNC_YAW, yaw);
    entityData.set(ROTATION_SYNC_PREVIOUS_BODY_YAW, previousBodyYaw);
    entityData.set(ROTATION_SYNC_BODY_YAW, bodyYaw);
    entityData.set(ROTATION_SYNC_PREVIOUS_HEAD_YAW, previousHeadYaw);
    entityData.set(ROTATION_SYNC_HEAD_YAW, headYaw);
    entityData.set(ROTATION_SYNC_VERSION, version);
  }

  /**
   * On the client these return the last snapshot received from the server, or zeros before any
   * sync.
   */
  public int getRotationSyncVersion() {
    return entityData.get(ROTATION_SYNC_VERSION);
  }

  public float getRotationSyncYaw() {
    return entityData.get(ROTATION_SYNC_YAW);
  }

  public float getRotationSyncBodyYaw() {
    return entityData.get(ROTATION_SYNC_BODY_YAW);
  }

  public float getRotationSyncHeadYaw() {
    return entityData.get(ROTATION_SYNC_HEAD_YAW);
  }

  public float getRotationSyncPreviousYaw() {
    return entityData.get(ROTATION_SYNC_PREVIOUS_YAW);
  }

  public float getRotationSyncPreviousBodyYaw() {
    return entityData.get(ROTATION_SYNC_PREVIOUS_BODY_YAW);
  }

  public float getRotationSyncPreviousHeadYaw() {
    return entityData.get(ROTATION_SYNC_PREVIOUS_HEAD_YAW);
  }

  /**
   * Ignores every look target, never ticks, and always reports not looking at a target, so vanilla
   * look logic never turns the head.
   */
  private static final class BlankNpcLookControl extends LookControl {
    private BlankNpcLookControl(Mob mob) {
      super(mob);
    }

    @Override
    public void setLookAt(Vec3 position) {}

    @Override
    public void setLookAt(Entity entity) {}

    @Override
    public void setLookAt(Entity entity, float yawMax, float pitchMax) {}

    @Override
    public void setLookAt(double x, double y, double z) {}

    @Override
    public void setLookAt(double x, double y, double z, float yawMax, float pitchMax) {}

    @Override
    public void tick() {}

    @Override
    public boolean isLookingAtTarget() {
      return false;
    }
  }

  /**
   * Empty clientTick disables vanilla body-yaw correction on the client.
   */
  private static final class BlankNpcBodyRotationControl extends BodyRotationControl {
    private BlankNpcBodyRotationControl(Mob mob) {
      super(mob);
    }

    @Override
    public void clientTick() {}
  }
}
