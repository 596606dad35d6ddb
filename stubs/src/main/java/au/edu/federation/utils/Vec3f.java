// Stand-in for Caliko (au.edu.federation, not served here): a three-float vector. plus, minus, times and cross give new vectors; normalise changes this one.
package au.edu.federation.utils;

public class Vec3f {
    public float x;
    public float y;
    public float z;

    public Vec3f() {
    }

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3f(Vec3f source) {
        this(source.x, source.y, source.z);
    }

    public Vec3f set(Vec3f source) {
        x = source.x;
        y = source.y;
        z = source.z;
        return this;
    }

    public Vec3f set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3f plus(Vec3f other) {
        return new Vec3f(x + other.x, y + other.y, z + other.z);
    }

    public Vec3f minus(Vec3f other) {
        return new Vec3f(x - other.x, y - other.y, z - other.z);
    }

    public Vec3f times(float scale) {
        return new Vec3f(x * scale, y * scale, z * scale);
    }

    public float dot(Vec3f other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public Vec3f cross(Vec3f other) {
        return new Vec3f(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /** Scales this vector to length one (a zero vector stays zero) and returns it. */
    public Vec3f normalise() {
        float length = length();
        if (length > 0f) {
            x /= length;
            y /= length;
            z /= length;
        }
        return this;
    }

    public Vec3f normalised() {
        return new Vec3f(this).normalise();
    }

    public static float distanceBetween(Vec3f a, Vec3f b) {
        return a.minus(b).length();
    }

    public static Vec3f getDirectionUV(Vec3f from, Vec3f to) {
        return to.minus(from).normalise();
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
