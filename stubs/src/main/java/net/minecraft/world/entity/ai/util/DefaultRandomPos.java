// Stand-in for Minecraft (the host, not served here): picks random positions for mobs to walk to.
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /**
     * Never null here; Minecraft's may return null when no spot is found.
     */
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource random = mob.getRandom();
        return mob.position().add(random.nextInt(2 * horizontal + 1) - horizontal, random.nextInt(2 * vertical + 1) - vertical,
            random.nextInt(2 * horizontal + 1) - horizontal);
    }

    /** A position about `horizontal` blocks from the mob, on the side away from `awayFrom`. */
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        Vec3 away = mob.position().subtract(awayFrom);
        if (away.horizontalDistanceSqr() < 1.0E-7) return getPos(mob, horizontal, vertical);
        Vec3 direction = new Vec3(away.x, 0.0, away.z).normalize().scale(horizontal);
        return mob.position().add(direction);
    }

    public static Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 towards, double angle) {
        Vec3 to = towards.subtract(mob.position());
        return to.horizontalDistanceSqr() < 1.0E-7 ? null : mob.position().add(new Vec3(to.x, 0.0, to.z).normalize().scale(horizontal));
    }
}
