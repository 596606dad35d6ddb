// Stand-in for Minecraft (the host, not served here): moves a mob toward a target. The stand-in
// has no terrain: a path is the straight line to its target.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {
    protected final Mob mob;
    protected Path path;
    protected double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public Path createPath(BlockPos target, int accuracy) { return new Path(target); }
    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }
    public boolean moveTo(Entity entity, double speed) { return moveTo(createPath(entity, 1), speed); }

    public boolean moveTo(Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        if (path == null) return false;
        BlockPos target = path.getTarget();
        mob.getMoveControl().setWantedPosition(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, speed);
        return true;
    }

    public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public boolean isInProgress() { return !isDone(); }
    public void stop() { path = null; }
    public void setSpeedModifier(double speed) { speedModifier = speed; }
    /** Steers toward the path's target until the mob is within half a block of it. */
    public void tick() {
        if (isDone()) return;
        BlockPos target = path.getTarget();
        double dx = target.getX() + 0.5 - mob.getX(), dz = target.getZ() + 0.5 - mob.getZ();
        if (dx * dx + dz * dz < 0.25) {
            path.setDone();
            return;
        }
        mob.getMoveControl().setWantedPosition(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, speedModifier);
    }
}
