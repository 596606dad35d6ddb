// Stand-in for Minecraft (the host, not served here): what a ray hit.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract Type getType();
    public Vec3 getLocation() { return location; }
    public double distanceTo(net.minecraft.world.entity.Entity entity) { return location.distanceToSqr(entity.position()); }

    public enum Type { MISS, BLOCK, ENTITY }
}
