// Stand-in for Minecraft (the host, not served here): common entity filters.
package net.minecraft.world.entity;

import java.util.function.Predicate;

public final class EntitySelector {
    public static final Predicate<Entity> ENTITY_STILL_ALIVE = Entity::isAlive;
    public static final Predicate<Entity> LIVING_ENTITY_STILL_ALIVE = e -> e.isAlive() && e instanceof LivingEntity;
    public static final Predicate<Entity> NO_SPECTATORS = e -> !e.isSpectator();

    private EntitySelector() {}
}
