// Stand-in for Minecraft (the host, not served here): makes the usual damage sources of a level.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final Map<ResourceKey<DamageType>, Holder<DamageType>> TYPES = new ConcurrentHashMap<>();

    private static Holder<DamageType> type(String name) {
        return type(ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name)));
    }

    private static Holder<DamageType> type(ResourceKey<DamageType> key) {
        // Any key, known or not, gets a holder here whose msgId is the key's path and whose
        // exhaustion is 0.1; the game takes both from its damage type registry, where
        // out_of_world's msgId is outOfWorld.
        return TYPES.computeIfAbsent(key, k -> new Holder.Reference<>(k, new DamageType(k.location().getPath())));
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(type(key)); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(type(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(type(key), direct, causing); }
    public DamageSource generic() { return new DamageSource(type("generic")); }
    public DamageSource magic() { return new DamageSource(type("magic")); }
    public DamageSource fall() { return new DamageSource(type("fall")); }
    public DamageSource fellOutOfWorld() { return new DamageSource(type("out_of_world")); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(type("mob_attack"), mob); }
    public DamageSource playerAttack(Player player) { return new DamageSource(type("player_attack"), player); }
    public DamageSource arrow(Entity arrow, Entity owner) { return new DamageSource(type("arrow"), arrow, owner); }
    public DamageSource explosion(Entity direct, Entity causing) { return new DamageSource(type("explosion"), direct, causing); }
}
