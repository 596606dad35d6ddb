// Stand-in for Minecraft (the host, not served here): an axis-aligned box; the maths is real.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    public static AABB ofSize(Vec3 center, double xSize, double ySize, double zSize) {
        return new AABB(center.x - xSize / 2.0, center.y - ySize / 2.0, center.z - zSize / 2.0,
            center.x + xSize / 2.0, center.y + ySize / 2.0, center.z + zSize / 2.0);
    }

    public static AABB unitCubeFromLowerCorner(Vec3 pos) { return new AABB(pos.x, pos.y, pos.z, pos.x + 1, pos.y + 1, pos.z + 1); }

    public double min(Direction.Axis axis) { return axis.choose(minX, minY, minZ); }
    public double max(Direction.Axis axis) { return axis.choose(maxX, maxY, maxZ); }
    public double getXsize() { return maxX - minX; }
    public double getYsize() { return maxY - minY; }
    public double getZsize() { return maxZ - minZ; }
    public double getSize() { return (getXsize() + getYsize() + getZsize()) / 3.0; }
    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0); }
    public Vec3 getBottomCenter() { return new Vec3((minX + maxX) / 2.0, minY, (minZ + maxZ) / 2.0); }
    public Vec3 getMinPosition() { return new Vec3(minX, minY, minZ); }
    public Vec3 getMaxPosition() { return new Vec3(maxX, maxY, maxZ); }

    public AABB setMinX(double v) { return new AABB(v, minY, minZ, maxX, maxY, maxZ); }
    public AABB setMinY(double v) { return new AABB(minX, v, minZ, maxX, maxY, maxZ); }
    public AABB setMinZ(double v) { return new AABB(minX, minY, v, maxX, maxY, maxZ); }
    public AABB setMaxX(double v) { return new AABB(minX, minY, minZ, v, maxY, maxZ); }
    public AABB setMaxY(double v) { return new AABB(minX, minY, minZ, maxX, v, maxZ); }
    public AABB setMaxZ(double v) { return new AABB(minX, minY, minZ, maxX, maxY, v); }

    public AABB contract(double x, double y, double z) {
        double x1 = minX, y1 = minY, z1 = minZ, x2 = maxX, y2 = maxY, z2 = maxZ;
        if (x < 0.0) x1 -= x; else if (x > 0.0) x2 -= x;
        if (y < 0.0) y1 -= y; else if (y > 0.0) y2 -= y;
        if (z < 0.0) z1 -= z; else if (z > 0.0) z2 -= z;
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    public AABB expandTowards(Vec3 v) { return expandTowards(v.x, v.y, v.z); }

    public AABB expandTowards(double x, double y, double z) {
        double x1 = minX, y1 = minY, z1 = minZ, x2 = maxX, y2 = maxY, z2 = maxZ;
        if (x < 0.0) x1 += x; else if (x > 0.0) x2 += x;
        if (y < 0.0) y1 += y; else if (y > 0.0) y2 += y;
        if (z < 0.0) z1 += z; else if (z > 0.0) z2 += z;
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    public AABB inflate(double x, double y, double z) { return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z); }
    public AABB inflate(double amount) { return inflate(amount, amount, amount); }
    public AABB deflate(double x, double y, double z) { return inflate(-x, -y, -z); }
    public AABB deflate(double amount) { return inflate(-amount); }

    public AABB intersect(AABB o) {
        return new AABB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
            Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
    }

    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
            Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public AABB move(double x, double y, double z) { return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z); }
    public AABB move(BlockPos pos) { return move(pos.getX(), pos.getY(), pos.getZ()); }
    public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }

    public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean intersects(Vec3 from, Vec3 to) {
        return intersects(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z),
            Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z));
    }

    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }
    public boolean contains(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }

    public double distanceToSqr(Vec3 v) {
        double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0.0);
        double dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0.0);
        double dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean hasNaN() {
        return Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(minZ) || Double.isNaN(maxX) || Double.isNaN(maxY) || Double.isNaN(maxZ);
    }

    /** Where the segment from..to first enters this box, if it does (slab method). */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        // A segment that starts inside the box gets its own start point back here, because tMin
        // begins at 0. For example, in the unit box, going from (0.5, 0.5, 0.5) toward (2, 0.5,
        // 0.5) gives t1 -0.33 and t2 0.33 on x, so tMin stays 0. Minecraft's clip counts only a
        // face crossed strictly ahead of the start, so it gives empty there.
        double tMin = 0.0, tMax = 1.0;
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(delta[i]) < 1.0E-7) {
                if (start[i] < lo[i] || start[i] > hi[i]) return Optional.empty();
                continue;
            }
            double t1 = (lo[i] - start[i]) / delta[i];
            double t2 = (hi[i] - start[i]) / delta[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return Optional.empty();
        }
        return Optional.of(from.add(delta[0] * tMin, delta[1] * tMin, delta[2] * tMin));
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof AABB b && Double.compare(b.minX, minX) == 0 && Double.compare(b.minY, minY) == 0
            && Double.compare(b.minZ, minZ) == 0 && Double.compare(b.maxX, maxX) == 0 && Double.compare(b.maxY, maxY) == 0
            && Double.compare(b.maxZ, maxZ) == 0;
    }

    @Override public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
