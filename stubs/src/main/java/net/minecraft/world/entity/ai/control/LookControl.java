// Stand-in for Minecraft (the host, not served here): turns a mob's head toward a point.
package net.minecraft.world.entity.ai.control;

import java.util.Optional;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl implements Control {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 pos) { setLookAt(pos.x, pos.y, pos.z); }
    public void setLookAt(Entity entity) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ()); }
    public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMax, xMax); }
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot()); }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        yMaxRotSpeed = yMax;
        xMaxRotAngle = xMax;
        lookAtCooldown = 2;
    }

    /**
     * Neither resets the pitch to zero nor, while the mob is navigating, clamps the head yaw to
     * the body, both of which Minecraft's LookControl does each tick.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            getYRotD().ifPresent(yRot -> mob.yHeadRot = rotateTowards(mob.yHeadRot, yRot, yMaxRotSpeed));
            getXRotD().ifPresent(xRot -> mob.setXRot(rotateTowards(mob.getXRot(), xRot, xMaxRotAngle)));
        } else {
            mob.yHeadRot = rotateTowards(mob.yHeadRot, mob.yBodyRot, 10.0F);
        }
    }

    public boolean isLookingAtTarget() { return lookAtCooldown > 0; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    protected Optional<Float> getXRotD() {
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        return Math.abs(dy) <= 1.0E-5F && Math.abs(horizontal) <= 1.0E-5F ? Optional.empty()
            : Optional.of((float) (-(Mth.atan2(dy, horizontal) * Mth.RAD_TO_DEG)));
    }

    protected Optional<Float> getYRotD() {
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        return Math.abs(dz) <= 1.0E-5F && Math.abs(dx) <= 1.0E-5F ? Optional.empty()
            : Optional.of((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F);
    }

    protected float rotateTowards(float from, float to, float maxDelta) {
        float delta = Mth.degreesDifference(from, to);
        return from + Mth.clamp(delta, -maxDelta, maxDelta);
    }
}
