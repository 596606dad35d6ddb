// Stand-in for Minecraft (the host, not served here): a 2D vector of floats.
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);

    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 scale(float factor) { return new Vec2(x * factor, y * factor); }
    public Vec2 add(Vec2 other) { return new Vec2(x + other.x, y + other.y); }
    public float length() { return (float) Math.sqrt(x * x + y * y); }
    public float lengthSquared() { return x * x + y * y; }
    public Vec2 normalized() {
        float length = length();
        return length < 1.0E-4F ? ZERO : new Vec2(x / length, y / length);
    }
    public float dot(Vec2 other) { return x * other.x + y * other.y; }
}
