// Stand-in for Minecraft (the host, not served here): projectile hit tests.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The entity nearest to `from` whose box the segment from..to passes through. */
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB searchBox, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 hitAt = null;
        for (Entity entity : level.getEntities(shooter, searchBox, filter)) {
            Optional<Vec3> clip = entity.getBoundingBox().inflate(0.3).clip(from, to);
            if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best) {
                    best = d;
                    hit = entity;
                    hitAt = clip.get();
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitAt);
    }

    /**
     * The entity nearest to the shooter's eyes that the segment from..to passes through, within
     * maxDistanceSqr of `from` (a player's pick); the shooter itself is never hit.
     */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB searchBox, Predicate<Entity> filter, double maxDistanceSqr) {
        // Boxes grow by 0.3 here; the game's pick grows each box by that entity's pick radius.
        EntityHitResult hit = getEntityHitResult(shooter.level(), shooter, from, to, searchBox, filter);
        return hit == null || from.distanceToSqr(hit.getLocation()) > maxDistanceSqr ? null : hit;
    }
}
