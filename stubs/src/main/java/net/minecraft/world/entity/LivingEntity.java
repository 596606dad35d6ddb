// Stand-in for Minecraft (the host, not served here): a living entity: health, attributes,
// equipment, effects and body/head rotation.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    private float speed;
    private LivingEntity lastHurtByMob;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private boolean usingItem;

    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    public boolean jumping;
    public int hurtTime, hurtDuration, deathTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public float attackAnim, oAttackAnim;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(type == null ? null : DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
            .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.SCALE).add(Attributes.STEP_HEIGHT).add(Attributes.GRAVITY)
            .add(Attributes.JUMP_STRENGTH).add(Attributes.SAFE_FALL_DISTANCE);
    }

    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public boolean isBaby() { return false; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isDeadOrDying()) return false;
        if (source.getEntity() instanceof LivingEntity attacker) { lastHurtByMob = attacker; lastHurtByMobTimestamp = tickCount; }
        setHealth(getHealth() - amount);
        hurtTime = hurtDuration = 10;
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {}

    /** Counts the death animation down; the body is removed after 20 ticks. */
    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    private int lastHurtByMobTimestamp;
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public LivingEntity getKillCredit() { return lastHurtByMob; }
    public boolean canAttack(LivingEntity target) { return target.isAttackable(); }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public Iterable<ItemStack> getArmorSlots() {
        return java.util.List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public boolean isUsingItem() { return usingItem; }
    public InteractionHand getUsedItemHand() { return usedItemHand; }
    public void startUsingItem(InteractionHand hand) { usingItem = true; usedItemHand = hand; }
    public void stopUsingItem() { usingItem = false; }

    public void swing(InteractionHand hand) { swing(hand, false); }
    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
        swingTime = -1;
    }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    public boolean addEffect(MobEffectInstance effect, Entity source) { activeEffects.put(effect.getEffect(), effect); return true; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean removeAllEffects() { boolean had = !activeEffects.isEmpty(); activeEffects.clear(); return had; }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }
    @Override public float getVisualRotationYInDegrees() { return yBodyRot; }
    @Override public float getPreciseBodyRotation(float partialTick) { return net.minecraft.util.Mth.lerp(partialTick, yBodyRotO, yBodyRot); }

    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public boolean isSleeping() { return false; }
    /** The direction of the bed the entity sleeps in; null when it is not in a bed. */
    public net.minecraft.core.Direction getBedOrientation() { return null; }
    public boolean isFallFlying() { return false; }
    public boolean onClimbable() { return false; }

    public void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, getAttributeValue(Attributes.JUMP_STRENGTH), motion.z);
        hasImpulse = true;
        // As CommonHooks.onLivingJump does.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingJumpEvent(this));
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && !isRemoved()) tickDeath();
    }

    public void aiStep() {
        travel(new Vec3(xxa, yya, zza));
    }

    /** Accelerates along the input (turned by the body's yaw) and moves, with ground friction as on
     * grass; the stand-in has no gravity or block collision. */
    public void travel(Vec3 input) {
        float friction = 0.6F * 0.91F;
        double amount = getSpeed() * (0.21600002F / (friction * friction * friction));
        double length = input.lengthSqr();
        if (length > 1.0E-7 && amount > 0.0) {
            Vec3 dir = (length > 1.0 ? input.normalize() : input).scale(amount);
            float sin = net.minecraft.util.Mth.sin(getYRot() * net.minecraft.util.Mth.DEG_TO_RAD);
            float cos = net.minecraft.util.Mth.cos(getYRot() * net.minecraft.util.Mth.DEG_TO_RAD);
            addDeltaMovement(new Vec3(dir.x * cos - dir.z * sin, dir.y, dir.z * cos + dir.x * sin));
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * friction, motion.y * 0.98, motion.z * friction);
    }

    protected float tickHeadTurn(float yRot, float animStep) {
        float delta = net.minecraft.util.Mth.wrapDegrees(yRot - yBodyRot);
        yBodyRot += delta * 0.3F;
        return animStep;
    }

    public boolean hasLineOfSight(Entity entity) { return entity.level() == level(); }
}
