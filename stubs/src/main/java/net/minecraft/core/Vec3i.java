// Stand-in for Minecraft (the host, not served here): an integer 3D vector.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);

    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    protected Vec3i setX(int x) { this.x = x; return this; }
    protected Vec3i setY(int y) { this.y = y; return this; }
    protected Vec3i setZ(int z) { this.z = z; return this; }

    public Vec3i offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz); }
    public Vec3i offset(Vec3i other) { return offset(other.getX(), other.getY(), other.getZ()); }
    /**
     * Always a new vector here; the game returns the same object for factor 1 and ZERO for factor
     * 0.
     */
    public Vec3i multiply(int factor) { return new Vec3i(x * factor, y * factor, z * factor); }

    public Vec3i cross(Vec3i other) {
        return new Vec3i(y * other.getZ() - z * other.getY(), z * other.getX() - x * other.getZ(), x * other.getY() - y * other.getX());
    }

    public double distSqr(Vec3i other) {
        double dx = x - other.getX(), dy = y - other.getY(), dz = z - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Vec3i other, double distance) { return distSqr(other) < distance * distance; }

    public int distManhattan(Vec3i other) {
        return Math.abs(other.getX() - x) + Math.abs(other.getY() - y) + Math.abs(other.getZ() - z);
    }

    public int get(Direction.Axis axis) { return axis.choose(x, y, z); }

    @Override public int compareTo(Vec3i other) {
        if (y != other.getY()) return Integer.compare(y, other.getY());
        if (z != other.getZ()) return Integer.compare(z, other.getZ());
        return Integer.compare(x, other.getX());
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && x == v.getX() && y == v.getY() && z == v.getZ();
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    /**
     * The game prints the class name and fields instead, as Vec3i{x=1, y=2, z=3}, not [1, 2, 3].
     */
    @Override public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }

    public String toShortString() { return x + ", " + y + ", " + z; }
}
