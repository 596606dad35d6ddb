// Stand-in for Minecraft (the host, not served here): how a projectile is turned aside.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, entity, random) -> {};
    /**
     * Always 180 degrees here; the game turns the projectile 170 to 190 degrees at random.
     */
    ProjectileDeflection REVERSE = (projectile, entity, random) -> {
        projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-0.5));
        projectile.setYRot(projectile.getYRot() + 180.0F);
        projectile.yRotO += 180.0F;
    };

    void deflect(Projectile projectile, Entity entity, net.minecraft.util.RandomSource random);
}
